/*
 * Test component that prints every property it receives as "set name=value" and prints lines when
 * the runtime starts and stops, which the tests then match.
 */
package org.midaza.it.comp;

import org.midaza.Component;
import org.midaza.RuntimeEvents;

//  test component: prints what it is told
public class Greeter implements Component, RuntimeEvents {

    /**
     * An empty string means success, and any other string is an error message. For example, bad=1
     * returns "bad value 1", which RunIT expects inside its error line. The echo comes first, so
     * even failing properties appear in the output.
     */
    public String setProperty(String name, String value) {
        System.out.println("set " + name + "=" + value);
        if ("throw".equals(name))
            throw new IllegalStateException(value);
        if ("bad".equals(name))
            return "bad value " + value;
        if ("library".equals(name)) {
            System.loadLibrary(value);
            System.out.println("loaded " + value);
        }
        return "";
    }

    public void runtimeStarted() {
        System.out.println("started");
    }

    public void runtimeStopping() {
        System.out.println("stopping");
    }
}
