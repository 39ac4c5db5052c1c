package org.midaza;

//  logging interface handed to components, launcher extensions and the class loader
public interface Log {

    //  log a debugging message
    void debug(String message);

    //  log a detailed trace message
    void trace(String message);

    //  report an error and throw LogErrorException
    void error(String message);

    //  report an error with its cause and throw LogErrorException
    void errorEx(String message, Throwable t);
}
