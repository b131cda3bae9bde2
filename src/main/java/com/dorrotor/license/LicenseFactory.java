/*
 * Hands out one License per package and caches it. getLicense delegates to findLicense and turns
 * any failure into a LicenseException. findLicense takes the package part of the class name,
 * returns a cached license if present, and otherwise loads one through a LicenseManager. It admits
 * only two package names and caches the result under the package name.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory {
  protected static Hashtable cache = new Hashtable();
  protected static final String nameSeparator = "";
  protected static final String suffixSeparator = "";

  public static License getLicense(Class licensedClass) {
    try {
      License license = findLicense(licensedClass);
      return(license);
    }
    catch (Throwable ex) {
      JintegraHelpers.logThrowable(ex);
      if (ex instanceof LicenseException) {
        // A LicenseException keeps its message, while any other failure gets a fixed message.
        throw new LicenseException(ex.getMessage());
      }
      else {
        throw new LicenseException(decodeString(""));
      }
    }
  }

  private static License findLicense(Class licensedClass) {
    License license = null;
    // Lookup and loading happen under the cache lock, so at most one license load runs at a time.
    synchronized (cache) {
      String className = licensedClass.getName();
      String arg = className;
      Object srcObj = className;
      int begin = 0;
      int end = ((String)srcObj).lastIndexOf("");
      int count = end - begin;
      // The package name is the text before the last separator. If the separator is absent,
      // substring throws here, outside the inner try, and getLicense reports it with the fixed
      // message.
      String packageName = arg.substring(begin, begin + count);
      license = (ReflectiveLicense) cache.get(packageName);
      if (null == license) {
        try {
          arg = decodeString( "" );
          if (!packageName.equals(arg) && !packageName.equals(decodeString(""))) {
            // Other packages get null, which is not cached, so they are checked again on each
            // call.
            return(null);
          }
          LicenseManager lm = LicenseManagerFactory.getLicenseManager(decodeString( "" ));
          lm.loadLicense();
          license = lm.createLicense();
          // The license is cached only after a successful load, so a failed load is retried on the
          // next call.
          cache.put(packageName, license);
        }
        catch (Throwable ex) {
          JintegraHelpers.logThrowable(ex);
          if (ex instanceof LicenseException) {
            throw new LicenseException(ex.getMessage());
          }
          else {
            throw new LicenseException(decodeString(""));
          }
        }
      }
    }
    return(license);
  }

  // XOR-decodes an obfuscated string literal with a repeating key
  private static String decodeString(String toDecode) {
    char[] chars = toDecode.toCharArray();
    int length = chars.length;
    for (int i=0;i<length;i++) {
      int j = i;
      chars[j] = (char) (chars[j] ^ CONSTANTS[i % CONSTANTS.length]);
    }
    return new String(chars);
  }

  private static final int[] CONSTANTS = new int[] {
    0x22, 0x1C, 0x78, 0x53, 0x36
  };
}
