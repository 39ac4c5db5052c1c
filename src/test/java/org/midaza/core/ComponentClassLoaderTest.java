/*
 * Tests ComponentClassLoader through fresh loaders built by loader(), which points .configDir at
 * the temporary folder and .libExtDir at libext inside it, discards console output and runs init.
 * jar() builds jars holding the compiled Greeter class plus extra entries. The tests check which
 * loader defines Greeter under various package settings, the error text for conflicting settings,
 * how findLibrary finds native libraries in a folder or copies them out of a jar, and that init
 * removes old native and tmp folders.
 */
package org.midaza.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.midaza.LogErrorException;
import org.midaza.it.Midaza;

//  package decisions, native library lookup and copy, and the jar files it closes
public class ComponentClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by loader() and the tests, so a test can set a property such as .tmpDir first and
     * read it back after init.
     */
    private Properties props = new Properties();

    /**
     * Each location becomes a URL, the parent is the test classes' loader, and init runs before
     * returning, so tests see the loader after its start-up work.
     */
    private ComponentClassLoader loader(File... locations) throws Exception {
        URL[] urls = new URL[locations.length];
        for (int i = 0; i < urls.length; ++i)
            urls[i] = locations[i].toURI().toURL();
        LogImpl log = new LogImpl();
        // Errors raise LogErrorException after printing, so the printed text goes to a discarded
        // stream.
        log.setConsoleOutput(new PrintStream(new ByteArrayOutputStream()));
        props.setProperty(".configDir", tmp.getRoot().getPath());
        props.setProperty(".libExtDir", new File(tmp.getRoot(), "libext").getPath());
        ComponentClassLoader loader = new ComponentClassLoader(urls, getClass().getClassLoader(), props, log);
        loader.init();
        return loader;
    }

    //  the test component, named but not loaded, so that the parent has not defined its package yet
    private static final String GREETER = "org.midaza.it.comp.Greeter";
    private static final String GREETER_FILE = GREETER.replace('.', '/') + ".class";

    private File testClasses() throws Exception {
        return new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Entries are passed on as alternating entry names and file paths, with Greeter's class file
     * first, as the call in nativeLibrariesInPlaceOrCopied shows.
     */
    private File jar(String name, String... entries) throws Exception {
        String[] all = new String[entries.length + 2];
        all[0] = GREETER_FILE;
        all[1] = new File(testClasses(), GREETER_FILE).getPath();
        System.arraycopy(entries, 0, all, 2, entries.length);
        return Midaza.jar(new File(tmp.getRoot(), name), null, new Class<?>[0], all);
    }

    /**
     * Loading Greeter through the given loader and asking for its defining loader shows whether
     * the package was treated as local or left to the parent.
     */
    private ClassLoader definer(ComponentClassLoader loader) throws Exception {
        return loader.loadClass(GREETER).getClassLoader();
    }

    @Test
    public void packageDecisions() throws Exception {
        //  a package the parent has not defined is local
        ComponentClassLoader first = loader(jar("a.jar"));
        // This has to run before Class.forName below, which makes the parent define the package.
        assertSame(first, definer(first));

        //  once the parent defines it, a different class file makes it local, the same one parent
        ClassLoader parent = Class.forName(GREETER).getClassLoader();
        ComponentClassLoader other = loader(jar("b.jar"));
        assertSame(other, definer(other));
        // The loader over the test classes folder, where the parent found Greeter, is expected to
        // defer to the parent, while the jar copy gets its own definition.
        assertSame(parent, definer(loader(testClasses())));

        //  explicit and wildcard settings decide first
        ComponentClassLoader explicit = loader(jar("c.jar"));
        explicit.addParentPackage("org.midaza.it.comp");
        assertSame(parent, definer(explicit));
        ComponentClassLoader wildcard = loader(jar("d.jar"));
        // The wildcard covers org.midaza.it.comp, so the parent defines Greeter even though the
        // jar has a copy.
        wildcard.addParentPackage("org.midaza.it.*");
        assertSame(parent, definer(wildcard));
        ComponentClassLoader local = loader(testClasses());
        // A local wildcard wins even over the test classes folder the parent itself used.
        local.addLocalPackage("org.midaza.*");
        assertNotSame(parent, definer(local));
    }

    @Test
    public void conflictingSettingsAreErrors() throws Exception {
        // Each case gives two settings applied in order and the expected message of the
        // LogErrorException from the second; fail carries that text, so a missing exception names
        // its case.
        String[][] cases = {
            { "local a.b", "parent a.b", "ComponentClassLoader: can't change local setting for loaded package a.b" },
            { "parent a.b", "local a.b", "ComponentClassLoader: can't change parent setting for loaded package a.b" },
            { "parent a.*", "local a.b", "ComponentClassLoader: wildcard stem conflict for package a.b" },
            { "local a.b.c", "parent a.b.*", "ComponentClassLoader: wildcard extension conflict for package a.b.*" },
        };
        for (String[] c : cases) {
            // A loader with no URLs per case keeps settings from one case out of the next.
            ComponentClassLoader loader = loader();
            try {
                add(loader, c[0]);
                add(loader, c[1]);
                fail(c[2]);
            } catch (LogErrorException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    /**
     * Any first word other than "parent" is taken as local.
     */
    private void add(ComponentClassLoader loader, String setting) {
        String[] words = setting.split(" ");
        if ("parent".equals(words[0]))
            loader.addParentPackage(words[1]);
        else
            loader.addLocalPackage(words[1]);
    }

    @Test
    public void nativeLibrariesInPlaceOrCopied() throws Exception {
        File folder = tmp.newFolder("plain");
        // mapLibraryName gives the platform file name, for example libx.so on Linux or x.dll on
        // Windows.
        File plain = new File(folder, System.mapLibraryName("x"));
        // A ".64" suffix after the platform name is expected to be found for "y" as well.
        File suffixed = new File(folder, System.mapLibraryName("y") + ".64");
        Files.write(plain.toPath(), new byte[] { 1 });
        Files.write(suffixed.toPath(), new byte[] { 2 });
        File inJar = tmp.newFile("libz");
        Files.write(inJar.toPath(), new byte[] { 3, 4 });
        String name = System.mapLibraryName("z");
        // The folder and n.jar are both searched; z exists only as an entry of n.jar.
        ComponentClassLoader loader = loader(folder, jar("n.jar", name, inJar.getPath()));

        assertEquals(plain.getAbsolutePath(), loader.findLibrary("x"));
        assertEquals(suffixed.getAbsolutePath(), loader.findLibrary("y"));
        assertEquals(null, loader.findLibrary("none"));
        // The library from the jar is expected to be copied under tmp/native in the config folder,
        // with its bytes unchanged.
        File copy = new File(tmp.getRoot(), "tmp/native/" + name);
        assertEquals(copy.getAbsolutePath(), loader.findLibrary("z"));
        assertArrayEquals(new byte[] { 3, 4 }, Files.readAllBytes(copy.toPath()));

        //  the jar file opened to find the library is closed with the others
        URL url = loader.findResource(name);
        // The test expects this to be the JarFile the loader holds, so closing the loader's files
        // makes getEntry throw IllegalStateException.
        JarFile jarFile = ((JarURLConnection)url.openConnection()).getJarFile();
        loader.closeJarFiles();
        try {
            jarFile.getEntry(name);
            fail("jar file not closed");
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void initClearsOldFolders() throws Exception {
        String[] old = { "native/a", "tmp/native/b", "tmp/c" };
        for (String name : old) {
            new File(tmp.getRoot(), name).getParentFile().mkdirs();
            new File(tmp.getRoot(), name).createNewFile();
        }
        // .tmpDir points elsewhere, yet tmp under the config folder is still expected to be
        // cleared and the property left as set.
        props.setProperty(".tmpDir", tmp.newFolder("other").getPath());
        loader();
        for (String name : old)
            assertFalse(name, new File(tmp.getRoot(), name).exists());
        assertEquals(new File(tmp.getRoot(), "other").getPath(), props.getProperty(".tmpDir"));
    }
}
