/*
 * Marshals the count for IEnumConnections::Next and unmarshals the reply into two parallel
 * vectors, so that the i-th cookie, a Long, goes with the i-th StdObjRef.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

/** IEnumConnections::Next: reads back the cookies and references of up to count subscriptions. */
class EnumConnectionsNextRequest extends Rpc 
{
  int count;
  /** The cookies that the enumerator answered, and their references. */
  Vector cookies = new Vector();
  Vector refs = new Vector();

  /** Create a new packet for execution 
  by a DCOM remote host.
  */
  EnumConnectionsNextRequest( int count ) throws IOException
  {
    this.count = count;
  }

  String operationName()
  {   
    return decodeString8( "" );
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString8( "" ) );
    writeHeader( y );
    // Only count follows the ORPC header that writeHeader writes.
    y.writeLong( count,     
		decodeString8( "" ), 
		decodeString8( "" ) );
    y.end();
  }

  void readBody( NdrInputReader y ) throws IOException
  {
    y.begin( decodeString8( "" ) ); 
    readResponse( y );
    // Two longs are skipped before the entry count len.
    y.readLong( decodeString8( "" ), decodeString8( "" ) );	
    y.readLong(decodeString8( "" ), decodeString8( "" ) );
    long len = y.readLong( decodeString8( "" ), decodeString8( "" ) );

    // len arrives as a long; the check keeps it within the range of the int loop counters, so a
    // negative count, or one above 2^31 - 1, fails before any entry is read.
    if ( len < 0 || len > Integer.MAX_VALUE )
    {
      throw new IOException( "Invalid reference count: " + len );
    }

    for ( int i = 0; i < len; i++ )
    {
      // Each entry is a pointer word, skipped, followed by the cookie; the objects those pointers
      // refer to come after all the entries, in the same order.
      y.readLong( decodeString8( "" ), decodeString8( "" ) );
      cookies.addElement( new Long( y.readLong( decodeString8( "" ), decodeString8( "" ) ) ) );
    }

    for ( int i = 0; i < len; i++ )
    {
      refs.addElement( new StdObjRef( false, y ) );
    }
    y.readLong( decodeString8( "" ), decodeString8( "" ) );
    y.readLong( decodeString8( "" ), decodeString8( "" ) );
    y.end();
  }

 int opnum()
  {
   // Next is slot 3 of IEnumConnections, right after IUnknown's three.
   return 3; 
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString8(String str1)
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
        word0 = 118;
        break;

      case 0: // '\0'
        word0 = 9;
        break;

      case 1: // '\001'
        word0 = 62;
        break;

      case 2: // '\002'
        word0 = 21;
        break;

      case 3: // '\003'
        word0 = 14;
        break;
      }
      c ^= word0;
      ac[i] = c;
    }

    return new String(ac);
  }
}
