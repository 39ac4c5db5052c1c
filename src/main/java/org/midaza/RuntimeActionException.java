package org.midaza;

//  a runtime action could not be carried out
public class RuntimeActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public RuntimeActionException(String message) {
        super(message);
    }
}
