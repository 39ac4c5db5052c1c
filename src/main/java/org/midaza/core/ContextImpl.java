package org.midaza.core;

import java.util.ArrayList;
import java.util.List;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;

/**
 *  A context holds <key>=<value> properties and the components added to it.
 *  Components are created by the class loader of the root context, with the
 *  context properties given before their own.
 */
public class ContextImpl implements Context {

    protected Log log;
    private ContextImpl parent;
    private List<String> properties;
    private List<Component> components = new ArrayList<Component>();

    public ContextImpl(List<String> properties) {
        this.properties = properties;
    }

    public void init(Log log, ContextImpl parent) {
        this.log = log;
        this.parent = parent;
    }

    //  the class loader that creates components
    protected ClassLoader getLoader() {
        return parent.getLoader();
    }

    public <T> T createComponent(List<String> componentProperties, Class<T> type) {
        //  context properties first, then the component's own
        ArrayList<String> all = new ArrayList<String>(properties);
        all.addAll(componentProperties);

        //  split the properties into the class name and the other names and values
        String className = null;
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        for (String property : all) {
            int equals = property.indexOf('=');
            if (equals <= 0)
                log.error("Incorrect syntax for property " + property);
            String name = property.substring(0, equals);
            String value = property.substring(equals + 1);
            if ("type".equals(name))
                className = value;
            else
                pairs.add(new String[] { name, value });
        }
        if (className == null)
            log.error("No type specified for component " + all);

        T component = Factory.newInstance(getLoader(), className,
                new Object[] { }, new Class<?>[] { }, type, log);

        //  set the other properties on the component
        for (String[] pair : pairs) {
            String result = ((Component)component).setProperty(pair[0], pair[1]);
            if (!"".equals(result))
                log.error("Error setting property " + pair[0] + " of " + className + ": " + result);
        }
        return component;
    }

    public void addComponent(Component component) {
        components.add(component);
    }
}
