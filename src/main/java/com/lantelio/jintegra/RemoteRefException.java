/*
 * An IOException that carries a numeric reference id and can be written to and read from an NDR
 * stream. writeTo emits a fixed record of six fields in which only the fifth, the id, carries data
 * and the others are zero. The reading constructor consumes the same six fields in the same order,
 * so the field order and types in the two methods must stay in step.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RemoteRefException
extends IOException implements NdrWritable
{
	private long refId;

	long getRefId( )
	{
		return refId;
	}

	RemoteRefException( long refId )
	{
		this.refId = refId;
	}
	public void writeTo( NdrOutputStream out )
		throws IOException
	{
		out.begin(decodeString(""));
		out.writeLong( 0L, decodeString(""), decodeString("") );
		out.writeShort( 0, decodeString(""), decodeString("") );
		out.writeInt( 0, decodeString(""), decodeString("") );
		out.writeInt( 0, decodeString(""), decodeString("") );
		// The id sits fifth, after a long, a short and two ints, all written as zero.
		out.writeLong( refId, decodeString(""), decodeString("") );
		out.writeLong( 0L, decodeString(""), decodeString("") );
		out.end();
	}
	RemoteRefException( NdrInputReader in )
		throws IOException
	{
		in.begin(decodeString(""));
		in.readLong( decodeString(""), decodeString("") );
		in.readShort( decodeString(""), decodeString("") );
		in.readInt( decodeString(""), decodeString("") );
		in.readInt( decodeString(""), decodeString("") );
		// Only this value is kept; the other five fields are read and discarded.
		refId = in.readLong( decodeString(""), decodeString("") );
		in.readLong( decodeString(""), decodeString("") );
		in.end();
	}
    /**
     * XORs each character with a key that repeats every five positions.
     */
    private static String decodeString( String xmlescaped )
    {
      char[] s = xmlescaped.toCharArray();
      for ( int i = 0, size = s.length; i < size; ++i)
      {
        char ch;
        
        switch ( i % 5 )
          {
            case 0: ch = 5; break;
            case 1: ch = 116; break;
            case 2: ch = 2; break;
            case 3: ch = 70; break;
            default: ch = 53; break;
          }
        s[i] ^= ch;
      }
      return new String(s);
    }

}
