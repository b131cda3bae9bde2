package com.lantelio.jintegra;

import java.io.IOException;

/** Request that checks an IPID; the response status tells whether it was released. */
class IpidCheckRequest extends Rpc 
{
  Uuid ipid;
  boolean released;

  boolean isReleased()
  {
    return this.released;
  }

  /** Create a new packet for execution 
  by a DCOM remote host.
  */
  IpidCheckRequest( Uuid itf )
  {
    ipid = itf;
  }

  String operationName()
  {   
    return decodeString9( "" );
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString9( "" ) );
    writeHeader(y);   	  	
    y.writeUuid( ipid, decodeString9( "" ) );
    y.end();
  }

  void readBody( NdrInputReader y ) throws IOException
  {	
    y.begin( decodeString9( "" ) ); 
    readResponse(y);
    released = (y.readLong( decodeString9( "" ), decodeString9( "" ) )==0);		
    y.end();
  }

  int opnum()
  {
    return 3; 
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString9(String str1)
  {
    char ac[] = str1.toCharArray();
    for(int i = 0; i < ac.length; i++)
    {
      char c = ac[i];
      short word0;
      switch(i % 5)
      {
      default:
        word0 = 47;
        break;

      case 0: // '\0'
        word0 = 75;
        break;

      case 1: // '\001'
        word0 = 32;
        break;

      case 2: // '\002'
        word0 = 52;
        break;

      case 3: // '\003'
        word0 = 73;
        break;
      }
      c ^= word0;
      ac[i] = c;
    }

    return new String(ac);
  }
}
