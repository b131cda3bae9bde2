package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes to analyse, from the class path of the settings as well
 * as the tool's own.
 */
class GenNetClassLoader {

    // Control-flow switch of the licence code; it always reads 0.
    static int mode = 0;

    private static ClassLoader loader = GenNetClassLoader.class.getClassLoader();

    static Class getClassForName(String name) throws ClassNotFoundException {
        ClassLoader context = ThreadContextLoader.getContextClassLoader();
        return Class.forName(name, false, context != null ? context : loader);
    }

    /** Adds the entries of the class path to the classes that can be analysed. */
    static void createClassLoader(String[] classPath) throws MalformedURLException {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
        ThreadContextLoader.setContextClassLoader(loader);
    }
}
