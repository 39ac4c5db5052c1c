/*
 * Drives LogImpl with its console sent to a byte buffer and its log folder set to a temporary
 * folder. It logs one plain, warning, debug and trace message, then checks which of them reach the
 * console or a log file under each level flag. Other tests cover lines logged before a file opens
 * or after it closes still reaching a file, passing these waiting lines on to a new log, the
 * prefix, piping file lines to the console, and errors that print at any setting.
 */
package org.midaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.midaza.LogErrorException;

//  which message reaches the console and the log file at each setting
public class LogImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * A fresh log for each case; the console buffer is shared, so callers reset it or read it
     * before the next output.
     */
    private LogImpl newLog() {
        LogImpl log = new LogImpl();
        log.setConsoleOutput(new PrintStream(console, true));
        log.setLogDir(tmp.getRoot());
        return log;
    }

    //  log one message of each kind and return what the console got
    private String emit(LogImpl log) {
        console.reset();
        log.println("P");
        log.warning("W");
        log.debug("D");
        log.trace("T");
        // Line breaks are dropped so each message shows as its one letter, e.g. PWD when the
        // plain, warning and debug messages print.
        return console.toString().replace(System.lineSeparator(), "");
    }

    private String file(String name) throws Exception {
        // Line breaks become |, so a file compares as one string, e.g. P|W| at the info level.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()))
                .replace(System.lineSeparator(), "|");
    }

    @Test
    public void consoleLevels() {
        // By default only plain messages reach the console; each loop case turns on exactly one
        // flag, and quiet alone hides even P.
        assertEquals("P", emit(newLog()));
        String[] expected = { "PW", "PW", "PWD", "PWDT", "" };
        for (int i = 0; i < expected.length; ++i) {
            LogImpl log = newLog();
            log.setWarning(i == 0);
            log.setVerbose(i == 1);
            log.setDebug(i == 2);
            log.setTrace(i == 3);
            log.setQuiet(i == 4);
            assertEquals(expected[i], emit(log));
        }
    }

    @Test
    public void fileLevels() throws Exception {
        String[][] levels = { { "info", "P|W|" }, { "verbose", "P|W|" }, { "debug", "P|W|D|" },
                              { "trace", "P|W|D|T|" } };
        for (String[] level : levels) {
            LogImpl log = newLog();
            assertEquals("", log.setLevel(level[0]));
            assertEquals("", log.setFile(level[0] + ".log", false));
            // At every file level the console still shows only P, so the file level leaves the
            // console unchanged.
            assertEquals("", emit(log).replace("P", ""));
            // Closing writes out the file, so its whole content can be read next.
            log.closeFile();
            assertEquals(level[1], file(level[0] + ".log"));
        }
        LogImpl log = newLog();
        assertEquals("Unknown log level 'x' (info/verbose/debug/trace)", log.setLevel("x"));
        // A rejected level leaves the default info in place and returns the message instead of
        // throwing.
        assertEquals("info", log.getLevel());
    }

    @Test
    public void waitingLinesPrefixAndPipe() throws Exception {
        LogImpl log = newLog();
        log.println("before");
        log.setFile("a.log", false);
        log.setPrefix("p:");
        // The prefix applies from here on, so before, logged while no file was open, reaches the
        // file without it.
        log.println(null, "open");
        log.closeFile();
        // Logged after closing, so it waits in the buffer instead of reaching a file.
        log.println(null, "closed");

        //  a relaunch hands the waiting lines on to the next log, which appends them
        LogImpl next = newLog();
        next.setBuffer(log.getBuffer());
        next.setFile("a.log", true);
        // With the pipe on, file lines are copied to the console, so piped shows up in both
        // places.
        next.setLogPipe(true);
        console.reset();
        next.println(null, "piped");
        assertEquals("before|p:open|p:closed|piped|", file("a.log"));
        assertEquals("piped", console.toString().trim());
        // A file in a folder that does not exist makes setFile return an error message rather than
        // throw.
        assertTrue(next.setFile("no/x.log", false).startsWith("Unable to open log file "));
    }

    @Test
    public void errorsAlwaysShow() {
        LogImpl log = newLog();
        try {
            // errorEx prints the message joined with the cause's toString and then throws, without
            // any level flag being set.
            log.errorEx("failed", new IllegalStateException("cause"));
            fail();
        } catch (LogErrorException e) {
            assertEquals("failed: java.lang.IllegalStateException: cause", e.getMessage());
        }
        assertEquals("failed: java.lang.IllegalStateException: cause", console.toString().trim());
    }
}
