/*
 * Test launcher event handler that inherits the --hello option from Hello. It rewrites --hi to
 * --hello, removes --drop, adds a Greeter start when no --start is given, and prefixes every help
 * line with "*".
 */
package org.midaza.it.comp;

import java.util.List;

import org.midaza.LauncherEventHandler;

//  test launcher event handler: --hi means --hello, --drop is dropped, a Greeter starts by default
public class Handler extends Hello implements LauncherEventHandler {

    /**
     * Edits the list in place. After a removal, the option at the same index is the one that
     * followed --drop.
     */
    public void filterOption(List<String> options, int index) {
        if ("--hi".equals(options.get(index)))
            options.set(index, "--hello");
        else if ("--drop".equals(options.get(index)))
            options.remove(index);
    }

    /**
     * Only an exact "--start" token counts. Without one, the two tokens appended start a Greeter.
     */
    public void endOptions(List<String> options) {
        if (!options.contains("--start")) {
            options.add("--start");
            options.add("type=" + Greeter.class.getName());
        }
    }

    /**
     * Builds a new array, so " --hello <name>..." comes out as "* --hello <name>..." while the
     * input array stays unchanged.
     */
    public String[] filterHelpText(String[] helpText) {
        String[] result = new String[helpText.length];
        for (int i = 0; i < helpText.length; ++i)
            result[i] = "*" + helpText[i];
        return result;
    }
}
