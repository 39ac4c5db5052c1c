package org.midaza;

//  thrown by Log.error and Log.errorEx after the error was reported
public class LogErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogErrorException(String message) {
        super(message);
    }
}
