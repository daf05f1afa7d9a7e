/*
 * Sends SNMP v1 datagrams to the agent on UDP 161 through Agent.snmp and inspects the reply PDU,
 * whose error status is element 1 and first varbind is element 3 then 0. Covers the agent's own
 * system objects, objects relayed to the switch card, silent drops for a wrong community and the
 * trap that follows, a TimeTicks set, a short OID, and the trap destination table shared with the
 * console and App.ini. Reads use community public and sets use private, and tests put back the
 * shared settings they change.
 */
package com.dravibex.snmp;

import static com.dravibex.snmp.Agent.command;
import static com.dravibex.snmp.Agent.ipAddress;
import static com.dravibex.snmp.Agent.snmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SNMP agent on UDP 161, as a manager on 127.0.0.1 uses it. */
public class SnmpTest {
    /**
     * These are the SNMP v1 PDU tags for get, get-next and set.
     */
    static final int GET = 0xa0, GET_NEXT = 0xa1, SET = 0xa3;

    @BeforeClass
    public static void startAgent() throws Exception {
        Agent.start();
    }

    private static Asn1Object varBind(Asn1Object pdu) {
        return pdu.elementAt(3).elementAt(0);
    }

    private static int errorStatus(Asn1Object pdu) {
        return pdu.elementAt(1).toInt();
    }

    @Test
    public void getAndGetNextOnTheAgentsOwnObjects() throws Exception {
        Asn1Object pdu = snmp(GET, "public", "system 1.0", new Asn1Object(), 3);
        // The reply carries the GetResponse tag.
        assertEquals((byte) 0xa2, pdu.type());
        assertEquals("ACME SNMP Agent Version 1.04 May 2003", varBind(pdu).elementAt(1).toString());

        pdu = snmp(GET_NEXT, "public", "system 1.0", new Asn1Object(), 3);
        assertEquals(0, errorStatus(pdu));
        // get-next moves to the next object, system 2.0, whose value is the dravibex OID.
        assertTrue(varBind(pdu).elementAt(0).equals(new Asn1Object(new ObjectIdentifier("system 2.0"))));
        assertTrue(varBind(pdu).elementAt(1).equals(new Asn1Object(new ObjectIdentifier("dravibex 1"))));

        assertEquals(2, errorStatus(snmp(GET, "public", "system 9.0", new Asn1Object(), 3)));   // noSuchName
        assertEquals(4, errorStatus(snmp(SET, "private", "system 1.0", new Asn1Object("x"), 3)));  // readOnly
    }

    @Test
    public void cardObjectsGoToTheCard() throws Exception {
        Asn1Object pdu = snmp(SET, "private", "dravibex 1.4.2.1.6.1", new Asn1Object("Rack One"), 3);
        assertEquals(0, errorStatus(pdu));
        pdu = snmp(GET, "public", "dravibex 1.4.2.1.6.1", new Asn1Object(), 3);
        assertEquals("Rack One", varBind(pdu).elementAt(1).toString());

        // the card does not answer a get-next: it is asked again as a get of index 0
        pdu = snmp(GET_NEXT, "public", "dravibex 1.4.2.1.6.1", new Asn1Object(), 3);
        assertEquals(0, errorStatus(pdu));
        // The index-0 get comes back under the .0 name.
        assertTrue(varBind(pdu).elementAt(0).equals(new Asn1Object(new ObjectIdentifier("dravibex 1.4.2.1.6.0"))));
    }

    @Test
    public void aWrongCommunityGetsNoReplyAndItsSenderIsRecorded() throws Exception {
        // A single try is enough, since a dropped request gets no reply within the 2 s timeout.
        assertNull(snmp(GET, "nobody", "system 1.0", new Asn1Object(), 1));
        // The read community is refused for a set as well.
        assertNull(snmp(SET, "public", "dravibex 1.4.1", new Asn1Object(2), 1));
        Asn1Object pdu = snmp(GET, "public", "dravibex 2.0", new Asn1Object(), 3);
        // dravibex 2.0 reports the address of the refused sender.
        assertEquals("127.0.0.1", varBind(pdu).elementAt(1).toString());
        assertTrue(command("GET LOG").contains("Snmp.error 5"));
    }

    @Test
    public void anAuthenticationFailureIsTrappedToAManagerOnThisHost() throws Exception {
        // The test listens on UDP 162 on loopback as the trap receiver, with a 5 s limit on the
        // wait.
        try (DatagramSocket manager = new DatagramSocket(162, InetAddress.getByName("127.0.0.1"))) {
            manager.setSoTimeout(5000);
            command("SET MANAGER 1 127.0.0.1");
            command("SET AUTHENTICATIONTRAP ON");
            // One try, since a wrong community draws no reply, only the trap.
            snmp(GET, "nobody", "system 1.0", new Asn1Object(), 1);
            DatagramPacket rx = new DatagramPacket(new byte[500], 500);
            manager.receive(rx);
            Asn1Object trap = new Asn1Object(rx.getData(), rx.getLength());
            assertEquals(0, trap.parse());
            assertEquals("4", trap.elementAt(0).elementAt(2).elementAt(2).toString());   // authenticationFailure
        } finally {
            command("SET AUTHENTICATIONTRAP OFF");
            command("SET MANAGER 1 0.0.0.0");
        }
    }

    @Test
    public void aTimeTicksSetCountsOnFromTheTicksSet() {
        // A TimeTicks object is built directly, without the agent.
        ManagedObject upTime = new ManagedObject("upTime", "system 3.0", 67, 3);
        Asn1Object ticks = new Asn1Object(500000);
        ticks.type((byte) 67);
        assertEquals(0, upTime.setRequest(ticks));
        long read = upTime.getRequest().toLong();
        // After the set, the value counts on from 500000 and has gained fewer than 100 by the time
        // it is read.
        assertTrue(read + "", read >= 500000 && read < 500100);
    }

    @Test
    public void aShortOidDoesNotStopTheService() throws Exception {
        // get-next on the bare prefix answers noSuchName.
        assertEquals(2, errorStatus(snmp(GET_NEXT, "public", "dravibex", new Asn1Object(), 3)));
        // The next request is still served, which shows the service is still running.
        assertEquals(0, errorStatus(snmp(GET, "public", "system 3.0", new Asn1Object(), 3)));
    }

    @Test
    public void trapDestinationsAreTheManagerTable() throws Exception {
        // Row 5 of the manager table is set with an IpAddress value.
        assertEquals(0, errorStatus(snmp(SET, "private", "dravibex 4.1.2.5", ipAddress("127.0.0.5"), 3)));
        try {
            Asn1Object pdu = snmp(GET, "public", "dravibex 4.1.2.5", new Asn1Object(), 3);
            assertEquals(0x40, varBind(pdu).elementAt(1).type());
            assertEquals("127.0.0.5", varBind(pdu).elementAt(1).toString());
            assertEquals("5: 127.0.0.5\n\r", command("GET MANAGER 5"));
            command("SAVE");
            // Row 5 is saved under index 4, one below the row number.
            assertTrue(new String(Files.readAllBytes(Paths.get("App.ini"))).contains("managerIpAddress4=127.0.0.5"));

            command("SET MANAGER 6 127.0.0.6");
            pdu = snmp(GET, "public", "dravibex 4.1.2.6", new Asn1Object(), 3);
            assertEquals("127.0.0.6", varBind(pdu).elementAt(1).toString());

            // An OCTET STRING holding an address is refused with badValue, because the row takes
            // only IpAddress.
            assertEquals(3, errorStatus(snmp(SET, "private", "dravibex 4.1.2.5", new Asn1Object("127.0.0.7"), 3)));  // badValue
            // There is no row 17.
            assertEquals(2, errorStatus(snmp(GET, "public", "dravibex 4.1.2.17", new Asn1Object(), 3)));
        } finally {
            snmp(SET, "private", "dravibex 4.1.2.5", ipAddress("0.0.0.0"), 3);
            command("SET MANAGER 6 0.0.0.0");
        }
        // Index 4 of Appl is row 5, which confirms the cleanup.
        assertEquals("0.0.0.0", Appl.getManagerIpAddress(4));
    }
}
