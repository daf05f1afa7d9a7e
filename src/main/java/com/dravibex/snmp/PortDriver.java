/*
 * Carries length-prefixed frames between the SNMP side and a serial link whose streams are stored
 * in static fields, so every instance and static method shares them and each new PortDriver
 * replaces them. A frame's second byte is the count of bytes that follow, so its full length is
 * that byte plus 2. send and receive are called directly for request and answer, while run, as a
 * thread, keeps calling get to collect frames. get hands frames whose first byte has high nibble
 * 0xb0, or that start with the sysGang prefix, to Traps threads and every other frame to
 * CardDriver.setBuf. Partial frames are dropped after 100 ms with no new bytes.
 */
package com.dravibex.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * PortDriver provides the interface between the Snmp protocol and the
 * serial port. It does not support XON-XOFF, ACK-NAK, or other enhancements
 * of a "plain vanilla" protocol.
 */
public class PortDriver extends Thread {

    private static InputStream in;
    private static OutputStream out;
    private static OutputStream err;
    /**
     * Assembly buffer for get; after one frame is copied out it may still hold the start of the
     * next one.
     */
    private static byte[] buf = new byte[100];
    /**
     * Scratch target for flush, and in get the last frame received, replaced by a new array per
     * frame.
     */
    private static byte[] rx = new byte[100];
    /**
     * These prefixes are only compared byte by byte against frames; sysGangTrap is one shared
     * array whose index 9 send overwrites before handing it to Traps.
     */
    private static byte[] sysGang = {(byte) 0xa3, 8, 6, 3, 4, 1, 0, 2, 1};
    private static byte[] sysGang2 = {(byte) 0xa3, 7, 6, 2, 4, 1, 2, 1};
    private static byte[] sysGangTrap = {(byte) 0xb6, 8, 6, 3, 4, 1, 0, 2, 1, 0};

    public PortDriver(InputStream in, OutputStream out, OutputStream err) {
        PortDriver.in = in;
        PortDriver.out = out;
        PortDriver.err = err;
        System.out.println("PortDriver constructor");
    }

    /**
     * does nothing
     */
    public static void open() {
        return;
    }

    /**
     * does nothing
     */
    public static void close() {
        return;
    }

    /**
     * empties the input port
     */
    public static void flush() {
        try {
            // Discards everything already buffered so the next receive cannot pick up bytes from
            // before this request.
            while (in.available() != 0) {
                in.read(rx);
            }
        } catch (IOException e) {
            Appl.logError("PortDriver.flush: " + e);
        }
    }

    /**
     * sends a byte[] to the serial port
     */
    public static void send(byte[] b) {
        // The length picks where the value byte sits: a 10-byte frame matching sysGang supplies
        // b[9], a 9-byte frame matching sysGang2 supplies b[8]; either lands in index 9 of the
        // trap frame.
        if (isSysGangSwitch(b) && b.length == 10) {
            // report the gang switch as a trap
            sysGangTrap[9] = b[9];
            new Traps(sysGangTrap).start();
        } else if (isSysGangSwitch2(b) && b.length == 9) {
            // report the gang switch as a trap
            sysGangTrap[9] = b[8];
            new Traps(sysGangTrap).start();
        }
        try {
            flush();
            // Send time for the diagnostic timestamps that Snmp prints relative to Appl.ts0.
            Appl.ts8 = System.currentTimeMillis();
            out.write(b);
        } catch (IOException e) {
            Appl.logError("PortDriver.send: " + e);
        }
        return;
    }

    /**
     * reads one frame into b and returns its length, or 0 on timeout.
     * @param b byte[]
     */
    public static int receive(byte[] b) {
        try {
            long st = System.currentTimeMillis();
            while (true) {
                // Waits for at least 5 bytes before reading, returning 0 if they do not arrive
                // within 100 ms.
                if (in.available() >= 5) {
                    break;
                }
                if (System.currentTimeMillis() - st > 100L) {
                    System.out.println("timeout 1: in.available(): " + in.available());
                    return 0;
                }
            }
            if (Appl.diag()) {
                Asn1Object.printByteArray("starting b=", b);
            }
            if (Appl.diag()) {
                System.out.println("available: " + in.available());
            }
            // One read may return part of the frame; pos counts the bytes held so far.
            int pos = in.read(b);
            if (Appl.diag()) {
                System.out.println("read: " + pos);
            }
            st = System.currentTimeMillis();
            int av = in.available();
            if (Appl.diag()) {
                Asn1Object.printByteArray("1st b=", b);
            }
            // second byte holds the length of the rest of the frame
            int len = b[1] & 0xff;
            if (len + 2 > b.length) {
                System.out.println("frame length out of range: " + len);
                return 0;
            }
            // st is reset after each successful read, so the 100 ms limit applies to silence
            // between bytes, not to the whole frame.
            while (pos < len + 2) {
                if (System.currentTimeMillis() - st > 100L) {
                    System.out.println("timeout 2: av, st, in.available(): " + av + " " + st + " " + in.available() + " " + System.currentTimeMillis());
                    Asn1Object.printByteArray("b=", b);
                    return 0;
                }
                if (Appl.diag()) {
                    System.out.println("av, st, in.available(): " + av + " " + st + " " + in.available() + " " + System.currentTimeMillis());
                }
                if (Appl.diag()) {
                    Asn1Object.printByteArray("b=", b);
                }
                if (in.available() != 0) {
                    // Reads are capped at the end of b; if more bytes arrived than the frame
                    // needs, pos ends above len + 2 and that value is returned.
                    pos += in.read(b, pos, b.length - pos);
                    st = System.currentTimeMillis();
                }
            }
            if (Appl.diag()) {
                System.out.println("returning: " + pos);
            }
            return pos;
        } catch (IOException e) {
            Appl.logError("PortDriver.receive: " + e);
            return 0;
        }
    }

    @Override
    public void run() {
        // i is the count of bytes already in buf, carried between calls so a frame start kept by
        // get is completed on the next call.
        int i = 0;
        System.out.println("PortDriver.start()");
        while (true) {
            i = get(i);
        }
    }

    public int get(int index) {
        try {
            long st;
            // With an empty buffer, spins until any byte is available, then reads everything
            // present.
            if (index == 0) {
                while (in.available() == 0) {
                }
                index = in.read(buf);
                st = System.currentTimeMillis();
            }
            // A single byte lacks the length field, so up to 100 ms is allowed for more bytes.
            if (index == 1) {
                st = System.currentTimeMillis();
                while (true) {
                    if (in.available() != 0) {
                        index += in.read(buf, index, buf.length - index);
                        break;
                    }
                    if (System.currentTimeMillis() - st > 100L) {
                        System.out.println("timeout 1: in.available(): " + in.available());
                        return 0;
                    }
                }
            }
            // buf[1] is signed here: a length byte of 0x80 or more gives blen below 2 and the
            // frame is dropped; buf[1] = 6 gives blen 8.
            int blen = buf[1] + 2;
            if (blen < 2 || blen > buf.length) {
                System.out.println("frame length out of range: " + buf[1]);
                return 0;
            }
            // Each read attempt gets its own 100 ms limit, reset on every pass of the outer loop.
            while (index < blen) {
                st = System.currentTimeMillis();
                while (true) {
                    if (in.available() != 0) {
                        index += in.read(buf, index, buf.length - index);
                        break;
                    }
                    if (System.currentTimeMillis() - st > 100L) {
                        System.out.println("timeout 2: in.available(): " + in.available());
                        return 0;
                    }
                }
            }
            // A new array per frame, because the frame is passed on to a Traps thread or
            // CardDriver and buf is reused.
            rx = new byte[blen];
            System.arraycopy(buf, 0, rx, 0, blen);
            if (index == blen) {
                index = 0;
            } else {
                // keep the start of the next frame
                index = index - blen;
                System.arraycopy(buf, blen, buf, 0, index);
            }
            if ((byte)(rx[0] & 0xf0) == (byte) 0xb0) {
                new Traps(rx).start();
            } else if (isSysGangSwitch(rx)) {
                // A gang-switch frame is forwarded as a trap with its first byte rewritten to the
                // first byte of sysGangTrap.
                rx[0] = (byte) 0xb6;
                new Traps(rx).start();
            } else {
                CardDriver.setBuf(rx);
            }
            if (Appl.diag()) {
                Asn1Object.printByteArray("rx=", rx);
            }
        } catch (IOException e) {
            Appl.logError("PortDriver.receive. " + e);
            return 0;
        }
        return index;
    }
    
    private static boolean isSysGangSwitch(byte[] rx) {
        // Shorter arrays cannot match; only the prefix is compared, so longer frames that start
        // with it match.
        if (rx.length < sysGang.length) return false;
        for (byte i = 0; i < sysGang.length; i++) {
            if (rx[i] != sysGang[i]) return false;
        }
        return true;
    }
    
    private static boolean isSysGangSwitch2(byte[] rx) {
        if (rx.length < sysGang2.length) return false;
        for (byte i = 0; i < sysGang2.length; i++) {
            if (rx[i] != sysGang2[i]) return false;
        }
        return true;
    }
    
    public static void main(String[] args) {
        // Lists each port javax.comm reports, with its numeric port type.
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
            System.out.println(portId.getName() + ", " + portId.getPortType());
        }
        System.out.println("Done");
    }
}
