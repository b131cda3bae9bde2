package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcAuthRequest implements RpcPduPart {
  boolean authDone = false;
  int authLength;
  static Random random = new SecureRandom();
  private static final int DEFAULT_AUTH_LEN = 40;
  private int contextId;
  int callId;
  int opNum;
  byte[] authToken;
  long sessionId;
  long flags;
  String clientName;
  private Uuid interfaceUuid;
  long serverCookie;
  NTLMAuthenticate ntlmAuth;
  String ntlmMessage;
  private static String ntlmCredentials = RuntimeSettings.readTextSetting2();
  long timestampValue;
  final int getAuthLength() {
    return authLength;
  }
  
  boolean isAuthDone() {
    return authDone;
  }
  
  long getSessionId() {
    return sessionId;
  }
  
  long getServerCookie() {
    return serverCookie;
  }
  
  int getCallId() {
    return callId;
  }
  
  String getLabel() {
    return decodeString("");
  }
  
  RpcAuthRequest(RpcBindPdu header, long l, String string) {
    interfaceUuid = header.getInterfaceUuid();
    contextId = header.getInterfaceVersion();
    callId = header.getMaxXmitFrag();
    opNum = header.getMaxRecvFrag();
    timestampValue = header.getCallId();
    sessionId = l;
    clientName = string;
    serverCookie = header.getAllocHint();
    flags = header.getFlags();
    if (header.getFragLength() != 0) authLength = DEFAULT_AUTH_LEN;
  }
  
  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
  }
  
  void write(NdrOutputStream licensedComInfo) throws IOException {
    licensedComInfo.beginSection(getLabel());
    IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    new RpcFragmentHeader(getPacketType(), header.getValue(26), timestampValue).write(licensedComInfo);
    licensedComInfo.writeShortAligned(callId, decodeString(""), decodeString(""));
    licensedComInfo.writeShortAligned(opNum, decodeString(""), decodeString(""));
    licensedComInfo.writeLongField(sessionId, decodeString(""), decodeString(""));
    licensedComInfo.beginSection(decodeString(""));
    licensedComInfo.writeShortAligned(clientName.length(), decodeString(""), decodeString(""));
    licensedComInfo.writeStringTraced(clientName, decodeString(""));
    licensedComInfo.endSection();
    licensedComInfo.setAlignmentEnabled(true);
    licensedComInfo.writePadding(4);
    licensedComInfo.beginSection(decodeString(""));
    licensedComInfo.writeByteAligned(1, decodeString(""), decodeString(""));
    licensedComInfo.writeByteAligned(0, decodeString(""), decodeString(""));
    licensedComInfo.writeShortAligned(0, decodeString(""), decodeString(""));
    licensedComInfo.beginSection(decodeString(""));
    licensedComInfo.writeShortAligned(0, decodeString(""), decodeString(""));
    licensedComInfo.writeShortAligned(0, decodeString(""), decodeString(""));
    licensedComInfo.beginSection(decodeString(""));
    licensedComInfo.writeUuid(interfaceUuid, decodeString(""));
    licensedComInfo.writeLongField((long) contextId, decodeString(""), decodeString(""));
    licensedComInfo.endSection();
    licensedComInfo.endSection();
    licensedComInfo.endSection();
    boolean includeMessage = (flags & 4L) != 0L;
    if (authLength != 0) {
      try {
        ntlmMessage = "";
        if (ntlmCredentials != null) {
          ntlmAuth = new NTLMAuthenticate(ntlmCredentials);
          authToken = ntlmAuth.negotiate();
          ntlmMessage = ntlmAuth.getServerName();
        }
      }
      catch (Exception exception) {
        Log.info(ErrorMessages.translate(ErrorMessages.INITIALIZING_AUTH_EXCEPTION, exception));
      }
      licensedComInfo.beginSection(decodeString(""));
      licensedComInfo.writeByteAligned(10, decodeString(""), decodeString(""));
      licensedComInfo.writeByteAligned(2, decodeString(""), decodeString(""));
      licensedComInfo.writeByteAligned(0, decodeString(""), decodeString(""));
      licensedComInfo.writeByteAligned(0, decodeString(""), decodeString(""));
      licensedComInfo.writeLongField(serverCookie, decodeString(""), decodeString(""));
      int start = licensedComInfo.getPosition();
      licensedComInfo.writeStringTraced("NTLMSSP", decodeString(""));
      licensedComInfo.writePadding(4);
      licensedComInfo.writeLongField(2L, decodeString(""), decodeString(""));
      // when the flow flag is set, the empty-message fields follow the message fields
      messageFields: {
        if (includeMessage) {
          licensedComInfo.writeShortAligned(ntlmMessage.length(), decodeString(""), decodeString(""));
          licensedComInfo.writeShortAligned(ntlmMessage.length(), decodeString(""), decodeString(""));
          licensedComInfo.writeLongField(48L, decodeString(""), decodeString(""));
          licensedComInfo.writeLongField((flags | 0x10000L) & ~1L, decodeString(""), decodeString(""));
          if (!Dispatch.flowControlFlag) {
            break messageFields;
          }
        }
        licensedComInfo.writeShortAligned(0, decodeString(""), decodeString(""));
        licensedComInfo.writeShortAligned(0, decodeString(""), decodeString(""));
        licensedComInfo.writeLongField(40L, decodeString(""), decodeString(""));
        licensedComInfo.writeLongField(flags, decodeString(""), decodeString(""));
      }
      if (authToken == null) {
        authToken = new byte[8];
        random.nextBytes(authToken);
      }
      licensedComInfo.writeBytesTraced(authToken, 0, 8, decodeString(""));
      authToken = new byte[8];
      licensedComInfo.writeBytesTraced(authToken, 0, 8, decodeString(""));
      if (includeMessage) {
        licensedComInfo.writeLongField(0L, decodeString(""), decodeString(""));
        licensedComInfo.writeLongField((long) ntlmMessage.length(), decodeString(""), decodeString(""));
        licensedComInfo.writeStringTraced(ntlmMessage, decodeString(""));
      }
      licensedComInfo.endSection();
      authLength = licensedComInfo.getPosition() - start;
    }
    licensedComInfo.endSection();
  }
  
  RpcAuthRequest(NdrInputReader licensedInputKey, RpcFragmentHeader header, AuthBase licensedSystemInfo) throws IOException {
    licensedInputKey.beginSection(getLabel());
    callId = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    opNum = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    sessionId = licensedInputKey.readUnsignedInt(decodeString(""), decodeString(""));
    licensedInputKey.beginSection(decodeString(""));
    licensedInputKey.readFixedString(licensedInputKey.readUnsignedShort(decodeString(""), decodeString("")), decodeString(""));
    licensedInputKey.endSection();
    licensedInputKey.alignTo(4);
    licensedInputKey.beginSection(decodeString(""));
    int result = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    if (result != 1) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, Integer.toString(result)));
    }
    licensedInputKey.beginSection(decodeString(""));
    int n5 = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    int n6 = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    if (n5 != 0) {
      Log.info(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, n5, n6));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, n5, n6));
    }
    licensedInputKey.beginSection(decodeString(""));
    licensedInputKey.readUuid(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedInt(decodeString(""), decodeString(""));
    licensedInputKey.endSection();
    licensedInputKey.endSection();
    licensedInputKey.endSection();
    if (header.getAuthLength() != 0) this.readAuthVerifier(licensedInputKey, licensedSystemInfo);
    licensedInputKey.endSection();
  }
  
  void readAuthVerifier(NdrInputReader licensedInputKey, AuthBase licensedSystemInfo) throws IOException {
    licensedInputKey.beginSection(decodeString(""));
    licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    serverCookie = licensedInputKey.readUnsignedInt(decodeString(""), decodeString(""));
    this.readAuthData(licensedInputKey, licensedSystemInfo);
    licensedInputKey.endSection();
  }
  
  void readAuthData(NdrInputReader licensedInputKey, AuthBase licensedSystemInfo) throws IOException {
    licensedSystemInfo.readChallenge(licensedInputKey);
  }

  private static String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ ":ke\n?".charAt(i % 5));
    return new String(c);
  }
}
