/*
 * Creates the risk connector by loading a fixed implementation class by name through reflection
 * and calling its public no-argument constructor, optionally through a caller-supplied class
 * loader.
 */
package com.bravivex.portfolioprecision.risk;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Helper class for instantiating an AxiomaRiskConnector object.
 *
 */
public class AxiomaRiskConnectorFactory {
    public static IAxiomaRiskConnector getAxiomaRiskConnector() {
        return getAxiomaRiskConnector(null);
    }

    public static IAxiomaRiskConnector getAxiomaRiskConnector(ClassLoader classLoader) {
        // The cast happens after construction, so a loaded class that does not implement
        // IAxiomaRiskConnector surfaces here as a ClassCastException.
        IAxiomaRiskConnector axiomaRiskConnector = (IAxiomaRiskConnector) instantiateClass("com.bravivex.portfolioprecision.risk.AxiomaRiskConnector", classLoader);
        return axiomaRiskConnector;
    }

    @SuppressFBWarnings
    private static Object instantiateClass(String className, ClassLoader classLoader) {
        Object obj = null;
        try {

            Class<?> clazz;
            // A null loader falls back to Class.forName(String), which resolves through the loader
            // of this factory class.
            if (classLoader == null) {
                clazz = Class.forName(className);
            }
            else {
                // Passing true initializes the class, running its static initializers before the
                // constructor lookup.
                clazz = Class.forName(className, true, classLoader);
            }
            Constructor<?> constr = clazz.getConstructor(new Class[]{});
            obj = constr.newInstance(new Object[]{});
        }
        catch (Exception e) {
            Logger.getLogger(AxiomaRiskConnectorFactory.class).error(e);
            // Any reflective failure, such as a missing class or no public no-argument
            // constructor, is logged and rethrown unchecked with the class name.
            throw new RuntimeException("Error instantiating " + className);
        }

        return obj;
    }
}
