package org.midaza.core;

import java.lang.reflect.InvocationTargetException;

import org.midaza.Log;

//  creates objects of a given type by class name through a class loader
public class Factory {

    private Factory() {
    }

    public static <T> T newInstance(ClassLoader loader, String className, Object[] args,
            Class<?>[] argTypes, Class<T> type, Log log) {
        Class<?> clazz = null;
        try {
            clazz = loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            log.error("Class not found: " + className);
        }

        //  check the type before creating the object
        if (!type.isAssignableFrom(clazz))
            log.error("Type " + className + " is not a " + type.getName());

        try {
            return type.cast(clazz.getConstructor(argTypes).newInstance(args));
        } catch (InvocationTargetException e) {
            log.errorEx("Error creating " + className, e.getCause());
        } catch (Exception e) {
            log.errorEx("Error creating " + className, e);
        }
        return null;
    }
}
