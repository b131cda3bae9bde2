/*
 * Checks a domain, user name and password against a Windows host by running NTLM
 * challenge-response over the NetBIOS session service on TCP port 139. A constructor opens the
 * socket and the NetBIOS session. negotiate sends an SMB negotiate request and returns the
 * server's 8-byte challenge. checkResponse sends an SMB session setup carrying the computed
 * responses, reads the status and always closes the socket. Packets are built with NdrOutputStream
 * using zero placeholders for the length fields, which are patched into the finished byte array.
 * The static validate methods chain these calls in the order they require.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Each instance owns one socket and serves one check: checkResponse closes and nulls the socket in
 * its finally block, so calls must run constructor, then negotiate, then checkResponse.
 */
public class NTLMAuthenticate {
  /**
   * Assigned from the shared counter at the end of each constructor; the short cast wraps once the
   * counter passes 32767.
   */
  private short sequenceNumber = 0;
  private Socket socket;
  /**
   * When non-null, outgoing packets are hex-dumped to it and it is handed to the readers and
   * writers for tracing; nothing in this class assigns it.
   */
  PrintStream traceStream = null;
  /**
   * Stays null unless negotiate finds more data than the 8-byte challenge, in which case it holds
   * the terminated string read after the challenge.
   */
  private String serverName;
  /**
   * Class-wide counter, read and incremented only under the class lock in the constructors.
   */
  private static long nextId = 1;

  String getServerName() {
    return serverName;
  }

  /**
   * Produces first-level NetBIOS encoding: the name is cut or padded to 16 characters, each
   * character's low byte is split into two nibbles, and 65 is added to each nibble. For example
   * 'A' (0x41) becomes 65+4=69 and 65+1=66, which is "EB", so 16 characters give 32 bytes. A null
   * or empty name throws.
   */
  private byte[] encodeNetbiosName(String name) {
    byte[] buffer;
    String translatedName;
    if (name == null || name.length() == 0) throw new RuntimeException(ErrorMessages.translate(ErrorMessages.INVALID_NAME, name));
    if (name.length() > 16) name = name.substring(0, 16);
    // Appends exactly 16 - length characters from the start of a decoded padding string, so a
    // 10-character name gets 6.
    translatedName = name + decryptString("").substring(0,  16 - name.length());
    buffer = new byte[32];
    int j = 0;
    for (int i = 0; i < translatedName.length(); i++) {
      // The cast keeps only the low 8 bits, so characters above 0xFF lose their high byte.
      byte temp = (byte)translatedName.charAt(i);
      // Masking after the shift keeps each nibble in 0..15, so every output byte lies between 65
      // and 80, which is 'A' to 'P'.
      buffer[j++] = (byte) (65 + (((temp & 0xf0) >> 4) & 0xf));
      buffer[j++] = (byte) (65 + (temp & 0xf));
    }
    return buffer;
  }

  /**
   * Writes the 4-byte NetBIOS session header: the packet type, a zero flags byte, and a zero
   * 16-bit length that setLengthField overwrites once the packet is complete. Callers pass 129
   * (0x81, session request) or 0 (session message carrying SMB).
   */
  void writeSessionRequest(NdrOutputStream ndrStream, int requestType) throws IOException {
    ndrStream.writeBoolean(true);
    ndrStream.begin(decryptString(""));
    ndrStream.writeByteField(requestType, decryptString(""), decryptString(""));
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    ndrStream.writeShortField(0, decryptString(""), decryptString(""));
    ndrStream.end();
  }

  /**
   * Stores the packet size minus the 4-byte session header at offsets 2 and 3, using the same
   * false byte-order flag the streams are created with. For example, a 72-byte packet gets 68.
   * Only a 16-bit value is written.
   */
  void setLengthField(byte[] data) {
    NdrOutputStream.putShortWithByteOrder(data, 2, data.length - 4, false);
  }

  /**
   * Writes the fixed SMB header after the session header: the 0xFF marker and signature string,
   * the command code, a zero status, the commandCount byte, a zero short, 12 zero bytes, and then
   * flags, treeId, processId and multiplexId in that order. negotiate passes 0x72 with
   * commandCount 0, and checkResponse passes 0x73 with 0x10.
   */
  void writeSmbHeader(NdrOutputStream ndrStream, int command, int flags, int treeId, int processId, int multiplexId, int commandCount) throws IOException {
    ndrStream.writeBoolean(true);
    ndrStream.begin(decryptString(""));
    ndrStream.writeByteField(0xff, decryptString(""), decryptString(""));
    ndrStream.writeStringTraced(decryptString(""), decryptString(""));
    ndrStream.writeByteField(command, decryptString(""), decryptString(""));
    ndrStream.writeLongField(0L, decryptString(""), decryptString(""));
    ndrStream.writeByteField(commandCount, decryptString(""), decryptString(""));
    ndrStream.writeShortField(0, decryptString(""), decryptString(""));
    // Newly allocated, so all 12 bytes go out as zeros.
    byte[] securityFeatures = new byte[12];
    ndrStream.writeBytesTraced(securityFeatures, 0, 12, decryptString(""));
    ndrStream.writeShortField(flags, decryptString(""), decryptString(""));
    ndrStream.writeShortField(treeId, decryptString(""), decryptString(""));
    ndrStream.writeShortField(processId, decryptString(""), decryptString(""));
    ndrStream.writeShortField(multiplexId, decryptString(""), decryptString(""));
    ndrStream.end();
  }
  
  /**
   * Offset 36 is the first byte past the 4-byte session header and the 32-byte SMB header, so it
   * holds the word count. The byte count follows the parameter words: for 13 words it lands at 37
   * + 26 = 63 and is written little-endian. A zero count leaves the written placeholder in place.
   */
  void patchLengthFields(byte[] data, int parameterCount, int dataCount) {
    if (parameterCount != 0) {
      data[36] = (byte) (parameterCount & 0xff);
    }
    if (dataCount != 0) {
      NdrOutputStream.putShortWithByteOrder(data, 37 + (parameterCount * 2), dataCount, true);
    }
  }
  
  /**
   * Connects to the target and sends a session request naming the called host and this host as
   * caller. It returns only if the reply type is 0x82, the positive session response; any other
   * type throws IOException.
   */
  public NTLMAuthenticate(String targetName) throws UnknownHostException, IOException {
    Log.log(Log.LEVEL_DEBUG, decryptString("") + targetName + decryptString(""));
    socket = new Socket(targetName, 139);
    final NdrOutputStream ndrStream = new NdrOutputStream(false, traceStream);
    ndrStream.begin(decryptString(""));
    writeSessionRequest(ndrStream, 129);
    byte[] calledNetbiosName = encodeNetbiosName(decryptString(""));
    // 32 is the length of the encoded name that follows, and the 0 written after the name ends it.
    ndrStream.writeByteField(32, decryptString(""), decryptString(""));
    ndrStream.writeBytesTraced(calledNetbiosName, 0, calledNetbiosName.length, decryptString(""));
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    Log.log(Log.LEVEL_DEBUG, decryptString(""));
    String localHostName = AuthInfo.getLocalHostName();
    byte[] callingNetbiosName = encodeNetbiosName(localHostName);
    ndrStream.writeByteField(32, decryptString(""), decryptString(""));
    ndrStream.writeBytesTraced(callingNetbiosName, 0, callingNetbiosName.length, decryptString("") + localHostName + "");
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    Log.log(Log.LEVEL_DEBUG, decryptString("") + localHostName);
    ndrStream.end();
    byte[] data = ndrStream.toByteArray();
    // The header still carries a zero length until this call, because the total size is only known
    // after end().
    setLengthField(data);
    if (traceStream != null) {
      NDRStream.dump(data, data.length, traceStream);
    }
    socket.getOutputStream().write(data);
    NdrInputReader ndrInputReader = new NdrInputReader(false, socket.getInputStream(), traceStream);
    ndrInputReader.begin(decryptString(""));
    ndrInputReader.begin(decryptString(""));
    // The test below masks with 0xff, so it holds whether readByte yields 0x82 as 130 or as -126.
    int responseType = ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    // The flags byte and length of the reply are read only to consume them.
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.end();
    ndrInputReader.end();
    if ((responseType & 0xff) != 0x82) throw new IOException(ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(responseType)));
    // The class lock serializes draws across concurrent constructors, so instances get distinct
    // counter values until the short wraps.
    synchronized (NTLMAuthenticate.class) {
      sequenceNumber = (short) nextId++;
    }
  }

  /**
   * Runs the same exchange as the one-argument constructor except for the calling name. A non-null
   * requestingUser becomes the calling name unless Dispatch.flagEnabled is set; in that case, as
   * when requestingUser is null, the local host name is used. Names longer than 16 characters are
   * cut.
   */
  public NTLMAuthenticate(String requestingUser, String targetName) throws UnknownHostException, IOException {
    Log.log(Log.LEVEL_DEBUG, decryptString("") + targetName + decryptString(""));
    socket = new Socket(targetName, 139);
    final NdrOutputStream ndrStream = new NdrOutputStream(false, traceStream);
    ndrStream.begin(decryptString(""));
    writeSessionRequest(ndrStream, 129);
    byte[] calledNetbiosName = encodeNetbiosName(decryptString(""));
    ndrStream.writeByteField(32, decryptString(""), decryptString(""));
    ndrStream.writeBytesTraced(calledNetbiosName, 0, calledNetbiosName.length, decryptString(""));
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    Log.log(Log.LEVEL_DEBUG, decryptString(""));
    String localHostName;
    if (requestingUser != null) {
      localHostName = requestingUser;
      if (Dispatch.flagEnabled) localHostName = AuthInfo.getLocalHostName();
    } else {
      localHostName = AuthInfo.getLocalHostName();
    }
    byte[] callingNetbiosName = encodeNetbiosName(localHostName);
    ndrStream.writeByteField(32, decryptString(""), decryptString(""));
    ndrStream.writeBytesTraced(callingNetbiosName, 0, callingNetbiosName.length, decryptString("") + localHostName + "");
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    Log.log(Log.LEVEL_DEBUG, decryptString("") + localHostName);
    ndrStream.end();
    byte[] data = ndrStream.toByteArray();
    setLengthField(data);
    if (traceStream != null) {
      NDRStream.dump(data, data.length, traceStream);
    }
    socket.getOutputStream().write(data);
    NdrInputReader ndrInputReader = new NdrInputReader(false, socket.getInputStream(), traceStream);
    ndrInputReader.begin(decryptString(""));
    ndrInputReader.begin(decryptString(""));
    int responseType = ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.end();
    ndrInputReader.end();
    if ((responseType & 0xff) != 0x82)
      throw new IOException(ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(responseType)));
    synchronized (NTLMAuthenticate.class) {
      sequenceNumber = (short) nextId++;
    }
  }
  
  
  /**
   * Sends an SMB negotiate request inside a session message and returns the 8-byte challenge. It
   * must follow a successful constructor and come before checkResponse on the same instance.
   */
  byte[] negotiate() throws IOException {
    byte[] challengeBytes = null;
    // Captured so that Dispatch.flagEnabled can be restored at the end, which happens only when
    // Log.currentLevel is non-zero.
    final boolean oldFlagEnabled = Dispatch.flagEnabled;
    final NdrOutputStream ndrStream = new NdrOutputStream(false, traceStream);
    ndrStream.begin(decryptString(""));
    writeSessionRequest(ndrStream, 0);
    writeSmbHeader(ndrStream, 0x72, 0, 0, 0, 0x601, 0);
    ndrStream.writeByteField(0, decryptString(""), decryptString(""));
    // No parameter words, then a hard-coded byte count of 12 for the dialect string written next.
    // patchLengthFields is not used here, so this count must match that string's encoded size.
    ndrStream.writeShortField(12, decryptString(""), decryptString(""));
    ndrStream.writeStringTraced(decryptString(""), decryptString(""));
    ndrStream.end();
    byte[] data = ndrStream.toByteArray();
    setLengthField(data);
    if (traceStream != null) {
      NDRStream.dump(data, data.length, traceStream);
    }
    socket.getOutputStream().write(data);
    socket.getOutputStream().flush();
    NdrInputReader ndrInputReader = new NdrInputReader(false, socket.getInputStream(), traceStream);
    ndrInputReader.begin(decryptString(""));
    ndrInputReader.begin(decryptString(""));
    int responseType = ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.end();
    // A session message has type 0; any other NetBIOS packet type ends negotiation with
    // IOException.
    if (responseType != 0) throw new IOException(ErrorMessages.translate(ErrorMessages.NEGOTIATE_REQUEST_FAILED, responseType));
    // Fields inside the SMB message are little-endian, unlike the session header.
    ndrInputReader.setLittleEndian(true);
    // This reads the 0xFF marker that opens the SMB header. Read as a signed byte it is -1, which
    // the check below requires together with the three-character signature.
    int wordCount = ndrInputReader.readByte(decryptString(""), decryptString(""));
    String protocol = ndrInputReader.readFixedString(3, decryptString(""));
    if (wordCount != -1 || (!protocol.equals(decryptString("")))) {
      throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(wordCount), protocol));
    }
    // These reads only step over the rest of the header and the parameter words. Their number and
    // sizes must match the response layout, or the byte count read next comes from the wrong
    // offset.
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readUnsignedInt(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readFully(new byte[12], decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readInt(decryptString(""), decryptString(""));
    ndrInputReader.readShort(decryptString(""), decryptString(""));
    ndrInputReader.readByte(decryptString(""), decryptString(""));
    short byteCount = ndrInputReader.readShort(decryptString(""), decryptString(""));
    // Masking yields the unsigned byte count, 0..65535. Fewer than 8 bytes cannot hold the
    // challenge.
    int dataLength = byteCount & 0xffff;
    if (dataLength < 8) {
      throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(wordCount), protocol));
    }
    // Marks where the data section ends so that trailing bytes can be skipped. For example, a byte
    // count of 30 with a 14-byte server name leaves 30 - 8 - 14 = 8 bytes to skip.
    int targetPosition = dataLength + ndrInputReader.position();
    challengeBytes = new byte[8];
    ndrInputReader.readFully(challengeBytes, decryptString(""));
    if (dataLength > 8) {
      serverName = ndrInputReader.readTerminatedString(decryptString(""));
    }
    // A negative value means the server-name read ran past the declared byte count, which is
    // reported as an invalid response.
    int missing = targetPosition - ndrInputReader.position();
    if (missing < 0) {
      throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(wordCount), protocol));
    }
    // Consumes the remaining data so the reader stops exactly at the end of the message.
    ndrInputReader.readFully(new byte[missing], decryptString(""));
    ndrInputReader.end();
    if (Log.currentLevel != 0) {
      Dispatch.flagEnabled = oldFlagEnabled;
    }
    return challengeBytes;
  }

  /**
   * A second call does nothing because the socket is already null, and errors from close are
   * swallowed.
   */
  synchronized void close() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        /* ignore */
      }
      socket = null;
    }
  }

  /**
   * Sends an SMB session setup carrying the LM and NT responses, the username and the domain. It
   * returns true only when the 32-bit status in the reply header is 0. The finally block closes
   * the socket whether or not an exception occurs, so the instance is finished after this call.
   */
  synchronized boolean checkResponse(String domain, String username, byte[] ntResponse, byte[] lmResponse) throws IOException {
    boolean result = false;
    try {
      final NdrOutputStream ndrStream = new NdrOutputStream(false, traceStream);
      ndrStream.begin(decryptString(""));
      writeSessionRequest(ndrStream, 0);
      writeSmbHeader(ndrStream, 0x73, 0, 0, 0, 0x601, 0x10);
      // Declares 13 parameter words (26 bytes), matching the fields written next: AndX command
      // 255, a zero byte, the shorts 144, 2920, 50 and 1, a zero int, the two response lengths, a
      // zero int and 5. The same 13 is passed to patchLengthFields.
      ndrStream.writeByteField(13, decryptString(""), decryptString(""));
      ndrStream.begin(decryptString(""));
      ndrStream.writeByteField(255, decryptString(""), decryptString(""));
      ndrStream.writeByteField(0, decryptString(""), decryptString(""));
      ndrStream.writeShortField(144, decryptString(""), decryptString(""));
      ndrStream.writeShortField(2920, decryptString(""), decryptString(""));
      ndrStream.writeShortField(50, decryptString(""), decryptString(""));
      ndrStream.writeShortField(1, decryptString(""), decryptString(""));
      ndrStream.writeIntField(0, decryptString(""), decryptString(""));
      ndrStream.writeShortField(ntResponse.length, decryptString(""), decryptString(""));
      ndrStream.writeShortField(lmResponse.length, decryptString(""), decryptString(""));
      ndrStream.writeIntField(0, decryptString(""), decryptString(""));
      ndrStream.writeIntField(5, decryptString(""), decryptString(""));
      ndrStream.end();
      // This is the byte-count placeholder. dataStart marks the first byte after it, so dataCount
      // covers exactly the responses and the strings.
      ndrStream.writeShortField(0, decryptString(""), decryptString(""));
      int dataStart = ndrStream.position();
      ndrStream.begin(decryptString(""));
      ndrStream.writeBytesTraced(lmResponse, 0, lmResponse.length, decryptString(""));
      ndrStream.writeBytesTraced(ntResponse, 0, ntResponse.length, decryptString(""));
      ndrStream.writeStringTraced(username + "", decryptString(""));
      // A null or empty domain is sent as an empty string. The username is concatenated as it is,
      // so a null username would go out as the text "null".
      if (domain == null || domain.length() == 0) {
        domain = "";
      }
      ndrStream.writeStringTraced(domain + "", decryptString(""));
      ndrStream.writeStringTraced(decryptString(""), decryptString(""));
      ndrStream.writeStringTraced(decryptString(""), decryptString(""));
      ndrStream.end();
      ndrStream.end();
      byte[] data = ndrStream.toByteArray();
      int dataCount = data.length - dataStart;
      // Both counts are patched into the finished array: 13 at offset 36 and dataCount at offset
      // 63.
      patchLengthFields(data, 13, dataCount);
      setLengthField(data);
      if (traceStream != null) {
        NDRStream.dump(data, data.length, traceStream);
      }
      socket.getOutputStream().write(data);
      socket.getOutputStream().flush();
      NdrInputReader ndrInputReader = new NdrInputReader(false, socket.getInputStream(), traceStream);
      ndrInputReader.begin(decryptString(""));
      ndrInputReader.begin(decryptString(""));
      ndrInputReader.readByte(decryptString(""), decryptString(""));
      ndrInputReader.readByte(decryptString(""), decryptString(""));
      ndrInputReader.readShort(decryptString(""), decryptString(""));
      ndrInputReader.end();
      // As in negotiate, -1 is the 0xFF marker read as a signed byte; the error reuses the
      // negotiate message.
      int wcount = ndrInputReader.readByte(decryptString(""), decryptString(""));
      String proto = ndrInputReader.readFixedString(3, decryptString(""));
      if (wcount != -1 || !proto.equals(decryptString(""))) {
        throw new IOException(ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(wcount), proto));
      }
      ndrInputReader.readByte(decryptString(""), decryptString(""));
      // The 32-bit status follows the command byte: 0 means the server accepted the session setup,
      // and any other value gives false.
      long errorClass = ndrInputReader.readUnsignedInt(decryptString(""), decryptString(""));
      if (errorClass == 0) {
        result = true;
      } else {
        result = false;
      }
    } finally {
      // Runs on success and on failure, so the socket is always closed and nulled; an IOException
      // from close propagates out of the method.
      socket.close();
      socket = null;
    }
    return result;
  }

  /**
   * Returning normally means the server accepted the credentials. It opens the session, gets the
   * challenge, and computes NT and LM responses through PureAuth to send. Rejected credentials
   * raise SecurityException, and credentials that do not yield a PureAuth raise RuntimeException.
   */
  public static void validate(String ntHostName, String domain, String username, String password) throws IOException {
    final NTLMAuthenticate authenticator = new NTLMAuthenticate(ntHostName);

    Log.log(Log.LEVEL_DEBUG, decryptString("") + domain);
    Log.log(Log.LEVEL_DEBUG, decryptString("") + username);
    final byte[] challenge = authenticator.negotiate();
    final AuthBase auth = AuthBase.create(new AuthInfo(domain, username, password));
    // Only PureAuth supplies challenge responses here; the same negotiated challenge feeds both
    // response methods.
    if (auth instanceof PureAuth) {
      final PureAuth pureAuth = (PureAuth) auth;
      if (!authenticator.checkResponse(domain, username, pureAuth.ntResponseForChallenge(challenge), pureAuth.lmResponseForChallenge(challenge))) {
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
        throw new SecurityException(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      } else {
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
      }
    } else {
      Log.log(Log.LEVEL_DEBUG, decryptString(""));
      throw new RuntimeException(ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
    }
  }

  /**
   * Identical to the four-argument form except that it opens the session with the two-argument
   * constructor, so requestingUser can become the calling NetBIOS name.
   */
  public static void validate(String requestingUser, String ntHostName, String domain, String username, String password) throws IOException {
    final NTLMAuthenticate authenticator = new NTLMAuthenticate(requestingUser, ntHostName);

    Log.log(Log.LEVEL_DEBUG, decryptString("") + domain);
    Log.log(Log.LEVEL_DEBUG, decryptString("") + username);
    final byte[] challenge = authenticator.negotiate();
    final AuthBase auth = AuthBase.create(new AuthInfo(domain, username, password));
    if (auth instanceof PureAuth) {
      final PureAuth pureAuth = (PureAuth) auth;
      if (!authenticator.checkResponse(domain, username, pureAuth.ntResponseForChallenge(challenge), pureAuth.lmResponseForChallenge(challenge))) {
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
        throw new SecurityException(ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      } else {
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
      }
    } else {
      Log.log(Log.LEVEL_DEBUG, decryptString(""));
      throw new RuntimeException(ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
    }
  }

  // Decodes an obfuscated string literal with a repeating five-value XOR key.
  private static String decryptString(String s) {
    char[] cs = s.toCharArray();
    int length = cs.length;
    for (int i = 0; i < length; i++) {
      int key;
      // For example, index 7 gives 7 % 5 = 2 and key 82. XOR is its own inverse, so applying the
      // method twice returns the input.
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 71;
          break;
        case 2:
          key = 82;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 74;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs);
  }

}
