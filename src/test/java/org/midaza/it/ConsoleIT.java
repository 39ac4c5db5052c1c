/*
 * Checks the interactive console of a launched process: the prompt and the unknown-command
 * message, and the relaunch command running the program a second time before exit. It also checks
 * whether a hang-up signal ends the process with --nohup and without it.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.BANNER;
import static org.midaza.it.RunIT.GREETER;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

//  console commands, relaunch, --nohup
public class ConsoleIT {

    @Rule
    public Midaza m = new Midaza();

    @Test
    public void unknownCommandsAndPrompt() throws Exception {
        m.run("foo\n\nexit\n", "--path", m.path, "--start", GREETER);
        assertEquals(0, m.code);
        // An empty line just prints another prompt, so two prompts appear in a row before
        // stopping.
        assertHas(m.out(), "started\nmidaZa> Unknown command: foo\nmidaZa> midaZa> stopping\n");
        m.run("foo\nexit\n", "--path", m.path, "--start", GREETER, "--noprompt");
        assertHas(m.out(), "started\nUnknown command: foo\nstopping\n");
        assertFalse(m.out().contains("midaZa>"));
    }

    @Test
    public void relaunch() throws Exception {
        m.run("relaunch\nexit\n", "--path", m.path, "--start", GREETER, "--noprompt", "--logLevel", "debug");
        assertEquals(0, m.code);
        assertHas(m.out(), BANNER + "\nstarted\nstopping\n" + BANNER + "\nstarted\nstopping\n");
        String log = m.log();
        // Both runs write to one log, and the completion line with relaunch=true must come before
        // the second banner.
        int second = log.lastIndexOf(BANNER);
        assertTrue(log.indexOf(BANNER) < second);
        assertTrue(log.indexOf("LauncherImpl.launch completed; relaunch=true") < second);
    }

    @Test
    public void noHup() throws Exception {
        for (boolean noHup : new boolean[] { true, false }) {
            m.start("", "--path", m.path, "--start", GREETER, noHup ? "--nohup" : "--noprompt");
            m.await("started");
            // Sends SIGHUP with the kill command, so this test needs a Unix-like system.
            new ProcessBuilder("kill", "-HUP", "" + m.process.pid()).start().waitFor();
            // Without --nohup the signal ends the process within two seconds; with it the process
            // keeps running until the exit command, then ends with code 0.
            assertEquals(!noHup, m.process.waitFor(2, TimeUnit.SECONDS));
            if (noHup) {
                m.process.getOutputStream().write("exit\n".getBytes());
                m.process.getOutputStream().flush();
                assertEquals(0, m.process.waitFor());
            }
        }
    }
}
