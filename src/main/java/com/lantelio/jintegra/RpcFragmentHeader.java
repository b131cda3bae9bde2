/*
 * Builds, writes and parses the fixed 16-byte common header that opens an RPC fragment: two
 * version bytes, the packet type, the flags, four data-representation bytes, the fragment and auth
 * lengths, and the call id. Instances are either built from fields and serialized with write, or
 * filled by the constructor that takes an NdrInputReader. The static helpers read or patch a raw
 * header byte array directly. Callers first use isLittleEndian to choose the byte order for the
 * multi-byte fields.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class RpcFragmentHeader implements RpcPduPart
{
  private int packetType;
  private int flags;
  /**
   * Sent by write for headers built from fields; the reading constructor overwrites these bytes
   * with the received ones.
   */
  private byte[] dataRepresentation = {0x10, 0, 0, 0};
  private int fragLength = 72;
  private int authLength;
  private long callId;

  private static final int HEADER_SIZE = 4;
  private static final int FLAGS_INDEX = 3;

  /**
   * Byte 0 and byte 1 are the versions, byte 2 the packet type, byte 3 the flags and bytes 4 to 7
   * the data representation. That puts the two 16-bit lengths at 8 and 10 and the 32-bit call id
   * at 12.
   */
  private static final int FRAG_LEN_POS = 8;
  private static final int AUTH_LEN_POS = 10;
  private static final int CALL_ID_POS = 12;

  int getFragLength() {
    return this.fragLength;
  }

  int getAuthLength() {
    return this.authLength;
  }

  int getPacketType() {
    return this.packetType;
  }

  long getCallId() {
    return this.callId;
  }

  boolean hasObjectUuid() {
    IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    // True only when every bit of the mask is set in flags, while the static overload is true when
    // any mask bit is set in byte 3.
    return (this.flags & header.getValue(27)) == header.getValue(27);
  }

  static boolean hasObjectUuid(byte[] b)
    throws IOException
  {
    return (b[FLAGS_INDEX] & ((IRpcCommonHeader)InternalInstanciator.getObj(new ObjectUuidFlagCheck())).getValue(27)) != 0;
  }

  static boolean isLittleEndian(byte[] b) {
    // Tests the high nibble of the first data-representation byte at index 4; with the default
    // 0x10 that nibble is nonzero, so the result is little-endian.
    return (b.length < HEADER_SIZE) | (b[HEADER_SIZE] & 0xF0) != 0;
  }

  static byte getPacketType(byte[] b)
    throws IOException
  {
    return b[2];
  }

  static int readFragLength(byte[] b, boolean littleEndian) throws IOException
  {
    // Wraps only the two bytes at offsets 8 and 9, so the reader decodes the fragment length in
    // the requested byte order.
    ByteArrayInputStream lengthBytes = new ByteArrayInputStream(b, FRAG_LEN_POS, AUTH_LEN_POS - FRAG_LEN_POS);
    NdrInputReader ndrStream = new NdrInputReader(littleEndian, lengthBytes, null);
    return ndrStream.readUnsignedShort(null, null);
  }

  static long readCallId(byte[] b, boolean littleEndian) throws IOException {
    return NdrInputReader.unsignedIntAt(littleEndian, b, CALL_ID_POS);
  }

  static boolean isLastFragment(byte[] b) throws IOException {
    return (b[FLAGS_INDEX] & ((IRpcCommonHeader)InternalInstanciator.getObj(new LastFragmentFlagCheck())).getValue(25)) != 0;
  }

  static void writeFragLengths(byte[] b, int fragLength, int authLength, boolean littleEndian) throws IOException {
    NdrOutputStream out = new NdrOutputStream(littleEndian, null);
    out.writeShortAligned(fragLength, null, null);
    out.writeShortAligned(authLength, null, null);
    // The two shorts fill buffer bytes 0 to 1 and 2 to 3, which are copied into the caller's array
    // at offsets 8 and 10; other header bytes stay unchanged.
    byte[] bufferBytes = out.toByteArray();
    System.arraycopy(bufferBytes, 0, b, FRAG_LEN_POS, 2);
    System.arraycopy(bufferBytes, 2, b, AUTH_LEN_POS, 2);
  }

  RpcFragmentHeader(int packetType, int flags, long callId) throws IOException {
    // Fragment and auth lengths default to zero here.
    this(packetType, flags, callId, 0);
  }

  RpcFragmentHeader(int packetType, int flags, long callId, int fragLength) throws IOException
  {
    this(packetType, flags, callId, fragLength, 0);
  }

  RpcFragmentHeader(int packetType, int flags, long callId, int fragLength, int authLength) throws IOException
  {
    this.packetType = packetType;
    this.flags = flags;
    this.fragLength = fragLength;
    this.authLength = authLength;
    this.callId = callId;
  }

  final void write(NdrOutputStream out) throws IOException {
    out.begin(decodeString(""));
    IRpcCommonHeader header = ((IRpcCommonHeader)InternalInstanciator.getObj(this));
    int versionMajor = header.getValue(22);
    int versionMinor = header.getValue(23);

    out.writeByteAligned(versionMajor, decodeString(""), decodeString(""));
    out.writeByteAligned(versionMinor, decodeString(""), decodeString(""));

    out.writeByteAligned(this.packetType, decodeString(""), decodeString(""));
    out.writeByteAligned(this.flags, decodeString(""), decodeString(""));

    out.writeBytesTraced(this.dataRepresentation, 0, 4, decodeString(""));

    out.writeShortAligned(this.fragLength, decodeString(""), decodeString(""));
    out.writeShortAligned(this.authLength, decodeString(""), decodeString(""));

    // The call id is written only when the packet type differs from header.getValue(8), so the
    // header is then 12 bytes rather than 16.
    if (this.packetType != header.getValue(8))
      out.writeLongField(this.callId, decodeString(""), decodeString(""));
    out.end();
  }

  RpcFragmentHeader(NdrInputReader in) throws IOException
  {
    in.begin(decodeString(""));

    int versionMajor = in.readUnsignedByte(decodeString(""), decodeString(""));
    int versionMinor = in.readUnsignedByte(decodeString(""), decodeString(""));
    this.packetType = in.readUnsignedByte(decodeString(""), decodeString(""));
    this.flags = in.readUnsignedByte(decodeString(""), decodeString(""));

    // Fills the existing four-byte array in place, replacing the default.
    in.readFully(this.dataRepresentation, decodeString(""));

    this.fragLength = in.readUnsignedShort(decodeString(""), decodeString(""));
    this.authLength = in.readUnsignedShort(decodeString(""), decodeString(""));

    // Read as an unsigned 32-bit value into a long, so ids of 2^31 and above stay positive.
    this.callId = in.readUnsignedInt(decodeString(""), decodeString(""));
    in.end();
  }

  private static final String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "\b3b\034{".charAt(i % 5));
    return new String(c);
  }
}
