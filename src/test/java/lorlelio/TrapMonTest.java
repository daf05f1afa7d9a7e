/*
 * Builds SNMP v1 trap datagrams and compares the log line that TrapMon.evaluate makes of each.
 * Enterprise-specific traps it knows show their switch, rack or system value, generic traps are
 * named, and malformed input gets an error text. One test runs the listener on UDP 162. It checks
 * that twenty traps sent back to back each add a log line, and that endRun stops the thread.
 */
package lorlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dravibex.snmp.Asn1Object;
import com.dravibex.snmp.ObjectIdentifier;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JTextArea;

import org.junit.Test;

/** How the trap log reads a trap. */
public class TrapMonTest {

    /** An SNMP v1 trap from the agent at 127.0.0.1 with one variable. */
    static byte[] trap(int version, int generic, int specific, String oid, Asn1Object value) {
        // Parsed into a skeleton whose elements the lines below overwrite: three in the message,
        // six in the trap PDU and two in its one variable binding.
        Asn1Object msg = new Asn1Object(new byte[] {5, 0, 5, 0, (byte) 0xa4, 18, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                                                    0x30, 6, 0x30, 4, 5, 0, 5, 0});
        msg.parse();
        msg.elementAt(0, new Asn1Object(version));
        msg.elementAt(1, new Asn1Object("public"));
        Asn1Object pdu = msg.elementAt(2);
        pdu.elementAt(0, new Asn1Object(new ObjectIdentifier("dravibex 1")));
        Asn1Object agent = new Asn1Object(new byte[] {127, 0, 0, 1});
        // 0x40 is the SNMP IpAddress tag, and the 67 on the time below is TimeTicks.
        agent.type((byte) 0x40);
        pdu.elementAt(1, agent);
        pdu.elementAt(2, new Asn1Object(generic));
        pdu.elementAt(3, new Asn1Object(specific));
        Asn1Object time = new Asn1Object(1234);
        time.type((byte) 67);
        pdu.elementAt(4, time);
        Asn1Object varBind = pdu.elementAt(5).elementAt(0);
        varBind.elementAt(0, new Asn1Object(new ObjectIdentifier(oid)));
        varBind.elementAt(1, value);
        return msg.compose();
    }

    private static String evaluate(byte[] b) {
        return new TrapMon(null, null).evaluate(new Asn1Object(b));
    }

    @Test
    public void decodesTheSwitchsTraps() {
        // Specific trap 4 with an OID ending in 3 names switch 3 and shows value 2 as B.
        assertEquals("127.0.0.1: Switch port change: switch 3 pos = B",
                     evaluate(trap(0, 6, 4, "dravibex 1.4.3.1.2.3", new Asn1Object(2))));
        assertEquals("127.0.0.1: Rack power status change: rack 2 power = Not Available",
                     evaluate(trap(0, 6, 7, "dravibex 1.4.2.1.4.2", new Asn1Object(0))));
        assertEquals("127.0.0.1: System gang switch change: pos = 9",
                     evaluate(trap(0, 6, 6, "dravibex 1.4.1", new Asn1Object(9))));
        // An unknown specific number prints the variable with the enterprise prefix removed.
        assertEquals("127.0.0.1: Unknown Specific Trap 9, var=4.1, val=1",
                     evaluate(trap(0, 6, 9, "dravibex 1.4.1", new Asn1Object(1))));
        // Generic traps print the whole OID, with its first two arcs as one number, 43 = 40 × 1 +
        // 3, as BER encodes them.
        assertEquals("127.0.0.1: Cold Start, var=43.6.1.2.1.1.1.0, val=ACME",
                     evaluate(trap(0, 0, 0, "system 1.0", new Asn1Object("ACME"))));
        assertEquals("127.0.0.1: Authentication Failure, var=43.6.1.4.1.202.5.2.0, val=1",
                     evaluate(trap(0, 4, 0, "dravibex 2.0", new Asn1Object(1))));
        // a variable shorter than the enterprise prefix
        assertEquals("127.0.0.1: Specific Trap 2, var=43.6.1.4.1.202.5, val=2",
                     evaluate(trap(0, 6, 2, "dravibex", new Asn1Object(2))));
    }

    @Test
    public void trapsInQuickSuccessionAreAllLoggedUntilTheEnd() throws Exception {
        JTextArea log = new JTextArea();
        TrapMon mon = new TrapMon(null, log);
        mon.start();
        byte[] b = trap(0, 6, 4, "dravibex 1.4.3.1.2.3", new Asn1Object(2));
        try (DatagramSocket s = new DatagramSocket()) {
            DatagramPacket p = new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 162);
            // UDP drops datagrams until the listener is bound, so the trap is resent every 100 ms
            // until a line appears.
            Gui.waitFor("the listener", () -> {
                try {
                    s.send(p);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return log.getLineCount() > 1;
            });
            // The pause lets late warm-up copies land before the log is cleared.
            Thread.sleep(200);
            log.setText("");
            for (int i = 0; i < 20; i++) {
                s.send(p);
            }
            Thread.sleep(1000);
            // Twenty newline-ended lines count as 21, the last one empty.
            assertEquals(21, log.getLineCount());
        }
        mon.endRun();
        // The 2-second limit on join keeps the test from hanging if endRun does not stop the loop.
        mon.join(2000);
        assertFalse(mon.isAlive());
    }

    @Test
    public void malformedTrapsAreNamed() {
        assertEquals("invalid trap format(1). 1", evaluate(new byte[] {0x30, 9, 2, 1}));
        assertEquals("invalid trap version.", evaluate(trap(1, 6, 4, "dravibex 1.4.1", new Asn1Object(2))));
        byte[] response = trap(0, 6, 4, "dravibex 1.4.1", new Asn1Object(2));
        // One byte becomes 0xa2, which the message shows as the signed byte -94.
        response[13] = (byte) 0xa2;
        assertEquals("invalid trap type. -94", evaluate(response));
        assertEquals("invalid trap format(2). 1", evaluate(new byte[] {0x30, 3, 2, 1, 0}));
    }
}
