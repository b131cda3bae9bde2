/*
 * Checks NDR stream primitives on their own: UUID text and byte forms, and alignment padding and
 * byte order when a mixed sequence is written and read back. It also checks the reader's position
 * across mixed reads and skips, a fault body followed by more data, end of stream on a short read,
 * and UUID parsing from network-order bytes.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

public class NdrStreamTest {

    @Test
    public void uuidTextRoundTrip() throws Exception {
        Uuid generated = new Uuid();
        String text = generated.toString();
        // 32 hex digits plus 4 hyphens.
        assertEquals(36, text.length());
        assertEquals(generated, new Uuid(text));

        // toBytes gives the wire form, which readUuid decodes back to the same value and text.
        Uuid read = new NdrInputReader(true, new ByteArrayInputStream(Uuid.toBytes(text)), null)
            .readUuid(null, null);
        assertEquals(generated, read);
        assertEquals(text, read.toString());
    }

    @Test
    public void valuesReadBackWithNdrAlignment() throws Exception {
        // The same sequence runs in both byte orders. Offsets and total length must not change,
        // only the order of bytes within each value.
        for (boolean littleEndian : new boolean[] {true, false}) {
            NdrOutputStream out = new NdrOutputStream(littleEndian, null);
            Uuid uuid = new Uuid("0a0b0c0d-0e0f-1011-1213-141516171819");
            out.writeByteField(7, null, null);
            // The short is passed masked to 0xfffe. readShort turns it back into -2.
            out.writeShort(-2 & 0xffff, null, null);
            out.writeByteField(1, null, null);
            out.writeLong(0xfedcba98L, null, null);
            out.writeHyper(0x0123456789abcdefL, null, null);
            out.writeUuid(uuid, null);
            out.writeConformantString("h\u00e9llo", null);
            out.writeDoubleField(2.5, null, null);
            byte[] bytes = out.toByteArray();
            // byte, pad 1, short, byte, pad 3, long, pad 4, hyper at 16, uuid at 24,
            // string counts at 40 and its chars at 52, pad 2, double at 64
            assertEquals(72, bytes.length);

            NdrInputReader in = new NdrInputReader(littleEndian, new ByteArrayInputStream(bytes), null);
            assertEquals(7, in.readByte(null, null));
            assertEquals(-2, in.readShort(null, null));
            assertEquals(1, in.readByte(null, null));
            assertEquals(0xfedcba98L, in.readLong(null, null));
            assertEquals(0x0123456789abcdefL, in.readHyper(null, null));
            assertEquals(uuid, in.readUuid(null, null));
            assertEquals("h\u00e9llo", in.readString(null));
            assertEquals(2.5, in.readDoubleAndLog(null, null), 0.0);
            // The reader consumed exactly what was written, padding included.
            assertEquals(0, in.available());
        }
    }

    @Test
    public void readersKeepTheirPlaceAndTheirByteOrder() throws Exception {
        // a char, a C string, an aligned long, one skipped byte, an aligned long
        byte[] bytes = {0x41, 0, 'h', 'i', 0, 0, 0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 9, 0, 0, 0};
        NdrInputReader in = new NdrInputReader(true, new ByteArrayInputStream(bytes), null);
        // readChar takes two bytes in the reader's order: {0x41, 0} little-endian here and {0,
        // 0x41} big-endian below both give 'A'.
        assertEquals('A', in.readChar());
        assertEquals("hi", in.readCString(null));
        // The C string ends at offset 5, so this long is read after padding, at 8.
        assertEquals(7L, in.readUnsignedInt(null, null));
        in.skipBytes(1);
        // Skipping one byte leaves the reader at 13, so this aligned read starts at 16.
        assertEquals(9L, in.readUnsignedInt(null, null));
        assertEquals('A', new NdrInputReader(false, new ByteArrayInputStream(new byte[] {0, 0x41}), null).readChar());

        // a fault body, and what follows it
        NdrOutputStream out = new NdrOutputStream(true, null);
        new RemoteRefException(0x1c010003L).writeTo(out);
        out.writeLong(77L, null, null);
        in = new NdrInputReader(true, new ByteArrayInputStream(out.toByteArray()), null);
        // Reading the fault body leaves the reader just after it, so the 77 written next follows.
        assertEquals(0x1c010003L, new RemoteRefException(in).getRefId());
        assertEquals(77L, in.readLong(null, null));

        try {
            // Four bytes cannot hold an eight-byte hyper, so the read must end with EOFException
            // and not with a partial value.
            new NdrInputReader(true, new ByteArrayInputStream(new byte[4]), null).readHyper(null, null);
            fail("half a hyper read");
        } catch (EOFException expected) {
        }

        // a UUID in network order, its high bits set
        byte[] uuid = {-1, -18, -35, -52, -69, -86, -103, -120, 119, 102, 85, 68, 51, 34, 17, 0};
        // Bytes with the high bit set, negative in Java, must still print as two unsigned hex
        // digits each, in the order given.
        assertEquals("ffeeddcc-bbaa-9988-7766-554433221100",
            new Uuid(new DataInputStream(new ByteArrayInputStream(uuid))).toString());
    }
}
