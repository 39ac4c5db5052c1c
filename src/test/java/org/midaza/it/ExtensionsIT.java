/*
 * Puts an app module with the test classes into libext and marks it as the main module through a
 * system property. It then checks that a launcher extension named in the module is initialized
 * once and adds its own options and help text, and that a launcher event handler can filter
 * options and help. Each test rewrites the module through app, so its properties differ per case,
 * and a wrong type ends the launch with code 101.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.BANNER;
import static org.midaza.it.RunIT.GREETER;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.midaza.it.comp.Greeter;
import org.midaza.it.comp.Handler;
import org.midaza.it.comp.Hello;

//  launcher extensions and the launcher event handler of the main module
public class ExtensionsIT {

    static final String HELLO = Hello.class.getName();
    static final String HANDLER = Handler.class.getName();

    @Rule
    public Midaza m = new Midaza();

    @Before
    public void setUp() throws Exception {
        m.libext();
        // app-* is a module key, so it matches app-1.0.jar whatever the version.
        m.jvmOptions.add("-D.mainModule=app-*");
    }

    private void app(String properties) throws Exception {
        Midaza.jar(new File(m.dir, "libext/app-1.0.jar"), properties,
                new Class<?>[] { Greeter.class, Hello.class, Handler.class });
    }

    @Test
    public void extensionTakesItsOptions() throws Exception {
        app(".launcherExt=" + HELLO + "\n");
        m.run("exit\n", "--hello", "bob", "--start", GREETER, "--noprompt");
        assertEquals(0, m.code);
        // The extension runs before the banner; comparing first and last index proves it is
        // initialized once.
        assertHas(m.out(), "init Hello\nhello bob\n" + BANNER + "\nstarted\n");
        assertEquals(m.out().indexOf("init Hello"), m.out().lastIndexOf("init Hello"));
        m.run("", "--bogus");
        // An option the extension does not know still gives an error.
        assertHas(m.out(), "Unknown option: --bogus");
    }

    @Test
    public void helpShowsExtensionText() throws Exception {
        app(".launcherExt=" + HELLO + "\n");
        m.run("", "--help");
        assertTrue(m.out().startsWith("init Hello\n" + BANNER + "\n\nOptions (command line or properties file):\n"
                + " --hello <name>                say hello\n --set "));
    }

    @Test
    public void eventHandlerFiltersOptionsAndHelp() throws Exception {
        // First with the handler also listed as an extension, then without; either way --hi ann
        // still leads to hello ann, and --drop gives no unknown-option error.
        for (String ext : new String[] { HELLO + " " + HANDLER, HELLO }) {
            app(".launcherExt=" + ext + "\n.launcherEventHandler=" + HANDLER + "\n");
            m.run("exit\n", "--hi", "ann", "--drop", "--set", "a=b", "--noprompt");
            assertEquals(0, m.code);
            assertHas(m.out(), "init Handler\n", "hello ann\n" + BANNER + "\nstarted\n");
        }
        m.run("", "--help");
        // In the help text, the handler marks some options with * and leaves --help unmarked.
        assertHas(m.out(), "\n* --hello <name> ", "\n* --set <key>=<value>", "\n --help ");
    }

    @Test
    public void reportsWrongTypes() throws Exception {
        app(".launcherExt=" + HELLO + "\n.launcherEventHandler=" + HELLO + "\n");
        m.run("", "--help");
        // A wrong type stops the launcher with exit code 101 before any help is shown.
        assertEquals(101, m.code);
        assertHas(m.out(), "Type " + HELLO + " can't be used as LauncherEventHandler\n");
        app(".launcherExt=" + Greeter.class.getName() + "\n");
        m.run("", "--help");
        assertEquals(101, m.code);
        assertHas(m.out(), "Type " + Greeter.class.getName() + " is not a org.midaza.LauncherExtension\n");
    }
}
