package oracle.goldengate.datasource;

/**
 * Stand-in for the host's class: the configuration handed to an event handler's init. The
 * handler reads nothing from it.
 */
public class DsConfiguration
{
}
