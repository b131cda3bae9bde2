/*
 * Builds and reads 21-character license codes that carry a name, a 13-bit salt and an expiry.
 * generate packs the name, salt and expiry minutes into 9 bytes, appends 4 bytes from the i
 * object, passes all 13 through an f built from the key, and base-32 encodes the result. The
 * constructor reverses this: verify decodes the code and compares the stored 4 bytes with freshly
 * computed ones, and parse then unpacks the fields. A code and key must be set before verify or
 * parse can run.
 */
package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKey {

  private String code     = null;
  private String key      = null;
  private String name     = null;
  private Date   expiry   = null;
  /**
   * Stays -1, with name and expiry null, when the constructor's verify call fails, so callers can
   * tell an unparsed key from a parsed one.
   */
  private int    serial   = -1;

  private static final String empty ="";
  /**
   * Lookup table for decodeBase32, indexed by a character's code minus 0x32; entries of -1 mark
   * characters that are rejected.
   */
  private static final byte[] decodeTable =  {
       (byte)26,(byte)27,(byte)28,(byte)29,(byte)30,(byte)31,(byte)-1,(byte)-1,
       (byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)0,
       (byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8,
       (byte)9,(byte)10,(byte)11,(byte)12,(byte)13,(byte)14,(byte)15,(byte)16,
       (byte)17,(byte)18,(byte)19,(byte)20,(byte)21,(byte)22,(byte)23,(byte)24,
       (byte)25,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)0,
       (byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8,
       (byte)9,(byte)10,(byte)11,(byte)12,(byte)13,(byte)14,(byte)15,(byte)16,
       (byte)17,(byte)18,(byte)19,(byte)20,(byte)21,(byte)22,(byte)23,(byte)24,
       (byte)25
       };

  /**
   * Parses only when verify succeeds; a failed check leaves the fields unset instead of throwing,
   * though decoding errors in verify still propagate.
   */
  public LicenseKey(String code, String key) throws Exception {
    this.code     = code;
    this.key      = key;

    if (verify()) parse();
  }

  public LicenseKey() {}

  public static LicenseKey create(String name, String key) throws Exception {
    // Uses the current time as the expiry, so the resulting key carries the moment of its
    // creation.
    return generate(name, new java.util.Date(), key);
  }

  /**
   *  builds a license key for the given name and date,
   *  encrypted with the given key
   */
  public static LicenseKey generate(String name, Date expiry, String key) throws Exception {

    byte[] bytes = new byte[13];
    int     b = 0;

    // Maps the name onto the 5-bit alphabet: lowercase is raised, anything below 'A' except space
    // and anything above 'Z' becomes '_', which packs as code 30.
    name = name.toUpperCase();
    byte [] nameBytes = name.getBytes();
    for (int i = 0; i < name.length();i++)
    {
      if ((nameBytes[i] < 'A') && (nameBytes[i] != ' '))
        nameBytes[i] = '_';
      if (nameBytes[i] > 'Z')
        nameBytes[i] = '_';
    }
    name = new String(nameBytes);


    // Pads to exactly seven characters; the loop bound stays fixed because name is reassigned only
    // after the loop. Names longer than seven keep only their first seven characters, since
    // packChars reads just that many.
    if (name.length() < 7)
    {
        String padded = name;
        for (int i = 0; i < 7- name.length(); i++)
        {
            padded = padded + " ";
        }
        name = padded;
    }

    byte[] ba = new byte[5];

    // Seven 5-bit codes fill 35 bits, leaving the low 5 bits of ba[4] free for the salt's high
    // bits.
    packChars(name,ba,7);

    for (int i = 0; i < ba.length; i++) bytes[b++] = ba[i];

    // Salt is limited to 0..8191 (13 bits): its top 5 bits go into the last packed byte and its
    // low 8 bits into byte 5; parse reads them back as serial.
    int salt    = (int)(Math.random()*100000) % 8192;
    bytes[b-1] |= (byte)(salt >> 8);
    bytes[b++] = (byte)salt;

    long        ms      = expiry.getTime();
    // Day 0 of January rolls back to the last day of December 1999 under lenient calendar rules,
    // giving a midnight base in the local time zone.
    Calendar    c       = new GregorianCalendar(2000,0,0,0,0,0);
    int         mmS     = (int)((ms - c.getTime().getTime()) / 1000 / 60);


    // Stored big-endian in 24 bits, so expiries up to 16,777,215 minutes (about 31.9 years) past
    // the base round-trip.
    for (int i=0; i<3; i++) bytes[b++] = (byte)(mmS >> (2-i)*8);

    // compute 32-bit checksum
    i ck = new i();
    ck.d(bytes,0,9);
    // Bytes 9..12 hold the first four bytes returned by ck.d() after it has taken bytes 0..8.
    for (int i=0; i< 4; i++) bytes[b++] = ck.d()[i];

    // 9 bytes + 4 checksum bytes = 13 bytes

    // encrypt it all
    byte[] transmit = new byte[13];
    f cipher   = new f(key);
    cipher.c(bytes,0,transmit,0,13);

    // 13 bytes are 104 bits, which encode to 21 characters.
    String display = encodeBase32(transmit);

    return new LicenseKey(display, key);
  }

  private void parse() throws Exception {

    // The message is built from unscramble output around the offending code.
    if (!verify()) throw new IllegalArgumentException(unscramble("")+code+unscramble(""));

    byte[] transmit = decodeBase32(code);
    byte[] bytes    = new byte[13];
    f cipher   = new f(key);
    cipher.d(transmit,0,bytes,0,13);

    byte[] ba = new byte[5];

    for (int i = 0; i < ba.length; i++)
    {
        ba[i] = bytes[i];
    }

    // Clears the 5 salt bits so unpackChars sees only the 35 name bits.
    ba[4] &= 224;

    name = unpackChars(ba,7);
    // Recombines the salt: the low 5 bits of bytes[4] become bits 8..12 and bytes[5] supplies bits
    // 0..7.
    serial = bytes[4]<< 8 & 8191 |  255 &bytes[5] ;

    int mmS = 0;
    for (int i=0; i<3; i++) {
      // Masking with 0xFF stops sign extension of the stored bytes from corrupting the higher
      // bits.
      mmS |= (((int)bytes[6+i] & 0xFF) << (2-i)*8);
    }
    Calendar c = new GregorianCalendar(2000,0,0,0,0,0);
    expiry = new Date(c.getTime().getTime() + ((long)mmS * 60L * 1000L));
  }

/**
 *  verifies the integrity of the license key
 *  actually, just checks the checksum
 */
  public boolean verify() throws Exception {

    // decrypt
    byte[] transmit = new byte[13];
    byte[] bytes = decodeBase32(code);
    f cipher = new f(key);
    cipher.d(bytes,0,transmit,0,13);

    // check the checksum
    int cksum = 0;
    // Reads the stored 4 bytes as a big-endian int; the computed bytes are assembled the same way,
    // so only equality matters.
    for (int i=0; i<4; i++) cksum |= (((int)transmit[9+i] & 0xFF) << (3-i)*8);

    i ck = new i();
    ck.d(transmit,0,9);
    int ck2 = 0;
    for (int i=0; i<4; i++) {
        ck2 |= (((int)ck.d()[i] & 0xFF) << (3-i)*8);
    }
    return (cksum == ck2);
  }

  /**
   * Writes seven 5-bit fields at bit offsets 0, 5, 10 and so on into out, which must start zeroed.
   * Fields are written in increasing order, so the byte after the current one has not been touched
   * yet, and assigning it instead of ORing is harmless.
   */
  private static int packChars(String text, byte[] out, int expected)
  {
      int j = 0;
      int i = 0;

      byte [] ba = text.getBytes();

      for ( i = 0; i < expected; i++)
      {
            // each character becomes a 5-bit code: A-Z = 0..25, space = 26
            byte current  = ba[i];

            if (current == ' ')
                current = 26;
            else
                current =  (byte)(current - 'A');

                // An offset of 0..3 within a byte means the whole field fits; offset 5, for
                // example, puts the top 3 bits in out[0] (shift right 2) and the low 2 bits at the
                // top of out[1] (shift left 6).
                if (j % 8 <= 3)
                {
                    out[j/8] |= (current << ( 3-(j % 8)));
                }
                else
                {
                    out[j/8] |= (current >> ((j % 8) - 3));
                    out[j/8 +1] =  (byte)(current << (11-(j % 8)));
                }
                j += 5;
      }

      // Returns the bit offset inside the last byte, 3 for seven characters.
      return j % 8;
  }


  private static String unpackChars(byte[] in, int expected)
  {
      int current = 0;
      byte [] result = new byte[expected];

      for (int i = 0; i < result.length; i ++)
      {
            int next = 0;

            // Mirrors packChars: fields at offsets 0..3 within a byte come from one byte; others
            // join that byte's low bits with the high bits of the next, with a missing next byte
            // read as 0.
            if (current % 8 <= 3)
                next = 0x1f & (in[current/8] >>> (3-(current % 8)));
            else
            {
                int following = (current/8 + 1 >= in.length) ? 0 : (in[current/8 + 1] & 0xff);
                next = ( in[current/8] & (0xff >>> (current % 8)) ) <<   (current % 8 - 3) | (following >>> (11 -(current % 8) ));
            }

            result[i] = (byte)(next + 'A');

            // Code 26 is the padding space that generate added; codes 27..31 stay as the
            // characters after 'Z'.
            if (result[i] == (byte)'A'+26)
                result[i] = (byte)' ';

            current = current + 5;
      }

      return new String(result);
  }

  public String toString() { return code; }

  public String     getName()   { return name; }
  public int        getSerial() { return serial; }
  public Date       getExpiry() { return expiry; }

  /**
   *  convert 5 byte data blocks into 8 character sequences
   **/
  private static String encodeBase32(byte[] data) {
    // Each 5 input bytes give 8 characters; a partial group ends with one character holding its
    // leftover bits, zero-filled on the right.
    StringBuffer sb = new StringBuffer((data.length*8+4)/5);
    int dpos = 0;
    while (dpos < data.length) {
      int     b;
      int     c;
      c = data[dpos++] & 0xFF;
      // Every character is looked up by index in the unscramble result, so that string needs 32
      // characters for indexes 0..31.
      sb.append(unscramble("").charAt(c >> 3));
      b =  ((c & 7) << 2);
      if (dpos >= data.length) {
        sb.append(unscramble("").charAt(b));
        break;
      }
      c = data[dpos++] & 0xFF;
      sb.append(unscramble("").charAt(b | (c >> 6)));
      sb.append(unscramble("").charAt((c >> 1) & 31));
      b = ((c & 1) << 4);
      if (dpos >= data.length) {
        sb.append(unscramble("").charAt(b));
        break;
      }
      c = data[dpos++] & 0xFF;
      sb.append(unscramble("").charAt(b | (c >> 4)));
      b = ((c & 15) << 1);
      if (dpos >= data.length) {
        sb.append(unscramble("").charAt(b));
        break;
      }
      c = data[dpos++] & 0xFF;
      sb.append(unscramble("").charAt(b | (c >> 7)));
      sb.append(unscramble("").charAt((c >> 2) & 31));
      b = ((c & 3) << 3);
      if (dpos >= data.length) {
        sb.append(unscramble("").charAt(b));
        break;
      }
      c = data[dpos++] & 0xFF;
      sb.append(unscramble("").charAt(b | (c >> 5)));
      sb.append(unscramble("").charAt(c & 31));
    }
    return sb.toString();
  }

  /**
   *  get a byte array from a string
   */
  private static byte[] decodeBase32(String data) throws IllegalArgumentException {
    // Remainders 1, 3 and 6 cannot come out of encodeBase32, so they are rejected before any
    // decoding; the other lengths yield length*5/8 bytes, 13 for a 21-character code.
    int xtra = data.length() % 8;
    switch (xtra) {
      case 1 :
      case 3 :
      case 6 :
        throw new IllegalArgumentException(unscramble(""));
      default :
        xtra = data.length()*5/8;
    }

    byte[] result = new byte[xtra];
    int    dp     = 0;
    int    rp     = 0;
    int    b1;
    byte   c1;

    while (dp < data.length()) {

      /** get next character **/
      int _dp_dp = dp++;
      // Each character is checked on its own; an index outside the table or a -1 entry throws at
      // once.
      b1 = data.charAt(_dp_dp) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException(unscramble(""));
      c1 = (byte)(decodeTable[b1] << 3);

      /** get the next character **/
      _dp_dp = dp++;
      b1 = data.charAt(_dp_dp) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      /** compose the 8-bit byte from the 5-bit codes **/
      result[rp++] = (byte)(c1 | (decodeTable[b1] >> 2));

      /** keep the remaining bits **/
      c1 = (byte)((decodeTable[b1] & 0x3) << 6);

      /** are we done? **/
      if (dp >= data.length()) {
        // Leftover bits in a final partial character must be zero, matching the zero fill in
        // encodeBase32, so each byte sequence has only one accepted spelling.
        if (c1 != 0) throw new IllegalArgumentException((unscramble("")));
        return result;
      }

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      c1 |= (byte)(decodeTable[b1] << 1);

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      /** compose the 8-bit byte from the 5-bit codes **/
      result[rp++] = (byte)(c1 | (decodeTable[b1] >> 4));

      /** keep the remaining bits **/
      c1 = (byte)((decodeTable[b1] & 0x0F) << 4);

      /** are we done? **/
      if (dp >= data.length()) {
        if (c1 != 0) throw new IllegalArgumentException((unscramble("")));
        return result;
      }

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      /** compose the 8-bit byte from the 5-bit codes **/
      result[rp++] = (byte)(c1 | (decodeTable[b1] >> 1));

      /** keep the remaining bits **/
      c1 = (byte)((decodeTable[b1] & 0x1) << 7);

      /** are we done? **/
      if (dp >= data.length()) {
        if (c1 != 0) throw new IllegalArgumentException((unscramble("")));
        return result;
      }

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      c1 |= (byte)(decodeTable[b1] << 2);

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      /** compose the 8-bit byte from the 5-bit codes **/
      result[rp++] = (byte)(c1 | (decodeTable[b1] >> 3));

      /** keep the remaining bits **/
      c1 = (byte)((decodeTable[b1] & 0x7) << 5);

      /** are we done? **/
      if (dp >= data.length()) {
        if (c1 != 0) throw new IllegalArgumentException((unscramble("")));
        return result;
      }

      /** get the next character **/
      b1 = data.charAt(dp++) - 0x32;
      if (b1 < 0 || b1 >= decodeTable.length || decodeTable[b1] == -1) throw new IllegalArgumentException((unscramble("")));
      /** compose the 8-bit byte from the 5-bit codes **/
      result[rp++] = (byte)(c1 | decodeTable[b1]);

    }
    return result;
  }

    /**
     * XORs each character with a repeating five-character key; applying it twice gives back the
     * input.
     */
    private static String unscramble(String s) {
        char[] c = s.toCharArray();
        int  i = 0;
        for (final int n = c.length; i < n; i++)c[i] =
            (char)(c[i] ^ "BSeAE".charAt(i % 5));

        return new String(c);

    }

}
