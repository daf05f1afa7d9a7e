/*
 * Exercises Asn1Object's BER codec. It parses a whole SNMP message and composes it back byte for
 * byte, and checks the codes parse returns for malformed input. It also covers integer and
 * long-length content and object identifier handling. Parsing yields a wrapper whose element 0 is
 * the first decoded object, so the tests reach into it by index.
 */
package com.dravibex.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The BER encoding that the agent, the card link and the manager all rest on. */
public class Asn1ObjectTest {

    /**
     * The ints allow bytes above 127 without casts, and the cast keeps their low 8 bits.
     */
    private static byte[] bytes(int... b) {
        byte[] a = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            a[i] = (byte) b[i];
        }
        return a;
    }

    @Test
    public void parseAndComposeAMessage() {
        byte[] get = bytes(0x30, 0x26, 2, 1, 0, 4, 6, 'p', 'u', 'b', 'l', 'i', 'c', 0xa0, 0x19, 2, 1, 1, 2, 1, 0,
                           2, 1, 0, 0x30, 0x0e, 0x30, 0x0c, 6, 8, 0x2b, 6, 1, 2, 1, 1, 2, 0, 5, 0);
        Asn1Object x = new Asn1Object(get);
        assertEquals(0, x.parse());
        Asn1Object msg = x.elementAt(0);
        assertEquals("public", msg.elementAt(1).toString());
        Asn1Object oid = msg.elementAt(2).elementAt(3).elementAt(0).elementAt(0);
        assertEquals("43.6.1.2.1.1.2.0", oid.toString());
        // A symbolic OID equals the numeric one it names.
        assertTrue(oid.equals(new Asn1Object(new ObjectIdentifier("system 2.0"))));
        // Composing the parsed message reproduces the input exactly.
        assertArrayEquals(get, msg.compose());
    }

    @Test
    public void parseErrors() {
        assertEquals(1, new Asn1Object(bytes(4, 5, 'a', 'b')).parse());      // past the end
        assertEquals(1, new Asn1Object(bytes(0x99, 0)).parse());             // unknown type
        assertEquals(1, new Asn1Object(bytes(5, 1, 0)).parse());             // NULL with content
        assertEquals(1, new Asn1Object(bytes(4, 0x85, 0, 0, 0, 0, 1)).parse()); // length too long
        // The outer sequence parses, but its nested part falls short, so parse returns 2 rather
        // than 1.
        assertEquals(2, new Asn1Object(bytes(0x30, 2, 4, 3)).parse());      // nested part too short
    }

    @Test
    public void integersAndLongContent() {
        assertArrayEquals(bytes(2, 1, 0x7f), new Asn1Object(127).compose());
        // 128 needs a leading zero byte, because 0x80 alone would read back as negative in two's
        // complement.
        assertArrayEquals(bytes(2, 2, 0, 0x80), new Asn1Object(128).compose());
        assertArrayEquals(bytes(2, 1, 0xff), new Asn1Object(-1).compose());
        assertEquals(-1, new Asn1Object(-1).toInt());
        assertEquals(-129, new Asn1Object(-129).toInt());
        assertEquals(128, new Asn1Object(128).toInt());
        assertEquals(300, new Asn1Object(300L).toInt());

        String s = "x".repeat(200);
        byte[] b = new Asn1Object(s).compose();
        // 200 is above the 127 that a one-byte short-form length can hold, so the length takes a
        // 0x81 byte and then 200.
        assertArrayEquals(bytes(4, 0x81, 200), java.util.Arrays.copyOf(b, 3));
        Asn1Object x = new Asn1Object(b);
        assertEquals(0, x.parse());
        assertEquals(s, x.elementAt(0).toString());

        String text = "Zürich";
        x = new Asn1Object(new Asn1Object(text).compose());
        assertEquals(0, x.parse());
        // Non-ASCII text round-trips as the same bytes.
        assertArrayEquals(text.getBytes(), x.elementAt(0).getBytes());
    }

    @Test
    public void objectIdentifiers() {
        Asn1Object port = new Asn1Object(new ObjectIdentifier("dravibex.1.4.3.1.2.200"));
        // toString lists the encoded bytes, so index 200 appears as 129.72 in base 128 (1 × 128 +
        // 72 = 200).
        assertEquals("43.6.1.4.1.202.5.1.4.3.1.2.129.72", port.toString());
        Asn1Object prefix = new Asn1Object(new ObjectIdentifier("dravibex 1"));
        assertTrue(port.beginsWith(prefix));
        // A bare prefix does not begin with a longer one.
        assertFalse(new Asn1Object(new ObjectIdentifier("dravibex")).beginsWith(prefix));
        assertFalse(new Asn1Object(new ObjectIdentifier("system 1.0")).beginsWith(prefix));

        port.shortOID();
        // shortOID drops the part that "dravibex" expands to.
        assertEquals("4.3.1.2.129.72", port.toString());
        port.noIndexOID();
        port.addZeroIndexOID();
        port.longOID();
        // Dropping the index, adding index 0 and restoring the prefix yield the column's .0
        // instance.
        assertTrue(port.equals(new Asn1Object(new ObjectIdentifier("dravibex 1.4.3.1.2.0"))));

        // The second argument gives how many bytes of the array to parse, as with a datagram's
        // length.
        Asn1Object x = new Asn1Object(bytes(0xa2, 10, 6, 5, 4, 2, 1, 1, 1, 2, 1, 1, 6), 13);
        assertEquals(0, x.parse());
        assertEquals(6, x.elementAt(1).type());              // a type byte with no length: an empty OID
        assertEquals("", x.elementAt(1).toString());
    }
}
