/*
 * Integration tests that run the Greeter test component, show help and report errors, checking
 * exit codes and output. BANNER and GREETER are shared with OptionsIT.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.midaza.it.Midaza.assertHas;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.midaza.it.comp.Greeter;

//  run components, help, errors
public class RunIT {

    /**
     * Expected as a line in both output and log; OptionsIT also expects it with the c: log prefix.
     */
    static final String BANNER = "midaZa 1.0, Copyright (c) 2026 the midaZa developers";
    static final String GREETER = "type=" + Greeter.class.getName();

    @Rule
    public Midaza m = new Midaza();

    @Test
    public void startsComponentUntilExit() throws Exception {
        m.run("exit\n", "--path", m.path, "--start", GREETER, "greeting=hello");
        assertEquals(0, m.code);
        assertHas(m.out(), BANNER + "\n", "set greeting=hello\nstarted\n", "stopping\n");
        // No config file was written beforehand, yet one must exist in m.dir after the run.
        assertTrue(new File(m.dir, "midaza.config").isFile());
        assertHas(m.log(), BANNER);
    }

    @Test
    public void startsComponentsInContext() throws Exception {
        // The single --context greeting=hi is expected to reach both components, and the second
        // then also gets greeting=own after it. Both "started" lines come only after all the sets.
        m.run("exit\n", "--path", m.path, "--context", "greeting=hi", "--start", GREETER,
                "--start", GREETER, "greeting=own");
        assertEquals(0, m.code);
        assertHas(m.out(), "set greeting=hi\nset greeting=hi\nset greeting=own\nstarted\nstarted\n");
    }

    @Test
    public void showsHelp() throws Exception {
        // Both an explicit --help and an empty option list must print the help text and exit with
        // 0.
        for (String[] options : new String[][] { { "--help" }, { } }) {
            m.run("", options);
            assertEquals(0, m.code);
            assertTrue(m.out().startsWith(BANNER + "\n\nOptions (command line or properties file):\n"));
            assertHas(m.out(), " --start <key>=<value>...", " --help ");
        }
    }

    @Test
    public void reportsErrors() throws Exception {
        // Each row holds the expected exit code as text, then the message, then the arguments.
        // Setup errors give 101, while an exception thrown by the component gives 99 and prints
        // its class and message.
        String[][] runs = {
            { "101", "Class not found: no.such.Class", "--start", "type=no.such.Class" },
            { "101", "Unknown option: --bogus", "--bogus" },
            { "101", "Can't set \"type\" property using --context", "--context", "type=x" },
            { "101", "Error setting property bad of " + Greeter.class.getName() + ": bad value 1",
                "--path", m.path, "--start", GREETER, "bad=1" },
            { "99", "java.lang.IllegalStateException: boom", "--path", m.path, "--start", GREETER, "throw=boom" },
        };
        for (String[] run : runs) {
            m.run("", java.util.Arrays.copyOfRange(run, 2, run.length));
            assertEquals(run[1], Integer.parseInt(run[0]), m.code);
            assertHas(m.out(), run[1]);
        }
    }
}
