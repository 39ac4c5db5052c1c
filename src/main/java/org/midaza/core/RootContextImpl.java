package org.midaza.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.midaza.Context;

/**
 *  The root of all contexts.  It owns the component class loader and the
 *  launcher properties, which it reads and writes as "." + name; setting
 *  logLevel or logPrefix also applies it to the log.
 */
public class RootContextImpl extends ContextImpl {

    private Properties props;
    private ClassLoader loader;
    private RuntimeImpl runtime;

    public RootContextImpl(Properties props, ClassLoader loader) {
        super(new ArrayList<String>());
        this.props = props;
        this.loader = loader;
    }

    //  attach the runtime created with this context
    public void initContext(RuntimeImpl rt) {
        runtime = rt;
    }

    @Override
    protected ClassLoader getLoader() {
        return loader;
    }

    //  create a context below this one
    public Context createContext(List<String> properties) {
        ContextImpl context = new ContextImpl(properties);
        context.init(log, this);
        return context;
    }

    public String getProperty(String name, String defaultValue) {
        return props.getProperty("." + name, defaultValue);
    }

    //  set a property, or its default if value is null; returns "" or the error text
    public String setProperty(String name, String value, String defaultValue) {
        if (value == null)
            value = defaultValue;
        String result = "";
        if ("logLevel".equals(name))
            result = ((LogImpl)log).setLevel(value);
        else if ("logPrefix".equals(name))
            ((LogImpl)log).setPrefix(value);
        if ("".equals(result))
            props.setProperty("." + name, value);
        return result;
    }
}
