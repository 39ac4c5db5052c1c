/*
 * Ignores SIGHUP through sun.misc.Signal and keeps the handler it replaced in a static field, so
 * resetHup can put that handler back; resetHup does nothing unless ignoreHup stored one, and
 * platforms without SIGHUP are only logged at debug level.
 */
package org.midaza.signal;

import org.midaza.Log;

import sun.misc.Signal;
import sun.misc.SignalHandler;

//  ignores SIGHUP and restores its previous handler
public class Signals {

    private static SignalHandler savedHupHandler;

    private Signals() {
    }

    public static synchronized void ignoreHup(Log log) {
        try {
            savedHupHandler = Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
            log.debug("Signals: ignoring SIGHUP");
        } catch (IllegalArgumentException e) {
            log.debug("Signals: no SIGHUP on this platform: " + e.getMessage());
        }
    }

    public static synchronized void resetHup(Log log) {
        if (savedHupHandler == null)
            return;
        Signal.handle(new Signal("HUP"), savedHupHandler);
        // Clearing the field makes a second resetHup a no-op until ignoreHup runs again.
        savedHupHandler = null;
        log.debug("Signals: SIGHUP handler restored");
    }
}
