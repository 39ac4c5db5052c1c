package org.midaza.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;

/**
 *  The launcher's log.  Console output shows println text and errors, and
 *  warnings, debug and trace messages as the console options ask; nothing
 *  is shown when quiet.  The log file gets println text, errors and
 *  warnings, and debug and trace messages as its level asks.  Lines meant
 *  for the file wait in a buffer while no file is open.
 */
public class LogImpl implements Log {

    //  the log of the current launch
    public static LogImpl log;

    //  log file levels, each showing the messages of those before it
    private static final List<String> LEVELS = Arrays.asList(
            new String[] { "info", "verbose", "debug", "trace" });

    private PrintStream console = System.out;
    private boolean warning;
    private boolean verbose;
    private boolean debug;
    private boolean trace;
    private boolean quiet;

    private String level = "info";
    private File logDir;
    private PrintStream file;
    private String prefix = "";
    private boolean logPipe;
    private StringBuilder buffer = new StringBuilder();

    private String programName;
    private BufferedReader consoleReader;

    //----------------------------------------
    //  settings
    //----------------------------------------

    public void setConsoleOutput(PrintStream out) {
        console = out;
    }

    public void setWarning(boolean on) {
        warning = on;
    }

    public void setVerbose(boolean on) {
        verbose = on;
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    public void setTrace(boolean on) {
        trace = on;
    }

    public void setQuiet(boolean on) {
        quiet = on;
    }

    public boolean isQuiet() {
        return quiet;
    }

    //  whether debug messages reach the console or the log file
    public boolean isDebug() {
        return debug || trace || fileLevel("debug");
    }

    public void setProgramName(String name) {
        programName = name;
    }

    public void setLogDir(File dir) {
        logDir = dir;
    }

    //  complete the set-up once the runtime exists; relative log file names are in configDir
    public void init(RuntimeImpl rt, String configDir) {
        setLogDir(new File(configDir));
    }

    //  set the log file level; returns "" or the error text
    public String setLevel(String newLevel) {
        if (!LEVELS.contains(newLevel))
            return "Unknown log level '" + newLevel + "' (info/verbose/debug/trace)";
        level = newLevel;
        return "";
    }

    public String getLevel() {
        return level;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setLogPipe(boolean on) {
        logPipe = on;
    }

    public void setConsoleReader(BufferedReader reader) {
        consoleReader = reader;
    }

    public BufferedReader getConsoleReader() {
        return consoleReader;
    }

    //  lines waiting for a log file
    public synchronized StringBuilder getBuffer() {
        return buffer;
    }

    public synchronized void setBuffer(StringBuilder buffer) {
        this.buffer = buffer;
    }

    //----------------------------------------
    //  log file
    //----------------------------------------

    //  open the log file, relative to the log directory, and write the waiting lines to it;
    //  returns "" or the error text
    public synchronized String setFile(String name, boolean append) {
        File f = new File(name);
        if (!f.isAbsolute())
            f = new File(logDir, name);
        PrintStream ps;
        try {
            ps = new PrintStream(new FileOutputStream(f, append), true, "UTF-8");
        } catch (IOException e) {
            return "Unable to open log file " + f.getPath() + ": " + e.getMessage();
        }
        closeFile();
        file = ps;
        file.print(buffer);
        file.flush();
        buffer.setLength(0);
        return "";
    }

    //  close the log file; later lines wait in the buffer
    public synchronized void closeFile() {
        if (file != null) {
            file.close();
            file = null;
        }
    }

    public void systemExit(int code) {
        closeFile();
        console.flush();
        System.exit(code);
    }

    //----------------------------------------
    //  messages
    //----------------------------------------

    public void println(String text) {
        println(text, text);
    }

    //  send one text to the console and another to the log file; null sends nothing
    public synchronized void println(String consoleText, String fileText) {
        if (consoleText != null && !quiet)
            console.println(consoleText);
        if (fileText != null)
            toFile(fileText);
    }

    public void println(String[] lines) {
        for (int i = 0; i < lines.length; ++i)
            println(lines[i]);
    }

    //  print the console prompt
    public synchronized void prompt() {
        if (!quiet) {
            console.print(programName + "> ");
            console.flush();
        }
    }

    public void warning(String message) {
        println(warning || verbose || debug || trace ? message : null, message);
    }

    public void debug(String message) {
        println(debug || trace ? message : null, fileLevel("debug") ? message : null);
    }

    public void trace(String message) {
        println(trace ? message : null, fileLevel("trace") ? message : null);
    }

    public void error(String message) {
        println(message);
        throw new LogErrorException(message);
    }

    public void errorEx(String message, Throwable t) {
        error(message + ": " + t);
    }

    public void fatalEx(String message, Throwable t) {
        println(message + ": " + t);
        throw new LogFatalException(message);
    }

    public void printStackTrace(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        println(text.toString());
    }

    private boolean fileLevel(String minimum) {
        return LEVELS.indexOf(level) >= LEVELS.indexOf(minimum);
    }

    private void toFile(String text) {
        String line = prefix + text;
        if (file != null)
            file.println(line);
        else
            buffer.append(line).append(System.lineSeparator());
        if (logPipe && !quiet)
            console.println(line);
    }
}
