/*
 * JUnit rule that gives each test a temporary working folder holding comp/comp.jar with the test
 * component. It starts the launcher jar named by the midaza.launcher system property as a separate
 * java process in that folder. Standard output and error go to files there, so out, err, log and
 * read work while the process runs or after it ends. Tests add JVM options, then call run or
 * start; process and code keep the last process.
 */
package org.midaza.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.rules.TemporaryFolder;
import org.midaza.it.comp.Greeter;

//  runs the built launcher jar in a child process, in a temporary working folder
public class Midaza extends TemporaryFolder {

    /**
     * Empty when the property is unset; libext looks for the runtime jar relative to the folder
     * above the launcher's folder.
     */
    public static final File LAUNCHER = new File(System.getProperty("midaza.launcher", ""));

    public File dir;
    //  a folder in the working folder holding a jar with the test component
    public String path;
    /**
     * Placed before -jar in every later start, so options added by libext or a test hold for all
     * of that test's runs.
     */
    public final List<String> jvmOptions = new ArrayList<String>();
    public Process process;
    /**
     * Exit value of the last run, or -1 when it was stopped after the timeout.
     */
    public int code;

    @Override
    protected void before() throws Throwable {
        super.before();
        dir = getRoot();
        // path is the folder holding the jar, which tests pass to --path.
        path = jar(new File(dir, "comp/comp.jar"), null, new Class<?>[] { Greeter.class }).getParent();
    }

    //  a libext folder in the working folder with the runtime module and the given files
    public File libext(String... moduleNames) throws Exception {
        File libext = new File(dir, "libext");
        libext.mkdirs();
        // Files.copy throws if the jar is already in libext, so call this once per test.
        File runtime = new File(LAUNCHER.getParentFile().getParentFile(), "libext/midaza-1.0.jar");
        Files.copy(runtime.toPath(), new File(libext, runtime.getName()).toPath());
        jvmOptions.add("-D.libExtDir=" + libext);
        return libext;
    }

    //  start the launcher and send input, without waiting
    public Midaza start(String input, String... options) throws Exception {
        ArrayList<String> command = new ArrayList<String>();
        // Uses the same Java installation as the test JVM.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        command.add("-jar");
        command.add(LAUNCHER.getPath());
        command.addAll(Arrays.asList(options));
        // Output goes to files, not pipes, so the child never blocks on a full pipe and the text
        // can be read later.
        process = new ProcessBuilder(command).directory(dir)
                .redirectOutput(new File(dir, "stdout.txt"))
                .redirectError(new File(dir, "stderr.txt")).start();
        OutputStream in = process.getOutputStream();
        // The input stream is left open, so the process gets no end of input; only commands in the
        // input, such as exit, end it.
        in.write(input.getBytes(StandardCharsets.UTF_8));
        in.flush();
        return this;
    }

    //  start, and wait up to the given seconds for the end; code is -1 if it still runs
    public Midaza run(int seconds, String input, String... options) throws Exception {
        start(input, options);
        // On timeout the process is killed and waited for, so the output files are complete before
        // they are read.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            code = -1;
        } else
            code = process.exitValue();
        return this;
    }

    public Midaza run(String input, String... options) throws Exception {
        return run(30, input, options);
    }

    //  wait until standard output holds the text
    public void await(String text) throws Exception {
        // Polls every 100 ms at most 300 times, about 30 seconds, and returns without error when
        // the text never appears.
        for (int i = 0; i < 300 && !out().contains(text); ++i)
            Thread.sleep(100);
    }

    public String out() throws Exception {
        return read("stdout.txt");
    }

    public String err() throws Exception {
        return read("stderr.txt");
    }

    public String log() throws Exception {
        return read("midaza.log");
    }

    public String read(String name) throws Exception {
        File file = new File(dir, name);
        // A missing file reads as empty, so absent output fails an assertion rather than throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        // name is relative to the working folder, and missing parent folders are created.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    //  a jar or zip file with module.properties (unless null), the classes and named entries
    public static File jar(File file, String moduleProperties, Class<?>[] classes,
            String... entries) throws Exception {
        file.getParentFile().mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(file));
        if (moduleProperties != null)
            entry(jar, "module.properties", moduleProperties.getBytes(StandardCharsets.ISO_8859_1));
        for (Class<?> clazz : classes) {
            String name = clazz.getName().replace('.', '/') + ".class";
            // Class bytes are read from the test class path by resource name, e.g.
            // org/midaza/it/comp/Greeter.class.
            InputStream in = clazz.getClassLoader().getResourceAsStream(name);
            entry(jar, name, in.readAllBytes());
            in.close();
        }
        // entries come in pairs: the name inside the jar, then the path of the file to copy there.
        for (int i = 0; i < entries.length; i += 2)
            entry(jar, entries[i], Files.readAllBytes(new File(entries[i + 1]).toPath()));
        jar.close();
        return file;
    }

    //  assert that the text holds each part
    public static void assertHas(String text, String... parts) {
        for (String part : parts) {
            // The error shows the whole text, which helps with long launcher output.
            if (!text.contains(part))
                throw new AssertionError("missing '" + part + "' in:\n" + text);
        }
    }

    private static void entry(JarOutputStream jar, String name, byte[] data) throws Exception {
        jar.putNextEntry(new ZipEntry(name));
        jar.write(data);
        jar.closeEntry();
    }
}
