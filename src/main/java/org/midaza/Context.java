package org.midaza;

import java.util.List;

//  a context creates and holds components
public interface Context {

    //  create a component from type=<class> and <key>=<value> properties
    <T> T createComponent(List<String> properties, Class<T> type);

    //  add a component to this context
    void addComponent(Component component);
}
