/*
 * Holds one product's license fields and fills them from a license entry string, checking each
 * token by its position. Token 0 must match the product name and version. Token 1 sets the license
 * type and an optional copy count. Token 2 is the start date, token 3 is the version, and token 4
 * is the evaluation limit. Tokens after the fifth are ignored. Some license types also store flags
 * and a limit in the shared Container. toString renders the parsed fields back into text and
 * depends on the date having been stored as epoch milliseconds.
 */
package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

class JintegraProductSpecificLicenseImpl {
  protected String productName = "";
  protected String productVersion = "";
  protected String edition = "";
  protected String serialNumber = "";
  protected JintegraLicenseStruct licenseData = new JintegraLicenseStruct();
  protected String owner = "";
  protected String name = "";
  protected String description = "";
  protected String licensee = "";
  protected String rawLicense = "";
  /**
   * Stays 0 unless a type token starting with 'T' carries a numeric second part, and toString
   * prints it only when it is positive.
   */
  protected int copies = 0;
  /**
   * Holds JintegraHelpers.parseVersionNumber of the version token.
   */
  protected int daysRemaining = 0;

  protected JintegraProductSpecificLicenseImpl() {
  }

  protected void parseLicense(String licenseEntry) {
    rawLicense = licenseEntry;
    // Tokens are numbered by their position: i counts the tokens read, and each case handles one
    // position.
    StringTokenizer st = new StringTokenizer(rawLicense, "");
    for (int i = 0; st.hasMoreTokens(); i++) {
      String token = st.nextToken();
      switch (i) {
        case 0: {
          String pn = null;
          pn = JintegraHelpers.transformText(productName + "" + productVersion);
          // A product or version mismatch aborts parsing at the first token, so no later field is
          // set.
          if (!token.equals(pn)) {
            throw new LicenseException(decodeString(""));
          }
          break;
        }
        case 1: {
          // StringTokenizer never returns empty tokens, so charAt(0) always exists.
          if (token.charAt(0) == 'T') {
            StringTokenizer edition = new StringTokenizer(token, "");
            int j = 1;
            while (edition.hasMoreTokens()) {
              String value = edition.nextToken();
              // Sub-token 1 replaces the type, and sub-token 2 is read as the copy count. A
              // non-numeric count is ignored and copies keeps its previous value.
              if (1 == j) {
                token = value;
              }
              if (2 == j) {
                try {
                  copies = (new Integer(value)).intValue();
                }
                catch (Exception ex) {

                }
              }
              j++;
            }
          }
          licenseData.licenseType = token;
          if (token.equalsIgnoreCase(decodeString(""))) {
            Container.put(decodeString(""), new Object());
          }
          break;
        }
        case 2: {
          licenseData.date = token;
          try {
            // A numeric token is kept as-is as epoch milliseconds. Otherwise it is parsed as a
            // long-format US date and stored as milliseconds. If both fail, the raw text stays,
            // and toString will then fail on it.
            Long.parseLong(token);
          }
          catch (NumberFormatException ex1) {
            try {
              DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
              Date d = df.parse(token);
              licenseData.date = d.getTime() + "";
            }
            catch (Exception ex2) {

            }
          }
          break;
        }
        case 3: {
          licenseData.version = token;
          daysRemaining = JintegraHelpers.parseVersionNumber(licenseData.version);
          break;
        }
        case 4: {
          // This branch runs when the type token matched one of the two types. It ignores the
          // token itself and forces the limit to Integer.MAX_VALUE.
          if (licenseData.licenseType.equalsIgnoreCase(decodeString("")) || licenseData.licenseType.equalsIgnoreCase(decodeString(""))) {
            Container.put(decodeString(""), new Object());
            Container.put(decodeString(""), new Integer(Integer.MAX_VALUE));
            Container.put(decodeString(""), new Object());
            licenseData.limit = Integer.MAX_VALUE;
          }
          else {
            try {
              boolean isUnlimited = token.equalsIgnoreCase("");
              // In this branch licenseData.limit is left unchanged; only the Container entries are
              // set.
              if (isUnlimited) {
                Container.put(decodeString(""), new Object());
                Container.put(decodeString(""), new Integer(Integer.MAX_VALUE));
              }
              else {
                int daysEvaluation = (new Integer(token)).intValue();
                // The limit has a floor of 1000. For example, a token "30" gives daysEvaluation
                // 30, which is raised to 1000 and stored as the limit. A non-numeric token throws
                // inside the try, and everything stays unset.
                if (daysEvaluation < 1000) {
                  daysEvaluation = 1000;
                }
                licenseData.limit = daysEvaluation;
                Container.put(decodeString(""), new Integer(daysEvaluation));
              }
            }
            catch (Exception ex) {

            }
          }
        }
      }
    }
  }

  public String toString() {
    long ms;
    String result;
      result = "";
      // Throws NumberFormatException when licenseData.date is not numeric, for example when
      // parseLicense kept an unparseable date token.
      ms = Long.parseLong(licenseData.date);
      Date d = new Date(ms);
      result += decodeString("");
      result += productName;
      result += decodeString("");
      result += productVersion;
      result += decodeString("");
      // The date is formatted in the default locale, while parseLicense reads dates in Locale.US.
      result += DateFormat.getDateInstance(DateFormat.LONG).format(d);
      result += decodeString("");
      result += licenseData.licenseType;
      if (copies > 0) {
        result += decodeString("");
        result += copies;
      }
      result += decodeString("");
      result += licenseData.version;
      if (licenseData.licenseType.equals(decodeString(""))) {
        result += decodeString("");
        result += licenseData.limit;
        result += decodeString("");
      }
    return(result);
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
    0x6E /* n */, 0x62 /* b */, 0x48 /* H */, 0x4E /* N */, 0x25 /* % */
  };
}
