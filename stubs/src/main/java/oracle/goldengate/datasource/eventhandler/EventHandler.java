package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;

/**
 * Stand-in for the host's class: the base of an event handler that the host sets up, starts with
 * init, calls with each event and stops with destroy.
 */
public abstract class EventHandler
{
    public abstract Status init(DsConfiguration conf);

    public abstract Status execute(EventState upstreamState, EventState thisState);

    public abstract Status successCallback(EventState upstreamState, EventState thisState);

    public abstract void failureCallback(EventState upstreamState, EventState thisState);

    public abstract void destroy();
}
