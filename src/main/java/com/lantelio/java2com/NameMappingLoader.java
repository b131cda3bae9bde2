/*
 * Reads and writes a settings document through XmlElement. load parses a file into an element
 * tree, and the constructor picks that tree's children apart by position to build two lookup
 * tables; save writes a document with the same child order. classNameMap pairs two attribute
 * values from each child of the fourth element. uuidsByClass maps a class name from each child of
 * the fifth element to a three-string array.
 */
package com.lantelio.java2com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;

class NameMappingLoader
{
  XmlElement classesElement;

  XmlElement outputElement;

  XmlElement targetElement;

  XmlElement classNamesElement;

  XmlElement uuidsElement;

  XmlElement classPathElement;

  NameMappingLoader(XmlElement definition) {
    // Children are taken by index 0 to 4, so a document with fewer than five child elements makes
    // the constructor throw; only the sixth is optional.
    classesElement = (XmlElement)definition.children.elementAt(0);
    outputElement = (XmlElement)definition.children.elementAt(1);
    targetElement = (XmlElement)definition.children.elementAt(2);
    classNamesElement = (XmlElement)definition.children.elementAt(3);
    uuidsElement = (XmlElement)definition.children.elementAt(4);
    try {
      classPathElement = (XmlElement)definition.children.elementAt(5);
    }
    catch (Exception e) {
      classPathElement = null ;
    }

    Enumeration names = classNamesElement.children.elements();
    while (names.hasMoreElements()) {
      XmlElement nameMapEl = (XmlElement)names.nextElement();
      Object javaName;
      Object comName;
      javaName = nameMapEl.attributes.get(decryptString("")) ;
      comName = nameMapEl.attributes.get(decryptString("")) ;
      // Entries lacking either attribute are skipped, and a repeated key replaces the earlier
      // value.
      if (javaName != null && comName != null) classNameMap.put(javaName, comName);
    }
    Enumeration moreNames = uuidsElement.children.elements();
    while (moreNames.hasMoreElements()) {
      XmlElement nameMapEl = (XmlElement)(moreNames.nextElement());
      String className;
      String libraryUuid;
      String iid;
      String eventIid;
      // String.valueOf turns a missing attribute into the text "null" rather than a null
      // reference, so every child is stored, and a later child with the same class name replaces
      // an earlier one.
      className = String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      libraryUuid = String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      iid =  String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      eventIid =   String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      String[] uuids = {libraryUuid, iid, eventIid};
      uuidsByClass.put(className, uuids);
    }
  }

  // Reads a settings file
  static NameMappingLoader load(File file) throws IOException
  {
    // A pushback capacity of 2 is required because XmlElement unreads both a peeked character and
    // a '<' before recursing into a child. The reader uses the platform's default charset.
    PushbackReader reader = new PushbackReader(new InputStreamReader(new FileInputStream(file)), 2);
    try {
      return new NameMappingLoader(new XmlElement(reader));
    }
    finally {
      // Closing in finally releases the file even when parsing throws.
      reader.close();
    }
  }
  // Writes a settings file in the shape the constructor reads: the classes to process,
  // the output, the target, the class names, the classes' UUIDs, and the optional class path
  static void save(File file, String classes, String classPath) throws IOException
  {
    // Uses the platform default charset, the same as load.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
    out.println("<settings>");
    // Each '<' in classes is replaced by the text "&;" before writing, so no raw '<' appears
    // inside the element.
    out.println("<version>" + classes.replace("<", "&;") + "</version>");
    out.println("<source/>");
    out.println("<target/>");
    out.println("<classes/>");
    out.println("<members/>");
    out.println("<optional>" + classPath.replace("<", "&;") + "</optional>");
    out.println("</settings>");
    // close flushes the buffered output to the file.
    out.close();
  }
  /**
   * Hashtable throws on null keys or values; the constructor's null check and its String.valueOf
   * calls keep nulls out of both tables.
   */
  Hashtable classNameMap = new Hashtable();
  Hashtable uuidsByClass = new Hashtable();

  // Decodes an obfuscated string literal
  private static String decryptString(String encryptedString) {
    // Uses the same cycling XOR as in Messages but with its own five keys; position 5 wraps back
    // to keys[0].
    char[] encryptedChars = encryptedString.toCharArray();

    final int keyLen = 5;
    int keys[] = new int[keyLen];
    keys[0] = 0x7D;
    keys[1] = 0x2C;
    keys[2] = 0x69;
    keys[3] = 0x34;
    keys[4] = 0x39;

    int len = encryptedChars.length;
    for (int i = 0; i < len; i++) {
      encryptedChars[i] = (char)(encryptedChars[i] ^ keys[i % keyLen]);
    }

    return new String(encryptedChars);
  }


}
