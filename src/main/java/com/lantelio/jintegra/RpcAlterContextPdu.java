/*
 * Alter-context PDU that reuses RpcBindPdu's body encoding and parsing. It changes only the header
 * packet type, the trace label and the auth trailer it writes. The sending constructor passes no
 * auth verifier to the base class, and the reading constructor relies on a header the caller has
 * already parsed.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAlterContextPdu extends RpcBindPdu
{
  RpcAlterContextPdu(Uuid uuid, int interfaceVersion, RpcClientConnection handler)
  {
    super( uuid, interfaceVersion, handler, null );
  }

  String getOperation()
  {
    return decodeString16( "" );
  }

  void writeHeader(NdrOutputStream os, long fragmentLength)
    throws IOException
  {
    // The packet type is getValue(6) from the common-header object looked up for this instance,
    // where the bind class uses getValue(3).
    new RpcFragmentHeader(((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(6), 0, fragmentLength).write(os);
  }

  RpcAlterContextPdu(NdrInputReader is, RpcFragmentHeader header)
    throws IOException
  {
    // No readHeader call is made here, so no packet-type check happens; the body is parsed with
    // the header the caller passes in.
    is.setLabel( getOperation() );

    readBody(is, header);

    is.end();
  }

  void writeAuth(NdrOutputStream os) throws IOException
  {
    os.setLabel( decodeString16( "" ) );

    int authStart = os.position();
    os.writeStringTraced( decodeString16( "" ), decodeString16( "" ) );

    os.writeByteAligned( 0, decodeString16( "" ), decodeString16( "" ) );
    os.writeLongField( 3L, decodeString16( "" ), decodeString16( "" ) );

    byte[] ab = new byte[52];
    ab[40] = 23;
    os.writeBytesTraced( ab, 0, ab.length, decodeString16( "" ) );

    os.end();
    // The length is taken after end() and counts every byte from the leading string through the
    // 52-byte block.
    this.authLength = (os.position() - authStart);
  }

   // Decodes an XOR-obfuscated string literal
   private static String decodeString16(String original)
   {
     char[] orig = original.toCharArray();

     int length = orig.length;
     for(int i=0;i<length;i++)
     {
       // The key repeats every five chars: index 7 gives 7%5=2 and is XORed with 105, so running
       // the method twice gives back the input.
       switch (i%5)
       {
         case 0: 
           orig[i] ^= (char)99;
           break;
         case 1: 
           orig[i] ^= (char)42;
           break;
         case 2: 
           orig[i] ^= (char)105;
           break;
         case 3: 
           orig[i] ^= (char)84;
           break;
         default:
           orig[i] ^= (char)7;
           break;
       }
     }
         
     return new String( orig );
   }
}
