import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ewon.ewonitf.DefaultEventHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test has its own servo driver stand-in on a free loopback port, and a registered
// CommThreadClass whose polling thread runs; every config it applies sets ip=127.0.0.1.
public class CommThreadClassTest
{
    /**
     * Kept so tearDown can put back the real standard output after the capture.
     */
    private final PrintStream stdout = System.out;
    /**
     * Collects what postIoChange and the console print, from the polling thread and the test
     * thread alike; tests reset it between phases.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Path file;
    private ServoDriver driver;
    private Thread driverThread;

    @Before
    public void setUp() throws Exception
    {
        file = Files.createTempFile("servodriver", ".txt");
        // Needs file to be set first; these are the starting values that the tests expect to see
        // polled.
        writeFile("TEMPERATURE=21.5", "PRESSURE=1.5");
        // Port 0 lets the system pick a free port, which config reads back with getLocalPort.
        driver = new ServoDriver(0, file.toString());
        driverThread = new Thread(driver);
        driverThread.start();
        // Redirected before the polling thread starts, so none of its output is lost; autoflush
        // makes each println visible at once.
        System.setOut(new PrintStream(out, true));
        CommThreadClass comm = new CommThreadClass();
        // In the stub this stores comm as the console's server, so every later console command in
        // the test reaches this instance.
        comm.registerServer();
        Thread pollThread = new Thread(comm);
        // The thread is never stopped, so it is a daemon and cannot keep the JVM alive.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    // Once the driver has ended its last session, the polling thread can post nothing more.
    @After
    public void tearDown() throws Exception
    {
        // Closing the socket makes accept throw, which ends the driver's loop so the join can
        // return.
        driver.server.close();
        driverThread.join(10000);
        System.setOut(stdout);
        Files.delete(file);
    }

    private void writeFile(String... lines) throws Exception
    {
        Path next = Files.createTempFile("servodriver", ".txt");
        // The login lines always come first, so a test only passes the values.
        Files.write(next, ("username=guest\npassword=guest\n" + String.join("\n", lines)).getBytes());
        // Written aside and then moved atomically, so a session that starts during the swap reads
        // the old file or the new one, never half of one.
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void console(String... commands) throws Exception
    {
        // runEventManager reads until the end of this input and then returns, so the commands
        // finish before the next test line runs.
        System.setIn(new ByteArrayInputStream(String.join("\n", commands).getBytes()));
        DefaultEventHandler.runEventManager();
    }

    private String config(String more)
    {
        return "config ip=127.0.0.1 port=" + driver.server.getLocalPort() + " pollrate=100 " + more;
    }

    private String awaitOutput(String text) throws Exception
    {
        // Checks every 50 ms for up to 20 s, then asserts, so a timeout fails with the whole
        // output in the message.
        for (long end = System.currentTimeMillis() + 20000; !out.toString().contains(text) && System.currentTimeMillis() < end; )
        {Thread.sleep(50);}
        assertTrue("no " + text + " in:\n" + out, out.toString().contains(text));
        return out.toString();
    }

    @Test
    public void configIsReadAndNonNumericPollrateOrDebugThrows() throws Exception
    {
        console(config("debug=1"), "add TEMPERATURE");
        awaitOutput("TELNET DEBUG - socket://127.0.0.1:" + driver.server.getLocalPort() + "\n");
        out.reset();
        // A later pollrate=fast replaces pollrate=100 in the stub's map, and the console prints
        // the parse failure after "ERROR: ".
        console(config("pollrate=fast"), config("debug=yes"));
        assertTrue(out.toString().contains("ERROR: For input string: \"fast\"\n"));
        assertTrue(out.toString().contains("ERROR: For input string: \"yes\"\n"));
    }

    @Test
    public void addressIsCheckedOnItsFirstWordAndOnlyTheCounterIsAnInteger() throws Exception
    {
        // Not registered and with no thread; the calls go straight to the instance.
        CommThreadClass comm = new CommThreadClass();
        comm.postIoChange(comm.onGetIoInfo("", "SERVO-COUNTERS 1"));
        comm.postIoChange(comm.onGetIoInfo("", "POLLINGCYCLECOUNTER"));
        // IOValue prints type 3 as an integer and other types as a float, so this pins the counter
        // as type 3 and the servo tag as a float.
        assertEquals("SERVO-COUNTERS 1 = 0.0\nPOLLINGCYCLECOUNTER = 0\n", out.toString());
        try {comm.onGetIoInfo("", "FOO"); fail();}
        catch (Exception ex) {assertEquals("TELNET : Invalid Address", ex.getMessage());}
    }

    @Test
    public void splitCountsFieldsAndGivesEmptyPastTheLast()
    {
        assertEquals("b", CommThreadClass.Split("a b c", " ", 1));
        assertEquals("", CommThreadClass.Split("a b", " ", 2));
        assertEquals("\n21.5", CommThreadClass.Split("TEMPERATURE\r\n21.5\r\nServoDriver>", "\r\n", 1));
    }

    @Test
    public void advisedTagsGetTheFileValuesOnChangeAndTheCounterCounts() throws Exception
    {
        console(config(""), "add TEMPERATURE", "add SERVO-COUNTERS 2", "add POLLINGCYCLECOUNTER");
        String polled = awaitOutput("POLLINGCYCLECOUNTER = 2\n");
        assertTrue(polled.indexOf("POLLINGCYCLECOUNTER = 1\n") < polled.indexOf("POLLINGCYCLECOUNTER = 2\n"));
        // Equal indexes mean at most one occurrence, since both are -1 when the text is absent;
        // TEMPERATURE is posted only on a change.
        assertEquals(polled.indexOf("TEMPERATURE = 21.5\n"), polled.lastIndexOf("TEMPERATURE = 21.5\n"));
        // The file has no SERVO-COUNTERS 2 line, so the driver answers "Unknown command".
        assertTrue(polled.contains("TELNET ERROR: Cannot set value of Tag SERVO-COUNTERS 2\n"));
        assertFalse(polled.contains("SERVO-COUNTERS 2 ="));
        out.reset();
        console("get TEMPERATURE");
        assertTrue(out.toString().contains("TEMPERATURE = 21.5\n"));
        // Without a decimal point, 22 still prints as 22.0.
        writeFile("TEMPERATURE=22");
        awaitOutput("TEMPERATURE = 22.0\n");
    }

    @Test
    public void putPresetsTheCounter() throws Exception
    {
        console(config(""), "add TEMPERATURE", "add POLLINGCYCLECOUNTER");
        awaitOutput("POLLINGCYCLECOUNTER = 1\n");
        // The console parses 100 as a double and passes it to onPutIo; the next cycle must show
        // 101.
        console("put POLLINGCYCLECOUNTER 100");
        awaitOutput("POLLINGCYCLECOUNTER = 101\n");
    }

    @Test
    public void wrongPasswordPostsNothingAndLeavesTheCounterAlone() throws Exception
    {
        console(config("password=wrong"), "add TEMPERATURE", "add POLLINGCYCLECOUNTER");
        // The driver answers "Login incorrect" and closes, so no prompt comes and no tag is
        // posted.
        assertFalse(awaitOutput("TELNET ERROR: Command prompt not received.\n").contains(" = "));
        console(config(""));
        // The count starting at 1 after the fix shows that failed cycles were not counted.
        awaitOutput("POLLINGCYCLECOUNTER = 1\n");
    }

    @Test
    public void removedTagIsPolledNoMore() throws Exception
    {
        console(config(""), "add TEMPERATURE", "add PRESSURE");
        awaitOutput("PRESSURE = 1.5\n");
        console("remove TEMPERATURE");
        writeFile("TEMPERATURE=30", "PRESSURE=2.5");
        // PRESSURE at 2.5 proves that a cycle read the new file, yet the removed tag's 30.0 never
        // appears.
        assertFalse(awaitOutput("PRESSURE = 2.5\n").contains("TEMPERATURE = 30.0"));
    }
}
