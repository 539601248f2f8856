package oracle.goldengate.eventhandler.command;

/**
 * Exception thrown when the command argument template is invalid.
 */
public class CommandArgTemplateException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; init wraps it as the cause of a ConfigException when the argument
     * template cannot be parsed.
     */
    public CommandArgTemplateException(String msg)
    {
        super(msg);
    }
}
