package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class NdrStreamTest {

    @Test
    public void uuidTextRoundTrip() throws Exception {
        Uuid generated = new Uuid();
        String text = generated.toString();
        assertEquals(36, text.length());
        assertEquals(generated, new Uuid(text));

        Uuid read = new NdrInputReader(true, new ByteArrayInputStream(Uuid.toBytes(text)), null)
            .readUuid(null, null);
        assertEquals(generated, read);
        assertEquals(text, read.toString());
    }

    @Test
    public void valuesReadBackWithNdrAlignment() throws Exception {
        for (boolean littleEndian : new boolean[] {true, false}) {
            NdrOutputStream out = new NdrOutputStream(littleEndian, null);
            Uuid uuid = new Uuid("0a0b0c0d-0e0f-1011-1213-141516171819");
            out.writeByteField(7, null, null);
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
            assertEquals(0, in.available());
        }
    }
}
