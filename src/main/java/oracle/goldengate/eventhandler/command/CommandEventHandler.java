/*
 * Runs a configured external command once per event, building its argument list from file-writer
 * properties in the upstream event state. init checks that a command is set and exists on disk,
 * logs a configuration summary, and parses any non-empty argument template into a factory. execute
 * maps each parsed argument to one upstream property, starts the process with inherited I/O and
 * waits for it, with a time limit when a wait time is set. Only on exit code zero does it copy the
 * upstream state forward with a success flag. The setters must run before init, because init reads
 * the fields they fill.
 */
package oracle.goldengate.eventhandler.command;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandEventHandler extends EventHandler {
    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(CommandEventHandler.class);
    /**
     * The command to be executed as configured.
     */
    private String command = null;
    /**
     * Set to true if the configured command is to be executed multithreaded.  Set to false if the configured command is to be executed singlethreaded
     */
    private boolean multithreaded = true;
    /**
     * Maximum time to wait for a called command to complete
     */
    private Long waitMilli = null;
    
    /**
     * Configurable command arguments template
     */
    private String commandArgumentTemplate = null;
    
    /**
     * Event Handler Configurable Command Argument Factory
     */
    private ConfigurableCommandArgFactory cmdargFactory = null;
    
    @Override
    public Status init(DsConfiguration conf)
    {
        // A null or empty command aborts start-up with ABEND before any other check.
        if(null == command || command.isEmpty())
        {
            logger.error("The Command Event Handler has not been provided a command to execute.  " + "Modify configuration and restart.");
            return Status.ABEND;
        }

        // Treats the command as a file path; a missing file or an IOException while resolving it
        // gives ABEND.
        if(!checkScriptExists())
        {
            logger.error("The Command Event Handler failed to load the provided command. " + "The Command [ " + command + " ] does not exists." + "  Modify configuration and restart.");
            return Status.ABEND;            
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append("**** Begin Command Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());
        sb.append("  Command to execute [");
        sb.append(command);
        sb.append("].");
        sb.append(System.lineSeparator());
        if(multithreaded)
        {
            sb.append("  The configured command will be executed multithreaded.");            
        }
        else
        {
            sb.append("  The configured command will be executed singlethreaded.");            
        }
        sb.append(System.lineSeparator());
        if(null == waitMilli)
        {
            sb.append("  The Command Event Handler will wait indefinitely for commands to complete.");
        }
        else
        {
            sb.append("  The Command Event Handler will wait [");
            sb.append(waitMilli);
            sb.append("] milliseconds for the called command to complete.");
        }
        sb.append(System.lineSeparator());
        // A null template is only reported; an empty template is logged but builds no factory.
        if(null == commandArgumentTemplate)
        {
            sb.append("  The Command Event Handler will not set with any CommandArgumentTemplate.");
        }
        else
        {
            sb.append("CommandArgumentTemplate is set to [");
            sb.append(commandArgumentTemplate);
            sb.append(System.lineSeparator());
            if(!commandArgumentTemplate.isEmpty())
            {
                try
                {
                    cmdargFactory = new ConfigurableCommandArgFactory(commandArgumentTemplate);
                }
                catch (CommandArgTemplateException exception)
                {
                    logger.error("Error parsing the Command argument template: {}", commandArgumentTemplate);
                    // A template that fails to parse throws ConfigException out of init instead of
                    // returning ABEND.
                    throw new ConfigException("Error parsing the command argument template.", exception);
                }
            }
        }
        sb.append("**** End Command Event Handler - Configuration Summary ****");
        
        logger.info(sb.toString());
        
        return Status.OK;
    }
    
    @Override
    public Status execute(EventState upStreamState, EventState thisState)
    {
        Status status = Status.OK;
        
        List<String> cmds = new LinkedList<String>();
        
        // Any of these may be null when upstream did not set it; each is read once and used both
        // for arguments and for the outgoing state.
        Properties properties = upStreamState.getProperties();
        String tableName = properties.getProperty("fw.tablename");
        String srcdir = properties.getProperty("fw.datafiledir");
        String fileName = properties.getProperty("fw.datafilename");
        String suffix = properties.getProperty("fw.suffix");
        String opCount = properties.getProperty("fw.cntoperations");
        String insertCount = properties.getProperty("fw.cntinserts");
        String updateCount = properties.getProperty("fw.cntupdates");
        String deleteCount = properties.getProperty("fw.cntdeletes");
        String truncateCount = properties.getProperty("fw.cnttruncates");
        String format = properties.getProperty("fw.format");
        String offset = properties.getProperty("fw.offset");
        String uuid = properties.getProperty("fw.uuid");

        // Built even when no argument uses it; it sits outside the try, so any exception from it
        // leaves execute directly instead of reaching the catch below.
        String sourceFileName = FWFileUtils.buildPath(srcdir, fileName, suffix);
        try
        {
            // The command goes first, so index 0 is always the command, which getCmdLogString
            // relies on, and the arguments follow in the order of the factory's list.
            cmds.add(command);
            
            if (cmdargFactory!=null)
            {
                List<CommandArgument> args = cmdargFactory.getCommandArgs();
                for (CommandArgument arg : args)
                {
                    // Matched on the type that parsing gave, so a keyword in any case or with a
                    // bracketed qualifier adds its argument. A property missing upstream adds a
                    // null to the list.
                    switch(arg.getType().name().toLowerCase())
                    {
                        case "countdeletes":
                            cmds.add(deleteCount);
                            break;
                        case "countinserts":
                            cmds.add(insertCount);
                            break;
                        case "countoperations":
                            cmds.add(opCount);
                            break;
                        case "countupdates":
                            cmds.add(updateCount);
                            break;
                        case "counttruncates":
                            cmds.add(truncateCount);
                            break;
                        case "datafiledir":
                            cmds.add(srcdir);
                            break;
                        case "datafilename":
                            cmds.add(fileName);
                            break;
                        case "datafiledirandname":
                            cmds.add(sourceFileName);
                            break;
                        case "format":
                            cmds.add(format);
                            break;
                        case "offset":
                            cmds.add(offset);
                            break;
                        case "tablename":
                            cmds.add(tableName);
                            break;
                        case "uuid":
                            cmds.add(uuid);
                            break;
                    }
                }
            }
            
            // ProcessBuilder.start throws NullPointerException for a null element, so a null
            // property added above ends in the catch and becomes ABEND.
            ProcessBuilder processBuilder = new ProcessBuilder(cmds);
            processBuilder.inheritIO(); // Causes the subprocess standard I/O to be the same as that of the current java process.
            int exitValue;
            
            if(logger.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("About to execute.  ");
                getCmdLogString(cmds, sb);
                logger.debug(sb.toString());
            }
            
            if(multithreaded)
            {
                // Start command and wait for exit code.
                exitValue = executeMultithreaded(processBuilder, cmds);
            }
            else
            {
                // Start command and wait for exit code.
                exitValue = executeSinglethreaded(processBuilder, cmds);
            }

            // Any non-zero exit code logs the full command line and yields ABEND without throwing,
            // and thisState is then left untouched.
            if(exitValue != 0)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("The Command Event Hander received an unsuccessful exit value of [");
                sb.append(exitValue);
                sb.append("].  ");
                getCmdLogString(cmds, sb);
                logger.error(sb.toString());
                status = Status.ABEND;
            }
            else
            {
                if(logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The command completed successfully.  ");
                    getCmdLogString(cmds, sb);
                    logger.debug(sb.toString());
                }
            }
        }
        catch(Exception e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("The Command Event Handler encountered an exception.  ");
            getCmdLogString(cmds, sb);
            logger.error(sb.toString(), e);
            status = Status.ABEND;
        }

        // Copies the upstream state forward, sets dir and name again, drops fw.suffix when it was
        // present and marks eh.success. Null insert, update, delete and truncate counts are
        // skipped, but fw.cntoperations is set unconditionally.
        if(status == Status.OK)
        {
            thisState.copyEventState(upStreamState);
            Properties outputProperties = thisState.getProperties();
            outputProperties.setProperty("fw.datafiledir", srcdir);
            outputProperties.setProperty("fw.datafilename", fileName);
            if(null != suffix)
                outputProperties.remove("fw.suffix");
            outputProperties.setProperty("eh.success", "true");
            outputProperties.setProperty("fw.cntoperations", opCount);
            if(null != insertCount)
                outputProperties.setProperty("fw.cntinserts", insertCount);
            if(null != updateCount)
                outputProperties.setProperty("fw.cntupdates", updateCount);
            if(null != deleteCount)
                outputProperties.setProperty("fw.cntdeletes", deleteCount);
            if (null != truncateCount)
                outputProperties.setProperty("fw.cnttruncates", truncateCount);
        }
        
        return status;
    }
    
    /**
     * Starts the process and returns its exit code, waiting either without limit or for at most
     * waitMilli milliseconds; unlike executeSinglethreaded it takes no lock on the handler.
     */
    private int executeMultithreaded(ProcessBuilder processBuilder, List<String> cmds) throws IOException, InterruptedException
    {
        // Start command and wait for exit code.
        Process process = processBuilder.start();
        int exitValue;
        
        if(null == waitMilli)
        {
            // Return whatever the command set for the exit value
            exitValue = process.waitFor();
        }
        else
        {
            // On timeout the process is destroyed, and the GGException turns the event into
            // ABEND in execute.
            if(process.waitFor(waitMilli, TimeUnit.MILLISECONDS))
            {
                // waitFor returned true, so the process has ended and exitValue does not throw
                // IllegalThreadStateException.
                exitValue = process.exitValue();
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                sb.append("The Command Event Handler failed to complete the command within the configured timout period of [");
                sb.append(waitMilli);
                sb.append("] milliseconds.  ");
                getCmdLogString(cmds, sb);
                logger.error(sb.toString());
                // destroy asks the process to stop without waiting for it, and the exception is
                // thrown straight after.
                process.destroy();
                throw new GGException(sb.toString());
            }            
        }
        
        return exitValue;
        
    }
    
    /**
     * Follows the same steps as executeMultithreaded but is synchronized on the handler, so a
     * second caller blocks until the first command finishes or times out. Example: with waitMilli
     * 5000 and two events arriving together, the second caller can take up to about 10 seconds
     * overall.
     */
    private synchronized int executeSinglethreaded(ProcessBuilder processBuilder, List<String> cmds) throws IOException, InterruptedException
    {
        // Start command and wait for exit code.
        Process process = processBuilder.start();
        int exitValue;
        
        if(null == waitMilli)
        {
            // Return whatever the command set for the exit value
            exitValue = process.waitFor();
        }
        else
        {
            // On timeout the process is destroyed and a GGException carries the logged message
            // back to execute.
            if(process.waitFor(waitMilli, TimeUnit.MILLISECONDS))
            {
                exitValue = process.exitValue();
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                sb.append("The Command Event Handler failed to complete the command within the configured timout period of [");
                sb.append(waitMilli);
                sb.append("] milliseconds.  ");
                getCmdLogString(cmds, sb);
                logger.error(sb.toString());
                process.destroy();
                throw new GGException(sb.toString());
            }            
        }
        
        return exitValue;
        
    }
    
    /**
     * Nothing to do after downstream success, so it always reports OK.
     */
    @Override
    public Status successCallback(EventState upstreamState, EventState thisState)
    {
        return Status.OK;
    }

    @Override
    public void failureCallback(EventState upstreamState, EventState thisState) {
    }

    @Override
    public void destroy() {

    }

    /**
     * init reads this for the existence check, and execute puts it first in every command list.
     */
    public void setCommand(String cmd)
    {
        command = cmd;
    }

    public void setMultithreaded(boolean mt)
    {
        multithreaded = mt;
    }
    
    /**
     * Parsed only in init, so a template set after init has no effect.
     */
    public void setCommandArgumentTemplate(String args)
    {
        commandArgumentTemplate = args;
    }
    
    /**
     * Once set, the unlimited wait cannot be restored. With zero or a negative value, the process
     * must already have exited when checked, or the timeout path runs.
     */
    public void setCmdWaitMilli(long milli)
    {
        waitMilli = milli;
    }
    
    /**
     * Appends the command and its arguments to the given builder for logging.
     */
    private void getCmdLogString(List<String> commands, StringBuilder sb)
    {
        // Null elements print as null. Example: [cmd, a, b] gives The Command Event Handler
        // command [cmd], arguments [a] [b].
        sb.append("The Command Event Handler command [");
        sb.append(commands.get(0));
        sb.append("]");
        if(commands.size() > 1)
        {
            sb.append(", arguments");
        }
        for(int i = 1; i < commands.size(); i++)
        {
            sb.append(" [");
            sb.append(commands.get(i));
            sb.append("]");
        }
        sb.append(".");
    }
    
    private boolean checkScriptExists()
    {
        boolean exists = true;
        
        File cmdFile;
        try
        {
            // getCanonicalFile resolves a relative path against the working directory, and an
            // IOException here counts as a missing command. Only existence is checked, not whether
            // the file can be run.
            cmdFile = new File(command).getCanonicalFile();
            if(!cmdFile.exists())
            {
                exists = false;
            } 
        }
        catch (IOException e)
        {
            logger.error("Error occuried while reading the command file.", e);
            exists = false;
        }
        
        return exists;
    }
}
