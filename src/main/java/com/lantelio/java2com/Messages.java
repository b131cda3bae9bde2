/*
 * Holds the program's user-visible message texts as public static String fields, each set during
 * class initialization by decoding a literal with decryptString. Once the fields are set, a
 * Translate service is fetched from com.lantelio.spi.Manager. When one is returned, the static
 * block passes each field name and its current text to textOf and stores the result back into the
 * field. The translate overloads then use these texts as java.text.MessageFormat patterns, filling
 * them with one, two or an array of arguments. Static initializers run in source order, so the
 * message fields are set before the translator lookup and the replacement pass run.
 */
package com.lantelio.java2com;

class Messages
{
  /**
   * Fields are public, static and not final, so the static block below can overwrite them through
   * reflection after their first assignment.
   */
  public static String PRODUCT_VERSION = decryptString("");

  public static String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decryptString("");
  public static String CANNOT_FIND_WRAPPER_FOR = decryptString("");
  public static String CREATING_WRAPPER_FOR = decryptString("");
  public static String ANALYZING_CLASS = decryptString("");
  public static String LICENSE_INFORMATION = decryptString("");
  public static String UNKNOWN_TH = decryptString("");
  
  public static String NAME_OF_GENERATED_IDL_FILE = decryptString("");
  public static String TYPE_LIBRARY_NAME_NOT_SPECIFIED = decryptString("");
  public static String TYPE_LIBRARY_NAME_NO_WHITESPACE = decryptString("");
  public static String EXISTING_CLASSES_INTERFACES = decryptString("");
  public static String ADDING_TYPE = decryptString("");
  public static String DUMP_ANALYSIS = decryptString("");
  public static String CREATING_TYPE_LIB = decryptString("");

  // Main window

  public static String YES = decryptString("");
  public static String CANCEL = decryptString("");
  
  public static String OUTPUT_DIRECTORY = decryptString("");
  public static String LOAD = decryptString("");
  public static String SAVE = decryptString("");
  public static String SETTINGS_LOADED_FROM = decryptString("");
  public static String SETTINGS_SAVED_TO = decryptString("");
  public static String EXISTING_NAME_CHANGES = decryptString("");
  public static String COM_NAME = decryptString("");
  public static String COMPANY = decryptString("");
  public static String CONTACT_EMAIL = decryptString("");
  public static String GENERATE = decryptString("");
  public static String LOAD_LICENSE_DIALOG_TITLE = decryptString("");
  public static String LICENSE_CODE = decryptString("");
  public static String AUTO_SAVE_SETTINGS_ON_EXIT = decryptString("");
  public static String SAVE_LICENSE_DIALOG_TITLE = decryptString("");
  public static String MAIN_DIALOG_TITLE = decryptString("");
  public static String NEW_NAME = decryptString("");
  public static String ADD = decryptString("");
  public static String REMOVE = decryptString("");
  public static String REMOVE_SELECTED = decryptString("");
  public static String JAVA_CLASS_INTERFACE = decryptString("");
  public static String MEMBER = decryptString("");
  public static String WAS_GENERATED_BY_COM2JAVA = decryptString("");
  public static String OUTPUT_DIRECTORY_DIALOG_TITLE = decryptString("");

  // settings
  public static String SETTINGS_FILE_NOT_EXIST = decryptString("");
  public static String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decryptString("");
  public static String LOAD_SETTINGS = decryptString("");
  public static String SAVE_SETTINGS = decryptString("");
  public static String NAMES = decryptString("");
  public static String LOAD_SETTINGS_DIALOG_TITLE = decryptString("");
  public static String NAMES_DIALOG_TITLE = decryptString("");
  public static String SAVE_SETTINGS_DIALOG_TITLE = decryptString("");

  // Errors
  public static String INTERNAL_ERROR_TRANSLATING = decryptString("");
  public static String UNEXPECTED_EXCEPTION = decryptString("");
  public static String UNEXPECTED_EXCEPTION_TEXT = decryptString("");

  public static String JAVA_CLASSES_AND_INTERFACES = decryptString("");

  public static String CLOSE_TAG_NAME_NOT_MATCHED = decryptString("");
  public static String CHAR_EXPECTED = decryptString("");
  public static String NAME_EXPECTED = decryptString("");
  public static String THERE_WERE_WARNINGS = decryptString("");

  public static String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decryptString("");
  public static String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decryptString("");

  public static String GENERATED_WRAPPERS_WILL_NOT_COMPILE = decryptString("");

  public static String MAIN_HELP_MESSAGE = decryptString("");

  public static String ABOUT = decryptString("");
  public static String ABOUT_DIALOG_TITLE = decryptString("");
  public static String ABOUT_COPYRIGHT_1 = decryptString("");
  public static String ABOUT_COPYRIGHT_2 = decryptString("");
  public static String ABOUT_TOOL_NAME = decryptString("");
  public static String ABOUT_PRODUCT_NAME = decryptString("");

  public static String CLASS_DIALOG_TITLE = decryptString("");
  public static String ADD_CLASS_NAME_MAP = decryptString("");
  public static String ADD_MEMBER_NAME_MAP = decryptString("");

  public static String OK = decryptString("");
  public static String CLOSE = decryptString("");

  /**
   * The lookup key and fallback are computed lazily through the two static Class fields: the key
   * is the Translate interface, and the fallback is whatever loadClass finds for the decoded name,
   * or null when that class is absent; a null result from Manager.get leaves every message as
   * decoded.
   */
  private static com.lantelio.spi.Translate translator =
    (com.lantelio.spi.Translate) com.lantelio.spi.Manager.get (
      Messages.managerKeyClass == null ? (Messages.managerKeyClass = com.lantelio.spi.Translate.class) : Messages.managerKeyClass,
      Messages.fallbackClass == null ? (Messages.fallbackClass = loadClass(decryptString(""))) : Messages.fallbackClass);

  // Replace each message with its translation, looked up by field name
  static
  {
      {
          // Without a translator, the fields keep their decoded values and no reflection is done.
          if (translator != null)
          {
              try
              {
                  // The field list comes from the class held in managerKeyClass; the ternary
                  // stores Messages.class only when that field is still null at this point.
                  java.lang.reflect.Field fields[] =
                                  (Messages.managerKeyClass == null
                                      ? (Messages.managerKeyClass = Messages.class)
                                      : Messages.managerKeyClass).getDeclaredFields();
                  int j;
                  for (j = 0; j < fields.length; j++)
                  {
                      String key = fields[j].getName();
                      // get(null) reads a static field without an instance; only String values are
                      // passed on for replacement, and other values are skipped.
                      Object value = fields[j].get(null);
                      if (value instanceof String)
                      {
                          String old = (String)value;
                          // textOf receives the field name as key and the current text as its
                          // second argument, and whatever it returns becomes the field's new
                          // value.
                          fields[j].set(null, translator.textOf(key, old));
                      }
                  }
              }
              catch (Exception e)
              {
                  // Any reflection or translator failure aborts class initialization, which
                  // callers see as an ExceptionInInitializerError wrapping this exception.
                  throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
              }
          }
      }
  }

  /**
   * Substitutes val1 for the {0} placeholder; for example, the pattern "Found {0}" with "x" gives
   * "Found x".
   */
  public static String translate(String pattern, Object val1)
  {
      return java.text.MessageFormat.format(pattern, val1);
  }

  public static String translate(String pattern, boolean val1)
  {
      // The primitive is boxed before formatting, so {0} prints as true or false.
      return java.text.MessageFormat.format(pattern, new Boolean(val1));
  }

  public static String translate(String pattern, int val1)
  {
      // Boxed as Integer, so MessageFormat applies number formatting, and 1234 prints as 1,234
      // under locales that group digits.
      return java.text.MessageFormat.format(pattern, new Integer(val1));
  }

  public static String translate(String pattern, int val1, int val2)
  {
      // val1 fills {0} and val2 fills {1}; for example, "{0} of {1}" with 3 and 7 gives "3 of 7".
      return java.text.MessageFormat.format(pattern, new Integer(val1), new Integer(val2));
  }

  public static String translate(String pattern, Object val1, Object val2)
  {
    return java.text.MessageFormat.format(pattern, val1, val2);
  }

  public static String translate(String pattern, Object val[])
  {
      // Element i of val fills placeholder {i}; a placeholder whose index is past the array's end
      // is left in the output as written.
      return java.text.MessageFormat.format(pattern, val);
  }

  static Class loadClass (String className) {
    try {
      return Class.forName (className);
    } catch (ClassNotFoundException e) {
      // Returns null instead of throwing when the class is not on the class path, so the fallback
      // handed to Manager.get may be null.
      return null;
    }
  }
  /**
   * Declared without initializers, so class initialization does not reset the values assigned to
   * these fields by the translator initializer above.
   */
  static Class managerKeyClass;
  static Class fallbackClass;

  // Decodes an obfuscated string literal
  private static String decryptString(String encryptedString) {
    // Each character is XORed with keys[i % 5], cycling through the five keys; for example, index
    // 7 uses keys[2]. Because XOR is its own inverse, running the result through the same loop
    // restores the input.
    char[] encryptedChars = encryptedString.toCharArray();

    final int keyLen = 5;
    int keys[] = new int[keyLen];
    keys[0] = 0x7F;
    keys[1] = 0x08;
    keys[2] = 0x2B;
    keys[3] = 0x69;
    keys[4] = 0x1A;

    int len = encryptedChars.length;
    for (int i = 0; i < len; i++) {
      encryptedChars[i] = (char)(encryptedChars[i] ^ keys[i % keyLen]);
    }

    return new String(encryptedChars);
  }

}
