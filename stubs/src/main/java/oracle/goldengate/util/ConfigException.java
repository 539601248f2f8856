package oracle.goldengate.util;

/**
 * Stand-in for the host's class: an unchecked error in a handler's configuration.
 */
public class ConfigException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ConfigException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
