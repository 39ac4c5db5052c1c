package org.midaza.core;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.signal.Signals;

public class LauncherImpl {

    //  set the system property org.midaza.Trace=true to enable trace messages from this class

    private static final String[] DEFAULT_PROPERTY_NAMES = {
            ".autoUpdate", ".logFile", ".logLevel", ".logPrefix",
            ".options", ".path", ".updateReminder" };

    private static final String LAUNCHEREXT_CONFIG = "launcherext.config";

    private static final String COMMAND_LINE = " on command line";
    private static final String CONFIG_FILE = " in config file";
    private static final String PROPS_FILE = " in properties file";

    private static final String RESOURCE_HOST_DEFAULT = "resourcehost.example";

    private static final char MODULE_SUFFIX_EXTRA = '$';
    private static final char OLD_MODULE_SUFFIX_EXTRA = '#';

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static boolean jmTrace = "true".equals(System.getProperty("org.midaza.Trace"));

    private static LogImpl log;

    public static boolean launch(
                String[] args, Properties props, BufferedReader inReader, PrintStream outStream,
                Map<String,File> moduleFiles,
                Map<String,File> primaryFiles, ArrayList<File> secondaryFiles, String headerError)
    {
        return launch(args, props, inReader, outStream,
                new ArrayList<File>(moduleFiles.values()),
                primaryFiles, secondaryFiles, headerError, null);
    }

    public static boolean launch(
                String[] args, Properties props, BufferedReader inReader, PrintStream outStream,
                ArrayList<File> moduleFiles,
                Map<String,File> primaryFiles, ArrayList<File> secondaryFiles, String headerError)
    {
        return launch(args, props, inReader, outStream,
                moduleFiles, primaryFiles, secondaryFiles, headerError, null);
    }

    public static boolean launch(
                String[] args, Properties props, BufferedReader inReader, PrintStream outStream,
                ArrayList<File> moduleFiles,
                Map<String,File> primaryFileMap, ArrayList<File> secondaryFiles, String headerError,
                StringBuilder[] argSaveLog)
    {
        //  check if relaunch of Java is needed to avoid a Jigsaw problem on Windows
        checkJigsawWindowsRelaunch(args);

        LogImpl.log = new LogImpl();
        log = LogImpl.log;

        //  retrieve prelaunch log messages from previous invocation
        if (argSaveLog != null && argSaveLog[0] != null)
            log.setBuffer(argSaveLog[0]);

        //  launch using a private launcher instance
        LauncherImpl li = new LauncherImpl();

        boolean relaunch = false;
        try {
            relaunch = li.run(args, props, inReader, outStream,
                    moduleFiles, primaryFileMap, secondaryFiles, headerError);
        } catch (LogErrorException e) {
            log.systemExit(101);
        } catch (LogFatalException e) {
            log.systemExit(101);
        } catch (Throwable t) {
            log.printStackTrace(t);
            log.systemExit(99);
        }

        //  save prelaunch log messages for the next invocation
        if (relaunch && argSaveLog != null)
            argSaveLog[0] = log.getBuffer();

        if (jmTrace)
            System.err.println("Closing jar files...");

        //  make sure all jar files are closed
        li.closeJarFiles();

        log.debug("LauncherImpl.launch completed; relaunch=" + relaunch);

        log = null;

        return relaunch;
    }

    //----------------------------------------------------------------------
    //  On a modular Java runtime on Windows without console encoding properties,
    //  relaunch Java with an extra option that exports jdk.internal.module.
    //----------------------------------------------------------------------

    private static void checkJigsawWindowsRelaunch(String[] args) {
        //  don't try to relaunch if the Java runtime isn't modular
        try {
            LauncherImpl.class.getClassLoader().loadClass("java.lang.Module");
        } catch (Throwable t) {
            return;
        }

        //  relaunch only on Windows when no console encoding is set
        if (!isWindows() || System.getProperty("sun.stdout.encoding") != null ||
                            System.getProperty("sun.stderr.encoding") != null)
            return;

        //  if Java was already relaunched, it has the jdk.launcher.addexports option
        if (System.getProperty("jdk.launcher.addexports") != null)
            return;

        //  build arg vector for relaunch
        ArrayList<String> command = new ArrayList<String>();

        //  use javaw.exe so no extra command window is created
        String javaHome = System.getProperty("java.home");
        command.add(javaHome + File.separator + "bin" + File.separator + "javaw.exe");

        //  copy the original Java options
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());

        //  add a Java option that also prevents another relaunch
        command.add("-Djdk.launcher.addexports=java.base/jdk.internal.module=ALL-UNNAMED");

        //  strip the arguments passed via main(...) from the end of the command line
        String cmdLine = System.getProperty("sun.java.command");
        for (int i = args.length - 1; i >= 0; --i) {
            String lastArg = " " + args[i];
            if (!cmdLine.endsWith(lastArg))
                return;  // prevent relaunch if cmdLine didn't end with the Java arguments passed via main(...)
            cmdLine = cmdLine.substring(0, cmdLine.length() - lastArg.length());
        }

        //  check for .jar classpath
        if (cmdLine.endsWith(".jar")) {
            command.add("-jar");
            command.add(cmdLine);
        } else {
            //  use -cp with the current class path if a class was run
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(cmdLine);
        }

        //  append the Java arguments passed via main(...)
        command.addAll(Arrays.asList(args));

        //  create a ProcessBuilder for the relaunch command
        ProcessBuilder pb = new ProcessBuilder(command);

        //  the relaunched process shares stdin, stdout, and stderr with this process
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

        //  launch relaunched Java process
        try {
            pb.start();
        } catch (IOException e1) {
            //  throw an exception instead of calling log.fatalEx(...) so the relaunch error is printed
            throw new RuntimeException(e1);
        }

        //  exit the original Java process after starting the relaunched one
        System.exit(0);
    }

    //----------------------------------------------------------------------
    //  private instance implementation
    //----------------------------------------------------------------------

    private ArrayList<String> extClasses = new ArrayList<String>();

    private ClassLoader cl = LauncherImpl.class.getClassLoader();
    private ClassLoader ccl;

    //  private Properties used to store property information
    private Properties props = new Properties();

    private RootContextImpl rootContext;
    private RuntimeImpl rt;

    //  launcher extensions
    private ArrayList<LauncherExtension> extList = new ArrayList<LauncherExtension>();
    private LauncherEventHandler launcherEvent;

    private String aboutInfo;
    private boolean optionFound;

    //  configuration file info
    private File libExtDirFile;
    private File configFile;
    private String configFileDir;

    private boolean noPrompt;
    private boolean noConsole;
    private boolean noHup;

    //  name of main module
    private String mainModuleName;

    //  name of runtime module
    private String runtimeModuleName;

    //  module.properties from the main module and the runtime module
    private Properties moduleProps = new Properties();
    private Properties defaultProps = new Properties();

    //  program name
    private String programName;

    //========================================
    //  methods
    //========================================

    private LauncherImpl() {
    }

    private boolean run(String[] args, Properties configProps,
                BufferedReader inReader, PrintStream outStream,
                ArrayList<File> moduleList, Map<String,File> moduleMap, ArrayList<File> secondaryFiles,
                String headerError)
    {
        log.setConsoleOutput(outStream);

        //  create modifiable list of arguments
        ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));

        //  handle console options for early stages of startup
        parseConsoleOptions(argList);

        //  copy existing .relaunch.* properties from configProps to props
        for (Iterator<Object> i = configProps.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();

            //  skip properties that are not .relaunch.*
            if (!key.startsWith(".relaunch."))
                continue;

            if (jmTrace)
                System.err.println("$$$ copying configProps property " + key + " to props");

            //  copy the property
            props.setProperty(key, configProps.getProperty(key));
        }

        //  check for .libExtDir property from wrapper script
        String temp = configProps.getProperty(".libExtDir");
        if (temp != null)
        {
            props.setProperty(".libExtDir", temp);
            libExtDirFile = new File(temp);
        }

        //  check for .tmpDir property from wrapper script
        temp = configProps.getProperty(".tmpDir");
        if (temp != null)
            props.setProperty(".tmpDir", temp);

        //  check for .relaunch property
        String relaunchValue = configProps.getProperty(".relaunch");
        if (relaunchValue != null)
            props.setProperty(".relaunch", relaunchValue);

        //----------------------------------------
        //  read package properties for version, copyright, and resource host
        //----------------------------------------

        //  get the launcher main module name if it was passed into Launcher
        String mainModule = configProps.getProperty(".mainModule");

        //  apply default value to main module name if it wasn't passed into Launcher
        if (mainModule == null)
            mainModule = "midaza-*.jar";

        //  get the launcher main package name if passed into Launcher
        String mainPackage = configProps.getProperty(".mainPackage");
        if (mainPackage == null)
            mainPackage = configProps.getProperty(".mainModule");

        Properties packageProps = new Properties();
        if (mainPackage != null)
        {
            //  look for package properties file in the specified package
            File packageFile = null;
            for (int i = 0; i < moduleList.size(); ++i)
            {
                File file = moduleList.get(i);
                String fileName = file.getName().toLowerCase();

                //  skip files that aren't in the specified package
                String pkg = getPackageKey(fileName);
                if (!mainPackage.equals(pkg))
                    continue;

                packageFile = file;
                break;
            }

            //  open and read the package properties file if it was found
            if (packageFile != null)
            {
                FileInputStream packageInputStream = null;
                try {
                    packageInputStream = new FileInputStream(packageFile);
                } catch (IOException e) {
                    log.error("Error opening package file " + packageFile.getPath());
                }
                BufferedReader packageReader = new BufferedReader(new InputStreamReader(packageInputStream));

                //  read package properties file
                try {
                    packageProps.load(packageReader);
                } catch (IOException e) {
                    log.error("Error reading package file " + packageFile.getPath());
                } finally {
                    try {
                        packageReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        //  code paths for the primary modules, and for module files outside libext
        ArrayList<String> modulePathList = new ArrayList<String>();
        ArrayList<String> outsideLibExtPathList = new ArrayList<String>();

        //----------------------------------------
        //  open the module files and extract module information
        //----------------------------------------

        ArrayList<File> moduleFileList = new ArrayList<File>();

        //  primary modules come first, followed by the secondary files
        moduleFileList.addAll(moduleMap.values());
        int primaryCount = moduleFileList.size();
        moduleFileList.addAll(secondaryFiles);

        //  save the name of the main module file
        if (mainModule != null) {
            File file = moduleMap.get(mainModule);
            if (file != null) {
                mainModuleName = file.getName();
                if (jmTrace) System.err.println("$$$ mainModuleName=" + mainModuleName);
            }
        }

        //  save the name of the runtime module
        File runtimeModuleFile = moduleMap.get("midaza-*");
        if (runtimeModuleFile != null)
            runtimeModuleName = runtimeModuleFile.getName();
        else {
            log.error("Runtime module not found");
        }

        //  first error reported while checking module information
        String moduleError = null;

        //  check module information inside each module file and collect the code paths of
        //  the module file and its nested jar files
        for (int i = 0; i < moduleFileList.size(); ++i)
        {
            File file = moduleFileList.get(i);
            String fileName = file.getName();

            int nameLength = fileName.length();
            boolean isJar = (file.isFile() && nameLength > 4 &&
                    ".jar".equals(fileName.substring(nameLength - 4).toLowerCase()));
            boolean isZip = (file.isFile() && nameLength > 4 &&
                    ".zip".equals(fileName.substring(nameLength - 4).toLowerCase()));
            if (!isJar && !isZip)
            {
                log.error("Invalid module file " + file);
                continue;
            }

            //  get the full path of the file
            String path = file.getAbsolutePath();

            if (i < primaryCount) {
                modulePathList.add(path);
            }

            if (!file.getParentFile().equals(libExtDirFile)) {
                outsideLibExtPathList.add(path);
            }

            ZipFile zipMF = null;
            try {
                zipMF = new ZipFile(file);
            } catch (IOException e) {
                log.error("Error opening module zip file "  + file + ": " + e);
            }

            if (isZip)
            {
                //  loop through all entries in the zip file
                Enumeration<? extends ZipEntry> entries = zipMF.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();

                    //  check if nested entry is a jar file
                    nameLength = entryName.length();
                    if (nameLength > 4 && ".jar".equals(entryName.substring(nameLength - 4).toLowerCase()))
                    {
                        //  create jar: URL string for the nested jar using the zipjar protocol
                        path = "jar:zipjar:" + file.toURI() + "?/" + entryName + "!/";

                        if (i < primaryCount) {
                            modulePathList.add(path);
                        }

                        if (!file.getParentFile().equals(libExtDirFile)) {
                            outsideLibExtPathList.add(path);
                        }
                    }

                    //  check module information file of primary modules
                    if (i < primaryCount && "module.properties".equals(entryName))
                    {
                        String propertiesError = checkModuleProperties(zipMF, entry, fileName, moduleMap);
                        if (moduleError == null) {
                            moduleError = propertiesError;
                        }
                    }
                }
            }
            else if (i < primaryCount) {
                //  get Zip entry for module information file
                ZipEntry entry = zipMF.getEntry("module.properties");

                //  check module information file for required modules, conflicting modules, and exported packages
                if (entry != null) {
                    String propertiesError = checkModuleProperties(zipMF, entry, fileName, moduleMap);
                    if (moduleError == null) {
                        moduleError = propertiesError;
                    }
                }
            }

            try {
                zipMF.close();
            } catch (IOException e) {
                log.error("Error closing module zip file "  + file + ": " + e);
            }
        }

        //----------------------------------------
        //  Determine programName, version, copyright, and configFile before loading config file;
        //  here are the precedence rules:
        //  1. properties specified in the package properties or by the wrapper script
        //  2. properties specified in the main module
        //  3. properties specified in the runtime module
        //  4. if .programName is "midaZa", .version defaults to .runtimeVersion
        //  5. else report error if no value is still defined for the property
        //----------------------------------------

        programName = moduleProps.getProperty(".programName");
        if (programName == null)
            programName = defaultProps.getProperty(".programName");
        if (programName == null)
            log.error("No value found for .programName property");

        //  set program name in the logging class, which is not yet initialized fully
        log.setProgramName(programName);

        //  get the runtime version passed in by the caller
        String runtimeVersionExternal = configProps.getProperty(".runtimeVersion");

        if (runtimeVersionExternal == null || "".equals(runtimeVersionExternal))
            log.error("No value found for .runtimeVersion property");

        //  determine module version using precedence rules described above
        String programVersion = packageProps.getProperty(".version");
        if (programVersion == null)
            programVersion = moduleProps.getProperty(".version");
        if (programVersion == null)
            programVersion = defaultProps.getProperty(".version");

        if (programVersion == null) {
            //  if programName is midaZa, then version defaults to the external runtime version
            if ("midaZa".equals(programName)) {
                programVersion = runtimeVersionExternal;
            }
            else {
                log.error("No value found for .version property");
            }
        }

        //  determine copyright text using precedence rules described above
        String copyrightText = packageProps.getProperty(".copyright");
        if (copyrightText == null)
            copyrightText = moduleProps.getProperty(".copyright");
        if (copyrightText == null)
            copyrightText = defaultProps.getProperty(".copyright");

        if (copyrightText == null) {
            log.error("No value found for .copyright property");
        }

        //  determine name of configuration file using precedence rules described above
        String configFileName = configProps.getProperty(".configFile");   // from wrapper script
        if (configFileName == null)
            configFileName = moduleProps.getProperty(".configFile");
        if (configFileName == null)
            configFileName = defaultProps.getProperty(".configFile");

        //  report error if name of configuration file hasn't been set
        if (configFileName == null)
            log.error("No value found for .configFile property");

        //  determine name of log file using precedence rules described above
        String logFileName = configProps.getProperty(".defaultLogFile");  // from wrapper script
        if (logFileName == null)
            logFileName = moduleProps.getProperty(".defaultLogFile");
        if (logFileName == null)
            logFileName = defaultProps.getProperty(".defaultLogFile");

        //  report error if name of log file hasn't been set
        if (logFileName == null)
            log.error("No value found for .defaultLogFile property");

        //  use the configDir value from the wrapper script if it exists, otherwise use
        //  the current working directory
        String configDir = configProps.getProperty(".configDir");
        if (configDir == null)
            configDir = ".";

        //  initialize directory for the log file
        log.setLogDir(new File(configDir));

        //  check for LauncherEventHandler setting in module properties
        String launcherEventHandlerName = moduleProps.getProperty(".launcherEventHandler");
        if (launcherEventHandlerName == null)
            launcherEventHandlerName = defaultProps.getProperty(".launcherEventHandler");

        //  check for LauncherExt setting in module properties
        String launcherExtNames = moduleProps.getProperty(".launcherExt");
        if (launcherExtNames == null)
            launcherExtNames = defaultProps.getProperty(".launcherExt");

        //  check for resource host in package properties
        String resourceHost = packageProps.getProperty(".resourceHost");
        if (resourceHost == null)
            resourceHost = RESOURCE_HOST_DEFAULT;

        //  save product information in private properties for use by Runtime and Context
        props.setProperty(".programName", programName);
        props.setProperty(".version", programVersion);
        props.setProperty(".copyright", copyrightText);
        aboutInfo = programName + " " + programVersion + ", " + copyrightText;
        props.setProperty(".aboutInfo", aboutInfo);

        //  save default log file name in private properties
        props.setProperty(".defaultLogFile", logFileName);

        //  save runtime version in private properties
        props.setProperty(".runtimeVersion", runtimeVersionExternal);

        //  save resourceHost in private properties
        props.setProperty(".resourceHost", resourceHost);

        //  get launcher class for locating the launcher directory
        Class launcherClass = null;
        try {
            launcherClass = cl.loadClass("org.midaza.launch.Launcher");
        } catch (ClassNotFoundException e) {
            log.error("Class not found: org.midaza.launch.Launcher");
        }

        //  save directory containing the launcher jar
        File launcherDir = getLauncherDir(launcherClass);
        props.setProperty(".launcherDir", launcherDir.getPath());

        //  add launcher extension class names specified in module properties
        addLauncherExtensionNames(launcherExtNames);

        //----------------------------------------
        //  Open and parse the config file, or create it if it doesn't exist
        //----------------------------------------

        //  open the configuration file to be read
        FileInputStream configInputStream = null;
        try {
            configFileDir = configDir;
            configFile = new File(configDir, configFileName);
            configInputStream = new FileInputStream(configFile);
        } catch (IOException e) {
        }

        if (configInputStream != null) {
            BufferedReader configReader = new BufferedReader(new InputStreamReader(configInputStream));

            //  load configuration file
            try {
                props.load(configReader);
            } catch (IOException e) {
                log.error("Unable to read configuration file " + configFile.getAbsolutePath());
            } finally {
                try {
                    configReader.close();
                } catch (IOException e) {
                }
            }
        }
        else {
            configFile = createConfigFile(configDir, configFileName);

            if (configFile == null) {
                log.error("Unable to create configuration file");
            }
        }

        //  save configuration file
        props.setProperty(".configFile", configFile.getAbsolutePath());
        props.setProperty(".configDir", configFileDir);

        //----------------------------------------
        //  Parse command-line options that were not handled yet
        //----------------------------------------

        //  parse --defaults option to load preinstalled defaults as a set of properties
        String defaultsFileName = parseDefaultsOption(argList, COMMAND_LINE, true);
        if (jmTrace) System.err.println("$$$ defaultsName=" + defaultsFileName);

        //  open preinstalled defaults for reading
        File defaultsFile = null;
        FileInputStream defaultsInputStream = null;
        if (defaultsFileName != null)
        {
            defaultsFile = new File(defaultsFileName);
            try {
                defaultsInputStream = new FileInputStream(defaultsFile);
            } catch (IOException e) {
            }
        }

        //  read preinstalled defaults and use them for properties not yet defined
        Properties defaultProps = null;
        if (defaultsInputStream != null)
        {
            BufferedReader defaultsReader = new BufferedReader(new InputStreamReader(defaultsInputStream));
            defaultProps = new Properties();

            //  read preinstalled defaults
            try {
                defaultProps.load(defaultsReader);
            } catch (IOException e) {
                log.error("Unable to read defaults file " + defaultsFile.getAbsolutePath());
            } finally {
                try {
                    defaultsReader.close();
                } catch (IOException e) {
                }
            }

            //  accept values in the default properties only if props doesn't have them already set
            for (String key : defaultProps.stringPropertyNames()) {
                //  check for property that can have a default value from preinstalled defaults
                if (Arrays.binarySearch(DEFAULT_PROPERTY_NAMES, key, null) < 0)
                    continue;

                //  use preinstalled default value for the property only if not defined already
                String oldValue = props.getProperty(key);
                if (oldValue != null && !"".equals(oldValue))
                    continue;

                //  set the preinstalled default value
                String newValue = defaultProps.getProperty(key);
                if (jmTrace) System.err.println("$$$ propDefaults propName=" + key + " defaultValue=" + newValue);
                props.setProperty(key, newValue);
            }
        }

        ArrayList<String> fileOptions = new ArrayList<String>();

        //  parse .options property in the configuration file
        String fileOptionsString = props.getProperty(".options");
        if (fileOptionsString != null)
        {
            props.remove(".options");
            fileOptions.addAll(tokenize(fileOptionsString));
        }

        //  check for .path property from config file properties
        String configPath = props.getProperty(".path");
        if (jmTrace) System.err.println("$$$ configPath=" + configPath);

        //  parse console options in config file
        parseConsoleOptions(fileOptions);

        //  parse path options on command line before parsing options in config file
        ArrayList<String> paths = parsePathOption(argList, COMMAND_LINE, true);

        //  parse path options in config file after parsing path options on command line
        paths.addAll(parsePathOption(fileOptions, CONFIG_FILE, true));

        //  add the .path property value from the config file last
        if (configPath != null && !"".equals(configPath))
            paths.addAll(tokenize(configPath));
        if (jmTrace) System.err.println("$$$ pathList=" + paths);

        //----------------------------------------
        //  create the component class loader
        //----------------------------------------

        if (!isAndroid()) {
            //  expand path list to include all .jar files inside directories
            for (int i = 0; i < paths.size(); ++i)
            {
                //  get path as file
                File file = new File(paths.get(i));

                //  skip paths that are not directories
                if (!file.isDirectory())
                    continue;

                //  get a list of Jar files inside the directory
                File[] jarArray = file.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String fileName = pathname.getName();

                        //  accept jar file
                        int nameLength = fileName.length();
                        return pathname.isFile() && nameLength > 4 &&
                                ".jar".equals(fileName.substring(nameLength - 4).toLowerCase());
                    }});

                for (int j = 0; j < jarArray.length; ++j)
                {
                    //  insert Jar file into the path list after the directory
                    ++i;
                    paths.add(i, jarArray[j].getAbsolutePath());
                }
            }

            //  use the primary module paths unless there is a header error or a module error,
            //  in which case use the paths of module files outside libext
            ArrayList<String> modulePaths = (headerError == null && moduleError == null)
                    ? modulePathList : outsideLibExtPathList;

            for (int i = 0; i < modulePaths.size(); ++i)
            {
                //  skip module paths with an extra module suffix
                String modulePath = modulePaths.get(i);
                if (isModuleSuffixExtra(modulePath))
                    continue;

                paths.add(modulePath);
            }

            //  create class loader using the path vector
            URL[] urls = new URL[paths.size()];
            URL url;

            //  add appropriate URL for each specified location
            String s = null;
            try {
                for (int i=0; i<paths.size(); i++)
                {
                    //  get one location from the path vector
                    s = paths.get(i);

                    //  create URL for this location
                    if (s.startsWith("file:") || s.startsWith("jar:") || s.startsWith("http:"))
                        url = new URL(s);
                    else
                        url = new File(s).toURI().toURL();

                    //  put the URL object into the URL array used to configure the class loader
                    urls[i] = url;

                    if (jmTrace) System.err.println("$$$ added path location: " + s + " url=" + url);
                }
            } catch (MalformedURLException e) {
                log.fatalEx("Incorrect format for path location " + s, e);
            }

            //  create the application class loader
            ComponentClassLoader ccl = new ComponentClassLoader(urls, cl.getParent(), props, log);
            ccl.init();
            this.ccl = ccl;
        }
        else {
            //  use the launcher class loader on Android
            ccl = cl;
        }

        //----------------------------------------
        //  instantiate launcher extensions using ccl
        //----------------------------------------

        //  make Java networking prefer IPv4 unless IPv6 was requested
        setIPv4();

        for (String className : extClasses) {
            //  instantiate the launcher extension class
            LauncherExtension ext = Factory.newInstance(ccl, className,
                    new Object[] { }, new Class[] { }, LauncherExtension.class, log);
            ext.init(log);

            //  add the extension class to the collection of launcher ext classes
            extList.add(ext);

            //  use the extension class as the launcher event handler if name matches
            if (className.equals(launcherEventHandlerName)) {
                if (ext instanceof LauncherEventHandler)
                    launcherEvent = (LauncherEventHandler)ext;
                else
                    log.error("Type " + className + " can't be used as LauncherEventHandler");
            }
        }

        //  instantiate and initialize the launcher event handler if it isn't one of the extensions
        if (launcherEventHandlerName != null && launcherEvent == null) {
            launcherEvent = Factory.newInstance(ccl, launcherEventHandlerName,
                    new Object[] { }, new Class[] { }, LauncherEventHandler.class, log);

            //  initialize the launcherEventHandler
            launcherEvent.init(log);
        }

        //----------------------------------------
        //  parse --help and --props options
        //----------------------------------------

        parseHelpOption(argList, COMMAND_LINE, true);

        parseHelpOption(fileOptions, CONFIG_FILE, false);

        //  parse --props option in fileOptions
        parsePropsOption(fileOptions, CONFIG_FILE, true);

        //  parse --props option on command line to get properties file name
        String propsOptionFileName = parsePropsOption(argList, COMMAND_LINE, true);
        String propsFileName = null;

        //  assign properties file name if it exists
        if (propsOptionFileName != null && !"-".equals(propsOptionFileName))
        {
            //  set props name to user-specified file
            propsFileName = propsOptionFileName;

            //  add extension if caller didn't specify one
            if (!propsFileName.contains("."))
                propsFileName += ".properties";
        }

        //----------------------------------------
        //  open and parse the properties file
        //----------------------------------------

        //  open the properties file found as a class loader resource
        FileInputStream propsInputStream = null;
        if (propsFileName != null)
        {
            URL propsURL = ccl.getResource(propsFileName);

            if (propsURL != null)
            {
                try {
                    File propsFile = new File(propsURL.toURI());
                    propsInputStream = new FileInputStream(propsFile);
                } catch (Exception e) {
                }
            }

            if (propsInputStream != null) {
                BufferedReader propsReader = new BufferedReader(
                        new InputStreamReader(propsInputStream));

                //  load properties file into the properties object
                try {
                    props.load(propsReader);
                } catch (IOException e) {
                    log.error("Error loading properties from file " + propsFileName);
                } finally {
                    try {
                        propsReader.close();
                    } catch (IOException e) {
                    }
                }
            }
            else if (propsOptionFileName != null)
                log.error("Properties file not found: " + propsFileName);
        }

        log.debug("Config file is " + props.getProperty(".configFile"));

        //----------------------------------------
        //  set parent and local package lists for class lookup
        //----------------------------------------

        if (!isAndroid())
        {
            String parents = props.getProperty(".parentPackages");
            if (parents != null) {
                ArrayList<String> parentStrings = tokenize(parents);
                for (int i = 0; i < parentStrings.size(); ++i) {
                    String pkgstr = parentStrings.get(i);
                    ((ComponentClassLoader)ccl).addParentPackage(pkgstr);
                }
            }

            String locals = props.getProperty(".localPackages");
            if (locals != null) {
                ArrayList<String> localStrings = tokenize(locals);
                for (int i = 0; i < localStrings.size(); ++i) {
                    String pkgstr = localStrings.get(i);
                    ((ComponentClassLoader)ccl).addLocalPackage(pkgstr);
                }
            }
        }

        //  look for .options property in properties file
        ArrayList<String> propsOptions = new ArrayList<String>();
        String propsFileOptionsString = props.getProperty(".options");
        if (propsFileOptionsString != null)
        {
            log.debug("found .options in properties file");

            propsOptions.addAll(tokenize(propsFileOptionsString));
            parseConsoleOptions(propsOptions);
            parsePathOption(propsOptions, PROPS_FILE, false);  // path options are only valid on command line
            parseHelpOption(propsOptions, PROPS_FILE, false);
            parseDefaultsOption(propsOptions, PROPS_FILE, false);
            parsePropsOption(propsOptions, PROPS_FILE, false);  // properties file not allowed from a properties file
        }

        //  ignore SIGHUP signal if user requested this
        if (noHup) {
            Signals.ignoreHup(log);
        }

        //----------------------------------------
        //  parse all other options from config file, properties file, and command line
        //----------------------------------------

        ArrayList<String> commands = new ArrayList<String>();
        addOptions(commands, fileOptions, "config file");
        addOptions(commands, propsOptions, "properties file");
        addOptions(commands, argList, "command line");
        int i = 0;

        //  set up variables related to component creation
        ArrayList<ArrayList<String>> componentList = new ArrayList<ArrayList<String>>();
        boolean optionsSent = false;

        //  track logLevel, logFile, and logPrefix settings
        String logLevel = null;
        String logFile = null;
        String logPrefix = null;

        //  loop through all parsed options to set properties and collect components
        while ((i != commands.size()) || !optionsSent)
        {
            //  notify launcherEventHandler once all options have been processed
            if ((i == commands.size()) && !optionsSent) {
                optionsSent = true;

                if (launcherEvent != null) {
                    launcherEvent.endOptions(commands);
                }
            }

            //  exit option loop if all options are processed
            if (i == commands.size())
                break;

            optionFound = true;

            //  ask launcherEventHandler to do necessary option processing
            if (launcherEvent != null) {
                launcherEvent.filterOption(commands, i);
            }

            //  exit option loop if launcherEventHandler consumed all remaining options
            if (i == commands.size())
                break;

            //  parse --start option
            if ("--start".equals(commands.get(i))) {
                ArrayList<String> command = new ArrayList<String>();

                //  add option to component spec
                command.add(commands.get(i));

                //  add property values until next "--" is encountered
                while (i < commands.size()-1 &&
                       !commands.get(i+1).startsWith("--") ) {
                    command.add(commands.get(++i));
                }

                //  generate error if no properties were specified with the component
                if (command.size() == 1) {
                    log.error("No properties specified for --start");
                }

                //  save component spec for creation once RootContext is constructed
                componentList.add(command);
            }

            //  parse --set option
            else if ("--set".equals(commands.get(i))) {
                //  remember index of option in case we need an error message
                int iStart = i;

                //  set properties until next option is encountered
                while (i < commands.size()-1 &&
                       !commands.get(i+1).startsWith("--") ) {
                    setProperty(commands.get(++i));
                }

                //  generate error if no properties were specified
                if (i == iStart) {
                    log.error("No properties specified for --set");
                }
            }

            //  parse --context option
            else if ("--context".equals(commands.get(i))) {
                ArrayList<String> command = new ArrayList<String>();

                //  add option to context spec
                command.add(commands.get(i));

                //  add property values until next "--" is encountered
                while (i < commands.size()-1 &&
                       !commands.get(i+1).startsWith("--") ) {
                    if (commands.get(i + 1).startsWith("type=")) {
                        log.error("Can't set \"type\" property using --context");
                    }
                    command.add(commands.get(++i));
                }

                //  save context spec for creation once RootContext is constructed
                componentList.add(command);
            }

            //  parse --logLevel option
            else if ("--logLevel".equals(commands.get(i))) {
                //  generate error if the value is missing or the next option starts with "--"
                if (i + 1 == commands.size() || commands.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + commands.get(i));
                }

                //  save next element in command sequence as the logging level
                logLevel = commands.get(++i);
            }

            //  parse --logFile option
            else if ("--logFile".equals(commands.get(i))) {
                //  generate error if the value is missing or the next option starts with "--"
                if (i + 1 == commands.size() || commands.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + commands.get(i));
                }

                //  save next element in command sequence as the log file name
                logFile = stripQuotes(commands.get(++i));
            }

            //  parse --logPrefix option
            else if ("--logPrefix".equals(commands.get(i))) {
                //  generate error if the value is missing or the next option starts with "--"
                if (i + 1 == commands.size() || commands.get(i + 1).startsWith("--")) {
                    log.error("Missing option value for " + commands.get(i));
                }

                //  save next element in command sequence as the logging prefix string
                logPrefix = commands.get(++i);
            }

            else {

                //  let the launcher extensions handle their options
                int j = -1;
                for (LauncherExtension ext : extList) {
                    j = ext.processOption(commands, i);
                    if (j != -1) {
                        i = j - 1; // compensate for the increment at the end of the loop
                        break;
                    }
                }

                //  generate error if no launcher extension handled the option
                if (j == -1) {
                    log.error("Unknown option: " + commands.get(i));
                }

            }
            ++i;
        }

        //  display help if no options were specified
        if (!optionFound)
            showHelp();

        //----------------------------------------
        //  report an error for OpenJDK on ARM Synology NAS devices
        //----------------------------------------

        if (isSynology() && System.getProperty("os.arch").startsWith("arm") &&
                            System.getProperty("java.vm.name").startsWith("OpenJDK")) {
            //  determine log file name to write the error message before the log has been initialized
            String preferredLogfile = logFile;
            if (preferredLogfile == null) {
                preferredLogfile = props.getProperty(".logFile");
                if (preferredLogfile == null || "".equals(preferredLogfile))
                    preferredLogfile = logFileName;
            }

            try {
                //  create UTF-8 stream
                FileOutputStream logStream = new FileOutputStream(preferredLogfile);
                PrintStream utf8Stream = new PrintStream(logStream, true, "UTF-8");

                //  write error text
                utf8Stream.println("OpenJDK is not supported for this NAS. Download and install Oracle Java.");
                utf8Stream.close();
            } catch (Exception e) {
            }

            log.error("Download and install Oracle Java");
        }

        //  fail if no components specified for startup
        if (componentList.size() == 0) {
            log.error("No components to start");
        }

        if (noPrompt)
            props.setProperty(".noPrompt", "true");

        //----------------------------------------
        //  create RootContext and RuntimeImpl
        //----------------------------------------

        rootContext = new RootContextImpl(props, ccl);
        rootContext.init(log, null);
        rt = new RuntimeImpl(log, rootContext, props, defaultProps, moduleList, moduleMap, secondaryFiles,
                headerError, moduleError);
        rootContext.initContext(rt);

        //----------------------------------------
        //  initialize the logging system
        //----------------------------------------

        log.init(rt, configFileDir);

        //  handle logLevel set from the command line or config file
        if (logLevel != null) {
            String result = rootContext.setProperty("logLevel", logLevel, null);
            if (!"".equals(result)) {
                log.println("Warning: " + result);
                logLevel = null;
            }
        }

        //  set logging level from the logLevel property if no valid option value was given
        if (logLevel == null) {
            String tempLevel = rootContext.getProperty("logLevel", null);
            if (tempLevel == null || "".equals(tempLevel)) {
                //  use the log class default if logLevel is undefined
                tempLevel = rootContext.setProperty("logLevel", log.getLevel(), null);
            }
            else {
                //  set the logging level
                tempLevel = log.setLevel(tempLevel);
            }

            //  report error result if not empty
            if (!"".equals(tempLevel))
                log.println("Warning: " + tempLevel);
        }

        //  whether the log file name needs to be saved in the properties
        boolean preferredLogfileWasPassedIn = false;

        //  log file name passed in from command line
        String preferredLogfile = logFile;

        //  get logFile from config file if not passed in from command line
        if (preferredLogfile == null)
            preferredLogfile = props.getProperty(".logFile");
        else
            preferredLogfileWasPassedIn = true;

        //  if specified log file name is empty, use default log file name
        if (preferredLogfile == null || "".equals(preferredLogfile)) {
            preferredLogfile = logFileName;
            preferredLogfileWasPassedIn = true;
        }

        //  set specified log file in logging system
        String result = log.setFile(preferredLogfile, "true".equals(relaunchValue));

        //  save log file name if it was passed in or defaulted
        if (preferredLogfileWasPassedIn && "".equals(result)) {
            props.setProperty(".logFile", preferredLogfile);
        }

        //  report error result if not empty
        if (!"".equals(result))
            log.println("Warning: " + result);

        //  set logging prefix from option or from properties
        if (logPrefix != null) {
            rootContext.setProperty("logPrefix", logPrefix, null);
        }
        else {
            String tempPrefix = props.getProperty(".logPrefix");
            if (tempPrefix != null && !"".equals(tempPrefix)) {
                log.setPrefix(tempPrefix);
            }
        }

        //  set up pipe for the logging output
        String pipePref = props.getProperty(".logPipe");
        if ("true".equals(pipePref))
            log.setLogPipe(true);

        //----------------------------------------
        //  initialize the runtime
        //----------------------------------------

        rt.init();

        String launchError = rt.getLaunchError();
        if (launchError != null)
            log.debug("runtime launch error: " + launchError);

        //----------------------------------------
        //  print the start-up banner
        //----------------------------------------

        log.debug(".resourceHost system property is " + props.getProperty(".resourceHost"));

        String aboutInfoString = null;
        try {
            aboutInfoString = rt.getAboutInfo();
        } catch (RuntimeActionException e) {
            log.errorEx("Error getting About information", e);
        }

        //  mark start of the About information when running without a console
        if (noConsole)
            log.println("~-~", null);

        //  loop through lines in About Info
        int start = 0;
        while (start < aboutInfoString.length()) {
            //  get end of line
            int end = aboutInfoString.indexOf('\n', start);

            //  send the last line if no newline was found
            if (end == -1)
                end = aboutInfoString.length();

            //  get line
            String line = aboutInfoString.substring(start, end);

            //  send line
            log.println(line, line);

            //  move to next line
            start = end + 1;
        }

        //  log runtime (e.g., JRE) version information
        String runtimeVersion = getJavaProperty("java.runtime.name") + " (build " +
                getJavaProperty("java.runtime.version") + ")";
        log.warning(runtimeVersion);

        //  log version information for virtual machine
        String vmVersion = getJavaProperty("java.vm.name") + " (build " + getJavaProperty("java.vm.version") +
                ", " + getJavaProperty("java.vm.info") + ")";
        log.warning(vmVersion);

        //  log runtime options
        List<String> javaRuntimeOptions = ManagementFactory.getRuntimeMXBean().getInputArguments();
        if (javaRuntimeOptions.size() > 0) {
            StringBuilder message = new StringBuilder("Java runtime options:");
            for (int j = 0; j < javaRuntimeOptions.size(); ++j) {
                message.append(' ');
                message.append(javaRuntimeOptions.get(j));
            }
            log.warning(message.toString());
        }

        //  log platform default character set
        log.warning("Platform default charset is " + Charset.defaultCharset().name());

        //  log Java classpath
        log.debug("classpath: " + getJavaProperty("java.class.path"));

        //----------------------------------------
        //  log hardware addresses for debugging
        //----------------------------------------

        if (log.isDebug()) {
            try {
                for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                        e.hasMoreElements();)
                {
                    NetworkInterface nif = e.nextElement();
                    byte[] addr = nif.getHardwareAddress();
                    if (addr != null) {
                        StringBuilder macString = new StringBuilder();
                        for (int j = 0; j < addr.length; ++j) {
                            if (j > 0)
                                macString.append(':');
                            macString.append(String.format("%02x", addr[j] & 0xFF));
                        }
                        if (macString.length() > 0) {
                            log.debug("hardware address " + macString);
                        }
                    }
                }
            } catch (SocketException e) {
            }
        }

        //----------------------------------------
        //  set up console input, or close stdio streams if quiet option was specified
        //----------------------------------------

        if (!noConsole)
            log.setConsoleReader(inReader);
        else if (log.isQuiet()) {
            try {
                System.in.close();
            } catch (IOException e) {
                log.fatalEx("Error closing System.in: ", e);
            }
            System.out.close();
        }

        //----------------------------------------
        //  create all components and contexts specified by options
        //----------------------------------------

        Context ctx = null;
        for (Iterator<ArrayList<String>> j = componentList.iterator(); j.hasNext(); )
        {
            //  get property list to be used for creating component
            ArrayList<String> command = j.next();

            //  log command
            String argumentString = "";
            for (Iterator<String> k = command.iterator(); k.hasNext(); )
                argumentString += k.next() + " ";
            log.debug("creating component: " + argumentString);

            //  handle --start option
            if ("--start".equals(command.remove(0))) {
                //  get current context to hold this component
                if (ctx == null)
                    ctx = rootContext.createContext(new ArrayList<String>());

                //  create a component
                Component c = ctx.createComponent(command, Component.class);

                //  add the new component to the context
                ctx.addComponent(c);

                //  register new component for runtime events if it implements RuntimeEvents interface
                if (c instanceof RuntimeEvents) {
                    rt.addEventListener((RuntimeEvents)c);
                }
            }

            //  handle --context option
            else {
                ctx = rootContext.createContext(command);
            }

        }

        rt.getService("org.midaza.lib.ConsoleService", RuntimeEvents.class);

        //  run the Runtime
        boolean relaunch = rt.run();

        //  copy back .relaunch.* properties from props to configProps
        for (Iterator<Object> j = props.keySet().iterator(); j.hasNext(); ) {
            String key = (String)j.next();

            //  skip properties that are not .relaunch.*
            if (!key.startsWith(".relaunch.")) continue;
            if (jmTrace)
                System.err.println("$$$ copying props property " + key + " to configProps");
            configProps.setProperty(key, props.getProperty(key));
        }

        //  reset SIGHUP handler
        if (noHup)
            Signals.resetHup(log);

        return relaunch;
    }

    private void setIPv4() {
        String port = props.getProperty("http.port");
        if (port != null && port.toLowerCase().startsWith("ipv6:")) {
            //  let Java use IPv6 for networking if port is in ipv6:<num> format
            return;
        }

        //  set java.net.preferIPv4Stack only if it isn't already set
        final String PREFER_IPV4 = "java.net.preferIPv4Stack";
        String preferIPv4 = System.getProperty(PREFER_IPV4);
        if (preferIPv4 == null) {
            if (jmTrace) System.err.println("$$$ setting java.net.preferIPv4Stack to true");
            System.setProperty(PREFER_IPV4, "true");
        }
    }

    private static boolean isAndroid() {
        String runtime = System.getProperty("java.runtime.name");
        return runtime != null && runtime.startsWith("Android Runtime");
    }

    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }

    private boolean isSynology() {
        //  detect Synology NAS from the libext directory path
        String libExtDir = props.getProperty(".libExtDir");
        return libExtDir != null && libExtDir.endsWith("@appstore/MinimServer/libext");
    }

    private static String getJavaProperty(String prop) {
        String s = System.getProperty(prop);
        return (s != null) ? s : "";
    }

    private static String getPackageKey(String filename)
    {
        //  get key (everything up through the final "-") followed by "*"
        int terminatorIndex = filename.lastIndexOf('-');
        return filename.substring(0, terminatorIndex + 1) + "*";
    }

    private String checkModuleProperties(ZipFile zipMF, ZipEntry entry, String moduleName,
            Map<String,File> moduleMap)
    {
        //  properties read from the module information file
        Properties moduleProps = new Properties();

        InputStream in = null;

        String moduleError = null;
        try {
            //  open input stream to read the entry's data
            in = zipMF.getInputStream(entry);
            in = new BufferedInputStream(in);

            //  read the module information file
            moduleProps.load(in);

        } catch (Exception e) {
            moduleError = "Error reading module.properties in module file " + zipMF.getName() + ": " + e;
        } finally {
            try {
                //  close input stream even if an error occurred
                if (in != null)
                    in.close();
            } catch (IOException e) {
                if (moduleError == null)
                    moduleError = "Error closing module file " + zipMF.getName() + ": " + e;
            }
        }

        //  report module load error if it occurred
        if (moduleError != null) {
            return moduleError;
        }

        //  save the module.requires and module.conflict entries to check after reading all properties
        ArrayList<String> requires = new ArrayList<String>();
        ArrayList<String> conflicts = new ArrayList<String>();

        //  loop through all properties to collect dependencies, process exports, and
        //  extract properties set by the main module or runtime module
        for (String propertyName : moduleProps.stringPropertyNames())
        {
            String propertyNameLowercase = propertyName.toLowerCase();

            //  check for dependencies
            if ("module.requires".equals(propertyNameLowercase)) {
                String errstr = parseModuleProperty(moduleProps.getProperty(propertyName), requires, moduleName);
                if (errstr != null)
                    return errstr;
            }
            if ("module.conflict".equals(propertyNameLowercase)) {
                String errstr = parseModuleProperty(moduleProps.getProperty(propertyName), conflicts, moduleName);
                if (errstr != null)
                    return errstr;
            }
            if ("module.addexports".equals(propertyNameLowercase)) {
                String errstr = processAddExportsProperty(moduleProps.getProperty(propertyName), moduleName);
                if (errstr != null)
                    return errstr;
            }

            //  store properties of the main module and the runtime module
            if (moduleName.equals(mainModuleName) && propertyName.startsWith(".")) {
                this.moduleProps.setProperty(propertyName, moduleProps.getProperty(propertyName));
            }
            if (moduleName.equals(runtimeModuleName) && propertyName.startsWith(".")) {
                defaultProps.setProperty(propertyName, moduleProps.getProperty(propertyName));
            }

        }

        //----------------
        //  check the required and conflicting modules
        //----------------

        //  loop through all requires statements
        for (int i = 0; i < requires.size(); ++i) {
            //  get module and version
            String required = requires.get(i);

            //  parse operator
            String operator;
            if (required.startsWith("{lt}") || required.startsWith("{le}") || required.startsWith("{eq}") ||
                        required.startsWith("{ge}") || required.startsWith("{gt}")) {
                operator = required.substring(0, 4);
                required = required.substring(4);
            }
            else
                operator = "{ge}";  // default is >=

            //  parse module version
            String version2 = getModuleVersion(required);

            //  look for module in module collection
            File moduleFile = moduleMap.get(getModuleKey(required));

            //  report error if the module was not found or its version doesn't match
            if (moduleFile == null ||
                    !compareModuleVersion(getModuleVersion(moduleFile.getName()), version2, operator)) {
                return "Module '" + moduleName + "' requires module '" + required + "'";
            }
        }

        //  loop through all conflicts statements
        for (int i = 0; i < conflicts.size(); ++i) {
            //  get module and version
            String conflicting = conflicts.get(i);

            //  parse operator
            String operator;
            if (conflicting.startsWith("{lt}") || conflicting.startsWith("{le}") || conflicting.startsWith("{eq}") ||
                        conflicting.startsWith("{ge}") || conflicting.startsWith("{gt}")) {
                operator = conflicting.substring(0, 4);
                conflicting = conflicting.substring(4);
            }
            else
                operator = "{eq}";  // default is exactly equal

            //  parse module version
            String version2 = getModuleVersion(conflicting);

            //  look for module in module collection
            File moduleFile = moduleMap.get(getModuleKey(conflicting));

            //  allow module if the conflicting module was not found
            if (moduleFile == null)
                continue;

            //  compare module versions, accepting the module only if version doesn't match the conflict
            String moduleFilename = moduleFile.getName();  // save for possible error message below
            String version1 = getModuleVersion(moduleFilename);
            if (!compareModuleVersion(version1, version2, operator)) {
                continue;
            }

            //  module version conflicts with actual module
            return "Module '" + moduleName + "' conflicts with module '" + moduleFilename + "'";
        }

        //  return null to indicate no error for this module
        return null;
    }

    private String parseModuleProperty(String requires, ArrayList<String> requireList, String moduleName) {
        String errorModuleName = null;
        //  parse the comma-separated module names into the list
        int start = 0;
        while (start < requires.length()) {
            //  get end of next comma-separated module name
            int end = requires.indexOf(',', start);

            //  use the rest of the string if no comma was found
            if (end == -1)
                end = requires.length();

            //  get module name
            String moduleRequired = requires.substring(start, end).trim();

            //  check version
            String version = getModuleVersion(moduleRequired);
            if (version == null) {
                errorModuleName = moduleRequired;
                break;
            }

            //  check position of the version separator
            int versionIndex = moduleRequired.lastIndexOf('-');
            if (versionIndex <= 0) {
                errorModuleName = moduleRequired;
                break;
            }

            //  get lowercase name without .jar or .zip extension
            String filenameLower;
            String extension = (moduleRequired.length() > 4) ? moduleRequired.substring(
                    moduleRequired.length() - 4).toLowerCase() : null;
            if (".jar".equals(extension) || ".zip".equals(extension)) {
                filenameLower = moduleRequired.substring(0, moduleRequired.length() - 4).toLowerCase();
            }
            else {
                filenameLower = moduleRequired.toLowerCase();
            }

            //  a name ending in ')' must end in '(' followed by a single character and ')'
            String rawModuleFilename = filenameLower.substring(0, versionIndex);
            if (rawModuleFilename.charAt(rawModuleFilename.length() - 1) == ')') {
                //  get index of last opening parenthesis
                int parenIndex = rawModuleFilename.lastIndexOf('(');
                if (parenIndex <= 0 || parenIndex != rawModuleFilename.length() - 3) {
                    errorModuleName = moduleRequired;
                    break;
                }
            }

            requireList.add(filenameLower);

            //  move to next entry
            start = end + 1;
        }

        //  generate error if format was incorrect
        if (errorModuleName != null) {
            return "Syntax error in module.properties for " + moduleName +
                ": incorrect name " + errorModuleName;
        }

        //  no errors encountered
        return null;
    }

    private static String getModuleVersion(String originalFilename) {
        //  remove .jar or .zip extension if present
        String filename;
        String extension = (originalFilename.length() > 4) ? originalFilename.substring(
                originalFilename.length() - 4).toLowerCase() : null;
        if (".jar".equals(extension) || ".zip".equals(extension)) {
            filename = originalFilename.substring(0, originalFilename.length() - 4);
        }
        else {
            filename = originalFilename;
        }

        //  report error if version number is missing
        int versionIndex = filename.lastIndexOf('-');
        if (versionIndex <= 0 || versionIndex >= filename.length() - 1) {
            return null;
        }

        //  parse version and verify that it has only digits and decimal points
        String version = filename.substring(versionIndex + 1);
        for (int i = 0; i < version.length(); ++i) {
            char c = version.charAt(i);
            if (c != '.' && (c < '0' || c > '9'))
                return null;
        }

        return version;
    }

    private static String getModuleKey(String originalFilename) {
        //  get key from everything before the last '-', followed by "-*"
        String moduleKey = null;
        String versionString = getModuleVersion(originalFilename);
        if (versionString != null) {
            //  get module filename converted to all lowercase letters
            String filenameLower = originalFilename.substring(0, originalFilename.lastIndexOf('-')).toLowerCase();

            //  check for a parenthesized suffix
            String originalSuffix = "";
            if (filenameLower.charAt(filenameLower.length() - 1) == ')') {
                //  get index of last opening parenthesis
                int parenIndex = filenameLower.lastIndexOf('(');
                if (parenIndex > 0 && parenIndex < filenameLower.length() - 2) {
                    originalSuffix = "()";

                    //  strip the parenthesized suffix
                    filenameLower = filenameLower.substring(0, parenIndex);
                }
            }

            //  get module base name
            String filenameBase;
            if (filenameLower.charAt(filenameLower.length() - 1) == OLD_MODULE_SUFFIX_EXTRA) {
                //  convert old '#' suffix to new '$' suffix
                filenameBase = filenameLower.substring(0, filenameLower.length() - 1) + MODULE_SUFFIX_EXTRA;
            }
            else {
                //  keep current suffix
                filenameBase = filenameLower;
            }

            //  add wildcard for the version
            moduleKey = filenameBase + originalSuffix + "-*";

        }

        return moduleKey;
    }

    private static boolean isModuleSuffixExtra(String originalFilename) {
        //  check whether the name before the version ends in '$' or '#'
        String versionString = getModuleVersion(originalFilename);
        if (versionString != null) {
            //  get module filename converted to all lowercase letters
            String filenameLower = originalFilename.substring(0, originalFilename.lastIndexOf('-')).toLowerCase();

            //  check for a parenthesized suffix
            if (filenameLower.charAt(filenameLower.length() - 1) == ')') {
                //  get index of last opening parenthesis
                int parenIndex = filenameLower.lastIndexOf('(');
                if (parenIndex > 0 && parenIndex < filenameLower.length() - 2) {
                    //  strip the parenthesized suffix
                    filenameLower = filenameLower.substring(0, parenIndex);
                }
            }

            char lastChar = filenameLower.charAt(filenameLower.length() - 1);
            if (lastChar == '$' || lastChar == '#') {
                return true;
            }
        }

        return false;
    }

    private boolean compareModuleVersion(String version1, String version2, String operator) {
        //  compare versions differently depending on the operator
        if ("{lt}".equals(operator))
            return compareVersion(version1, version2) < 0;
        else if ("{le}".equals(operator))
            return compareVersion(version1, version2) <= 0;
        else if ("{eq}".equals(operator))
            return compareVersion(version1, version2) == 0;
        else if ("{ge}".equals(operator))
            return compareVersion(version1, version2) >= 0;
        else if ("{gt}".equals(operator))
            return compareVersion(version1, version2) > 0;

        //  operator is invalid
        log.error("Module comparison failure for " + version1 + " and " + version2 + ": " + operator);
        return false;
    }

    private static int compareVersion(String version1, String version2) {
        //  parse module version fields to compare them as integers
        int start1 = 0;
        int start2 = 0;
        for ( ; ; ) {
            int end1 = version1.indexOf('.', start1);
            if (end1 == -1)
                end1 = version1.length();
            int end2 = version2.indexOf('.', start2);
            if (end2 == -1)
                end2 = version2.length();

            String field1 = version1.substring(start1, end1);
            String field2 = version2.substring(start2, end2);

            int field1num = 0;
            int field2num = 0;
            try {
                if (!"".equals(field1))
                    field1num = Integer.parseInt(field1);
                if (!"".equals(field2))
                    field2num = Integer.parseInt(field2);
            } catch (NumberFormatException e) {
                log.error("Version comparison failure for " + version1 + " and " + version2);
            }
            if (field1num != field2num)
                return field1num - field2num;

            //  check for end of version numbers and whether they are the same length
            if (end1 == version1.length()) {
                if (end2 == version2.length())
                    //  versions were same length
                    return 0;
                else
                    //  version number 1 was shorter
                    return -1;
            }
            else if (end2 == version2.length())
                //  version number 2 was shorter
                return 1;
            else {
                //  move to next field
                start1 = end1 + 1;
                start2 = end2 + 1;
            }
        }
    }

    private String processAddExportsProperty(String addExports, String moduleName) {
        String errorExport = null;
        //  process the comma-separated <module>/<package> entries
        int start = 0;
        while (start < addExports.length()) {
            //  get end of next comma-separated entry
            int end = addExports.indexOf(',', start);

            //  use the rest of the string if no comma was found
            if (end == -1)
                end = addExports.length();

            //  get entry
            String export = addExports.substring(start, end).trim();

            //  check for module and package separator
            int index = export.indexOf('/');
            if (index <= 0 || index == export.length() -1) {
                errorExport = export;
                break;
            }

            String module = export.substring(0, index);
            String packageName = export.substring(index + 1);
            String errormsg;
            if ("java.base".equals(module)) {
                errormsg = addExports(Object.class, packageName, moduleName);
            }
            else if ("java.desktop".equals(module)) {
                errormsg = addExports(Toolkit.class, packageName, moduleName);
            }
            else {
                //  only java.base and java.desktop are supported
                errorExport = export;
                break;
            }
            if (errormsg != null)
                return errormsg;

            //  move to next entry
            start = end + 1;
        }

        //  generate error if format was incorrect
        if (errorExport != null) {
            return "Syntax error in module.addExports for " + moduleName +
                ": incorrect name " + errorExport;
        }

        //  no errors encountered
        return null;
    }

    private String addExports(Class<?> clazz, String packageName, String moduleName) {
        Class<?> moduleClass;
        try {
            moduleClass = getClass().getClassLoader().loadClass("java.lang.Module");
        } catch (Throwable t) {
            log.debug("addExports: not using modular Java runtime");

            //  return successful result if this isn't modular Java
            return null;
        }

        try {
            //  use reflection so this compiles on non-modular Java
            Class<?> c = getClass().getClassLoader().loadClass("jdk.internal.module.Modules");
            Method m = c.getDeclaredMethod("addExportsToAllUnnamed", new Class[] { moduleClass, String.class });
            Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
            Object classModule = getModuleMethod.invoke(clazz);
            try {
                m.invoke(null, new Object[] { classModule, packageName });
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof IllegalArgumentException) {
                    //  an IllegalArgumentException is not reported as an error
                    return null;
                }
                return "Error from addExports for package " + packageName + " in " +
                    moduleName + ": " + t;
            }
        } catch (Throwable t) {
            return "Error from addExports for package " + packageName + " in " +
                moduleName + ": " + t;
        }

        //  success
        return null;
    }

    public void closeJarFiles() {
        if (ccl instanceof ComponentClassLoader)
            //  close all jar files that were opened by the custom class loader
            ((ComponentClassLoader)ccl).closeJarFiles();
    }

    private File createConfigFile(String configDir, String configFileName)
    {
        File dir = new File(configDir);
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;

        configFileDir = configDir;

        File file = new File(configDir, configFileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    private void setProperty(String property)
    {
        //  check for = in property string, first character, and last character
        int equals = property.indexOf("=");
        if (equals == -1)
            log.error("Incorrect syntax for property " + property);
        else if (equals == 0)
            log.error("Missing name for property " + property);
        else if (equals == property.length()-1)
            log.error("Missing value for property " + property);
        else {
            //  extract property name and value
            String name = property.substring(0, equals);
            String value = property.substring(equals + 1, property.length());

            //  put property into the set of properties
            log.debug("Launcher: setting property " + name + " to value " + value);
            props.setProperty(name, value);
        }
    }

    private void addLauncherExtensionNames(String launcherExtNames)
    {
        //  parse the launcherExt names and add them to the list of classes to instantiate later
        if (launcherExtNames != null)
        {
            ArrayList<String> names = tokenize(launcherExtNames);
            for (int i = 0; i < names.size(); ++i)
            {
                String className = names.get(i);
                if (!extClasses.contains(className))
                    extClasses.add(className);
            }
        }
    }

    private void parseConsoleOptions(ArrayList<String> commands)
    {
        for (int i = 0; i < commands.size(); ++i)
        {
            if ("--warning".equals(commands.get(i)))
            {
                log.setWarning(true);
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--verbose".equals(commands.get(i)))
            {
                log.setVerbose(true);
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--debug".equals(commands.get(i)))
            {
                log.setDebug(true);
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--trace".equals(commands.get(i)))
            {
                log.setTrace(true);
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--console".equals(commands.get(i)))
            {
                //  generate error if the value is missing or the next option starts with "--"
                String s = i + 1 < commands.size() ? commands.get(i + 1) : null;
                if (s == null || s.startsWith("--"))
                    log.error("Missing option value for " + commands.get(i));

                //  get console name and remove it from command vector
                String consoleName = commands.remove(i + 1);

                //  generate error if the console name is incorrect
                if ("stdout".equals(consoleName))
                    log.setConsoleOutput(System.out);
                else if ("stderr".equals(consoleName))
                    log.setConsoleOutput(System.err);
                else
                    log.error("Unknown option value '" + consoleName + "' for " + commands.get(i));

                //  remove the --console option from command vector
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--noprompt".equals(commands.get(i)))
            {
                noPrompt = true;
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--noconsole".equals(commands.get(i)))
            {
                noConsole = true;
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--quiet".equals(commands.get(i)))
            {
                noConsole = true;
                log.setQuiet(true);
                commands.remove(i--);
                optionFound = true;
            }

            else if ("--nohup".equals(commands.get(i)))
            {
                noHup = true;
                commands.remove(i--);
                optionFound = true;
            }
        }
    }

    private ArrayList<String> parsePathOption(ArrayList<String> commands, String optionNameAddition,
            boolean addition)
    {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < commands.size(); ++i)
        {
            if ("--path".equals(commands.get(i)))
            {
                //  path option is only allowed where addition is true
                if (!addition)
                    log.error("--path option not valid" + optionNameAddition);

                //  remove the --path option
                commands.remove(i);

                //  collect option values
                int resultSize = result.size();
                while (i < commands.size() && !commands.get(i).startsWith("--"))
                    //  add option value to list of paths
                    result.add(stripQuotes(commands.remove(i)));

                //  generate error if no path was specified for --path
                if (result.size() == resultSize)
                    log.error("Missing option value for --path" + optionNameAddition);

                optionFound = true;
            }

        }

        return result;
    }

    private void parseHelpOption(ArrayList<String> commands, String optionNameAddition,
            boolean addition)
    {
        for (int i = 0; i < commands.size(); ++i)
        {
            if ("--help".equals(commands.get(i)))
            {
                //  help option is only allowed where addition is true
                if (!addition)
                    log.error("--help option not valid" + optionNameAddition);

                //  display help
                showHelp();
                optionFound = true;

            }

        }
    }

    private String parseDefaultsOption(ArrayList<String> commands, String optionNameAddition,
            boolean addition)
    {
        //  initialize result to null meaning no defaults file was specified
        String result = null;

        //  parse for --defaults option
        for (int i = 0; i < commands.size(); ++i)
        {
            if ("--defaults".equals(commands.get(i)))
            {
                //  defaults option is only allowed where addition is true
                if (!addition)
                    log.error("--defaults option not valid" + optionNameAddition);

                //  remove the --defaults option
                commands.remove(i);

                //  check for option value
                if (i < commands.size() && !commands.get(i).startsWith("--"))
                    //  get option value (there can only be one)
                    result = stripQuotes(commands.remove(i));
                else {
                    //  generate error if no file was specified for --defaults
                    log.error("Missing option value for --defaults" + optionNameAddition);
                }

                optionFound = true;
            }

        }

        return result;
    }

    private String parsePropsOption(ArrayList<String> commands, String optionNameAddition,
            boolean addition)
    {
        //  initialize result to null meaning no props file was specified
        String result = null;

        //  parse for --props option
        for (int i = 0; i < commands.size(); ++i)
        {
            if ("--props".equals(commands.get(i)))
            {
                //  props option is only allowed where addition is true
                if (!addition)
                    log.error("--props option not valid" + optionNameAddition);

                //  remove the --props option
                commands.remove(i);

                //  check for option value
                if (i < commands.size() && !commands.get(i).startsWith("--"))
                    //  get option value (there can only be one)
                    result = stripQuotes(commands.remove(i));
                else {
                    //  generate error if no file was specified
                    log.error("Missing option value for --props" + optionNameAddition);
                }

                optionFound = true;
            }

        }

        return result;
    }

    private void addOptions(ArrayList<String> commands, ArrayList<String> options, String optionType) {
        //  log where options came from
        String argumentString = "";
        for (Iterator<String> k = options.iterator(); k.hasNext(); )
            argumentString += k.next() + " ";
        log.debug("Options from " + optionType + ": " + argumentString);

        //  append options to command list
        commands.addAll(options);
    }

    private void showHelp() {
        //  help strings for common commands
        String[] headerArgs = {
            aboutInfo,
            "",
            "Options (command line or properties file):" };

        String[] commonArgs = {
            " --set <key>=<value>...        set property values",
            " --start <key>=<value>...      start component and set its property values",
            " --context [<key>=<value>...]  create context with optional property values",
            " --warning                     display warning messages",
            " --verbose                     display additional information",
            " --debug                       display debugging information",
            " --trace                       display detailed trace information",
            " --console <output>            set console output stream (stdout/stderr)",
            " --noprompt                    run without prompting for console input",
            " --noconsole                   run without a console",
            " --quiet                       run without a console and close stdio streams",
            " --nohup                       ignore SIGHUP signal",
            " --logLevel <level>            set logging level (info/verbose/debug/trace)",
            " --logFile <filename>          set log file name",
            " --logPrefix <prefix>          set prefix for log messages"
            };

        String[] commandLineArgs = {
            "",
            "Options (command line only):",
            " --defaults <filename>         use the specified defaults file",
            " --props <filename>            use the specified properties file",
            " --path <location>...          add search locations for code and resources",
            " --help                        display this output"
            };

        //  allow launcherEventHandler to override common args
        if (launcherEvent != null)
            commonArgs = launcherEvent.filterHelpText(commonArgs);

        //  collect help text from the launcher extensions
        int totalSize = headerArgs.length + commonArgs.length + commandLineArgs.length;
        ArrayList<String[]> extArgsVector = new ArrayList<String[]>();
        for (Iterator<LauncherExtension> iter = extList.iterator(); iter.hasNext(); ) {
            LauncherExtension ext = iter.next();
            String[] extArgs = ext.getHelpText();

            //  allow launcherEventHandler to override extension help text
            if (launcherEvent != null && launcherEvent != ext)
                extArgs = launcherEvent.filterHelpText(extArgs);

            //  add help text
            extArgsVector.add(extArgs);
            totalSize += extArgs.length;
        }

        //  build final display string
        String[] display = new String[totalSize];
        System.arraycopy(headerArgs, 0, display, 0, headerArgs.length);
        int pos = headerArgs.length;
        for (int i = 0; i < extArgsVector.size(); ++i) {
            String[] extArgs = extArgsVector.get(i);
            System.arraycopy(extArgs, 0, display, pos, extArgs.length);
            pos += extArgs.length;
        }
        System.arraycopy(commonArgs, 0, display, pos, commonArgs.length);
        System.arraycopy(commandLineArgs, 0, display, pos + commonArgs.length, commandLineArgs.length);

        //  display the help message to the console
        log.println(display);

        //  exit after displaying help message
        log.systemExit(0);
    }

    private ArrayList<String> tokenize(String propValue)
    {
        StreamTokenizer st = new StreamTokenizer(new StringReader(propValue));
        st.resetSyntax();
        st.wordChars('\u0021', '\u00FF');
        st.whitespaceChars('\u0000', '\u0020');
        st.quoteChar('"');
        ArrayList<String> propValues = new ArrayList<String>();
        for ( ; ; )
        {
            //  get next token
            try {
                st.nextToken();
            } catch (IOException e) {
                log.fatalEx("Error tokenizing property value", e);
            }

            //  break out of for loop if end of stream was found
            if (st.ttype == StreamTokenizer.TT_EOF)
                break;

            //  check for unexpected token type
            if (st.ttype != StreamTokenizer.TT_WORD && st.ttype != '"')
                log.error("Unexpected token in property value");

            //  accept the property value
            propValues.add(st.sval);
        }

        //  return the property values
        return propValues;
    }

    private static String stripQuotes(String s) {
        int length = s.length();
        if (length >= 2 && ((s.charAt(0) == '"' && s.charAt(length - 1) == '"') ||
                (s.charAt(0) == '\'' && s.charAt(length - 1) == '\'')))
            return s.substring(1, length - 1);
        else
            return s;
    }

    //  get the directory containing the jar file of the given class
    private static File getLauncherDir(Class launcherClass)
    {
        //  get resource path for the class
        String fileURL = launcherClass.getName();
        fileURL = fileURL.replace('.', '/');
        fileURL += ".class";

        ClassLoader ccl = launcherClass.getClassLoader();
        URL resource = ccl.getResource(fileURL);
        if (resource == null) {
            log.error("Resource not found: " + fileURL);
            return null;
        }
        fileURL = resource.toString();

        //  pick apart the jar URL and create a File object for the jar file
        File launcherDir = null;
        if (jmTrace) System.err.println("$$$ urlString=" + fileURL);

        //  make sure URL starts with "jar:"
        if (!fileURL.startsWith("jar:"))
        {
            log.error("Incorrect jar URL: " + fileURL);
        }

        else
        {
            //  extract the URL enclosed by "jar:" and "!"
            int r = fileURL.indexOf("!", 4);
            if (r == -1)
                log.error("Incorrect jar URL: " + fileURL);
            else
            {
                //  get URL string
                fileURL = fileURL.substring(4, r);

                //  create file path
                try {
                    File jfile = new File(new URI(fileURL));
                    launcherDir = jfile.getParentFile();
                } catch (Exception e) {
                    log.error("Incorrect launcherJarURL: " + fileURL);
                }
            }
        }

        return launcherDir;
    }

}
