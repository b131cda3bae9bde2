/*
 * Returns a license manager chosen by class name, by comparing the name with a string that decrypt
 * recovers using a five-value repeating XOR key.
 */
package com.dorrotor.license;

public class LicenseManagerFactory {
  private LicenseManagerFactory() {
  }

  public static LicenseManager getLicenseManager(String className) {
    try {
      // A null className throws NullPointerException here, and the catch below turns it into a
      // LicenseException.
      if (className.equals(decrypt(""))) {
        return new JintegraLicenseManager();
      }
      else {
        // Any other name yields null rather than an error, so callers must check the result.
        return null;
      }
    }
    catch (Exception ex) {
      throw new LicenseException(ex.getMessage());
    }
  }

  // XOR-decodes an obfuscated string with a five-byte repeating key
  private static String decrypt(String i) {
    char[] s = i.toCharArray();
    int k = s.length;
    for (int j = 0; j < k; j++) {
      switch (j % 5) {
        case 0:
          s[j] ^= 0x33;
          break;
        case 1:
          s[j] ^= 0x33;
          break;
        case 2:
          s[j] ^= 0x63;
          break;
        case 3:
          s[j] ^= 0x6f;
          break;
        default:
          s[j] ^= 0x79;
      }
    }
    return new String(s);
  }

}
