package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

/**
 * Stand-in for the host's class: the state of one event, held as properties.
 */
public class EventState
{
    private final Properties properties = new Properties();

    /**
     * Returns the live properties, so that changes to them change this state.
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Copies the other state's properties into this one.
     */
    public void copyEventState(EventState other)
    {
        properties.putAll(other.getProperties());
    }
}
