/*
 * Runs the launcher in a child process to check two things. Package settings in midaza.config
 * decide whether a class comes from the component loader or from its parent. A native library
 * named by a component property must load both from a plain folder and from inside a jar. Trace
 * and debug output show the loader's decisions.
 */
package org.midaza.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.midaza.it.Midaza.assertHas;
import static org.midaza.it.RunIT.GREETER;

import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.midaza.it.comp.Greeter;

//  package settings and native libraries, from the start
public class ClassLoadingIT {

    @Rule
    public Midaza m = new Midaza();

    @Test
    public void packageSettingsReachTheLoader() throws Exception {
        // Without settings, the test component's package loads locally, while the platform's own
        // Component interface comes from the parent loader.
        m.run("exit\n", "--path", m.path, "--start", GREETER, "--noprompt", "--trace");
        assertHas(m.out(), "ComponentClassLoader: using local class loader for package org.midaza.it.comp\n",
                "ComponentClassLoader: using parent class loader for class org.midaza.Component\n");
        // The .parentPackages wildcard moves the test package to the parent loader, and the
        // component still starts.
        m.write("midaza.config", ".parentPackages=org.midaza.it.*\n");
        m.run("exit\n", "--path", m.path, "--start", GREETER, "--noprompt", "--trace");
        assertHas(m.out(), "ComponentClassLoader: using parent class loader for class " + Greeter.class.getName(),
                "started\n");
    }

    @Test
    public void loadsNativeLibraries() throws Exception {
        // Builds a tiny shared library with gcc; the test is skipped, not failed, when gcc is
        // missing or fails to build it.
        File source = m.write("x.c", "int midaza_test(void) { return 1; }\n");
        // The platform's file name for the library, such as libmidazatest.so on Linux.
        String name = System.mapLibraryName("midazatest");
        File library = new File(m.dir, "plain/" + name);
        library.getParentFile().mkdirs();
        try {
            Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(),
                    source.getPath()).inheritIO().start();
            Assume.assumeTrue(gcc.waitFor() == 0);
        } catch (java.io.IOException e) {
            Assume.assumeNoException("no gcc to build a native library", e);
        }
        Midaza.jar(new File(m.dir, "plain/comp.jar"), null, new Class<?>[] { Greeter.class });
        // Leftover files in native and tmp must be gone after the run, as the checks below show.
        m.write("native/old", "");
        m.write("tmp/old", "");
        m.run("exit\n", "--path", "plain", "--start", GREETER, "library=midazatest", "--noprompt", "--trace");
        // The library beside comp.jar in plain is found and logged by its absolute path.
        assertHas(m.out(), "native library file absolute path name is " + library.getPath() + "\n",
                "loaded midazatest\n");
        assertFalse(new File(m.dir, "native/old").exists());
        assertFalse(new File(m.dir, "tmp/old").exists());

        //  from inside a jar, it is copied to tmp/native beside libext
        m.libext();
        // The library is stored in the jar under its platform name, next to the class.
        Midaza.jar(new File(m.dir, "comp/comp.jar"), null, new Class<?>[] { Greeter.class },
                name, library.getPath());
        m.run("exit\n", "--path", "comp", "--start", GREETER, "library=midazatest", "--noprompt", "--debug");
        assertEquals(0, m.code);
        // The jar is closed at exit, while the copied library stays under tmp/native.
        assertHas(m.out(), "loaded midazatest\n", "ComponentClassLoader: closing jar file " + m.dir + "/comp/comp.jar");
        assertTrue(new File(m.dir, "tmp/native/" + name).isFile());
    }
}
