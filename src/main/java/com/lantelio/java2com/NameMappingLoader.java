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
  XmlElement versionElement;

  XmlElement sourceElement;

  XmlElement targetElement;

  XmlElement classesElement;

  XmlElement membersElement;

  XmlElement optionalElement;

  NameMappingLoader(XmlElement definition) {
    versionElement = (XmlElement)definition.children.elementAt(0);
    sourceElement = (XmlElement)definition.children.elementAt(1);
    targetElement = (XmlElement)definition.children.elementAt(2);
    classesElement = (XmlElement)definition.children.elementAt(3);
    membersElement = (XmlElement)definition.children.elementAt(4);
    try {
      optionalElement = (XmlElement)definition.children.elementAt(5);
    }
    catch (Exception e) {
      optionalElement = null ;
    }

    Enumeration names = classesElement.children.elements();
    while (names.hasMoreElements()) {
      XmlElement nameMapEl = (XmlElement)names.nextElement();
      Object javaName;
      Object comName;
      javaName = nameMapEl.attributes.get(decryptString("")) ;
      comName = nameMapEl.attributes.get(decryptString("")) ;
      if (javaName != null && comName != null) classNameMap.put(javaName, comName);
    }
    Enumeration moreNames = membersElement.children.elements();
    while (moreNames.hasMoreElements()) {
      XmlElement nameMapEl = (XmlElement)(moreNames.nextElement());
      String javaMemName;
      String javaClass;
      String comClass;
      String comName;
      javaMemName = String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      javaClass = String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      comClass =  String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      comName =   String.valueOf (nameMapEl.attributes.get(decryptString(""))) + "" ;
      String[] comNames = {javaClass, comClass, comName};
      memberNameMap.put(javaMemName, comNames);
    }
  }

  // Reads a settings file
  static NameMappingLoader load(File file) throws IOException
  {
    PushbackReader reader = new PushbackReader(new InputStreamReader(new FileInputStream(file)), 2);
    try {
      return new NameMappingLoader(new XmlElement(reader));
    }
    finally {
      reader.close();
    }
  }
  // Writes a settings file in the shape the constructor reads: the classes to process,
  // the output, the target, the class and member names, and the optional class path
  static void save(File file, String classes, String classPath) throws IOException
  {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
    out.println("<settings>");
    out.println("<version>" + classes.replace("<", "&;") + "</version>");
    out.println("<source/>");
    out.println("<target/>");
    out.println("<classes/>");
    out.println("<members/>");
    out.println("<optional>" + classPath.replace("<", "&;") + "</optional>");
    out.println("</settings>");
    out.close();
  }
  Hashtable classNameMap = new Hashtable();
  Hashtable memberNameMap = new Hashtable();

  // Decodes an obfuscated string literal
  private static String decryptString(String encryptedString) {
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
