package oracle.goldengate.datasource;

/**
 * Stand-in for the host's class: only the status that an event handler returns.
 */
public class GGDataSource
{
    public enum Status
    {
        OK,
        ABEND
    }
}
