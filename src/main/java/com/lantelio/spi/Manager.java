/*
 * One static lookup, get, which builds the chosen class through its no-argument constructor.
 */
package com.lantelio.spi;

/**
 * Finds the implementation of a service provider interface: the class
 * named by the system property of the interface's name when there is one,
 * else the default implementation.
 */
public final class Manager {

    private Manager() {
    }

    public static Object get(Class iface, Class defaultImpl) {
        try {
            // With the property com.lantelio.spi.Logger set to a class name, get(Logger.class, d)
            // builds that class, and otherwise it builds d. A null interface falls to the default,
            // and a null default gives null.
            String name = iface == null ? null : System.getProperty(iface.getName());
            Class impl = name != null ? Class.forName(name) : defaultImpl;
            // Any failure, such as an unknown class or a constructor that throws, comes back as a
            // RuntimeException that holds the exception's text.
            return impl == null ? null : impl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
