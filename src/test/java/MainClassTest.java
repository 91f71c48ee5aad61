/*
 * Runs MainClass.main with three console commands on standard input and checks the captured output
 * it prints before returning.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainClassTest
{
    // No config is applied, so the polling thread that main starts never connects.
    @Test
    public void consoleRefusesAnUnknownAddressAndAddsAKnownOne() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setIn(new ByteArrayInputStream("add FOO\nadd TEMPERATURE\nget TEMPERATURE\n".getBytes()));
        try {MainClass.main(new String[0]);}
        finally {System.setOut(stdout);}
        // FOO is refused with the console's ERROR line, while TEMPERATURE is added and read back
        // at the stub's starting 0.0.
        assertEquals("ERROR: TELNET : Invalid Address\nTEMPERATURE = 0.0\n", out.toString());
    }
}
