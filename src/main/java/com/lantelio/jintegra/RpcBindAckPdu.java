/*
 * Writes and parses the bind-ack PDU. The write side answers a bind by echoing its interface,
 * version, fragment sizes, call id and flags. The read side, used by
 * RpcClientConnection.bindInterface, requires exactly one result equal to acceptance and then
 * hands any auth verifier to readAuthData. When the bind carried auth, write appends an NTLM
 * challenge message and replaces authLength with the length it actually wrote.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class RpcBindAckPdu implements RpcPduPart {
  boolean authDone = false;
  int authLength;
  /**
   * Supplies the 8-byte challenge when no credentials produce a token.
   */
  static Random random = new SecureRandom();
  /**
   * A nonzero marker that the bind carried auth. write overwrites it with the real length.
   */
  private static final int DEFAULT_AUTH_LEN = 40;
  private int transferSyntaxVersion;
  int maxXmitFrag;
  int maxRecvFrag;
  byte[] authToken;
  long assocGroupId;
  long flags;
  String secondaryAddress;
  private Uuid transferSyntax;
  long authContextId;
  NTLMAuthenticate ntlmAuth;
  String ntlmMessage;
  /**
   * Read once at class load. Null means no NTLMAuthenticate is built and the challenge is random.
   */
  private static String ntlmCredentials = RuntimeSettings.readNtlmCredentials();
  long callId;
  final int getAuthLength() {
    return authLength;
  }
  
  boolean isAuthDone() {
    return authDone;
  }
  
  long getAssocGroupId() {
    return assocGroupId;
  }
  
  long getAuthContextId() {
    return authContextId;
  }
  
  int getMaxXmitFrag() {
    return maxXmitFrag;
  }
  
  String getLabel() {
    return decodeString("");
  }
  
  /**
   * Answers the given bind. Its interface uuid and version are written back as the accepted
   * syntax.
   */
  RpcBindAckPdu(RpcBindPdu bind, long assocGroupId, String secondaryAddress) {
    transferSyntax = bind.getInterfaceUuid();
    transferSyntaxVersion = bind.getInterfaceVersion();
    maxXmitFrag = bind.getMaxXmitFrag();
    maxRecvFrag = bind.getMaxRecvFrag();
    callId = bind.getCallId();
    this.assocGroupId = assocGroupId;
    this.secondaryAddress = secondaryAddress;
    authContextId = bind.getAuthContextId();
    flags = bind.getFlags();
    if (bind.getAuthLength() != 0) authLength = DEFAULT_AUTH_LEN;
  }
  
  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
  }
  
  void write(NdrOutputStream out) throws IOException {
    out.begin(getLabel());
    IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    // The flags come from slot 26 of the common header values. The lengths are patched in later by
    // the sender.
    new RpcFragmentHeader(getPacketType(), header.getValue(26), callId).write(out);
    out.writeShortAligned(maxXmitFrag, decodeString(""), decodeString(""));
    out.writeShortAligned(maxRecvFrag, decodeString(""), decodeString(""));
    out.writeLongField(assocGroupId, decodeString(""), decodeString(""));
    out.begin(decodeString(""));
    // The secondary address must be non-null. Its length precedes its characters.
    out.writeShortAligned(secondaryAddress.length(), decodeString(""), decodeString(""));
    out.writeStringTraced(secondaryAddress, decodeString(""));
    out.end();
    // Packet alignment is switched on before padding to 4, so the result list starts aligned.
    out.setPacketAlignment(true);
    out.align(4);
    out.begin(decodeString(""));
    // One result follows. The result/reason pair 0, 0 is what the read side demands, since it
    // throws on any nonzero result.
    out.writeByteAligned(1, decodeString(""), decodeString(""));
    out.writeByteAligned(0, decodeString(""), decodeString(""));
    out.writeShortAligned(0, decodeString(""), decodeString(""));
    out.begin(decodeString(""));
    out.writeShortAligned(0, decodeString(""), decodeString(""));
    out.writeShortAligned(0, decodeString(""), decodeString(""));
    out.begin(decodeString(""));
    out.writeUuid(transferSyntax, decodeString(""));
    out.writeLongField(transferSyntaxVersion, decodeString(""), decodeString(""));
    out.end();
    out.end();
    out.end();
    // Bit 2 (value 4) of the bind's flags decides whether a target name and target info are
    // written.
    boolean includeMessage = (flags & 4L) != 0L;
    if (authLength != 0) {
      try {
        // Reset on every write. If credentials are missing or NTLMAuthenticate throws, it stays
        // empty and the challenge falls back to random bytes.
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
      out.begin(decodeString(""));
      out.writeByteAligned(RpcBindPdu.AUTH_TYPE, decodeString(""), decodeString(""));
      out.writeByteAligned(AuthBase.LEVEL_CONNECT, decodeString(""), decodeString(""));
      out.writeByteAligned(0, decodeString(""), decodeString(""));
      out.writeByteAligned(0, decodeString(""), decodeString(""));
      out.writeLongField(authContextId, decodeString(""), decodeString(""));
      // The auth length is measured from here, so the verifier header is left out of it.
      int start = out.position();
      out.writeStringTraced("NTLMSSP", decodeString(""));
      out.align(4);
      // Type 2 marks a challenge message.
      out.writeLongField(2L, decodeString(""), decodeString(""));
      // when the flow flag is set, the empty-message fields follow the message fields
      messageFields: {
        if (includeMessage) {
          out.writeShortAligned(ntlmMessage.length(), decodeString(""), decodeString(""));
          out.writeShortAligned(ntlmMessage.length(), decodeString(""), decodeString(""));
          // The fixed part is signature 8, type 4, name fields 8, flags 4, challenge 8 and zeros
          // 8, which is 40. Target info adds 8 more, so a target name written after it starts at
          // 48.
          out.writeLongField(48L, decodeString(""), decodeString(""));
          // For example, bind flags 0x5 are written as (0x5 | 0x10000) & ~1 = 0x10004.
          out.writeLongField((flags | 0x10000L) & ~1L, decodeString(""), decodeString(""));
          // With flowControlFlag clear, the break skips the empty fields. With it set, both sets
          // of fields are written.
          if (!Dispatch.flowControlFlag) {
            break messageFields;
          }
        }
        out.writeShortAligned(0, decodeString(""), decodeString(""));
        out.writeShortAligned(0, decodeString(""), decodeString(""));
        out.writeLongField(40L, decodeString(""), decodeString(""));
        out.writeLongField(flags, decodeString(""), decodeString(""));
      }
      if (authToken == null) {
        authToken = new byte[8];
        random.nextBytes(authToken);
      }
      out.writeBytesTraced(authToken, 0, 8, decodeString(""));
      // After this line authToken holds 8 zero bytes, not the challenge that was sent.
      authToken = new byte[8];
      out.writeBytesTraced(authToken, 0, 8, decodeString(""));
      // Two values come before the target name itself. The second is the name's length.
      if (includeMessage) {
        out.writeLongField(0L, decodeString(""), decodeString(""));
        out.writeLongField(ntlmMessage.length(), decodeString(""), decodeString(""));
        out.writeStringTraced(ntlmMessage, decodeString(""));
      }
      out.end();
      // The measured length replaces the marker, so getAuthLength after write gives the real size
      // to patch into the header.
      authLength = out.position() - start;
    }
    out.end();
  }
  
  /**
   * Parsing constructor for a received ack. It throws RuntimeException unless the server accepted
   * the bind.
   */
  RpcBindAckPdu(NdrInputReader in, RpcFragmentHeader header, AuthBase auth) throws IOException {
    in.begin(getLabel());
    maxXmitFrag = in.readUnsignedShort(decodeString(""), decodeString(""));
    maxRecvFrag = in.readUnsignedShort(decodeString(""), decodeString(""));
    assocGroupId = in.readUnsignedInt(decodeString(""), decodeString(""));
    in.begin(decodeString(""));
    // The secondary address is read by its length and discarded.
    in.readFixedString(in.readUnsignedShort(decodeString(""), decodeString("")), decodeString(""));
    in.end();
    in.align(4);
    in.begin(decodeString(""));
    int resultCount = in.readUnsignedByte(decodeString(""), decodeString(""));
    in.readUnsignedByte(decodeString(""), decodeString(""));
    in.readUnsignedShort(decodeString(""), decodeString(""));
    // Exactly one result must come back. Any other count fails the bind.
    if (resultCount != 1) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, Integer.toString(resultCount)));
    }
    in.begin(decodeString(""));
    int result = in.readUnsignedShort(decodeString(""), decodeString(""));
    int reason = in.readUnsignedShort(decodeString(""), decodeString(""));
    // A nonzero result is logged and thrown with its reason code.
    if (result != 0) {
      Log.info(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason));
    }
    in.begin(decodeString(""));
    // The accepted syntax and its version are read and not kept.
    in.readUuid(decodeString(""), decodeString(""));
    in.readUnsignedInt(decodeString(""), decodeString(""));
    in.end();
    in.end();
    in.end();
    // The verifier is parsed only when the fragment header announces a nonzero auth length.
    if (header.getAuthLength() != 0) this.readAuthVerifier(in, auth);
    in.end();
  }
  
  /**
   * Four verifier header bytes are discarded. The context id is kept for getAuthContextId, then
   * readAuthData, which subclasses can override, reads the rest.
   */
  void readAuthVerifier(NdrInputReader in, AuthBase auth) throws IOException {
    in.begin(decodeString(""));
    in.readUnsignedByte(decodeString(""), decodeString(""));
    in.readUnsignedByte(decodeString(""), decodeString(""));
    in.readUnsignedByte(decodeString(""), decodeString(""));
    in.readUnsignedByte(decodeString(""), decodeString(""));
    authContextId = in.readUnsignedInt(decodeString(""), decodeString(""));
    this.readAuthData(in, auth);
    in.end();
  }
  
  void readAuthData(NdrInputReader in, AuthBase auth) throws IOException {
    // auth must be non-null here. The client passes its connection's auth, which receives the
    // server's challenge.
    auth.readChallenge(in);
  }

  /**
   * The same repeating five-char XOR as the other PDU classes, with its own key.
   */
  private static String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ ":ke\n?".charAt(i % 5));
    return new String(c);
  }
}
