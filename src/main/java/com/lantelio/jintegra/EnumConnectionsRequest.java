/*
 * Sends IConnectionPoint::EnumConnections with only the ORPC header and reads back the
 * enumerator's reference for getObjRef, which returns null until readBody succeeds.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/** IConnectionPoint::EnumConnections: its response carries the enumerator's reference, available
through <code>getObjRef</code>. */
class EnumConnectionsRequest extends Rpc 
{
  StdObjRef objRef; 

  StdObjRef getObjRef() { 
    return objRef; 
  }

  String operationName()
  {   
    return decodeString7( "" );
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString7( "" ) );
    writeHeader( y );
    y.end();
  }

  void readBody( NdrInputReader y ) throws IOException
  {
    y.begin( decodeString7( "" ) );
  	readResponse( y );
	  y.begin( decodeString7( "" ) );
	  // A zero pointer word means the server sent no enumerator. The next long is read as a status
	  // for the log, and it stays 0 if that read fails.
	  if (( y.readLong( decodeString7( "" ), decodeString7( "" ) ) ) == 0 )
	  {
      long status = 0;
	    try	{
		    status =  y.readLong(
                       decodeString7( "" ),
         		           decodeString7( "" ) );	
      }
      catch (IOException ioex)
      { // ignore
      }

      Log.info( ErrorMessages.translate( 
        ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS, 
        Long.toString( status ) ) );
      // The call then fails with an unchecked RuntimeException, not an IOException.
      throw new RuntimeException( ErrorMessages.NO_PPCP_IN_RESPONSE ); 
	  }
	  else
	  {
	    objRef = new StdObjRef( false, y );	  
		  y.end();
	  }
    y.end();
  }

  int opnum()
  {
    // Opnum 7 is EnumConnections: it follows IUnknown's three methods, GetConnectionInterface,
    // GetConnectionPointContainer, Advise and Unadvise.
    return 7; 
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString7(String str1)
  {
    // XORs each character with one of five values chosen by its index modulo 5; applying it twice
    // gives back the input.
    char ac[] = str1.toCharArray();
    for(int i = 0; i < ac.length; i++)
    {
      char c = ac[i];
      short word0;
      switch(i % 5)
      {
      default:
        word0 = 18;
        break;

      case 0: // '\0'
        word0 = 83;
        break;

      case 1: // '\001'
        word0 = 13;
        break;

      case 2: // '\002'
        word0 = 30;
        break;

      case 3: // '\003'
        word0 = 2;
        break;
      }
      c ^= word0;
      ac[i] = c;
    }

    return new String(ac);
  }
}
