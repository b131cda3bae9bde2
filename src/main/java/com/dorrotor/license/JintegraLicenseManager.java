/*
 * Loads license data from a resource and builds a ReflectiveLicense from the stored license entry.
 * loadLicense passes the resource location and its stream to JintegraLicParser. createLicense
 * reads a LicenseEntry from the shared Container, so that entry must already be stored there when
 * it runs. It then creates the entry's provider by reflection and initializes the license with
 * that provider and the entry's value.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

class JintegraLicenseManager implements LicenseManager {
  protected JintegraLicenseManager() {
  }

  public void loadLicense() {
    String resourceLocation = JintegraHelpers.getResourceLocation();
    InputStream in = JintegraHelpers.openResourceStream();
    // A missing resource location stops loading with a LicenseException before any parsing
    // happens.
    if (null == resourceLocation) {
      throw new LicenseException(decodeString(""));
    }
    JintegraLicParser parser = new JintegraLicParser();
    parser.load(resourceLocation, in);
  }

  public ReflectiveLicense createLicense() {
    ReflectiveLicense license = null;
    license = new ReflectiveLicense();
    LicenseEntry arg = null;
    // This cast sits outside the try, so a stored value that is not a LicenseEntry throws
    // ClassCastException rather than LicenseException.
    arg = (LicenseEntry) Container.getValue(decodeString(""));
    Object providerClass = null;
    try {
      // The provider is created through its no-argument constructor. Any failure here or in the
      // serialization below is logged and reported as a LicenseException.
      providerClass = Class.forName(((LicenseEntry)arg).provider).newInstance();
      ByteArrayOutputStream bytes = null;
      bytes = new ByteArrayOutputStream();
      ObjectOutputStream s = new ObjectOutputStream(bytes);
      // The provider instance must be serializable, or writeObject throws.
      s.writeObject(providerClass);
      byte[] b = null;
      b = bytes.toByteArray();
      // The result of transformText is not kept.
      JintegraHelpers.transformText(com.dorrotor.license.Acme.Crypto.a.c(b));
    }
    catch (Throwable ex) {
      JintegraHelpers.logThrowable(ex);
      throw new LicenseException(decodeString(""));
    }
    ((ReflectiveLicense)license).initialize(providerClass, ((LicenseEntry)arg).value);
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
    0x55, 0x04, 0x04, 0x5B, 0x3E
  };
}
