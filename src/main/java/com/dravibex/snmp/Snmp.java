/*
 * Each Snmp thread receives one UDP datagram on port 161, parses it as an SNMP message, checks the
 * version and the community (read name for get and get-next, write name for set), passes each
 * variable binding to process, and returns the same message as a GetResponse carrying error status
 * and index. When run ends it starts a new Snmp thread, so messages are handled one after another
 * by a chain of short-lived threads. process routes a binding by OID prefix: dravibex 1 to
 * CardDriver, dravibex 4.1.2 to managerRequest, anything else to Appl.managedObjects. Malformed
 * messages set a local error code that is only logged, and no reply is sent for them; Appl.ts0 to
 * ts9 collect timings printed in diagnostic mode.
 */
package com.dravibex.snmp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class processes incoming SNMP messages and creates the proper response.
 */

public class Snmp extends Thread {

    /**
     * Runs 1 to 1000 and then restarts at 1; it is only printed in diagnostics.
     */
    private static int instance = 0;    // counts Snmp instances, wrapping after 1000
    /**
     * Per instance, and each instance handles a single message, so both start at 0 for every
     * request.
     */
    private int errorStatus = 0;
    private int errorIndex = 0;
    private static final Asn1Object dravibex = new Asn1Object(new ObjectIdentifier("dravibex 1"));
    /**
     * The trap destination table, dravibex 4.1.2.1 to 4.1.2.16, is Appl's manager address table.
     */
    private static final Asn1Object managers = new Asn1Object(new ObjectIdentifier("dravibex 4.1.2"));

    public Snmp() {
        if (instance < 1000) instance++;
        else instance = 1;
        if (Appl.diag()) System.out.println("creating Snmp.instance " + instance);
    }

    public static byte process(byte request, Asn1Object varBind) {
        // Prefixes are tested in this order, so an OID under dravibex 1 never reaches the manager
        // table or the managed-object list.
        if (varBind.elementAt(0).beginsWith(dravibex)) {
            return CardDriver.cardRequest(request, varBind);
        } else if (varBind.elementAt(0).beginsWith(managers)) {
            return managerRequest(request, varBind);
        } else {
            // The list returns the first result from its objects other than 2, or 2 when no object
            // claims the OID.
            byte ret = Appl.managedObjects.doRequest(request, varBind);
            if (ret != 0 && Appl.diag()) varBind.printContents();
            return ret;
        }
    }

    /**
     * GET and SET of one trap destination as an IpAddress (type 0x40); returns noSuchName (2) for
     * anything else under the table and badValue (3) for a value that is no IpAddress.
     */
    private static byte managerRequest(byte request, Asn1Object varBind) {
        byte[] oid = varBind.elementAt(0).getBytes();
        byte i = oid[oid.length - 1];
        if (oid.length != managers.length() + 1 || i < 1 || i > 16) return 2;
        if (request == -93) {
            Asn1Object value = varBind.elementAt(1);
            // A SET needs an IpAddress of exactly 4 bytes; its toString form is what Appl stores
            // for that slot.
            if (value.type() != 0x40 || value.length() != 4) return 3;
            Appl.setManagerIpAddress(i - 1, value.toString());
            return 0;
        }
        // GETNEXT and any other request type on this table answer noSuchName.
        if (request != -96) return 2;
        try {
            // The stored address text is resolved by InetAddress.getByName to its raw bytes; a
            // failing lookup is logged and answered with 5.
            Asn1Object value = new Asn1Object(InetAddress.getByName(Appl.getManagerIpAddress(i - 1)).getAddress());
            value.type((byte) 0x40);
            varBind.elementAt(1, value);
            return 0;
        } catch (Exception e) {
            Appl.logError("Snmp.managerRequest: " + e);
            return 5;
        }
    }

    @Override
    public void run() {
        byte[] rxBuf = new byte[500];
        if (rxBuf == null) Appl.logError("Snmp.rxBuf == null");
        // A datagram longer than 500 bytes is cut to the buffer length by DatagramPacket.
        DatagramPacket rx = new DatagramPacket(rxBuf, rxBuf.length);
        if (rx == null) Appl.logError("Snmp.rx == null");
        DatagramSocket socket = null;
        try {
            // The socket is bound only for this one receive and closed in finally, then bound
            // again for the reply.
            socket = new DatagramSocket(161);
            socket.receive(rx);
            // ts0 is the reference point for every timestamp printed at the end.
            Appl.ts0 = System.currentTimeMillis();
        } catch (Exception e) {
            Appl.logError("Snmp.run.rx: " + e);
            // A port that cannot be bound is tried again by the successor after a pause.
            if (socket == null) try { sleep(1000); } catch (InterruptedException ie) { }
        } finally {
            if (socket != null) socket.close();
        }
        byte[] a = new byte[rx.getLength()];
        if (a == null) Appl.logError("Snmp.a == null");
        for (short i = 0; i < a.length; i++) a[i] = rxBuf[i];
        if (Appl.diag()) Asn1Object.printByteArray("process: ", a);
        Asn1Object x = new Asn1Object(a);
        int error = 0;
        Appl.ts1 = System.currentTimeMillis();
        // A non-zero parse result marks the datagram as malformed, error 1.
        int i = x.parse();
        Appl.ts2 = System.currentTimeMillis();
        if (i != 0) {
            error = 1;
        } else {
            // The message sequence must hold exactly version, community and PDU.
            x = x.elementAt(0);
            if (x.size() != 3) {
                Appl.logError("x.size()= " + x.size());
                error = 2;
            } else {
                Asn1Object y = x.elementAt(0);
                // Only version INTEGER 0 is accepted.
                if (!y.equals(new Asn1Object(0))) {
                    error = 3;
                } else {
                    Asn1Object community = x.elementAt(1);
                    Asn1Object pdu = x.elementAt(2);
                    switch (pdu.type()) {
                        case -96:   // GetRequest
                        case -95:   // GetNextRequest
                            if (!community.equals(Appl.getReadCommunityName())) {
                                error = 4;
                                // A wrong community records the requester's address in the
                                // IpRequester object and, when enabled, sends an authentication
                                // trap frame through Traps.
                                Appl.managedObjects.set("IpRequester", rx.getAddress().getAddress());
                                if (Appl.isAuthenticationTrapEnabled()) new Traps(new byte[] {(byte)0xb7, 4, 5, 0, 5, 0}).start();
                            }
                            break;
                        case -93:   // SetRequest
                            if (!community.equals(Appl.getWriteCommunityName())) {
                                error = 5;
                                Appl.managedObjects.set("IpRequester", rx.getAddress().getAddress());
                                if (Appl.diag()) System.out.println("authentication error: " + Appl.isAuthenticationTrapEnabled());
                                if (Appl.isAuthenticationTrapEnabled()) {
                                    if (Appl.diag()) System.out.println("sending trap");
                                    new Traps(new byte[] {(byte)0xb7, 4, 5, 0, 5, 0}).start();
                                }
                            }
                            break;
                        default:
                            error = 6;
                            break;
                    }
                    if (error == 0) {
                        // The PDU must hold request-id, error-status and error-index, each of type
                        // 2, then a bindings list of type 48.
                        if (pdu.size() != 4) {
                                error = 7;
                        } else {
                            y = pdu.elementAt(0);
                            if (y.type() != 2) {
                                error = 8;
                            } else {
                                y = pdu.elementAt(1);
                                if (y.type() != 2) {
                                    error = 9;
                                } else {
                                    y = pdu.elementAt(2);
                                    if (y.type() != 2) {
                                        error = 10;
                                    } else {
                                        y = pdu.elementAt(3);
                                        if (y.type() != 48) {
                                            error = 11;
                                        } else {
                                            // Bindings are handled in order; the first non-zero
                                            // status stops the loop with a 1-based errorIndex, so
                                            // a failure in the third binding gives 3 while the
                                            // first two have already been applied.
                                            for (i = 0; i < y.size(); i++) {
                                                Asn1Object varBind = y.elementAt(i);
                                                if (varBind.size() != 2) {
                                                    error = 12;
                                                    break;
                                                }
                                                if (varBind.elementAt(0).type() != 6) {
                                                    error = 13;
                                                    break;
                                                }
                                                // Requests under dravibex also record the
                                                // requester's address, as for a rejected community.
                                                if (varBind.elementAt(0).beginsWith(dravibex)) {
                                                    Appl.managedObjects.set("IpRequester", rx.getAddress().getAddress());
                                                }
                                                Appl.ts3 = System.currentTimeMillis();
                                                errorStatus = process(pdu.type(), varBind);
                                                Appl.ts4 = System.currentTimeMillis();
                                                if (Appl.diag()) System.out.println("errorStatus: " + errorStatus);
                                                if (errorStatus != 0) {
                                                    errorIndex = i + 1;
                                                    break;
                                                }
                                            }
                                            if (error == 0) {
                                                // The request is reused in place: request-id and the
                                                // bindings, with values filled in by process, are
                                                // kept and only the type and the two error fields
                                                // change before compose.
                                                pdu.type((byte) -94);   // GetResponse
                                                pdu.elementAt(1, new Asn1Object(errorStatus));
                                                pdu.elementAt(2, new Asn1Object(errorIndex));
                                                a = x.compose();
                                                DatagramPacket tx = new DatagramPacket(a, a.length, rx.getAddress(), rx.getPort());
                                                try {
                                                    // The reply goes out from port 161 to the address
                                                    // and port the request came from.
                                                    socket = new DatagramSocket(161);
                                                    Appl.ts5 = System.currentTimeMillis();
                                                    socket.send(tx);
                                                    socket.close();
                                                } catch (Exception e) {
                                                    Appl.logError("Snmp.run.tx: " + e);
                                                    socket.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // These codes describe why no reply was sent and are never returned to the requester.
        if (error != 0) {
            Appl.logError("Snmp.error " + error);
            if (Appl.diag()) x.printContents();
        }
        if (Appl.diag()) {
            System.out.println("timestamps:");
            System.out.println(Appl.ts1 - Appl.ts0);
            System.out.println(Appl.ts2 - Appl.ts0);
            System.out.println(Appl.ts3 - Appl.ts0);
            System.out.println(Appl.ts4 - Appl.ts0);
            System.out.println(Appl.ts5 - Appl.ts0);
            System.out.println(Appl.ts6 - Appl.ts0);
            System.out.println(Appl.ts7 - Appl.ts0);
            System.out.println(Appl.ts8 - Appl.ts0);
            System.out.println(Appl.ts9 - Appl.ts0);
        }
        (new Snmp()).start();
    }

    /**
     * Runs one instance on the calling thread; its run starts the next Snmp thread, so serving
     * continues after Done is printed.
     */
    public static void main(String[] args) {
        System.out.println("starting");
        Snmp s = new Snmp();
        s.run();
        System.out.println("Done");
    }
}
