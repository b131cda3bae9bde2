package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class RpcFragmentHeader implements RpcPduPart
{
  private int callId;
  private int flags;
  private byte[] headerBytes = {0x10, 0, 0, 0};
  private int maxXmitFrag = 72;
  private int authLength;
  private long timestamp;

  private static final int HEADER_SIZE = 4;
  private static final int FLAGS_INDEX = 3;

  private static final int FRAG_LEN_POS = 8;
  private static final int AUTH_LEN_POS = 10;
  private static final int CALL_ID_POS = 12;

  int getMaxXmitFrag() {
    return this.maxXmitFrag;
  }

  int getAuthLength() {
    return this.authLength;
  }

  int getCallIdValue() {
    return this.callId;
  }

  long getTimestamp() {
    return this.timestamp;
  }

  boolean isLastFragment() {
    IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    return (this.flags & header.getValue(27)) == header.getValue(27);
  }

  static boolean hasAuthFlag(byte[] b)
    throws IOException
  {
    return (b[FLAGS_INDEX] & ((IRpcCommonHeader)InternalInstanciator.getObj(new AuthFlagHolder())).getValue(27)) != 0;
  }

  static boolean hasExtraFlags(byte[] b) {
    return (b.length < HEADER_SIZE) | (b[HEADER_SIZE] & 0xF0) != 0;
  }

  static byte getPacketType(byte[] b)
    throws IOException
  {
    return b[2];
  }

  static int readFragLength(byte[] b, boolean bigEndian) throws IOException
  {
    ByteArrayInputStream licensedFileReader = new ByteArrayInputStream(b, FRAG_LEN_POS, AUTH_LEN_POS - FRAG_LEN_POS);
    NdrInputReader ndrStream = new NdrInputReader(bigEndian, licensedFileReader, null);
    return ndrStream.readUnsignedShort(null, null);
  }

  static long readCallId(byte[] b, boolean bigEndian) throws IOException {
    return NdrInputReader.unsignedIntAt(bigEndian, b, CALL_ID_POS);
  }

  static boolean hasAuthVerifier(byte[] b) throws IOException {
    return (b[FLAGS_INDEX] & ((IRpcCommonHeader)InternalInstanciator.getObj(new AuthVerifierHolder())).getValue(25)) != 0;
  }

  static void writeFragLengths(byte[] b, int fragLength, int authLength, boolean bigEndian) throws IOException {
    NdrOutputStream licensedComInfo = new NdrOutputStream(bigEndian, null);
    licensedComInfo.writeShortAligned(fragLength, null, null);
    licensedComInfo.writeShortAligned(authLength, null, null);
    byte[] bufferBytes = licensedComInfo.toByteArray2();
    System.arraycopy(bufferBytes, 0, b, FRAG_LEN_POS, 2);
    System.arraycopy(bufferBytes, 2, b, AUTH_LEN_POS, 2);
  }

  RpcFragmentHeader(int packetType, int bitmaskFlags, long timestamp) throws IOException {
    this(packetType, bitmaskFlags, timestamp, 0);
  }

  RpcFragmentHeader(int packetType, int bitmaskFlags, long timestamp, int maxXmitFrag) throws IOException
  {
    this(packetType, bitmaskFlags, timestamp, maxXmitFrag, 0);
  }

  RpcFragmentHeader(int packetType, int bitmaskFlags, long timestamp, int maxXmitFrag, int authLength) throws IOException
  {
    this.callId = packetType;
    this.flags = bitmaskFlags;
    this.maxXmitFrag = maxXmitFrag;
    this.authLength = authLength;
    this.timestamp = timestamp;
  }

  final void write(NdrOutputStream licensedComInfo) throws IOException {
    licensedComInfo.beginSection(decodeString(""));
    IRpcCommonHeader header = ((IRpcCommonHeader)InternalInstanciator.getObj(this));
    int versionStatus = header.getValue(22);
    int versionStatus2 = header.getValue(23);

    licensedComInfo.writeByteAligned(versionStatus, decodeString(""), decodeString(""));
    licensedComInfo.writeByteAligned(versionStatus2, decodeString(""), decodeString(""));

    licensedComInfo.writeByteAligned(this.callId, decodeString(""), decodeString(""));
    licensedComInfo.writeByteAligned(this.flags, decodeString(""), decodeString(""));

    licensedComInfo.writeBytesTraced(this.headerBytes, 0, 4, decodeString(""));

    licensedComInfo.writeShortAligned(this.maxXmitFrag, decodeString(""), decodeString(""));
    licensedComInfo.writeShortAligned(this.authLength, decodeString(""), decodeString(""));

    if (this.callId != header.getValue(8))
      licensedComInfo.writeLongField(this.timestamp, decodeString(""), decodeString(""));
    licensedComInfo.endSection();
  }

  RpcFragmentHeader(NdrInputReader licensedInputKey) throws IOException
  {
    licensedInputKey.beginSection(decodeString(""));

    int versionStatus = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    int versionStatus2 = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    this.callId = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
    this.flags = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));

    licensedInputKey.readFully(this.headerBytes, decodeString(""));

    this.maxXmitFrag = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    this.authLength = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));

    this.timestamp = licensedInputKey.readUnsignedInt(decodeString(""), decodeString(""));
    licensedInputKey.endSection();
  }

  private static final String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "\b3b\034{".charAt(i % 5));
    return new String(c);
  }
}
