/*
 * Calls two Thread methods on the current thread, found by reflection once in the static
 * initializer: a no-argument getter whose result is cast to ClassLoader and a setter taking one
 * ClassLoader. When a lookup fails its Method stays null, so setContextClassLoader does nothing,
 * getContextClassLoader returns null, and isContextLoaderAvailable reports false.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ThreadContextLoader {
  private static Method getLoaderMethod;
  
  private static Method setLoaderMethod;
  
static  {
    try {
      // A single catch covers both lookups, so if the first fails neither is set, while if only
      // the second fails the getter stays usable.
      getLoaderMethod = Thread.class.getMethod(decode(""));
      Class[] types={ ClassLoader.class };
      setLoaderMethod = Thread.class.getMethod(decode(""), types);
    }
    catch (Exception e) {}
  }
  
  public static void setContextClassLoader(ClassLoader loader) {
    if (setLoaderMethod==null) return;
    try {
      Thread thread = Thread.currentThread();
      // The array cast passes the loader as the single argument; reflective access errors and
      // exceptions thrown by the target are dropped.
      setLoaderMethod.invoke(thread, (Object[])new ClassLoader[] {loader});
    }
    catch (IllegalAccessException iae) {}
    catch (InvocationTargetException ite) {}
  }
  
  public static ClassLoader getContextClassLoader() {
    if (getLoaderMethod == null)
      return null; 
    try {
      Thread thread = Thread.currentThread();
      // A null argument array means no arguments; any reflective failure yields null, the same as
      // an unavailable method.
      return (ClassLoader)getLoaderMethod.invoke(thread, (Object[])null);
    }
    catch (IllegalAccessException iae) {
      return null;
    }
    catch (InvocationTargetException ite) {
      return null;
    }
  }
  
  public static boolean isContextLoaderAvailable() {
    return (getLoaderMethod != null && setLoaderMethod != null);
  }

  // Decodes a string hidden with a repeating five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 71;
          break;
        case 1:
          key = 1;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 15;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
