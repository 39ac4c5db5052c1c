package org.midaza.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipFile;

/**
 *  The start of midaZa.  It scans the libext folder for module files, builds
 *  a class loader over the runtime module and libext's jars without a version
 *  and, as its child, one over the launcher jar, and runs
 *  org.midaza.core.LauncherImpl through the latter for as long as it asks for
 *  a relaunch.
 */
public class Launcher {

    private static final String RUNTIME_MODULE_KEY = "midaza-*";

    public static void main(String[] args) throws Exception {
        //  folder of the launcher jar, and libext beside it unless .libExtDir is given;
        //  the path is made absolute, as the component class loader makes tmp beside it
        File launcherJar = new File(Launcher.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        String libExtDir = System.getProperty(".libExtDir");
        if (libExtDir == null)
            libExtDir = new File(launcherJar.getParentFile().getParentFile(), "libext").getPath();
        libExtDir = new File(libExtDir).getAbsolutePath();

        //  register the zipjar protocol for jars inside zip modules
        String handlerPkgs = System.getProperty("java.protocol.handler.pkgs");
        System.setProperty("java.protocol.handler.pkgs", (handlerPkgs == null)
                ? "org.midaza.launch" : handlerPkgs + "|org.midaza.launch");

        //  every file in libext is a module file; jar and zip files must open as zip files
        ArrayList<File> moduleFiles = new ArrayList<File>();
        ArrayList<File> zipFiles = new ArrayList<File>();
        ArrayList<URL> jarURLs = new ArrayList<URL>();
        String headerError = null;
        String[] names = new File(libExtDir).list();
        if (names == null)
            names = new String[0];
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(libExtDir, name);
            if (!file.isFile())
                continue;
            moduleFiles.add(file);
            String lower = name.toLowerCase();
            if (!lower.endsWith(".jar") && !lower.endsWith(".zip"))
                continue;
            try {
                new ZipFile(file).close();
            } catch (IOException e) {
                if (headerError == null)
                    headerError = "Invalid module file " + file.getPath() + ": " + e.getMessage();
                continue;
            }
            zipFiles.add(file);
            if (lower.endsWith(".jar"))
                jarURLs.add(file.toURI().toURL());
        }

        //  files whose name has a version are primary modules, keyed as LauncherImpl keys them;
        //  LauncherImpl links with the runtime module, so it is loaded for this over all jars
        URL launcherURL = launcherJar.toURI().toURL();
        jarURLs.add(launcherURL);
        Class<?> keyClass = new URLClassLoader(jarURLs.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader()).loadClass("org.midaza.core.LauncherImpl");
        Method moduleKey = keyClass.getDeclaredMethod("getModuleKey", String.class);
        Method moduleVersion = keyClass.getDeclaredMethod("getModuleVersion", String.class);
        moduleKey.setAccessible(true);
        moduleVersion.setAccessible(true);
        Map<String,File> primaryFiles = new TreeMap<String,File>();
        ArrayList<File> secondaryFiles = new ArrayList<File>();
        for (File file : zipFiles) {
            String key = (String)moduleKey.invoke(null, file.getName());
            if (key != null)
                primaryFiles.put(key, file);
            else
                secondaryFiles.add(file);
        }

        //  libext loader over the runtime module and the jars without a version, and the
        //  launcher loader as its child; the other modules reach components only through
        //  the class loader that LauncherImpl builds
        File runtimeModule = primaryFiles.get(RUNTIME_MODULE_KEY);
        ArrayList<URL> libExtURLs = new ArrayList<URL>();
        for (File file : zipFiles) {
            if ((file == runtimeModule || secondaryFiles.contains(file))
                    && file.getName().toLowerCase().endsWith(".jar"))
                libExtURLs.add(file.toURI().toURL());
        }
        ClassLoader libExtLoader = new URLClassLoader(libExtURLs.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader());
        ClassLoader launcherLoader = new URLClassLoader(new URL[] { launcherURL }, libExtLoader);
        Class<?> implClass = launcherLoader.loadClass("org.midaza.core.LauncherImpl");

        //  launcher properties are the system properties whose name begins with "."
        Properties configProps = new Properties();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("."))
                configProps.setProperty(name, System.getProperty(name));
        }
        configProps.setProperty(".libExtDir", libExtDir);
        if (configProps.getProperty(".runtimeVersion") == null && runtimeModule != null)
            configProps.setProperty(".runtimeVersion",
                    (String)moduleVersion.invoke(null, runtimeModule.getName()));

        //  launch, and launch again for as long as a relaunch is asked for
        Method launch = implClass.getMethod("launch", String[].class, Properties.class,
                BufferedReader.class, PrintStream.class, ArrayList.class, Map.class,
                ArrayList.class, String.class, StringBuilder[].class);
        BufferedReader inReader = new BufferedReader(new InputStreamReader(System.in));
        StringBuilder[] argSaveLog = new StringBuilder[1];
        while ((Boolean)launch.invoke(null, args, configProps, inReader, System.out,
                moduleFiles, primaryFiles, secondaryFiles, headerError, argSaveLog)) {
            configProps.setProperty(".relaunch", "true");
        }
        System.exit(0);
    }
}
