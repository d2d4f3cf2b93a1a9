package de.zaldevex.telco.voip.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

/**
 * The command line client on streams: its start text, /help, an unknown command, /exit and the end
 * of the input.
 */
public class PTTCliTest {

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void startsWithUsageAndAnswersHelpAndExit() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PTTCli cli = new PTTCli(new ByteArrayInputStream("/help\n".getBytes("UTF-8")), out);

        cli.printHello();
        assertEquals("help", cli.io.readLine().substring(1));
        cli.handleCommand("help");
        cli.handleCommand("nonsense");
        assertFalse(cli.stopped);
        cli.handleCommand("exit");
        assertTrue(cli.stopped);

        String text = out.toString("UTF-8");
        assertEquals(3, count(text, "  Usage:"));
        assertEquals(1, count(text, "unknown command"));
        try {
            cli.io.readLine();
            fail("no end of input");
        } catch (EOFException expected) {
        }
    }
}
