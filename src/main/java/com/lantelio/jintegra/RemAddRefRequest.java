/*
 * Builds and parses one remote AddRef call: the constructor fixes the IPID and count, writeBody
 * marshals a header plus a nested entry holding them, and readBody reads the reply, throwing
 * AutomationException when the entry status is nonzero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/** Adds references to the given interface on the server. */
class RemAddRefRequest extends Rpc 
{
  Uuid ipid;
  int refCount;
   
  /** Create a new packet for execution 
  by a DCOM remote host.
  @param ipid IPID of the interface to perform the method on */
  RemAddRefRequest( Uuid ipid, int count )
  {
    // Both values are only read later by writeBody, so they must be set before the request is
    // sent.
    this.ipid = ipid;
    this.refCount = count;
  }

  String operationName()
  {   
    return decodeString10( "" );
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString10( "" ) );
    writeHeader( y );

    // Two fixed values of 1 go out before the nested block that carries the single IPID entry.
    y.writeShort( 1,     decodeString10( "" ), decodeString10( "" ) );
    y.writeLong( 1L,		   decodeString10( "" ), decodeString10( "" ) );
    y.begin( decodeString10( "" ) );
    Log.log( Log.LEVEL_DEBUG, decodeString10( "" ) + refCount 
                + decodeString10( "" ) + ipid );
    y.writeUuid( this.ipid, decodeString10( "" ) );
    y.writeLong( this.refCount, decodeString10( "" ), decodeString10( "" ));
    y.writeLong( 0L ,	decodeString10( "" ), decodeString10( "" ));
    y.end();
    // Each end closes one begin, inner first, matching the begins above.
    y.end();
  }

  void readBody( NdrInputReader y ) throws IOException
  {	
    y.begin( decodeString10( "" ) );
    readResponse(y);
    y.readLong( decodeString10( "" ), decodeString10( "" ));
    y.begin( decodeString10( "" ) );
    // On a nonzero status the message is logged and the exception thrown before the closing end
    // calls run.
    long status = y.readLong( decodeString10( "" ), decodeString10( "" ) );
    if (status != 0)
    {
      String statusString = Long.toString( status );
      String msg = ErrorMessages.translate( 
                ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF, 
                statusString );
      Log.info( msg );
      AutomationException ax =  new AutomationException( status );
      throw ax;
    }
    y.end();
    y.end();
  }

  int opnum()
  {
    return 4; 
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString10(String str1)
  {
    char ac[] = str1.toCharArray();
    for(int i = 0; i < ac.length; i++)
    {
      char c = ac[i];
      short word0;
      // The key depends on i % 5; for example i = 7 takes case 2, so 36, while positions 4 and 9
      // take the default 80.
      switch(i % 5)
      {
      default:
        word0 = 80;
        break;

      case 0: // '\0'
        word0 = 121;
        break;

      case 1: // '\001'
        word0 = 56;
        break;

      case 2: // '\002'
        word0 = 36;
        break;

      case 3: // '\003'
        word0 = 85;
        break;
      }
      c ^= word0;
      ac[i] = c;
    }

    return new String(ac);
  }
}
