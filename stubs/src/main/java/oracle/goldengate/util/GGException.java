package oracle.goldengate.util;

/**
 * Stand-in for the host's class: an unchecked error while handling an event.
 */
public class GGException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public GGException(String msg)
    {
        super(msg);
    }
}
