package org.midaza.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;

/**
 *  The runtime: it keeps the services and event listeners, tells the
 *  listeners when it starts and stops, and runs until stop is called.
 */
public class RuntimeImpl {

    private LogImpl log;
    private RootContextImpl rootContext;
    private Properties props;
    private ArrayList<File> moduleList;
    private ArrayList<File> secondaryFiles;
    private String headerError;
    private String moduleError;
    private String launchError;

    private ArrayList<RuntimeEvents> listeners = new ArrayList<RuntimeEvents>();
    private Map<String,Object> services = new HashMap<String,Object>();

    private boolean stopped;
    private boolean relaunch;

    public RuntimeImpl(LogImpl log, RootContextImpl rootContext, Properties props,
            Properties defaultProps, ArrayList<File> moduleList, Map<String,File> moduleMap,
            ArrayList<File> secondaryFiles, String headerError, String moduleError) {
        this.log = log;
        this.rootContext = rootContext;
        this.props = props;
        this.moduleList = moduleList;
        this.secondaryFiles = secondaryFiles;
        this.headerError = headerError;
        this.moduleError = moduleError;
    }

    //  determine the launch error and log the module files in use
    public void init() {
        launchError = (headerError != null) ? headerError : moduleError;
        for (File file : moduleList)
            log.debug("module file: " + file.getPath());
        for (File file : secondaryFiles)
            log.debug("secondary module file: " + file.getPath());
    }

    //  the header error, else the module error, else null
    public String getLaunchError() {
        return launchError;
    }

    //  the about line, followed by a line with the launch error if there is one
    public String getAboutInfo() throws RuntimeActionException {
        String aboutInfo = props.getProperty(".aboutInfo");
        if (aboutInfo == null)
            throw new RuntimeActionException("No value found for .aboutInfo property");
        return (launchError == null) ? aboutInfo : aboutInfo + "\n" + launchError;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public synchronized void addEventListener(RuntimeEvents listener) {
        listeners.add(listener);
    }

    //  get a service, creating it once with this runtime as its constructor argument
    public synchronized <T> T getService(String className, Class<T> type) {
        Object service = services.get(className);
        if (service == null) {
            service = Factory.newInstance(rootContext.getLoader(), className,
                    new Object[] { this }, new Class<?>[] { RuntimeImpl.class }, type, log);
            services.put(className, service);
            if (service instanceof RuntimeEvents)
                addEventListener((RuntimeEvents)service);
        }
        return type.cast(service);
    }

    //  run until stop is called; returns whether to relaunch
    public boolean run() {
        for (RuntimeEvents listener : getListeners())
            listener.runtimeStarted();

        synchronized (this) {
            while (!stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    log.debug("RuntimeImpl: interrupted while running");
                }
            }
        }

        for (RuntimeEvents listener : getListeners())
            listener.runtimeStopping();

        //  lines logged from now on wait in the buffer, for a relaunch to write them
        log.closeFile();
        return relaunch;
    }

    public synchronized void stop(boolean relaunch) {
        this.relaunch = relaunch;
        stopped = true;
        notifyAll();
    }

    private synchronized ArrayList<RuntimeEvents> getListeners() {
        return new ArrayList<RuntimeEvents>(listeners);
    }
}
