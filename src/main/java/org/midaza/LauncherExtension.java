package org.midaza;

import java.util.List;

//  adds options and help text to the launcher
public interface LauncherExtension {

    //  called once after the extension is created
    void init(Log log);

    //  process the option at index; returns the index after the consumed options, or -1
    int processOption(List<String> options, int index);

    //  lines added to the help text
    String[] getHelpText();
}
