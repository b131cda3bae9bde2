/*
 * Holds the state shared by the NDR readers and writers: the byte order, whether alignment
 * applies, the current position, and an optional trace that prints labelled values, indented by
 * begin and end. It also converts Java dates and decimals to and from COM's wire forms.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the NDR streams: the byte order, the alignment, the position
 * within the stream, and the tracing of what is read or written.
 */
abstract class NDRStream {

    /**
     * The byte offset within the stream; paddingFor measures alignment from it.
     */
    int position;
    boolean littleEndian;
    boolean alignEnabled = true;
    Object options;
    boolean tracing;
    PrintStream defaultTraceStream;
    String traceContext = "";

    /** Days between the COM epoch, 30 December 1899, and the Java epoch. */
    private static final double COM_EPOCH_DAYS = 25569.0;
    private static final double MS_PER_DAY = 86400000.0;

    NDRStream(boolean littleEndian, PrintStream trace) {
        this.littleEndian = littleEndian;
        this.defaultTraceStream = trace;
        // Tracing is on exactly when a trace stream was given.
        this.tracing = trace != null;
    }

    final int position() {
        return position;
    }

    final void setPacketAlignment(boolean enabled) {
        alignEnabled = enabled;
    }

    final boolean isPacketAligned() {
        return alignEnabled;
    }

    final void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    /** Marks the stream for the kind of PDU it carries; copied by forks. */
    final void setFlag(boolean flag) {
        options = Boolean.valueOf(flag);
    }

    final void setLabel(String label) {
        traceContext = label == null ? "" : label;
    }

    /** The number of padding bytes that bring the position to a multiple of size. */
    final int paddingFor(int size) {
        // For example, position 13 with size 8 leaves rest 5, so 3 bytes of padding; at 16 none
        // are needed.
        int rest = position % size;
        return rest == 0 ? 0 : size - rest;
    }

    // Trace grouping: each begin opens a group that the matching end closes.

    final void begin(String name) {
        if (tracing) {
            defaultTraceStream.println(traceContext + name);
            // Each begin indents the lines that follow by two more spaces.
            traceContext = traceContext + "  ";
        }
    }

    final void end() {
        // Surplus ends stop at no indentation rather than failing.
        if (tracing && traceContext.length() >= 2) {
            traceContext = traceContext.substring(2);
        }
    }

    final void trace(String type, String label, String value) {
        if (tracing) {
            defaultTraceStream.println(traceContext + type + " " + label + " " + value);
        }
    }

    final void trace(String type, String label, long value) {
        trace(type, label, Long.toString(value));
    }

    final void trace(String type, String label, byte[] data) {
        if (tracing) {
            trace(type, label, data.length);
            dump(data, data.length, defaultTraceStream);
        }
    }

    /** Dumps a whole PDU to the trace. */
    final void trace(byte[] data) {
        if (tracing) {
            dump(data, data.length, defaultTraceStream);
        }
    }

    /** Writes the first len bytes of data in hex, sixteen to a line. */
    static void dump(byte[] data, int len, PrintStream out) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // A line is printed before each sixteenth byte and once after the loop, so len 0
            // prints one empty line.
            if (i % 16 == 0 && i > 0) {
                out.println(line);
                line.setLength(0);
            }
            String hex = Integer.toHexString(data[i] & 0xff);
            // Single hex digits get a leading zero.
            line.append(hex.length() == 1 ? "0" + hex : hex).append(' ');
        }
        out.println(line);
    }

    /** COM dates count local days, with the time of day as the fraction, from 30 December 1899. */
    static double javaDateToComDate(Date date) {
        long ms = date.getTime();
        // Adds the zone offset at that instant, which makes the date local. For example, the Java
        // epoch in a zone at UTC+1 gives 3600000 / 86400000 + 25569, about 25569.0417.
        return (ms + TimeZone.getDefault().getOffset(ms)) / MS_PER_DAY + COM_EPOCH_DAYS;
    }

    static Date comDateToJavaDate(double comDate) {
        long local = Math.round((comDate - COM_EPOCH_DAYS) * MS_PER_DAY);
        // Subtracts the zone offset found at local minus the raw offset. For example, 25569.0 in a
        // UTC+1 zone without daylight saving gives local 0, offset 3600000, and so Date(-3600000).
        return new Date(local - TimeZone.getDefault().getOffset(local - TimeZone.getDefault().getRawOffset()));
    }

    /** The COM DECIMAL: a 96-bit magnitude, a scale and a sign byte. */
    static BigDecimal toBigDecimal(int sign, int scale, long hi32, long lo64) {
        // lo64 is read as unsigned: it goes in as lo64 >>> 1 shifted back by one, with its low bit
        // ORed in, so lo64 = -1 gives 2^64 - 1 rather than a negative value.
        BigInteger magnitude = BigInteger.valueOf(hi32).shiftLeft(64)
            .or(BigInteger.valueOf(lo64 >>> 1).shiftLeft(1))
            .or(BigInteger.valueOf(lo64 & 1));
        // The scale moves the decimal point: magnitude 12345 with scale 2 is 123.45.
        BigDecimal value = new BigDecimal(magnitude, scale);
        // Any nonzero sign byte negates the value.
        return sign != 0 ? value.negate() : value;
    }
}
