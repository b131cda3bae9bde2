package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** Request carrying the lists of added and removed references for an OXID. */
class ReferenceChangeRequest extends Rpc
{
  Vector adds;
  Vector dels;
  long oxid;
  int flags;
  long timestamp;
  int count;
   
  public Vector getAdd()
  {
    return adds;
  }
  
  public Vector getDel()
  {
    return dels;
  }
 
  long getOxid()
  {
    return oxid;
  }

  void setOxid( long oxid )
  {
    this.oxid = oxid;
  }

  ReferenceChangeRequest( Vector add, Vector del, long oxid, int count ) 
  {
    this.adds = add;
    this.dels = del;
    this.oxid = oxid; 
    this.count = count;
  }

  ReferenceChangeRequest()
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

    oxid = in.readHyper( decodeString6( "" ), 		 decodeString6( "" ) );
    count = in.readShort( decodeString6( "" ),		 decodeString6( "" ) );

    int mcount = in.readShort( decodeString6( "" ), decodeString6( "" ) );
    int dcount = in.readShort( decodeString6( "" ), decodeString6( "" ) );

    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.begin( decodeString6( "" ) );

    for ( int i = 0; i < mcount; i++ ) 
    {
      long oxidl = in.readHyper( decodeString6( "" ), decodeString6( "" ) );
      adds.addElement( new Long( oxidl ) );
    }

    in.end();
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.readLong( decodeString6( "" ), decodeString6( "" ) );
    in.begin( decodeString6( "" ) );
    in.begin( decodeString6( "" ) );

    for ( int i = 0; i < dcount; i++ ) 
    {
      long oxidl = in.readHyper( decodeString6( "" ), decodeString6( "" ) );
      dels.addElement( new Long( oxidl ) );
    }

    in.end();
    in.end();
  }

  void writeBody( NdrOutputStream y ) throws IOException
  {
    y.begin( decodeString6( "" ) );
    y.writeHyper( oxid,     		                                    decodeString6( "" ), decodeString6( "" ) );
    y.writeShort( count,     		                                    decodeString6( "" ), decodeString6( "" ) );
    y.writeShort( adds.size(),     	                                      decodeString6( "" ), decodeString6( "" ) );
    y.writeShort( dels.size(),     	                                      decodeString6( "" ), decodeString6( "" ) );
    
    y.writeLong( y.nextReferentId(),   decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( (long)adds.size(),				decodeString6( "" ), decodeString6(	"" ) );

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
    y.writeLong( y.nextReferentId(),  	decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( (long)dels.size(),   decodeString6( "" ), decodeString6( "" ) );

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
    oxid =     	       y.readHyper( decodeString6( "" ), decodeString6( "" ) );
    flags =      y.readShort( decodeString6( "" ), decodeString6( "" ) );
    timestamp =  y.readLong( decodeString6( "" ), decodeString6( "" ) );
    y.end();
  }

  void marshalWithId(NdrOutputStream y, long opnum ) throws IOException
  {
    y.begin( decodeString6( "" ) );
    y.writeHyper( oxid,     		decodeString6( "" ), decodeString6( "" ) );	
    y.writeShort(0,    		    decodeString6( "" ), decodeString6( "" ) );
    y.writeLong( opnum,   		decodeString6( "" ), decodeString6( "" ) );
    y.end();	
  }
 
  int opnum()
  {
    return 2;
  }

  // Decodes an XOR-obfuscated string.
  private static String decodeString6(String str1)
  {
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
