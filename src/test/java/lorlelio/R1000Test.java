package lorlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravibex.snmp.Asn1Object;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.UnaryOperator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** R1000's checks of a reply, against an agent on 127.0.0.1 that answers as each test says. */
public class R1000Test {
    private static DatagramSocket agent;
    /** Turns the request message into the reply, or gives null for no reply. */
    private static volatile UnaryOperator<Asn1Object> answer;

    @BeforeClass
    public static void startAgent() throws Exception {
        // stopAgent closes this socket, which makes the blocked receive throw and ends the loop
        // below.
        agent = new DatagramSocket(161, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket rx = new DatagramPacket(new byte[500], 500);
                    agent.receive(rx);
                    Asn1Object request = new Asn1Object(rx.getData(), rx.getLength());
                    request.parse();
                    // The datagram parses to an outer object whose first element is the SNMP
                    // message; answer is volatile so that the test thread's swap reaches this
                    // thread.
                    Asn1Object reply = answer.apply(request.elementAt(0));
                    if (reply != null) {
                        byte[] b = reply.compose();
                        agent.send(new DatagramPacket(b, b.length, rx.getAddress(), rx.getPort()));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopAgent() {
        agent.close();
    }

    /**
     * Retagging the PDU with 0xa2, the SNMP GetResponse tag, turns the request into a reply that
     * keeps its request ID and variables.
     */
    private static Asn1Object response(Asn1Object msg) {
        msg.elementAt(2).type((byte) 0xa2);
        return msg;
    }

    @Test
    public void repliesAreCheckedStepByStep() throws Exception {
        R1000 r = new R1000(null);
        r.setIpAddress("127.0.0.1");
        r.setSnmpTimeout(300);
        answer = msg -> {
            // The first variable binding's value becomes Rack One, the string that getByOid3
            // returns.
            msg.elementAt(2).elementAt(3).elementAt(0).elementAt(1, new Asn1Object("Rack One"));
            return response(msg);
        };
        assertEquals("Rack One", r.getByOid3("dravibex 1.4.2.1.6.1", "dravibex 1.4.2.1.6.2", "dravibex 1.4.2.1.6.3"));
        assertEquals(0, r.sendGuts());

        answer = msg -> null;
        // No reply at all gives 2.
        assertEquals(2, r.sendGuts());
        answer = msg -> new Asn1Object(new byte[] {0x30, 5, 1});
        assertEquals(3, r.sendGuts());
        answer = msg -> new Asn1Object(new byte[] {0x30, 3, 2, 1, 0});
        assertEquals(4, r.sendGuts());
        answer = msg -> {
            // A changed version number gives 5, and an echoed request that is still tagged as a
            // request gives 6.
            msg.elementAt(0, new Asn1Object(1));
            return response(msg);
        };
        assertEquals(5, r.sendGuts());
        answer = msg -> msg;
        assertEquals(6, r.sendGuts());
        answer = msg -> {
            // Error status 2 gives 200.
            msg.elementAt(2).elementAt(1, new Asn1Object(2));
            return response(msg);
        };
        assertEquals(200, r.sendGuts());
        answer = msg -> {
            // Replacing the second binding's name with an integer gives 13, and getByOid3 then
            // yields failed.
            msg.elementAt(2).elementAt(3).elementAt(1).elementAt(0, new Asn1Object(5));
            return response(msg);
        };
        assertEquals(13, r.sendGuts());
        assertEquals("failed", r.getByOid3("dravibex 1.4.2.1.6.1", "dravibex 1.4.2.1.6.2", "dravibex 1.4.2.1.6.3"));
    }

    @Test
    public void timeoutsLeaveNoSocketOpen() throws Exception {
        R1000 r = new R1000(null);
        r.setIpAddress("127.0.0.1");
        r.setSnmpTimeout(20);
        answer = msg -> null;
        r.getByOid3("dravibex 1.4.2.1.6.1", "dravibex 1.4.2.1.6.2", "dravibex 1.4.2.1.6.3");
        // Linux lists each open descriptor under /proc/self/fd, and the baseline is taken after
        // one timed-out call.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(2, r.sendGuts());
        }
        // Twenty timeouts may add fewer than five descriptors, so one leaked socket per call would
        // fail this check.
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
    }
}
