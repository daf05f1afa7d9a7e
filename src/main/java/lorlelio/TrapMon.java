/*
 * Listens for SNMP v1 trap datagrams on UDP port 162 on its own thread, turns each one into a
 * readable line, and appends it with a time stamp to a text area. run loops until endRun clears
 * alive: each pass blocks for one datagram on a socket that is opened on the first pass and kept
 * open between datagrams, optionally drops packets not sent by host, copies the received bytes
 * and hands them to evaluate. evaluate checks the message layout step by step and returns either a
 * numbered format error or a description built from the trap's generic and specific codes,
 * decoding the device's own specific codes through the static text tables. Setters called by the
 * owning application switch diagnostics, sender filtering and the refresh requests sent to the
 * caller.
 */
package lorlelio;

import com.dravibex.snmp.Asn1Object;
import com.dravibex.snmp.ObjectIdentifier;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JTextArea;

/**A Thread to process SNMP v1 traps received on UDP port 162.
 */

public class TrapMon extends Thread {
    /** Trap processor constructor.
     * @param app The Application object to receive status update messages
     *
     * @param ta The JTextArea to append text messages
     */
    public TrapMon(Application app, JTextArea ta) {
        // The caller receives refresh requests, and ta receives one log line per accepted
        // datagram.
        caller = app;
        this.ta = ta;
        if (diag) {
            System.out.println("creating TrapMon.instance");
        }
    }

    public void diagOn() {
        diag = true;
    }

    public void diagOff() {
        diag = false;
    }

    /**
     * When on, every logged datagram, including ones evaluate rejects, asks the caller for a
     * system status refresh.
     */
    public void trapUpdateStatusOnTrap(boolean b) {
        trapUpdateStatusOnTrap = b;
    }

    /**
     * When on, every logged datagram asks the caller to refresh the switch display.
     */
    public void trapUpdateSwitchDisplayOnTrap(boolean b) {
        trapUpdateSwitchDisplayOnTrap = b;
    }

    /**
     * When on, run drops datagrams whose sender differs from the address given to setIpAddress.
     */
    public void setTrapFilter(boolean b) {
        trapFilter = b;
    }

    /**
     * Sender address that run compares against while the trap filter is on.
     */
    public void setIpAddress(InetAddress a) {
        host = a;
    }

    public InetAddress getIpAddress() {
        return host;
    }

    /** Receive traps and update the log display and device status.
     *
     */
    public void run() {
        byte[] a;
        Asn1Object x;
        String buf;
        boolean foundIt;

        if (diag) {
            System.out.println("TrapMon run starting");
        }
        while (alive) {
            // A fresh packet on each pass resets its length to the whole 500-byte buffer, since
            // receive shrinks a packet's length to the datagram it got.
            rx = new DatagramPacket(rxBuf, rxBuf.length);
            foundIt = false;
            try {
                if (diag) {
                    System.out.println("opening TrapMon socket...");
                }
                // The socket is opened once and kept, so traps that arrive close together wait in
                // it; if binding fails, for example because port 162 is already in use, the
                // exception path below waits 100 ms and the loop tries again.
                if (socket == null) {
                    socket = new DatagramSocket(162);
                }
                if (diag) {
                    System.out.println("TrapMon socket open " + socket);
                }
                if (diag) {
                    System.out.println("  bound to port " + socket.getLocalPort()
                        + ", " + socket.getLocalAddress());
                }
                // Blocks until a datagram arrives, and datagrams longer than rxBuf are cut to 500
                // bytes. Closing the socket from endRun makes this call throw, which is how a
                // blocked thread leaves the loop; a socket bound after endRun is closed here.
                if (!alive) {
                    socket.close();
                }
                socket.receive(rx);
                foundIt = true;
            } catch (Exception e) {
                if (diag) {
                    System.out.println("TrapMon exception: " + e);
                }
                try {
                    // A short pause, so repeated failures do not spin the loop.
                    sleep(100);
                } catch (Exception f) {
                }
            }
            if (foundIt) {
                if (trapFilter) {
                    // InetAddress.equals compares addresses; with no host set, equals(null) is
                    // false, so every datagram is dropped while filtering is on.
                    if (!rx.getAddress().equals(host)) {
                        if (diag) {
                            System.out.println("Datagram packet from " + rx.getAddress());
                        }
                        continue;
                    }
                }
                // Only the bytes actually received are copied, so the parser never sees leftover
                // bytes from an earlier, longer datagram still in rxBuf.
                a = new byte[rx.getLength()];
                if (a == null) {
                    if (diag) {
                        System.out.println("a == null");
                    }
                    continue;
                }
                for (short j = 0; j < a.length; j++) {
                    a[j] = rxBuf[j];
                }
                x = new Asn1Object(a);
                buf = evaluate(x);
                if (diag) {
                    System.out.println(buf);
                }
                // Every datagram that passes the filter is logged, whether evaluate decoded it or
                // reported a format error.
                ta.append(Application.dateTime() + buf + "\n");
                if (trapUpdateStatusOnTrap) {
                    caller.setSystemRefresh();
                }
                if (trapUpdateSwitchDisplayOnTrap) {
                    caller.setSwitchRefresh();
                }
            }
        } // end of while
    } // end of run

    /** Cleanly terminate the traps processor thread.
     *
     */
    public void endRun() {
        // alive is cleared before the socket is closed, so when the blocked receive throws, the
        // loop test after the 100 ms pause ends the thread; a socket not yet bound is closed by
        // run once bound.
        alive = false;
        if (socket != null) {
            socket.close();
        }
    }

    /** Evaluate a received SNMP V1 trap message.
     *
     *  @param x  The Asn1Object trap message
     * 
     *  @return String The evaluated result
     * 
     */
    public String evaluate(Asn1Object x) {
        int status, generic, specific;
        Asn1Object y, p;
        String ipSource;
        String buf;

        // Each check below fails with its own numbered message followed by the offending type or
        // size, so the log shows where the layout broke; the checks run in order and stop at the
        // first failure.
        status = x.parse();
        if (status != 0) {
            buf = "invalid trap format(1). " + status;
        } else {
            // After a successful parse, element 0 is the whole message, which must have exactly
            // three parts: a version, an element at index 1 that is never examined, and the trap
            // body at index 2.
            x = x.elementAt(0);
            if (x.size() != 3) {
                buf = "invalid trap format(2). " + x.size();
            } else {
                p = x.elementAt(2);
                y = x.elementAt(0);
                // Only version 0 is accepted.
                if (!y.equals(new Asn1Object(0))) {
                    buf = "invalid trap version.";
                } else {
                    x = p;
                    if (x.type() != -92) {
                        buf = "invalid trap type. " + x.type();
                    } else {
                        // The trap body must have six fields, checked in order: a type 6 field
                        // (the same tag the binding name must carry), an address of type 64,
                        // generic and specific codes of type 2, a type 67 field that is checked
                        // but never read, and a list of bindings.
                        if (x.size() != 6) {
                            buf = "invalid trap format(3). " + x.size();
                        } else {
                            y = x.elementAt(0);
                            if (y.type() != 6) {
                                buf = "invalid trap format(4). " + y.type();
                            } else {
                                y = x.elementAt(1);
                                if (y.type() != 64) {
                                    buf = "invalid trap format(5). " + y.type();
                                } else {
                                    // The address is captured here but prefixed only to fully
                                    // decoded results; error strings carry no source.
                                    ipSource = y.toString();
                                    y = x.elementAt(2);
                                    if (y.type() != 2) {
                                        buf = "invalid trap format(6). " +
                                            y.type();
                                    } else {
                                        generic = y.toInt();
                                        y = x.elementAt(3);
                                        if (y.type() != 2) {
                                            buf = "invalid trap format(7). " +
                                                y.type();
                                        } else {
                                            specific = y.toInt();
                                            y = x.elementAt(4);
                                            if (y.type() !=
                                                67) {
                                                buf =
                  "invalid trap format(8). " + y.type();
                                            } else {
                                                // trap event found.
                                                y = x.elementAt(5);
                                                if (y.type() !=
                                                  48) {
                                                    buf = "invalid trap format(9). " +
                                                          y.type();
                                                } else {
                                                    // Only the first binding in the list is decoded and
                                                    // any further bindings are ignored; it must be a
                                                    // two-element pair of a type 6 name and a value.
                                                    y = y.elementAt(0);
                                                    if (y.type() !=
                                                      48) {
                                                        buf = "invalid trap format(10). " +
                                                              y.type();
                                                    } else {
                                                        if (y.size() != 2) {
                                                            buf = "invalid trap format(11). " +
                                                                  y.size();
                                                        } else {
                                                            // p takes the value before y is overwritten with the
                                                            // name, since both come from the same pair.
                                                            p = y.elementAt(1);
                                                            y = y.elementAt(0);
                                                            if (y.type() !=
                                                              6) {
                                                                buf = "invalid trap format(12). " +
                                                                      y.type();
                                                            } else {
                                                                if (diag) {
                                                                    System.out.println(y.
                                                                    toString());
                                                                    System.out.println(p.
                                                                    toString());
                                                                }
                                                                // Generic codes 0 and 4 get named messages and any
                                                                // other code except 6 gets a numbered one; only
                                                                // generic 6 reaches specific-code decoding, and then
                                                                // only for names under the dravibex prefix.
                                                                if (generic ==
                                                                  0) {
                                                                    buf =
                          "Cold Start, var=" + y.toString() + ", val=" + p.
                    toString();
                                                                } else if (generic ==
                                                                  4) {
                                                                    buf =
                          "Authentication Failure, var=" + y.toString() + ", val=" + p.toString();
                                                                } else if (generic !=
                                                                  6) {
                                                                    buf =
                          "Generic Trap " + generic + ", var=" + y.toString() + ", val=" + p.toString();
                                                                } else if (y.
                                                                  beginsWith(dravibex)) {
                                                                    y.
                                                                    shortOID();
                                                                    String
                                                                    oid =
                                                                    y.
                                                                    toString();
                                                                    // index is the text after the last '.', so a name
                                                                    // whose text ends in .12 gives "12"; with no dot,
                                                                    // lastIndexOf returns -1 and the whole text is used.
                                                                    String
                                                                    index =
                                                                    oid.
                                                                    substring(oid.
                                                                    lastIndexOf('.') +
                                                                    1);
                                                                    // Specific codes 1 to 7 pick their trapText prefix
                                                                    // and value table; any other code falls to default,
                                                                    // so trapText is only indexed in range.
                                                                    switch (specific) {
                                                                    case DRAVIBEX_TRAP_RACK_KEY_LOCK_CHANGE:
                                                                        buf =
                                                                              trapText[specific] +
                                                                              "rack " + index + " key = " + lookup(onOff, p.toInt());
                                                                        break;
                                                                    case DRAVIBEX_TRAP_RACK_GANG_SWITCH_CHANGE:
                                                                        buf =
                                                                              trapText[specific] +
                                                                              "rack " + index + " pos = " + lookup(abx, p.toInt());
                                                                        break;
                                                                    case DRAVIBEX_TRAP_SWITCH_CARD_CHANGE:
                                                                    // Card, port and port-error changes share one
                                                                    // format, reporting the index as a switch number and
                                                                    // the value through abx.
                                                                    case DRAVIBEX_TRAP_SWITCH_PORT_CHANGE:
                                                                    case DRAVIBEX_TRAP_SWITCH_PORT_ERROR:
                                                                        buf =
                                                                              trapText[specific] +
                                                                              "switch " + index + " pos = " + lookup(abx, p.toInt());
                                                                        break;
                                                                    // This change has no per-rack or per-switch index,
                                                                    // so index is not printed.
                                                                    case DRAVIBEX_TRAP_SYSTEM_GANG_SWITCH_CHANGE:
                                                                        buf =
                                                                              trapText[specific] +
                                                                              "pos = " + lookup(abx, p.toInt());
                                                                        break;
                                                                    case DRAVIBEX_TRAP_POWER_STATUS_CHANGE:
                                                                        buf =
                                                                              trapText[specific] +
                                                                              "rack " + index + " power = " + lookup(powerStatus, p.toInt());
                                                                        break;
                                                                    default:
                                                                        buf =
                                                                              "Unknown Specific Trap " + specific + ", var=" + y.toString() + ", val=" + p.toString();
                                                                        break;
                                                                    }
                                                                } else {
                                                                    buf =
                          "Specific Trap " + specific + ", var=" + y.toString() + ", val=" + p.
                    toString();
                                                                }
                                                                // Only a fully validated trap reaches this prefix,
                                                                // giving lines such as "<address>: Switch port
                                                                // change: switch 3 pos = B".
                                                                buf = ipSource + ": " + buf;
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
                }
            }
        }
        return buf;
    }

    /**
     * Maps a small integer to its table text and falls back to the number itself when it is out of
     * range; for example, lookup(abx, 2) gives "B" and lookup(abx, 9) gives "9".
     */
    private static String lookup(String[] table, int i) {
        if (i < 0 || i >= table.length) {
            return String.valueOf(i);
        }
        return table[i];
    }

    // Trap categories supported in this SNMP Manager Application.
    private final static int DRAVIBEX_TRAP_RACK_KEY_LOCK_CHANGE = 1;

    /**
     * These codes are the specific-trap numbers matched in the switch cases and are also the
     * indexes into trapText.
     */
    private final static int DRAVIBEX_TRAP_RACK_GANG_SWITCH_CHANGE = 2;

    private final static int DRAVIBEX_TRAP_SWITCH_CARD_CHANGE = 3;

    private final static int DRAVIBEX_TRAP_SWITCH_PORT_CHANGE = 4;

    private final static int DRAVIBEX_TRAP_SWITCH_PORT_ERROR = 5;

    private final static int DRAVIBEX_TRAP_SYSTEM_GANG_SWITCH_CHANGE = 6;

    private final static int DRAVIBEX_TRAP_POWER_STATUS_CHANGE = 7;

    // Strings to describe DRAVIBEX_TRAP_SPECIFIC event messages.
    private static String[] trapText = { "", "Rack key lock change: ", "Rack gang switch change: ", "Switch card change: ", "Switch port change: ", "Switch port error: ", "System gang switch change: ", "Rack power status change: " };

    /**
     * Indexed by the binding value of key lock traps: 1 prints ON, 2 prints OFF, and out-of-range
     * values print as numbers through lookup.
     */
    private static String[] onOff = { "", "ON", "OFF" };

    /**
     * Position names indexed by the binding value, with 1 to 4 giving A, B, X and NA.
     */
    private static String[] abx = { "", "A", "B", "X", "NA" };

    /**
     * Unlike the other tables, index 0 has its own text, so a power value of 0 prints "Not
     * Available".
     */
    private static String[] powerStatus = { "Not Available", "One Supply", "Two Supplies", "One Supply Down", "External Supply" };

    /**
     * Prefix that a binding name must begin with before its specific code is decoded through the
     * tables above.
     */
    private static final Asn1Object dravibex = new Asn1Object(new ObjectIdentifier("dravibex 1"));

    /**
     * Receive buffer reused for every datagram; run copies out only the received length before
     * parsing.
     */
    private byte[] rxBuf = new byte[500];

    /**
     * Off by default; when on, run and evaluate print progress, exceptions and rejected senders to
     * standard output.
     */
    private boolean diag = false;

    private JTextArea ta;

    /**
     * Cleared only by endRun; the loop tests it after each datagram or failure, and run before
     * each receive.
     */
    private volatile boolean alive = true;

    private DatagramPacket rx;

    /**
     * Kept in a field so endRun can close it from another thread to interrupt a blocked receive.
     */
    private volatile DatagramSocket socket;

    private Application caller;

    private boolean trapUpdateStatusOnTrap = false;

    private boolean trapUpdateSwitchDisplayOnTrap = false;

    private boolean trapFilter = false;

    private InetAddress host;
}
