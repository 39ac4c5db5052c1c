/*
 * Integration tests for the ways options reach a run: a config file, a defaults file named by
 * --defaults, a properties file found through --path and --props, and properties given with --set.
 * Each test writes the files it needs, runs with "exit" as input, and checks the exit code, the
 * output or the log. The error test walks a table of bad setups, and every row must end with code
 * 101 and print its message.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.BANNER;
import static org.midaza.it.RunIT.GREETER;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

//  options from the config file, --defaults, --props, --path, --set
public class OptionsIT {

    @Rule
    public Midaza m = new Midaza();

    @Test
    public void configFile() throws Exception {
        // The config file both starts a Greeter and sets the path, and the command line adds its
        // own greeting. The expected output has the config file's value set before the
        // command-line value.
        m.write("midaza.config", ".options=--start " + GREETER + " greeting=fromconfig\n.path=" + m.path + "\n");
        m.run("exit\n", "--start", GREETER, "greeting=cmd", "--noprompt");
        assertEquals(0, m.code);
        assertHas(m.out(), "set greeting=fromconfig\nset greeting=cmd\nstarted\n");
    }

    @Test
    public void defaultsFile() throws Exception {
        // The config file has an empty .logLevel and the prefix c:, while the defaults file asks
        // for debug and d:. The log must carry the c: prefix and still show the debug-level
        // "creating component" line.
        m.write("midaza.config", ".logPrefix=c:\n.logLevel=\n");
        m.write("my.defaults", ".options=--start " + GREETER + " greeting=default\n.logPrefix=d:\n"
                + ".logLevel=debug\n.path=" + m.path + "\n.programName=x\n");
        m.run("exit\n", "--defaults", "my.defaults", "--noprompt");
        assertHas(m.out(), BANNER, "set greeting=default\nstarted\n");
        assertHas(m.log(), "c:" + BANNER, "c:creating component");
    }

    @Test
    public void propsFile() throws Exception {
        // The file sits under comp/ with a .properties suffix, but --props gives the bare name my.
        // The not-found row in the error table shows that the suffix is added to a bare name.
        m.write("comp/my.properties", ".options=--start " + GREETER + " greeting=props\n");
        m.run("exit\n", "--path", m.path, "--props", "my", "--noprompt");
        assertHas(m.out(), "set greeting=props\nstarted\n");
    }

    @Test
    public void setsProperties() throws Exception {
        // --set gives the debug log level on the command line, so the log is expected to contain
        // "creating component".
        m.run("exit\n", "--path", m.path, "--start", GREETER, "--set", ".logLevel=debug", "--noprompt");
        assertHas(m.log(), "creating component");
    }

    @Test
    public void reportsErrors() throws Exception {
        // Each row holds the expected message, then the config file contents, then the
        // command-line arguments.
        String[][] runs = {
            { "--help option not valid in config file", ".options=--help" },
            { "Missing option value for --defaults on command line", "", "--defaults" },
            { "Missing option value for --path on command line", "", "--path" },
            { "Properties file not found: nope.properties", "", "--path", m.path, "--props", "nope" },
            { "--path option not valid in properties file", "", "--path", m.path, "--props", "bad.txt" },
            { "--help option not valid in properties file", "", "--path", m.path, "--props", "help.txt" },
            { "ComponentClassLoader: wildcard stem conflict for package a.b", "",
                "--path", m.path, "--props", "conflict.txt" },
            { "No properties specified for --set", "", "--set" },
            { "Incorrect syntax for property novalue", "", "--set", "novalue" },
            { "Missing name for property =x", "", "--set", "=x" },
            { "Missing value for property x=", "", "--set", "x=" },
            { "No properties specified for --start", "", "--start" },
        };
        // These files use a .txt suffix and are named in full by --props. One holds an option that
        // is not allowed in a properties file, and conflict.txt pairs the parent pattern a.* with
        // the local package a.b.
        m.write("comp/bad.txt", ".options=--path x\n");
        m.write("comp/help.txt", ".options=--help\n");
        m.write("comp/conflict.txt", ".parentPackages=a.*\n.localPackages=a.b\n");
        for (String[] run : runs) {
            // The config file is rewritten on every pass, so one row's contents, such as
            // .options=--help, cannot carry into the next row.
            m.write("midaza.config", run[1]);
            m.run("", Arrays.copyOfRange(run, 2, run.length));
            // The message doubles as the assertion label, so a failure names the row that broke.
            assertEquals(run[0], 101, m.code);
            assertHas(m.out(), run[0] + "\n");
        }
    }
}
