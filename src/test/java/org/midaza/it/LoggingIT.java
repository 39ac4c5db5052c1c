/*
 * Checks logging end to end by running the launcher with the test component and the exit command,
 * then looking for three markers in output and log: a warning, a debug and a trace message.
 * Options set the console level, stream, log file, level, prefix and pipe, and midaza.config sets
 * the same through properties. The last tests cover a separate config folder, --noconsole and
 * --quiet.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.BANNER;
import static org.midaza.it.RunIT.GREETER;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

//  console levels and stream, log file, level, prefix, pipe, noconsole, quiet
public class LoggingIT {

    /**
     * One marker per level: a warning about the default charset, the debug line for creating the
     * --start component, and a trace line of the class loader.
     */
    static final String WARNING = "Platform default charset is";
    static final String DEBUG = "creating component: --start";
    static final String TRACE = "ComponentClassLoader: using local class loader for class";

    @Rule
    public Midaza m = new Midaza();

    /**
     * Puts the path and start options before the given ones, so every run starts the greeter.
     */
    private Midaza run(String... options) throws Exception {
        String[] all = new String[options.length + 4];
        System.arraycopy(new String[] { "--path", m.path, "--start", GREETER }, 0, all, 0, 4);
        System.arraycopy(options, 0, all, 4, options.length);
        return m.run("exit\n", all);
    }

    @Test
    public void consoleLevels() throws Exception {
        String[][] runs = { { "", "" }, { "--warning", "W" }, { "--verbose", "W" },
                            { "--debug", "WD" }, { "--trace", "WDT" } };
        for (String[] r : runs) {
            // An empty option means none, so the default run shows none of the markers.
            String out = (r[0].isEmpty() ? run() : run(r[0])).out();
            assertEquals(0, m.code);
            assertHas(out, BANNER, "started");
            // --verbose shows warnings but no debug lines on the console.
            assertEquals(r[0], r[1].contains("W"), out.contains(WARNING));
            assertEquals(r[0], r[1].contains("D"), out.contains(DEBUG));
            assertEquals(r[0], r[1].contains("T"), out.contains(TRACE));
        }
    }

    @Test
    public void consoleStream() throws Exception {
        run("--console", "stderr");
        assertHas(m.err(), BANNER);
        // With --console stderr, the banner goes to standard error only.
        assertFalse(m.out().contains(BANNER));
        m.run("", "--console", "bogus");
        assertEquals(101, m.code);
        assertHas(m.out(), "Unknown option value 'bogus' for --console");
    }

    @Test
    public void logFile() throws Exception {
        run();
        // The default log file midaza.log gets warnings but no debug lines.
        assertHas(m.log(), BANNER + "\n", WARNING);
        assertFalse(m.log().contains(DEBUG));
        run("--logFile", "other.log", "--logLevel", "debug");
        assertHas(m.read("other.log"), BANNER, DEBUG);
        run("--logPrefix", "abc");
        assertHas(m.log(), "abc" + BANNER);
        // Properties with a leading dot in midaza.config act as options; the pipe copies the log's
        // debug lines to the console.
        m.write("midaza.config", ".logLevel=debug\n.logPipe=true\n");
        run();
        assertHas(m.log(), DEBUG);
        assertHas(m.out(), WARNING, DEBUG);
    }

    @Test
    public void wrongLevelIsLoggedBeforeTheFileOpens() throws Exception {
        run("--logLevel", "bogus");
        assertEquals(0, m.code);
        String warning = "Warning: Unknown log level 'bogus' (info/verbose/debug/trace)\n";
        assertHas(m.out(), warning);
        // The warning is kept until the log file opens, so the file starts with it, before the
        // banner.
        assertTrue(m.log().startsWith(warning + BANNER));
    }

    @Test
    public void configFolder() throws Exception {
        File config = new File(m.dir, "config");
        // The config file is created in the given folder, and the log file goes there too.
        m.jvmOptions.add("-D.configDir=" + config);
        run();
        assertTrue(new File(config, "midaza.config").isFile());
        assertHas(m.read("config/midaza.log"), BANNER);
    }

    @Test
    public void noConsoleAndQuiet() throws Exception {
        // The exit input does not end the process, so it is still running after three seconds and
        // is stopped, giving code -1.
        m.run(3, "exit\n", "--path", m.path, "--start", GREETER, "--noconsole");
        assertEquals(-1, m.code);
        // Output starts with a ~-~ line before the banner.
        assertTrue(m.out().startsWith("~-~\n" + BANNER + "\nstarted\n"));
        m.run(3, "exit\n", "--path", m.path, "--start", GREETER, "--quiet");
        assertEquals(-1, m.code);
        // --quiet prints nothing to standard output, yet the log file still gets the banner.
        assertEquals("", m.out());
        assertHas(m.log(), BANNER);
    }
}
