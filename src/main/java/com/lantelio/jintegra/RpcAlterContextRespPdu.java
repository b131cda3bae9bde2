/*
 * Parses an alter-context response with the bind-ack layout of its superclass. Its packet type
 * comes from slot 7 of the common header values, and it overrides readAuthData to do nothing. Any
 * auth verifier is therefore consumed, but no challenge reaches an auth object.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAlterContextRespPdu extends RpcBindAckPdu {
  RpcAlterContextRespPdu(RpcAlterContextPdu alterContext, long assocGroupId, String secondaryAddress) {
    super(alterContext, assocGroupId, secondaryAddress);
  }
  
  String getLabel() {
    return decodeString("");
  }
  
  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(7);
  }
  
  RpcAlterContextRespPdu(NdrInputReader in, RpcFragmentHeader header) throws IOException {
    // The null auth is never dereferenced, because readAuthVerifier dispatches to the empty
    // readAuthData below even while the superclass constructor runs.
    super(in, header, null);
  }
  
  void readAuthData(NdrInputReader in, AuthBase auth) throws IOException {
  }

  private static String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "O2Y\ts".charAt(i % 5));
    return new String(c);
  }
}
