package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.BANNER;
import static org.midaza.it.RunIT.GREETER;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.midaza.it.comp.Greeter;
import org.midaza.it.comp.Hello;

//  module.properties checks, fallback on errors, main module and package, zip modules
public class ModulesIT {

    @Rule
    public Midaza m = new Midaza();
    private File libext;

    @Before
    public void setUp() throws Exception {
        libext = m.libext();
    }

    /**
     * Writes a jar into libext; null properties means no module.properties entry.
     */
    private File module(String name, String properties, Class<?>... classes) throws Exception {
        return Midaza.jar(new File(libext, name), properties, classes);
    }

    @Test
    public void requiresAndConflicts() throws Exception {
        // The module the app requires or conflicts with; its key is lib()-*.
        module("lib(x)-1.0.jar", null, Greeter.class);
        // Each pair is a module.properties line for app-1.0.jar and the error expected between
        // banner and start, empty for none. A plain requirement passes for lib(x)-1.0 but fails
        // for 2.0, {lt}lib(x)-2.0 passes and {gt}lib(x)-1.0 fails against version 1.0. A plain
        // conflict hits 1.0 but not 2.0, while {le}lib(x)-2.0 hits 1.0.
        String[][] cases = {
            { "module.requires=lib(x)-1.0", "" },
            { "module.requires={lt}lib(x)-2.0, {eq}midaza-1.0", "" },
            { "module.requires=lib(x)-2.0", "Module 'app-1.0.jar' requires module 'lib(x)-2.0'" },
            { "module.requires={gt}lib(x)-1.0", "Module 'app-1.0.jar' requires module 'lib(x)-1.0'" },
            { "module.requires=other-1.0", "Module 'app-1.0.jar' requires module 'other-1.0'" },
            { "module.conflict=lib(x)-2.0", "" },
            { "module.conflict=lib(x)-1.0",
                "Module 'app-1.0.jar' conflicts with module 'lib(x)-1.0.jar'" },
            { "module.conflict={le}lib(x)-2.0",
                "Module 'app-1.0.jar' conflicts with module 'lib(x)-1.0.jar'" },
            { "module.requires=nodash",
                "Syntax error in module.properties for app-1.0.jar: incorrect name nodash" },
            { "module.requires=lib(xy)-1.0",
                "Syntax error in module.properties for app-1.0.jar: incorrect name lib(xy)-1.0" },
            { "module.addExports=java.base/sun.nio.ch", "" },
            { "module.addExports=jdk.foo/bar",
                "Syntax error in module.addExports for app-1.0.jar: incorrect name jdk.foo/bar" },
        };
        for (String[] c : cases) {
            // Rewritten for each case, replacing the previous app module.
            module("app-1.0.jar", c[0] + "\n");
            m.run("exit\n", "--path", m.path, "--start", GREETER, "--noprompt");
            // Every case ends with code 0, so these module errors are printed without stopping the
            // launch.
            assertEquals(c[0], 0, m.code);
            String error = c[1].isEmpty() ? "" : c[1] + "\n";
            assertHas(m.out(), BANNER + "\n" + error + "started\n");
        }
    }

    @Test
    public void moduleErrorUsesNoLibExtModule() throws Exception {
        module("lib(x)-2.0.jar", null, Greeter.class);
        module("app-1.0.jar", "module.requires=lib(x)-3.0\n");
        m.run("", "--start", GREETER, "--noprompt");
        assertEquals(101, m.code);
        // The requirement fails, and without --path the greeter in lib(x)-2.0.jar is not found, so
        // the start fails with 101.
        assertHas(m.out(), BANNER + "\nModule 'app-1.0.jar' requires module 'lib(x)-3.0'\n"
                + "Class not found: " + Greeter.class.getName() + "\n");
        // The same setup starts once --path supplies comp.jar.
        m.run("exit\n", "--path", m.path, "--start", GREETER, "--noprompt");
        assertHas(m.out(), "started\n");
    }

    @Test
    public void headerErrorUsesNoLibExtModule() throws Exception {
        module("util.jar", null, Greeter.class);
        // A file that is not a zip gives an invalid-module message, yet the greeter from util.jar
        // still starts and no component class loader URL is logged.
        m.write("libext/broken-1.0.jar", "not a zip");
        m.run("exit\n", "--start", GREETER, "--noprompt", "--debug");
        assertHas(m.out(), BANNER + "\nInvalid module file " + libext + "/broken-1.0.jar: ", "started\n");
        assertFalse(m.out().contains("component classloader URL"));
    }

    @Test
    public void mainModuleAndPackage() throws Exception {
        module("app-1.0.jar", ".programName=App\n.version=2.5\n.copyright=(c) App\n");
        m.jvmOptions.add("-D.mainModule=app-*");
        m.run("", "--help");
        assertHas(m.out(), "App 2.5, (c) App\n");
        m.write("libext/pkg-3.0.txt", ".version=3.0\n.copyright=(c) Pkg\n.resourceHost=res.example\n");
        m.jvmOptions.add("-D.mainPackage=pkg-*");
        m.run("exit\n", "--start", "type=x", "--debug");
        assertHas(m.out(), "App 3.0, (c) Pkg\n", ".resourceHost system property is res.example");
    }

    @Test
    public void zipModuleWithNestedJar() throws Exception {
        File nested = Midaza.jar(new File(m.dir, "lib/comp.jar"), null, new Class<?>[] { Greeter.class });
        // A zip module with no classes of its own, only a nested jar holding the greeter.
        Midaza.jar(new File(libext, "pack-1.0.zip"), null, new Class<?>[0],
                "lib/comp.jar", nested.getPath());
        // The $ module is logged as a module file but gets no class loader URL, so Hello is not
        // found and the run ends with 101.
        module("extra$-1.0.jar", null, Hello.class);
        m.run("", "--start", GREETER, "greeting=zip", "--start", "type=" + Hello.class.getName(),
                "--noprompt", "--debug");
        assertEquals(101, m.code);
        // The nested jar is reached through a jar:zipjar: URL, where ?/ separates the zip file
        // from the path inside it.
        assertHas(m.out(), "component classloader URL: jar:zipjar:" + new File(libext, "pack-1.0.zip")
                .toURI() + "?/lib/comp.jar!/", "set greeting=zip\n",
                "Class not found: " + Hello.class.getName());
        assertHas(m.out(), "module file: " + libext + "/extra$-1.0.jar");
        assertFalse(m.out().contains("URL: " + new File(libext, "extra$-1.0.jar").toURI()));
    }
}
