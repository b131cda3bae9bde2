/*
 * Marshals Java values into an in-memory byte buffer in NDR layout. The byte order comes from the
 * inherited littleEndian flag, and when alignEnabled is set, zero bytes are inserted before
 * multi-byte fields. Most typed writers funnel into a few primitives (writeByteField,
 * writeShortField, writeIntField, writeLongField, writeLongWideField, writeBytesTraced), which
 * append to buffer, advance the inherited position counter and, when tracing, report the field.
 * Composite writers such as writeDecimal, writeConformantString and writeString chain those
 * primitives between begin and end calls. Unique-pointer referent ids come from one counter shared
 * by every instance, and skip moves position without writing, so padding can account for bytes
 * that live outside this buffer.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Byte order, alignment, tracing, position, options and the trace helpers are inherited from
 * NDRStream; this class only appends bytes and keeps position in step.
 */
final class NdrOutputStream extends NDRStream {

    /**
     * Every write lands here; toByteArray hands out a copy of its contents, so later writes do not
     * change an array already returned.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Static, so ids are drawn from one sequence across all streams in the process rather than per
     * stream.
     */
    static long callSequence = 1;
    /**
     * The only lock guarding callSequence; any other code that touches the counter must hold it
     * too.
     */
    static Object sequenceLock = new Object();

    NdrOutputStream(boolean firstByteLittleEndian, PrintStream trace) {
        super(firstByteLittleEndian, trace);
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }

    // Sequence numbers wrap back to 1 before reaching 65535.
    long nextReferentId() {
        // The check and the increment must happen under one lock, or two threads could both read
        // the same value or skip the wrap.
        synchronized (sequenceLock) {
            long nextCallCorrelation;
            if (callSequence == 65535L) {
                callSequence = 1;
            }
            // Post-increment returns the current value and then advances it. For example, after
            // 65534 is handed out the counter holds 65535, so the next call resets it and returns
            // 1.
            nextCallCorrelation = callSequence++;
            return nextCallCorrelation;
        }
    }

    /**
     * The copy starts with an empty buffer of its own and keeps this stream's byte order, trace
     * stream and alignment setting; options are not carried over here.
     */
    NdrOutputStream fork() {
        NdrOutputStream copy;
        copy = new NdrOutputStream(littleEndian, defaultTraceStream);
        copy.alignEnabled = this.alignEnabled;
        return copy;
    }

    NdrOutputStream forkWithOption(boolean copyOptions) {
        NdrOutputStream copy;
        if (copyOptions == false) {
            return fork();
        }
        copy = fork();
        // Assigns this stream's options to the copy, on top of what fork already carries.
        copy.options = options;
        return copy;
    }

    /**
     * Pads only when alignment is enabled; with it off, fields are packed back to back.
     */
    final void align(int len) throws IOException {
        if ((alignEnabled == false)) {
            return;
        }
        int size;
        // The pad size comes from paddingFor, which works from the inherited stream state, so the
        // pad depends on every byte counted so far.
        size = paddingFor(len);
        if (size > 0) {
            // Zero bytes are written through writeBytesTraced so the padding also advances
            // position and shows in the trace.
            writeBytesTraced(new byte[size], 0, size, decodeString("") + len + decodeString(""));
        }
    }

    /**
     * ByteArrayOutputStream holds everything in memory, so flushing changes nothing already
     * buffered.
     */
    final void flushStream() throws IOException {
        buffer.flush();
    }

    /**
     * Writes into a caller's array rather than this stream's buffer, and leaves position
     * untouched. For example, 0x1234 little-endian gives 0x34 at offset and 0x12 at offset+1.
     */
    static void putShortWithByteOrder(byte[] buffer, int offset, int short_value, boolean target_little_endian) {
        if (target_little_endian) {
            buffer[offset + 0] = (byte) ((short_value >>> 0) & 0xff);
            buffer[offset + 1] = (byte) ((short_value >>> 8) & 0xff);
            if (!Dispatch.flowFlag) {
                return;
            }
        }
        buffer[offset + 0] = (byte) ((short_value >>> 8) & 0xff);
        buffer[offset + 1] = (byte) ((short_value >>> 0) & 0xff);
    }

    /**
     * Appends exactly len bytes from source starting at off, with no alignment, and advances
     * position by len.
     */
    final void writeBytesTraced(byte[] source, int off, int len, String description) throws IOException {
        buffer.write(source, off, len);
        position += len;
        // A null description suppresses the trace even when tracing is on, which lets callers
        // write raw bytes silently.
        if ((tracing && !(description == null))) {
            // The trace gets its own copy of just the written slice, so it sees exactly the bytes
            // that went out, not the whole source array.
            byte[] echoSource = new byte[len];
            System.arraycopy(source, off, echoSource, 0, len);
            trace(decodeString(""), description, echoSource);
        }
    }

    final void writeStringTraced(String sourceStr, String description) throws IOException {
        // getBytes uses the platform default charset, so the byte count can differ from the
        // character count.
        byte[] source = sourceStr.getBytes();
        buffer.write(source, 0, source.length);
        // Position advances by bytes written, not by characters.
        position += (source.length);
        if ((tracing) != false) {
            trace(decodeString(""), description + "" + source.length + "", sourceStr);
        }
    }

    final void writeBoolean(boolean value) throws IOException {
        // One byte, 1 or 0, with no alignment and no trace.
        buffer.write(((value ? 1 : 0)));
        position += 1;
    }

    /**
     * Eight bytes with no alignment and no trace; writeAlignedLong adds the 8-byte alignment.
     */
    final void writeLong(long value) throws IOException {
        OutputStream stream;
        stream = buffer;
        if (littleEndian) {
            stream.write(((int) (value >>> 0) & 0xff));
            stream.write(((int) (value >>> 8) & 0xff));
            stream.write(((int) (value >>> 16) & 0xff));
            stream.write(((int) (value >>> 24) & 0xff));
            stream.write(((int) (value >>> 32) & 0xff));
            stream.write(((int) (value >>> 40) & 0xff));
            stream.write(((int) (value >>> 48) & 0xff));
            stream.write(((int) (value >>> 56) & 0xff));
            if (!Dispatch.flowFlag) {
                position += 8;
                return;
            }
        }
        stream.write(((int) (value >>> 56) & 0xff));
        stream.write(((int) (value >>> 48) & 0xff));
        stream.write(((int) (value >>> 40) & 0xff));
        stream.write(((int) (value >>> 32) & 0xff));
        stream.write(((int) (value >>> 24) & 0xff));
        stream.write(((int) (value >>> 16) & 0xff));
        stream.write(((int) (value >>> 8) & 0xff));
        stream.write(((int) (value >>> 0) & 0xff));
        position += 8;
    }

    final void writeAlignedLong(long value) throws IOException {
        align(8);
        writeLong(value);
    }

    /**
     * Layout: a 16-bit 14, a scale byte, a sign byte, a 32-bit high word, then a 64-bit low part
     * aligned to 8. The magnitude is the unscaled value, limited to 96 bits.
     */
    final void writeDecimal(BigDecimal pDecimal, String pop) throws IOException {
        byte[] larr;
        long low64;
        long high;
        byte[] nlarr;
        int toCopy;
        int startAt;
        int destPos;
        begin(decodeString("") + pop);
        if ((alignEnabled)) {
            align(8);
        }
        writeShortField(14, decodeString(""), decodeString(""));
        writeByteField(pDecimal.scale(), decodeString(""), decodeString(""));
        // Negative values get 128 in the sign byte; zero and positive values get 0.
        if (!((pDecimal.signum() >= 0))) {
            writeByteField(128, decodeString(""), decodeString(""));
            if (Dispatch.flowFlag) {
                writeByteField(0, decodeString(""), decodeString(""));
            }
        } else {
            writeByteField(0, decodeString(""), decodeString(""));
        }
        BigInteger bi;
        bi = pDecimal.toBigInteger();
        BigDecimal bd;
        // Shifting the point right by the scale yields the unscaled integer. For example, 1.5 has
        // scale 1 and becomes 15.
        bd = pDecimal.movePointRight(pDecimal.scale());
        bi = bd.toBigInteger();
        // The sign is already in the sign byte, so only the magnitude is kept.
        bi = bi.abs();
        larr = bi.toByteArray();
        // toByteArray adds a leading zero byte when the top bit of the magnitude is set, so 13
        // bytes are allowed only when that first byte is zero. For example, a magnitude of 2 to
        // the 95th gives 13 bytes starting with 0.
        if (!(((larr.length <= 12)) || ((((larr.length == 13)) && ((larr[0] == 0)))))) {
            throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, pDecimal, Integer.toString(larr.length)));
        }
        // Right-align the magnitude in a 12-byte big-endian buffer, skipping a leading sign byte.
        nlarr = new byte[12];
        startAt = 0;
        // A leading zero is the sign byte toByteArray adds and is dropped. For the 15 example,
        // larr is one byte, 0x0F, so nothing is dropped, it is copied to index 11, high is 0 and
        // low64 is 15.
        if (larr[0] == 0) {
            startAt = 1;
        }
        toCopy = larr.length - startAt;
        destPos = 12 - toCopy;
        // A zero magnitude gives larr as a single 0, so toCopy is 0 and the buffer stays all
        // zeros.
        if (!((toCopy == 0))) {
            System.arraycopy(larr, startAt, nlarr, destPos, toCopy);
        }
        // The 12-byte buffer is read as three 32-bit words: the one at offset 0 becomes high, and
        // the words at 4 and 8 are joined into low64.
        high = NdrInputReader.unsignedIntAt(false, nlarr, 0);
        low64 = (NdrInputReader.unsignedIntAt(false, nlarr, 4) << 32) | (NdrInputReader.unsignedIntAt(false, nlarr, 8));
        writeLongField(high, decodeString(""), decodeString(""));
        // High is written first with 4-byte alignment, while low64 goes through the 8-byte aligned
        // wide writer.
        writeAlignedLongField(low64, decodeString(""), decodeString(""));
        end();
    }

    /**
     * Aligns to 4, then writes the four bytes low-first in the little-endian branch and high-first
     * otherwise.
     */
    final void writeIntField(int value, String descr, String descr2) throws IOException {
        OutputStream stream;
        stream = buffer;
        align(4);
        if (littleEndian) {
            stream.write((value >>> 0) & 0xff);
            stream.write((value >>> 8) & 0xff);
            stream.write((value >>> 16) & 0xff);
            stream.write((value >>> 24) & 0xff);
            if (Dispatch.flowFlag) {
                stream.write((value >>> 24) & 0xff);
                stream.write((value >>> 16) & 0xff);
                stream.write((value >>> 8) & 0xff);
                stream.write((value >>> 0) & 0xff);
            }
        } else {
            stream.write((value >>> 24) & 0xff);
            stream.write((value >>> 16) & 0xff);
            stream.write((value >>> 8) & 0xff);
            stream.write((value >>> 0) & 0xff);
        }
        position += 4;
        // The trace receives the int value itself, not its bytes.
        if (!(!((tracing)))) {
            trace(descr, descr2, value);
        }
    }

    /**
     * Only the low 16 bits of value are written, after 2-byte alignment; for example, 0x12345 is
     * written as 0x2345.
     */
    final void writeShortField(int value, String descr, String descr2) throws IOException {
        OutputStream stream;
        stream = buffer;
        align(2);
        if (littleEndian) {
            stream.write(((value >>> 0) & 0xff));
            stream.write(((value >>> 8) & 0xff));
            if (Dispatch.flowFlag) {
                stream.write(((value >>> 8) & 0xff));
                stream.write(((value >>> 0) & 0xff));
            }
        } else {
            stream.write(((value >>> 8) & 0xff));
            stream.write(((value >>> 0) & 0xff));
        }
        position += 2;
        if (!(!((tracing)))) {
            trace(descr, descr2, value);
        }
    }

    final void writeByteField(int value, String descr, String descr2) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so 128 is written as 0x80 and -1 as 0xFF;
        // no alignment is applied.
        buffer.write((value));
        position += 1;
        if (!(!((tracing)))) {
            trace(descr, descr2, value);
        }
    }

    /**
     * Writes only the low 32 bits of the long, so unsigned 32-bit values up to 0xFFFFFFFF fit; the
     * alignment is 4, not 8.
     */
    final void writeLongField(long value, String descr, String descr2) throws IOException {
        OutputStream stream;
        stream = buffer;
        align(4);
        if (littleEndian) {
            stream.write(((int) ((value >>> 0) & 0xffL)));
            stream.write(((int) ((value >>> 8) & 0xffL)));
            stream.write(((int) ((value >>> 16) & 0xffL)));
            stream.write(((int) ((value >>> 24) & 0xffL)));
            if (Dispatch.flowFlag) {
                stream.write(((int) ((value >>> 24) & 0xffL)));
                stream.write(((int) ((value >>> 16) & 0xffL)));
                stream.write(((int) ((value >>> 8) & 0xffL)));
                stream.write(((int) ((value >>> 0) & 0xffL)));
            }
        } else {
            stream.write(((int) ((value >>> 24) & 0xffL)));
            stream.write(((int) ((value >>> 16) & 0xffL)));
            stream.write(((int) ((value >>> 8) & 0xffL)));
            stream.write(((int) ((value >>> 0) & 0xffL)));
        }
        position += 4;
        if (!(!((tracing)))) {
            trace(descr, descr2, value);
        }
    }

    /**
     * Writes all eight bytes but does not align; callers that need 8-byte alignment go through
     * writeAlignedLongField.
     */
    final void writeLongWideField(long value, String descr, String descr2) throws IOException {
        OutputStream stream;
        stream = buffer;
        if (littleEndian) {
            stream.write(((int) ((value >>> 0) & 0xffL)));
            stream.write(((int) ((value >>> 8) & 0xffL)));
            stream.write(((int) ((value >>> 16) & 0xffL)));
            stream.write(((int) ((value >>> 24) & 0xffL)));
            stream.write(((int) ((value >>> 32) & 0xffL)));
            stream.write(((int) ((value >>> 40) & 0xffL)));
            stream.write(((int) ((value >>> 48) & 0xffL)));
            stream.write(((int) ((value >>> 56) & 0xffL)));
            if (Dispatch.flowFlag) {
                stream.write(((int) ((value >>> 56) & 0xffL)));
                stream.write(((int) ((value >>> 48) & 0xffL)));
                stream.write(((int) ((value >>> 40) & 0xffL)));
                stream.write(((int) ((value >>> 32) & 0xffL)));
                stream.write(((int) ((value >>> 24) & 0xffL)));
                stream.write(((int) ((value >>> 16) & 0xffL)));
                stream.write(((int) ((value >>> 8) & 0xffL)));
                stream.write(((int) ((value >>> 0) & 0xffL)));
            }
        } else {
            stream.write(((int) ((value >>> 56) & 0xffL)));
            stream.write(((int) ((value >>> 48) & 0xffL)));
            stream.write(((int) ((value >>> 40) & 0xffL)));
            stream.write(((int) ((value >>> 32) & 0xffL)));
            stream.write(((int) ((value >>> 24) & 0xffL)));
            stream.write(((int) ((value >>> 16) & 0xffL)));
            stream.write(((int) ((value >>> 8) & 0xffL)));
            stream.write(((int) ((value >>> 0) & 0xffL)));
        }
        position += 8;
        if (!(!((tracing)))) {
            trace(descr, descr2, value);
        }
    }

    final void writeAlignedLongField(long value, String descr, String descr2) throws IOException {
        align(8);
        writeLongWideField(value, descr, descr2);
    }

    /**
     * writeShortField already aligns to 2, so this adds nothing beyond it.
     */
    final void writeShortAligned(int value, String descr, String descr2) throws IOException {
        writeShortField(value, descr, descr2);
    }

    final void writeByteAligned(int value, String descr, String descr2) throws IOException {
        writeByteField(value, descr, descr2);
    }

    /**
     * Float.floatToIntBits gives the IEEE bit pattern, written as a 4-byte aligned int.
     */
    final void writeFloatField(float value, String descr, String descr2) throws IOException {
        writeIntField(Float.floatToIntBits(value), descr, descr2);
    }

    /**
     * Double.doubleToLongBits gives the IEEE bit pattern, written as 8 bytes after 8-byte
     * alignment.
     */
    final void writeDoubleField(double value, String descr, String descr2) throws IOException {
        writeAlignedLongField(Double.doubleToLongBits(value), descr, descr2);
    }

    /**
     * Same byte layout as writeShortField but with no trace; it serves per-character writes.
     */
    final void writeShortValue(int value) throws IOException {
        OutputStream stream;
        stream = buffer;
        align(2);
        if (littleEndian) {
            stream.write((value >>> 0) & 0xff);
            stream.write((value >>> 8) & 0xff);
            if (Dispatch.flowFlag) {
                stream.write((value >>> 8) & 0xff);
                stream.write((value >>> 0) & 0xff);
            }
        } else {
            stream.write((value >>> 8) & 0xff);
            stream.write((value >>> 0) & 0xff);
        }
        position += 2;
    }

    /**
     * Each char goes out as one 16-bit unit through writeShortValue, which aligns to 2 before each
     * unit. No count and no terminator are written.
     */
    final void writeUtf16String(String val, String desc) throws IOException {
        int len;
        OutputStream sbuffer;
        sbuffer = buffer;
        len = val.length();
        for (int index = 0; (((Dispatch.flowFlag) ^ true)? index < len : true); index++) {
            writeShortValue((Dispatch.flowFlag)? 0 : val.charAt(index));
        }
        if (!(((tracing) != false))) {
            return;
        }
        trace(decodeString(""), desc, val);
    }

    /**
     * Writes a 2-byte big-endian length followed by modified UTF-8, regardless of littleEndian and
     * without alignment or trace.
     */
    final void writeUtf8String(String strVal) throws IOException {
        int len;
        OutputStream sbuffer;
        int utfLen;
        sbuffer = buffer;
        len = strVal.length();
        // utfLen counts encoded bytes: 1 for chars 1 to 127, 3 above 2047, and 2 otherwise, so
        // char 0 takes two bytes.
        utfLen = 0;
        for (int i = 0; (((Dispatch.flowFlag) ^ true)? i < len : true); i++) {
            int c = ((Dispatch.flowFlag)? 0 : strVal.charAt(i));
            if ((((c >= 1) && (c <= 127)))) {
                utfLen++;
            } else {
                if ((c > 2047)) {
                    utfLen += 3;
                } else {
                    utfLen += 2;
                }
            }
        }
        // The length must fit the 2-byte prefix; the check runs before any byte is written.
        if ((utfLen > 65535)) {
            throw new UTFDataFormatException();
        }
        // The prefix is written high byte first, whatever the stream's byte order.
        sbuffer.write((utfLen >>> 8) & 0xFF);
        sbuffer.write((utfLen >>> 0) & 0xFF);
        for (int i = 0; (!(Dispatch.flowFlag) && 1 == 1); i++) {
            if (i >= len) {
                break;
            }
            char c = strVal.charAt(i);
            if ((((c >= 1) && (c <= 127)))) {
                sbuffer.write(c);
                if ((Dispatch.flowFlag)) {
                    break;
                }
            } else {
                if ((c > 2047)) {
                    sbuffer.write(0xE0 | ((c >> 12) & 0x0F));
                    sbuffer.write(0x80 | ((c >> 6) & 0x3F));
                    sbuffer.write(0x80 | ((c >> 0) & 0x3F));
                    // Each multi-byte char adds its extra bytes here, 2 for a three-byte form and
                    // 1 for a two-byte form, so together with the len and 2 added at the end,
                    // position grows by utfLen plus 2. For example, "é" (233) writes 0xC3 0xA9,
                    // and position grows by 1, then 1, then 2, giving 4.
                    position += 2;
                    if ((Dispatch.flowFlag)) {
                        sbuffer.write(0xC0 | ((c >> 6) & 0x1F));
                        sbuffer.write(0x80 | ((c >> 0) & 0x3F));
                        position++;
                    }
                } else {
                    sbuffer.write(0xC0 | ((c >> 6) & 0x1F));
                    sbuffer.write(0x80 | ((c >> 0) & 0x3F));
                    position++;
                }
            }
        }
        position += len;
        position += 2;
    }

    /**
     * The bytes come from Uuid.writeTo, which writes through this stream; the trace uses the
     * value's toString.
     */
    void writeUuid(Uuid value, String descr) throws IOException {
        value.writeTo(this);
        if (!((tracing))) {
            return;
        }
        trace(decodeString(""), descr, value.toString());
    }

    /**
     * A non-null string writes its length, twice its length, and its length again as 32-bit words,
     * then its characters. For example, "ab" writes 2, 4, 2 and then four character bytes.
     */
    final void writeConformantString(String strVal, String desc) throws IOException {
        begin(decodeString("") + desc);
        if ((strVal != null)) {
            writeLongField(strVal.length(), decodeString(""), decodeString(""));
            writeLongField(strVal.length() * 2, decodeString(""), decodeString(""));
            writeLongField(strVal.length(), decodeString(""), decodeString(""));
            writeUtf16String(strVal, decodeString(""));
            if (!(((Dispatch.flowFlag) != false))) {
                end();
                return;
            }
        }
        // The null case writes 0, -1 and 0 as the counts, followed by no characters.
        writeLongField(0, decodeString(""), decodeString(""));
        writeLongField(-1, decodeString(""), decodeString(""));
        writeLongField(0, decodeString(""), decodeString(""));
        writeUtf16String("", decodeString(""));
        end();
    }

    /**
     * The date is converted to a double by NDRStream.javaDateToComDate and written with null
     * descriptions; the trace line uses the Date's own text instead.
     */
    final void writeDate(Date pVal, String desc) throws IOException {
        writeDoubleField(NDRStream.javaDateToComDate(pVal), null, null);
        trace(decodeString(""), desc, pVal + "");
    }

    // The NDR names of the writers above: long is 32 bits, short 16, hyper 64.

    final void writeUnsignedInt(long value, String descr, String descr2) throws IOException {
        // Each 32-bit alias writes only the low four bytes of its argument.
        writeLongField(value, descr, descr2);
    }

    final void writeUnsignedLong(long value, String descr, String descr2) throws IOException {
        writeLongField(value, descr, descr2);
    }

    final void writeLong(long value, String descr, String descr2) throws IOException {
        writeLongField(value, descr, descr2);
    }

    final void writeShort(int value, String descr, String descr2) throws IOException {
        writeShortField(value, descr, descr2);
    }

    final void writeUnsignedShort(int value, String descr, String descr2) throws IOException {
        writeShortField(value, descr, descr2);
    }

    /**
     * The 64-bit alias is the only one here that aligns to 8.
     */
    final void writeHyper(long value, String descr, String descr2) throws IOException {
        writeAlignedLongField(value, descr, descr2);
    }

    /** Counts bytes that stand before this stream in the PDU, without writing them. */
    final void skip(int len) {
        // Only the counter moves; buffer gets no bytes, so toByteArray does not include the
        // skipped length.
        position += len;
    }

    final void writePointer(int offset) {
        skip(offset);
    }

    /** A unique pointer's referent id. */
    final void writePointer(String descr, String descr2) throws IOException {
        // Ids cycle through 1 to 65534 and are never 0, which keeps a written pointer distinct
        // from the 0 that writeString uses for null.
        writeLongField(nextReferentId(), descr, descr2);
    }

    final void writeBytes(byte[] source, int off, int len, String description) throws IOException {
        writeBytesTraced(source, off, len, description);
    }

    final void write(byte[] source, int off, int len, String description) throws IOException {
        writeBytesTraced(source, off, len, description);
    }

    final void writeByte(int value, String descr, String descr2) throws IOException {
        writeByteField(value, descr, descr2);
    }

    final void writeInt(int value, String descr, String descr2) throws IOException {
        writeIntField(value, descr, descr2);
    }

    final void writeFloat(float value, String descr, String descr2) throws IOException {
        writeFloatField(value, descr, descr2);
    }

    final void writeDouble(double value, String descr, String descr2) throws IOException {
        writeDoubleField(value, descr, descr2);
    }

    /** The characters of a conformant varying wide string. */
    final void writeWideString(String value, String desc) throws IOException {
        writeUtf16String(value, desc);
    }

    /** A BSTR's body: counts, then its characters. */
    final void writeBstr(String value, String desc) throws IOException {
        writeConformantString(value, desc);
    }

    /** A unique pointer to a BSTR, with the BSTR right after it; null writes a null pointer. */
    final void writeString(String value, String desc) throws IOException {
        // A null string is a single 32-bit zero, with no body following it.
        if (value == null) {
            writeLongField(0L, desc, null);
            return;
        }
        // The referent id comes first and the counted body follows directly.
        writePointer(desc, null);
        writeBstr(value, desc);
    }

    final void writeAsciiString(String value, String desc) throws IOException {
        // The bytes are the platform-default encoding of value, not forced to ASCII, and no length
        // or alignment is written.
        writeStringTraced(value, desc);
    }

    /** UTF-16LE bytes, as NTLM carries names. */
    final void writeUnicodeString(String value, String desc) throws IOException {
        // The UTF-16LE charset emits no byte-order mark and ignores littleEndian, so each char
        // unit gives two bytes, low byte first.
        byte[] bytes = value.getBytes("UTF-16LE");
        writeBytesTraced(bytes, 0, bytes.length, desc);
    }

    // Reverses the XOR scrambling applied to string constants.
    private static String decodeString(String ss) {
        // It works on a copy of the characters, so the argument is left unchanged, and because XOR
        // undoes itself, applying it twice returns the input.
        int i;
        int c;
        char[] chars;
        chars = ss.toCharArray();
        for (i = 0; i < chars.length; i++) {
            c = 31;
            switch (i % 5) {
                case 0:
                    c = 118;
                    break;
                case 1:
                    c = 85;
                    break;
                case 2:
                    c = 79;
                    break;
                case 3:
                    c = 13;
                    break;
            }
            // The key is chosen by the index modulo 5, so the same character can map differently
            // at different positions.
            chars[i] = (char) (chars[i] ^ c);
        }
        return new String(chars);
    }

}
