package org.midaza;

import java.util.List;

//  sees the launcher options and help text before they are used
public interface LauncherEventHandler {

    //  called once after the handler is created
    void init(Log log);

    //  called before the option at index is processed; may change or remove options
    void filterOption(List<String> options, int index);

    //  called once after all options were processed; may append options
    void endOptions(List<String> options);

    //  returns the help text to display in place of the given text
    String[] filterHelpText(String[] helpText);
}
