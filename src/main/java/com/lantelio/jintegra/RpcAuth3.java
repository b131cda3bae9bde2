package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAuth3 extends RpcAuthRequest {
  RpcAuth3(RpcAlterContextPdu nca_conn_policy, long l, String string) {
    super(nca_conn_policy, l, string);
  }
  
  String getLabel() {
    return decodeString("");
  }
  
  int getPacketType() {
    return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(7);
  }
  
  RpcAuth3(NdrInputReader licensedInputKey, RpcFragmentHeader header) throws IOException {
    super(licensedInputKey, header, null);
  }
  
  void readAuthData(NdrInputReader licensedInputKey, AuthBase licensedSystemInfo) throws IOException {
  }

  private static String decodeString(String s)
  {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = (char)(c[i] ^ "O2Y\ts".charAt(i % 5));
    return new String(c);
  }
}
