/*
 * Test launcher extension that takes --hello <name> and prints a greeting. On init it prints its
 * runtime class name, so the Handler subclass prints "init Handler". It also supplies one help
 * line.
 */
package org.midaza.it.comp;

import java.util.List;

import org.midaza.LauncherExtension;
import org.midaza.Log;

//  test launcher extension: takes --hello <name>
public class Hello implements LauncherExtension {

    public void init(Log log) {
        System.out.println("init " + getClass().getSimpleName());
    }

    /**
     * Returns -1 when the option is not --hello. Otherwise it consumes the option and the name
     * after it and returns the next index, so index 3 gives 5.
     */
    public int processOption(List<String> options, int index) {
        if (!"--hello".equals(options.get(index)))
            return -1;
        System.out.println("hello " + options.get(index + 1));
        return index + 2;
    }

    public String[] getHelpText() {
        return new String[] { " --hello <name>                say hello" };
    }
}
