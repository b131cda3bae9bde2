/*
 * Checks the NTLM code against fixed expected values: the LM and NT password hashes of an
 * AuthInfo, and the NTLMv1 responses PureAuth computes for a fixed eight-byte challenge. It also
 * checks the layout of the AUTHENTICATE message written after reading a minimal CHALLENGE.
 * Expected bytes are given as lower-case hex so that a mismatch shows byte by byte.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** NTLMv1 against the published example of MS-NLMP 4.2.2: user "User", domain "Domain", password "Password". */
public class NtlmResponseTest {

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff keeps a negative byte such as -1 from printing as "ffffffff", so
            // every byte gives exactly two digits.
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }

    @Test
    public void hashesAndResponsesMatchTheSpecification() {
        AuthInfo user = new AuthInfo("Domain", "User", "Password");
        assertEquals("e52cac67419a9a224a3b108f3fa6cb6d", hex(user.getLmHash()));
        assertEquals("a4f49c406510bdcab6824ee7c30fd852", hex(user.getNtHash()));

        byte[] challenge = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};
        PureAuth auth = new PureAuth(user);
        // Each response is 24 bytes, shown as 48 hex digits.
        assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94", hex(auth.ntResponseForChallenge(challenge)));
        assertEquals("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13", hex(auth.lmResponseForChallenge(challenge)));
    }

    /** The text that an AUTHENTICATE message's fields at offset describe: length, maximum, offset. */
    private static String field(byte[] m, int offset) {
        // Reads the 16-bit little-endian length at offset and the 16-bit offset at offset + 4,
        // ignoring their high bytes. "Domain" has a length of 12, six UTF-16LE characters.
        int length = (m[offset] & 0xff) | (m[offset + 1] & 0xff) << 8;
        int at = (m[offset + 4] & 0xff) | (m[offset + 5] & 0xff) << 8;
        return new String(m, at, length, StandardCharsets.UTF_16LE);
    }

    @Test
    public void theAuthenticateMessageNamesTheDomainThenTheUser() throws Exception {
        PureAuth auth = new PureAuth(new AuthInfo("Domain", "User", "Password"));
        // a CHALLENGE that offers UNICODE, with no target name
        byte[] challenge = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 2, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
        // The challenge is read first, because the AUTHENTICATE message written next answers it.
        auth.readChallenge(new NdrInputReader(true, new ByteArrayInputStream(challenge), null));
        NdrOutputStream out = new NdrOutputStream(true, null);
        auth.writeAuthMessage(out);
        byte[] m = out.toByteArray();
        // MS-NLMP 2.2.1.3: DomainNameFields at 28, UserNameFields at 36
        assertEquals("Domain", field(m, 28));
        assertEquals("User", field(m, 36));
    }
}
