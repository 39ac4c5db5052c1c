package org.midaza;

//  a component created by a context from --start properties
public interface Component {

    //  set a property; returns "" if it was taken, else the error text
    String setProperty(String name, String value);
}
