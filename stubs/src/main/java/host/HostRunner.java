package host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.eventhandler.command.CommandEventHandler;

/**
 * Does the host's part, in place of the host program: creates the handler, sets it up from a
 * settings file, calls init, executes each event file in order and calls destroy.
 * Arguments: a settings file, then one or more event files, all in java.util.Properties form.
 */
public class HostRunner
{
    public static void main(String[] args) throws IOException
    {
        Properties settings = load(args[0]);
        CommandEventHandler handler = new CommandEventHandler();
        if(settings.containsKey("command"))
            handler.setCommand(settings.getProperty("command"));
        if(settings.containsKey("commandArgumentTemplate"))
            handler.setCommandArgumentTemplate(settings.getProperty("commandArgumentTemplate"));
        if(settings.containsKey("multithreaded"))
            handler.setMultithreaded(Boolean.parseBoolean(settings.getProperty("multithreaded")));
        if(settings.containsKey("cmdWaitMilli"))
            handler.setCmdWaitMilli(Long.parseLong(settings.getProperty("cmdWaitMilli")));

        Status status = handler.init(new DsConfiguration());
        System.out.println("init: " + status);
        if(status != Status.OK)
        {
            return;
        }
        for(int i = 1; i < args.length; i++)
        {
            EventState upstream = new EventState();
            upstream.getProperties().putAll(load(args[i]));
            EventState passedOn = new EventState();
            status = handler.execute(upstream, passedOn);
            System.out.println(args[i] + ": " + status + " " + passedOn.getProperties());
        }
        handler.destroy();
    }

    private static Properties load(String file) throws IOException
    {
        Properties properties = new Properties();
        try(InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        return properties;
    }
}
