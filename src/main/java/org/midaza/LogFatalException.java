package org.midaza;

//  thrown by the log after a fatal error was reported
public class LogFatalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogFatalException(String message) {
        super(message);
    }
}
