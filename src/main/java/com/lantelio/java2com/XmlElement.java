/*
 * Parses one XML element, with its attributes, text and nested child elements, from a
 * PushbackReader by recursive descent. The constructor consumes everything from the opening '<'
 * through the matching end tag, building a new XmlElement for each child. advance is the single
 * source of characters for every step and keeps current and entity up to date; the helpers peek by
 * reading a character and pushing it back with unread. End of input raises EOFException, and
 * malformed input raises RuntimeException with a translated message.
 */
package com.lantelio.java2com;

class XmlElement
{
  String tagName = "";
  String text = "";
  java.util.Hashtable attributes = new java.util.Hashtable();
  java.util.Vector children = new java.util.Vector();
  java.io.PushbackReader reader;
  /**
   * Holds the last character read; when entity is set, it holds the character an entity decoded
   * to.
   */
  char current;
  // whether current was decoded from an entity, and so is text
  boolean entity;

  void advance() throws java.io.IOException
  {
    int next = reader.read();
    if (next == -1) {
      throw new java.io.EOFException();
    }
    current = (char)next;

    // Consume entities
    entity = current == '&';
    // An '&' starts an entity, and readEntity then overwrites current with the decoded character.
    if (entity) {
      readEntity();      
    }
  }

  // Reads an entity name up to ';'; only one entity is known and it becomes '<'
  void readEntity() throws java.io.IOException
  {
    String s = "";
    int next = reader.read();
    if (next == -1) {
      throw new java.io.EOFException();
    }
    current = (char)next;
    do {

      // Characters up to ';' accumulate in s; any name other than the single accepted one raises a
      // RuntimeException naming it.
      if (current == ';') {
        if (s.equals(decryptString(""))) {
          // entity stays true from advance, so the constructor treats this '<' as text.
          current = '<';
          break;
        }
        throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH, s));
      }
      
      s += current;
      next = reader.read();
      if (next == -1) {
        throw new java.io.EOFException();
      }
      current = (char)next;

    } while (true);
  }

  XmlElement(java.io.PushbackReader reader) throws java.io.IOException
  {
    this.reader = reader;
    // The order matters: tag name, then attributes, then either a self-closing '/>' or '>'
    // followed by content.
    skipDeclaration();

    parseAttributes();

    advance();
    // A '/' here means a self-closing tag, so the element keeps empty text and no children.
    if (current == '/') {
      expect('>');
      return;
    }
    reader.unread(current);

    expect('>');
  
    for (;;) {
      advance();
      // A '<' produced by an entity is text, and only a literal '<' starts a child or an end tag;
      // whitespace is allowed between '<' and the name or '/'.
      if (current == '<' && !entity) {
        skipWhitespace();
        advance();
        if (current == '/') {
          readEndTag();
          break;
        }
        // Pushback is last-in first-out, so unreading current and then '<' makes the child
        // constructor read '<' first, which needs a pushback capacity of 2.
        reader.unread(current);
        reader.unread('<');
        children.addElement(new XmlElement(reader));
      }
      else {
        // Every other character, whitespace and newlines included, is appended to text in order,
        // even when it lies between child elements.
        text += current;
      }
    }
  }

  private void skipDeclaration() throws java.io.IOException
  {
    expect('<');
    advance();
    // A '<?' opening is skipped up to its '>', and then the method calls itself to find the next
    // '<', so several leading declarations are passed over.
    if (current == '?') {
      for (;;) {
        if (current == '>') {
          skipDeclaration() ;			// skip across XML's processing instruction
          return;							// to reach the actual XML element
        }
        advance();
      }
    }
    reader.unread(current);
    tagName = readName();
    skipWhitespace();
  }

  private void parseAttributes() throws java.io.IOException
  {
    skipWhitespace();
    advance();
    // Each pass reads name="value" with optional whitespace before '=' and before the opening
    // quote; the value ends at the next '"', so it cannot contain one, and a repeated name
    // replaces the earlier value.
    while (current != '/' && current != '>') {
      reader.unread(current);

      String key = readName();
      String value = "";
      expect('=');
      expect('"');
      advance();

      for (;;) {
        if (current == '"') {
          break;
        }
        value += current;
        advance();
      }
  
      attributes.put(key,value);

      skipWhitespace();
      advance();
    }
    // The '/' or '>' that ended the loop is pushed back for the constructor to check.
    reader.unread(current);
  }

  void readEndTag() throws java.io.IOException
  {
    String endName = readName();
    // A mismatched end tag throws, reporting both the name found and the name expected.
    if (endName.equals(tagName) == false) {
      throw new RuntimeException (Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, endName, tagName));
    }
    expect('>');
  }

  String readName() throws java.io.IOException
  {
    String result = "";
    advance();

    for (;;) {
      // Names are made only of letters, digits and '_', so a name stops at characters such as '-',
      // ':' or '.'; the stopping character is pushed back, and an empty name throws.
      if (Character.isLetterOrDigit(current) || (current == '_')) {
        result += current;
        advance();
      }
      else {
        if (current == -1) {
          throw new java.io.EOFException();
        }
        reader.unread(current);
        if (result.length() == 0) {
          throw new RuntimeException(Messages.NAME_EXPECTED);
        }
        return result;
      }
    }
  }

  void skipWhitespace() throws java.io.IOException
  {
unread:
    for (;;) {
      advance();
      if ((current == -1) || !Character.isWhitespace(current)) {
        break unread;
      }
    }
    // The first non-whitespace character is pushed back so that the next read sees it.
    reader.unread(current);
  }

  void expect(char expected) throws java.io.IOException
  {
    // Leading whitespace is skipped, so expect('>') also accepts " >".
    skipWhitespace();
    advance();
    if (current != expected) {
      throw new RuntimeException (Messages.translate(Messages.CHAR_EXPECTED, new Character(expected)));
    }
  }

  // Decodes an obfuscated string literal
  private static String decryptString(String encryptedString) {
    // Uses the same cycling XOR over five keys as the copies in the other two classes, with its
    // own key values.
    char[] encryptedChars = encryptedString.toCharArray();

    final int keyLen = 5;
    int keys[] = new int[keyLen];
    keys[0] = 0x72;
    keys[1] = 0x4C;
    keys[2] = 0x05;
    keys[3] = 0x74;
    keys[4] = 0x06;

    int len = encryptedChars.length;
    for (int i = 0; i < len; i++) {
      encryptedChars[i] = (char)(encryptedChars[i] ^ keys[i % keyLen]);
    }

    return new String(encryptedChars);
  }
}
