package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 *  This class is used to read from an NDR stream while providing useful logging
 *  functionality. 
 */
final class NdrInputReader extends NDRStream
{
	private InputStream input;
	
	String label;
	
	String getLabel()
	{
		return label;
	}

	/* put together a new one with the same logging settings as the current one */
	NdrInputReader withBytes(byte buf[])
	{
		// create a dedicated inputstream using the buffer
    	ByteArrayInputStream input_stream = new ByteArrayInputStream(buf);
		NdrInputReader reader = new NdrInputReader(littleEndian, input_stream, defaultTraceStream);
		reader.traceContext = traceContext;
		return reader;
	}

	NdrInputReader(boolean le, InputStream in, PrintStream log)
	{
		super(le, log);
		input = in;
		littleEndian = le;
	}

	NdrInputReader(boolean le, InputStream in, PrintStream log, String label)
	{
		super(le, log);
		input = in;
		littleEndian = le;
		this.label = label;
	}

	final int available() throws IOException
	{
	    return input.available();
	}

	final void align(final int bytes) throws IOException
	{
	    int pad = position % bytes;
	    
	    if (pad != 0)
	    {
	        pad = bytes - pad;
	        if(pad != 0)
	        {
	            final byte[] padbuf = new byte[pad];
	            readFully(padbuf, decode(""));
	        }
	    }
	    
	    return;
	}
	
    /**
     * <p>Read a {@link Uuid UUID} from the NDR stream.</p>
     * 
     * <p>If alignment is enabled the stream is aligned to the next
     * 4 byte boundary before reading the UUID.</p>
     * 
     * @param ndrtype The type of this component.
     * @param label A label for the data being read.
     */    
    Uuid readUuid(final String ndrtype, final String label) throws IOException
    {
        // align to the next 4 byte boundary
        if (alignEnabled)
        {
            align(4);
        }

        // construct the uuid from the stream
        final Uuid uuid = new Uuid(this);

        // add the data to the trace output
        if (tracing)
        {
            trace(ndrtype, label, uuid.toString());
        }

        return uuid;
    }

    BigDecimal readDecimal(String label) throws IOException
    {
        begin(decode("") + label);
        
        if (alignEnabled)
        {
            align(8);
        }
         
        // wReserved
        short wReserved = this.readShort(decode(""), decode(""));
        
        // scale
        int scale = this.readByte(decode(""), decode(""));
        
        // sign
        int sign = this.readByte(decode(""), decode(""));
        
        // Hi32
        long hi32 = this.readUnsignedInt(decode(""), decode(""));
        
        // Lo64
        long lo64 = this.readAlignedLong(decode(""), decode(""));

        Log.log(Log.LEVEL_DEBUG, decode("") + wReserved);
        Log.log(Log.LEVEL_DEBUG, decode("") + sign);
        Log.log(Log.LEVEL_DEBUG, decode("") + scale);
        Log.log(Log.LEVEL_DEBUG, decode("") + hi32);
        Log.log(Log.LEVEL_DEBUG, decode("") + lo64);
        
        end();
            
        BigDecimal bd = NDRStream.toBigDecimal(sign, scale, hi32, lo64);
        
        return bd;
    }
    
	
	/** Reads a string of a fixed number of bytes
	 * 
	 * @return A Java String
	 * @exception IOException
	 */
    String readFixedString(int iLen, String label) throws IOException
    {
        byte content[] = new byte[iLen];
        readFully(content, null);
        String sContent = new String(content);
        
        if (tracing)
        {
            trace(decode(""), label, sContent);
        }

        return(sContent);
    }
    
    final void readFully(byte[] b, String label) throws IOException
    {
        readFullyRange(b, 0, b.length, label);
        return;
    }

    final void readFullyRange(final byte[] b, final int off, final int len, final String label) throws IOException
    {
        final InputStream in = this.input;
        int n = 0;
        while (n < len)
        {
            final int count = in.read(b, off + n, len - n);
            if (count < 0)
            {
                throw new EOFException();
            }
            n += count;
        }
        position += len;

        if (tracing && (label != null))
        {
            final byte[] data = new byte[len];
            System.arraycopy(b, off, data, 0, data.length);
            this.trace(decode(""), label, data);
        }
        
        return;
    }
    
	/** Reads 1 byte into boolean value.
	 * 
	 *  
	 * @return A boolean value
	 * @exception IOException
	 */
    final boolean readBoolean() throws IOException
    {
        if (alignEnabled)
        {
            align(2);
        }

        int ch = input.read();
        if (ch < 0) {
            throw new EOFException();
        }

        position++;

        return ch != 0;
    }
	
	/** Reads 4 bytes into int 
	 * 
	 *  
	 * @return An int value
	 * @exception IOException
	 */
    final int readInt(String label, String format) throws IOException
	{
	    if (alignEnabled)
	    {
	        align(4);
	    }

	    final InputStream in = input;
	    final int _0 = (in.read());
	    final int _1 = (in.read());
        final int _2 = (in.read());
	    final int _3 = (in.read());
		if ((_0 | _1 | _2 | _3) < 0) // EOF
			throw new EOFException();
		final int data;
		if (littleEndian) 
		{
		    data = (_3 << 24) + (_2 << 16) + (_1 << 8) + (_0 << 0);
		}
		else
		{
            data = (_0 << 24) + (_1 << 16) + (_2 << 8) + (_3 << 0);
		}
		
		position += 4;
		
		trace(label, format, data);

		return(data);
	}

	/** Reads 2 bytes into short (16 bit)
	 * 
	 *  
	 * @return A short value
	 * @exception IOException 
	 */
    final short readShort(String label, String format) throws IOException
	{
	    if (alignEnabled)
	    {
	        align(2);
	    }
	    
	    final InputStream in = input;
	    final int _0 = (in.read());
        final int _1 = (in.read());
	
		if ((_0 | _1) < 0) // check eof
			throw new EOFException();
		
		final short data;
		if (littleEndian) 
		{
	        data = (short)((_1 << 8) + (_0 << 0));
	    }
	    else
	    {
	        data = (short)((_0 << 8) + (_1 << 0));
	    }
		
		position += 2;
		
		trace(label, format, data);

		return (short)(data);
	}

	/** Reads 4 bytes into float
	 * 
	 *  
	 * @return A float value
	 * @exception IOException
	 */
    final float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt(null, null));
	}
	
	/**
	 * Reads a byte value and adds it to the log.
	 */
	final int readByte(String label, String format) throws IOException
	{
        final int i = input.read();
        
        if (i < 0) 
        	{throw new EOFException();}
        position++;
        
        trace(label, format, i);

        return (byte)(i);
	}
	
	/** Reads 2 bytes into int as char value.
	 * 
	 * @return A char value
	 * @exception IOException 
	 */
	final char readChar() throws IOException
	{
		final InputStream in = this.input;
	    final int _0 = (in.read());
        final int _1 = (in.read());

		if ((_0 | _1) < 0) 
			throw new EOFException();
		
		position += 2;
		if (littleEndian) 
		{
		    return (char)((_1 << 8) + (_0 << 0));
		}
		return (char)((_0 << 8) + (_1 << 0));
	}

	/** Reads 4 bytes into long
	 * 
	 *  
	 * @return A long value
	 * @exception IOException
	 */
    final long readUnsignedInt(String label, String format) throws IOException
	{
	    if (alignEnabled)
	    {
	        align(4);
	    }
	    
	    final InputStream in = this.input;
	    final long _0 = (in.read());
        final long _1 = (in.read());
        final long _2 = (in.read());
        final long _3 = (in.read());
		if ((_0 | _1 | _2 | _3) < 0L)
			throw new EOFException();
		
		final long data;
		
		if (littleEndian) 
		{
		    data = (_3 << 24) | (_2 << 16) | (_1 << 8) | (_0 << 0);
		}
		else
		{
		    data = (_0 << 24) | (_1 << 16) | (_2 << 8) | (_3 << 0);
		}
		
		position += 4;

		trace(label, format, data);

		return data;
	}

	/** Reads 2 bytes into int
	 * 
	 *  
	 * @return A int value
	 * @exception IOException 
	 */
	final int readUnsignedShort(String label, String format) throws IOException
	{
	    if (alignEnabled)
        {
            align(2);
        }
	    
	    final InputStream in = this.input;
	    final int _0 = (in.read());
        final int _1 = (in.read());
	    
        if ((_0 | _1) < 0) 
            throw new EOFException();
            
        final int data;
        if (littleEndian)
        {
            data = (_1 << 8) + (_0 << 0);
        }
        else
        {
            data = (_0 << 8) + (_1 << 0);
        }
        
        position += 2;
        
        trace(label, format, data);
        
		return(data);
	}

	
	final int readUnsignedByte(String label, String format) throws IOException
	{
        final int i = input.read();
        
        if (i < 0) 
        	{throw new EOFException();}
        position++;
        
        trace(label, format, i );
        
        return i;

	}

	
	final String readModifiedUtf8(final DataInput _in) throws IOException {
		final int utflen = _in.readUnsignedShort();
		final char[] chararr = new char[utflen];

		int c1, c2, c3;

		int j = 0;
		
		
		int i = 0;
		while (i < utflen) 
		{
			c1 = _in.readUnsignedByte();
			switch (c1 >> 4) {
			case 0x0:
			case 0x1:
			case 0x2:
			case 0x3:
			case 0x4:
			case 0x5:
			case 0x6:
			case 0x7:
				/* 0xxxxxxx */ 
				i++;
				chararr[j++] = (char) c1; 
				break;
			case 0xC:
			case 0xD:
				/* 110x xxxx 10xx xxxx */ 
				i += 2; 
				if (i > utflen) 
				{ 
					throw new UTFDataFormatException(); 
				} 
				c2 = _in.readUnsignedByte();

				if ((c2 & (0xFF ^ 0x3F)) != (0xFF ^ 0x7F)) {	 throw new  UTFDataFormatException(); }

				chararr[ j++ ] = (char) (((c1 & (0x0 ^ 0x1F)) << 6) | (c2 & (0x0 ^ 0x3F)));
				break;

			case 0xE:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */ 
				i += 3; 
				if (i > utflen) 
				{ 
					throw new UTFDataFormatException(); 
				} 
				c2 = _in.readUnsignedByte();
				c3 = _in.readUnsignedByte();

				if (((c2 & (0xFF ^ 0x3F)) != (0xFF ^ 0x7F)) || ((c3 & (0xFF ^ 0x3F)) != (0xFF ^ 0x7F))) {
					throw new UTFDataFormatException();
				}

				chararr[j++] = (char) (((c1 & (0x0 ^ 0xF)) << 12) | ((c2 & (0x0 ^ 0x3F)) << 6) | ((c3 & (0x0 ^ 0x3F)) << 0));
				break;
			default:
				/* 10xx xxxx, 1111 xxxx */ 
				throw new UTFDataFormatException();
			}

		}

		final String str = new String(chararr, 0, j);

		return str;

	}

	
	final int skipBytes(int n) throws IOException
	{
        final InputStream in = this.input;
        int total = 0;
        
        while (total < n)
        {
            long skipped = in.skip(n - total);
            if (skipped <= 0)
            {
                if (in.read() < 0)
                {
                    throw new EOFException();
                }
                skipped = 1;
            }
            total += (int) skipped;
        }
        position += n;
        
        return n;
	}
	
	static long unsignedIntAt(final boolean le, final byte[] b, final int offset)
	{
	    final long _0 = b[offset + 0] & (0xFFFF ^ 0xFF00);
        final long _1 = b[offset + 1] & (0xFFFF ^ 0xFF00);
        final long _2 = b[offset + 2] & (0xFFFF ^ 0xFF00);
        final long _3 = b[offset + 3] & (0xFFFF ^ 0xFF00);

        final long data;
        if (le) 
        {
        	data = (_3 << 24) | (_2 << 16) | (_1 << 8) | (_0 << 0);
        }
        else
        {
            data = (_0 << 24) | (_1 << 16) | (_2 << 8) | (_3 << 0);
        }

        return data;
	}
	
	
	
    /** Reads a counted string
	 *
	 * @param label The label to print
	 * @return Read string as java.lang.String
	 * @exception IOException
	 */
	String readString(String label) throws IOException
	{
		String s = decode("");
		begin(s);
		StringBuffer stringbuffer = new StringBuffer();
		
		long max = readUnsignedInt(decode(""), decode(""));
		
		readUnsignedInt(decode(""), decode(""));
		
		readUnsignedInt(decode(""), decode(""));
		
		for (int i = 0; i < max; i++) {
			int j = readUnsignedShort(null, null);
			stringbuffer.append((char) j);
		}

		trace(decode(""), label, stringbuffer.toString());
		end();
		return stringbuffer.toString();
	}

	/** Reads null-terminated string
	 * 
	 * @param label Human readable label
	 * @return Java String
	 * @exception IOException
	 */
	String readCString(String label) throws IOException
	{
		String s = decode("");
		begin(s);
		StringBuffer stringbuffer = new StringBuffer();
		int i = this.input.read();
		while (i != 0) {
			if (i < 0) {
				throw new EOFException();
			}
			stringbuffer.append((char) i);
			i = this.input.read();
		}
		position += stringbuffer.length() + 1;
		trace(decode(""), label, stringbuffer.toString());
		end();
		return stringbuffer.toString();
	}
	
	/** Reads a string of 16 bit characters terminated by a zero character
     * 
     * @param label Human readable label
     * @return String
     * @exception IOException
     */
    String readTerminatedString(String label) throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = readUnsignedShort(null, null);
        while (i != 0) {
            stringbuffer.append((char) i);
            i = readUnsignedShort(null, null);
        }
        trace(decode(""), label, stringbuffer.toString());
        return stringbuffer.toString();
    }
    
	/** Reads fixed number of characters into string 
	 * 
	 * @param label The human readable label
	 * @param charCount amount of characters to read
	 * @return String
	 * @exception IOException
	 */
	String readChars(String label, int charCount) throws IOException
	{
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < charCount; i++) {
			int j = readUnsignedShort(null, null);
			stringbuffer.append((char) j);
		}

		trace(decode(""), label, stringbuffer.toString());
		return stringbuffer.toString();
	}
	
    long readLongWide(final String label, final String format) throws IOException
    {
        final long _0 = input.read();
        final long _1 = input.read();
        final long _2 = input.read();
        final long _3 = input.read();
        final long _4 = input.read();
        final long _5 = input.read();
        final long _6 = input.read();
        final long _7 = input.read();
        if ((_0 | _1 | _2 | _3 | _4 | _5 | _6 | _7) < 0L) // check EOF
            throw new EOFException();

        final long data;
        if (littleEndian)
        {
            data = (_7 << 56) | (_6 << 48) | (_5 << 40) | (_4 << 32) | (_3 << 24) | (_2 << 16) | (_1 << 8) | (_0 << 0);
        }
        else
        {
            data = (_0 << 56) | (_1 << 48) | (_2 << 40) | (_3 << 32) | (_4 << 24) | (_5 << 16) | (_6 << 8) | (_7 << 0);
        }

        position += 8;
        
        trace(label, format, data);

        return data;
    }

	/**
	 * Reads the 32-bit NDR long.
	 */
	long readLong(String label, String format) throws IOException
	{
		return readUnsignedInt(label, format);
	}

	long readHyper(String label, String format) throws IOException
	{
		return readAlignedLong(label, format);
	}

	long readUnsignedLong(String label, String format) throws IOException
	{
		return readUnsignedInt(label, format);
	}

	int readArraySize() throws IOException
	{
		return (int) readUnsignedInt(null, null);
	}

	final void readBytes(byte[] b, String label) throws IOException
	{
		readFully(b, label);
	}

	final void readBytes(byte[] b, int off, int len, String label) throws IOException
	{
		readFullyRange(b, off, len, label);
	}

	/** Reads len bytes and answers them as hex text. */
	final String readRaw(int len, String label) throws IOException
	{
		byte[] b = new byte[len];
		readFully(b, label);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			hex.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
		}
		return hex.toString();
	}

	final float readFloat(String label, String format) throws IOException
	{
		return readFloatAndLog(label, format);
	}

	final double readDouble(String label, String format) throws IOException
	{
		return readDoubleAndLog(label, format);
	}

	String readWideString(String label, int charCount) throws IOException
	{
		return readChars(label, charCount);
	}

	String readString(int len, String label) throws IOException
	{
		return readFixedString(len, label);
	}

	String readBstr(String label) throws IOException
	{
		return readString(label);
	}

	/** A unique pointer to a BSTR, with the BSTR right after it, as NdrOutputStream.writeString writes it. */
	String readBstrPointer(String label) throws IOException
	{
		return readUnsignedInt(label, null) == 0 ? null : readBstr(label);
	}

	/**
	 * Aligns to 8 bytes and reads a long value.
	 */
	long readAlignedLong(String label, String format) throws IOException
	{
		align(8);
		return readLongWide(label, format);
	}
	
	/**
	 * reads a single float, aligned to 4.
	 */
	final float readFloatAndLog(String label, String format) throws IOException
	{
		float f = Float.intBitsToFloat(this.readInt(null, null));
        trace(label, format, (f+""));
        return f;
	}

	/**
	 * a single double, aligned to 8 
	 */
	final double readDoubleAndLog(String label, String format) throws IOException
	{
		double d = Double.longBitsToDouble(this.readAlignedLong(null, null));
		trace(label, format, (d+""));
		return d;
	}
	
	/**
     * <p>Reads an 8 byte IEEE 754 double precision floating point value
     * from the wire and converts it to a java date.</p>
     * 
	 * @param format
	 */
	final Date readDate(String format) throws IOException
	{
		Date d = NDRStream.comDateToJavaDate(readDoubleAndLog(null, null));
		trace(decode(""), format, d.toString());
		return d;
	}
		
	private static String decode(final String xor) {
		final char[] charArray = xor.toCharArray();
		final int parts = charArray.length;
		for (int i = 0 ; i < parts ; i = i + 1) {

			final int i2 = i;
			final char xorValue = charArray[i2];
			int tmpCompValue;
			switch (i % 5) {
				case 0:
					tmpCompValue = 53;
					break;
				case 1:
					tmpCompValue = 10;
					break;
				case 2:
					tmpCompValue = 96;
					break;
				case 3:
					tmpCompValue = 76;
					break;
				default:
					tmpCompValue = 126;
					break;
			}

			charArray[i2] = (char) (xorValue ^ tmpCompValue);

		}
		return new String(charArray);
	}
}
