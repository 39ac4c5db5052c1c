package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.RuntimeEvents;
import org.midaza.core.LogImpl;
import org.midaza.core.RuntimeImpl;

/**
 *  Reads console commands from the log's console reader on a daemon thread:
 *  "exit" stops the runtime, "relaunch" stops it for a relaunch, and end of
 *  input ends the reading.
 */
public class ConsoleService implements RuntimeEvents, Runnable {

    private RuntimeImpl rt;
    private LogImpl log = LogImpl.log;

    public ConsoleService(RuntimeImpl rt) {
        this.rt = rt;
    }

    public void runtimeStarted() {
        if (log.getConsoleReader() == null)
            return;
        Thread thread = new Thread(this, "ConsoleService");
        thread.setDaemon(true);
        thread.start();
    }

    public void runtimeStopping() {
        //  the reading thread ends by itself after exit or relaunch
    }

    public void run() {
        BufferedReader reader = log.getConsoleReader();
        boolean prompt = !"true".equals(rt.getProperty(".noPrompt"));
        try {
            for ( ; ; ) {
                if (prompt)
                    log.prompt();
                String line = reader.readLine();
                if (line == null) {
                    log.debug("ConsoleService: end of console input");
                    return;
                }
                line = line.trim();
                if ("exit".equals(line)) {
                    rt.stop(false);
                    return;
                }
                if ("relaunch".equals(line)) {
                    rt.stop(true);
                    return;
                }
                if (!"".equals(line))
                    log.println("Unknown command: " + line);
            }
        } catch (IOException e) {
            log.debug("ConsoleService: error reading console input: " + e);
        }
    }
}
