/*
 * Carries one IOXIDResolver ComplexPing call: the ping set's id, its sequence number and the OIDs
 * to add to and delete from the set. A client builds it with the four-argument constructor and
 * marshals it with writeBody, then readBody takes the set id, backoff factor and status from the
 * reply. A server starts from the no-argument constructor, fills it from an incoming request with
 * readRefLists, and answers with writeResponse. Both paths share the two lists and setId;
 * readRefLists replaces the lists rather than adding to the ones the constructor made.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** IOXIDResolver::ComplexPing: the OIDs added to and deleted from a ping set. */
class ComplexPingRequest extends Rpc
{
  /**
   * The OIDs are held as Long elements; writeBody casts each element to Long, so an element of any
   * other type fails there.
   */
  Vector adds;
  Vector dels;
  long setId;
  /**
   * Set only by readBody, from the server's reply.
   */
  int pingBackoffFactor;
  long status;
  int sequenceNum;
   
  public Vector getAdd()
  {
    return adds;
  }
  
  public Vector getDel()
  {
    return dels;
  }
 
  long getSetId()
  {
    return setId;
  }

  void setSetId( long setId )
  {
    this.setId = setId;
  }

  ComplexPingRequest( Vector add, Vector del, long setId, int sequenceNum ) 
  {
    this.adds = add;
    this.dels = del;
    this.setId = setId; 
    this.sequenceNum = sequenceNum;
  }

  ComplexPingRequest()
  {
    adds = new Vector();
    dels = new Vector();
  }
  
  String operationName()
  {
    return decodeString6( "" );
  }

  void readRefLists( NdrInputReader in ) throws IOException
  {
    in.setFlag( true );
    in.begin( decodeString6( "" ) );
  
    adds = new Vector();
    dels = new Vector();

    setId = in.readHyper( decodeString6( "" ), 		 decodeString6( "" ) );
    sequenceNum = in.readShort( decodeString6( "" ),		 decodeString6( "" ) );

    // The counts come as shorts, ahead of both arrays; a count of zero skips that array's loop.
    int mcount = in.readShort( decodeString6( "" ), decodeString6( "" ) );
    int dcount = in.readShort( decodeString6( "" ), decodeString6( "" ) );

    // These two longs sit where writeBody puts a referent id and the array's count; the loop uses
    // the earlier short count instead.
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.begin( decodeString6( "" ) );

    for ( int i = 0; i < mcount; i++ ) 
    {
      long oid = in.readHyper( decodeString6( "" ), decodeString6( "" ) );
      adds.addElement( new Long( oid ) );
    }

    in.end();
    // The delete array has the same two-long header as the add array.
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.begin( decodeString6( "" ) );
    in.begin( decodeString6( "" ) );

    for ( int i = 0; i < dcount; i++ ) 
    {
      long oid = in.readHyper( decodeString6( "" ), decodeString6( "" ) );
      dels.addElement( new Long( oid ) );
    }

    in.end();
    in.end();
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString6( "" ) );
    y.writeHyper( setId,     		                                    decodeString6( "" ), decodeString6( "" ) );
    y.writeShort( sequenceNum,     		                                    decodeString6( "" ), decodeString6( "" ) );
    // Both counts go ahead of both arrays, so a reader knows both sizes before it reads any OID.
    y.writeShort( adds.size(),     	                                      decodeString6( "" ), decodeString6( "" ) );
    y.writeShort( dels.size(),     	                                      decodeString6( "" ), decodeString6( "" ) );
    
    // A fresh referent id marks the adds pointer as non-null, and the conformance count follows
    // it; an empty list still gets both words.
    y.writeLong( y.nextReferentId(),   decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( adds.size(),				decodeString6( "" ), decodeString6(	"" ) );

    y.begin( decodeString6( "" ));	

    {
      Enumeration e = adds.elements();
      while ( e.hasMoreElements() ) 
      {
        Long m = (Long)e.nextElement();
        y.writeHyper( m.longValue(), decodeString6( "" ), decodeString6( "" ) );
      }
    }

    y.end();
    // The dels array gets its own referent id and count, in the same layout as adds.
    y.writeLong( y.nextReferentId(),  	decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( dels.size(),   decodeString6( "" ), decodeString6( "" ) );

    y.begin( decodeString6( "" ) );

    {
      Enumeration e = dels.elements();
      while ( e.hasMoreElements() ) 
      {
        Long m = (Long)e.nextElement();
        y.writeHyper( m.longValue(), decodeString6( "" ), decodeString6( "" ) );
      }
    }
    y.end();
    y.end();
   }

  void readBody( NdrInputReader y ) throws IOException
  {
    y.begin( decodeString6( "" ) );
    setId =     	       y.readHyper( decodeString6( "" ), decodeString6( "" ) );
    pingBackoffFactor =      y.readShort( decodeString6( "" ), decodeString6( "" ) );
    status =  y.readLong( decodeString6( "" ), decodeString6( "" ) );
    y.end();
  }

  void writeResponse(NdrOutputStream y, long status ) throws IOException
  {
    y.begin( decodeString6( "" ) );
    y.writeHyper( setId,     		decodeString6( "" ), decodeString6( "" ) );	
    // The reply always sends 0 as the ping backoff factor, echoing setId and the given status.
    y.writeShort(0,    		    decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( status,   		decodeString6( "" ), decodeString6( "" ) );
    y.end();	
  }
 
  int opnum()
  {
    // ComplexPing's operation number within IOXIDResolver.
    return 2;
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString6(String str1)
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
        word0 = 111;
        break;

      case 0: // '\0'
        word0 = 97;
        break;

      case 1: // '\001'
        word0 = 27;
        break;

      case 2: // '\002'
        word0 = 109;
        break;

      case 3: // '\003'
        word0 = 97;
        break;
      }
      c ^= word0;
      ac[i] = c;
    }

    return new String(ac);
  }
}
