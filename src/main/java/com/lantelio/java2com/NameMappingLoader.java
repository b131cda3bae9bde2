package com.lantelio.java2com;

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
      classNameMap.put(javaName, comName);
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
