/*
 * Tests the command event handler by writing small shell scripts to a temporary folder and running
 * them as its command. Helpers build an executable script, a handler with a command and template,
 * and an upstream event whose fw. properties feed the template. The tests check init's refusals,
 * argument passing and the passed-on state, failure and timeout, and single-threaded ordering.
 */
package oracle.goldengate.eventhandler.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.util.ConfigException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandEventHandlerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File script(String body) throws Exception
    {
        File file = tmp.newFile();
        // The shebang lets the system run the file as a command; setExecutable returns false when
        // the permission cannot be set, so the assertion stops the test here.
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setExecutable(true));
        return file;
    }

    private CommandEventHandler handler(String command, String template)
    {
        CommandEventHandler handler = new CommandEventHandler();
        handler.setCommand(command);
        handler.setCommandArgumentTemplate(template);
        return handler;
    }

    private EventState upstream()
    {
        EventState state = new EventState();
        Properties p = state.getProperties();
        // From these values ${DataFileDirandName} is expected to become
        // /data/out/TCUSTMER_1.txt.done (dir, name, then suffix) and ${COUNTOPERATIONS} to become
        // 7.
        p.setProperty("fw.tablename", "QASOURCE.TCUSTMER");
        p.setProperty("fw.datafiledir", "/data/out");
        p.setProperty("fw.datafilename", "TCUSTMER_1.txt");
        p.setProperty("fw.suffix", ".done");
        p.setProperty("fw.cntoperations", "7");
        return state;
    }

    @Test
    public void initRefusesMissingCommandAndBadTemplateAndAcceptsGoodSetup() throws Exception
    {
        DsConfiguration conf = new DsConfiguration();
        // A null command, an empty one and a path to a missing file each give ABEND from init.
        assertEquals(Status.ABEND, handler(null, null).init(conf));
        assertEquals(Status.ABEND, handler("", null).init(conf));
        assertEquals(Status.ABEND, handler(new File(tmp.getRoot(), "missing.sh").getPath(), null).init(conf));
        String command = script("exit 0").getPath();
        try
        {
            // An unknown keyword is not reported by status: init throws ConfigException wrapping
            // the parse error, and the AssertionError fails the test if nothing is thrown.
            handler(command, "${tablename},${nope}").init(conf);
            throw new AssertionError("a bad template must throw");
        }
        catch (ConfigException expected)
        {
            assertTrue(expected.getCause() instanceof CommandArgTemplateException);
        }
        assertEquals(Status.OK, handler(command, "${tablename}").init(conf));
    }

    @Test
    public void executePassesTemplateArgumentsAndMarksSuccess() throws Exception
    {
        File out = new File(tmp.getRoot(), "args.txt");
        // printf repeats its format for each argument, so the file gets one line per argument in
        // order; the mixed-case keywords show that matching ignores case.
        CommandEventHandler handler = handler(script("printf '%s\\n' \"$@\" > " + out).getPath(),
                "${TableName},${DataFileDirandName},${COUNTOPERATIONS},${datafilename[short]}");
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        EventState upstream = upstream();
        EventState passedOn = new EventState();

        assertEquals(Status.OK, handler.execute(upstream, passedOn));

        assertEquals(Arrays.asList("QASOURCE.TCUSTMER", "/data/out/TCUSTMER_1.txt.done", "7", "TCUSTMER_1.txt"),
                Files.readAllLines(out.toPath()));
        // The passed-on state holds every upstream property except fw.suffix, plus
        // eh.success=true.
        Properties expected = new Properties();
        expected.putAll(upstream.getProperties());
        expected.remove("fw.suffix");
        expected.setProperty("eh.success", "true");
        assertEquals(expected, passedOn.getProperties());
    }

    @Test
    public void failedOrTimedOutCommandAbendsAndPassesNothingOn() throws Exception
    {
        CommandEventHandler failing = handler(script("exit 3").getPath(), null);
        failing.init(new DsConfiguration());
        EventState passedOn = new EventState();
        assertEquals(Status.ABEND, failing.execute(upstream(), passedOn));
        // A nonzero exit status is a failure, and nothing is copied on.
        assertTrue(passedOn.getProperties().isEmpty());

        // A timed-out command is stopped, in either mode, before it can make the marker.
        File marker = new File(tmp.getRoot(), "marker");
        for (boolean multithreaded : new boolean[] { true, false })
        {
            CommandEventHandler slow = handler(script("sleep 1\ntouch " + marker).getPath(), null);
            slow.setMultithreaded(multithreaded);
            // The 200 ms wait is far shorter than the one-second sleep, so each run times out
            // before touch; passedOn is reused and must stay empty.
            slow.setCmdWaitMilli(200);
            slow.init(new DsConfiguration());
            assertEquals(Status.ABEND, slow.execute(upstream(), passedOn));
            assertTrue(passedOn.getProperties().isEmpty());
        }
        // Waiting 1.5 s outlasts the sleep, so a command left running after its timeout would have
        // made the marker by now.
        Thread.sleep(1500);
        assertFalse(marker.exists());
    }

    @Test
    public void singlethreadedRunsOneCommandAtATime() throws Exception
    {
        // The script fails when another run of it holds the lock folder.
        File lock = new File(tmp.getRoot(), "lock");
        // mkdir is atomic, so overlapping runs would make the second mkdir fail and exit 9, giving
        // ABEND.
        final CommandEventHandler handler = handler(
                script("mkdir " + lock + " || exit 9\nsleep 0.5\nrmdir " + lock).getPath(), null);
        handler.setMultithreaded(false);
        handler.init(new DsConfiguration());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try
        {
            // Both tasks start at once on two threads; both returning OK shows the second waited
            // for the first to remove the lock.
            Future<Status> first = pool.submit(() -> handler.execute(upstream(), new EventState()));
            Future<Status> second = pool.submit(() -> handler.execute(upstream(), new EventState()));
            assertEquals(Status.OK, first.get());
            assertEquals(Status.OK, second.get());
        }
        finally
        {
            pool.shutdown();
        }
    }
}
