package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class RpcAuthTrailer implements RpcPduPart
{
  long sessionId;
  int contextId;
  long timestamp;

  RpcAuthTrailer(RpcBindPdu header, int contextId)
  {
    this.sessionId = header.getCallId();
    this.contextId = contextId;
  }

  RpcAuthTrailer(NdrInputReader licensedInputKey) throws IOException
  {
    licensedInputKey.beginSection(decodeString(""));
    this.contextId = licensedInputKey.readUnsignedShort(decodeString(""), decodeString(""));
    try {
      int i = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
      int j = licensedInputKey.readUnsignedByte(decodeString(""), decodeString(""));
      this.timestamp = licensedInputKey.readUnsignedInt(decodeString(""), decodeString(""));
    }
    catch (EOFException ignored) {
    }
    licensedInputKey.endSection();
  }

  void write(NdrOutputStream licensedComInfo) throws IOException {
    licensedComInfo.beginSection(decodeString(""));
    IRpcCommonHeader header = ((IRpcCommonHeader)InternalInstanciator.getObj(this));
    int versionStatus = header.getValue(5);
    int flagsValue = header.getValue(26);
    new RpcFragmentHeader(versionStatus, flagsValue, this.sessionId, 20).write(licensedComInfo);
    licensedComInfo.writeShortAligned(this.contextId, decodeString(""), decodeString(""));
    licensedComInfo.writeByteAligned(header.getValue(22), decodeString(""), decodeString(""));
    licensedComInfo.writeByteAligned(header.getValue(23), decodeString(""), decodeString(""));
    licensedComInfo.writeLongField(5L, decodeString(""), decodeString(""));
    licensedComInfo.endSection();
  }

  private static final String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "\u007F99\033b".charAt(i % 5));
    return new String(c);
  }
}
