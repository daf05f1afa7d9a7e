package com.dravibex.snmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the agent once in this JVM as its README does: the switch card stand-in, App R6000 with
 * its serial ports on TCP, a terminal on the console port and the web page in /web/. Also speaks
 * to it as its users do: console lines ending in CR, and SNMP v1 datagrams to 127.0.0.1.
 */
public class Agent {
    static final int CONSOLE_PORT = 17000;
    static final int CARD_PORT = 17001;

    private static Socket console;

    public static synchronized void start() throws Exception {
        if (console != null) {
            return;
        }
        Files.createDirectories(Paths.get("/web"));
        Files.copy(Paths.get(System.getProperty("basedir"), "web", "index.html"), Paths.get("/web/index.html"),
                   StandardCopyOption.REPLACE_EXISTING);
        new File("App.ini").delete();
        System.setProperty("javax.comm.serial0", String.valueOf(CONSOLE_PORT));
        System.setProperty("javax.comm.serial1", String.valueOf(CARD_PORT));
        Thread card = new Thread(() -> {
            try {
                Class.forName("SwitchCard").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + CARD_PORT});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        card.setDaemon(true);
        card.start();
        new Thread(() -> App.main(new String[] {"R6000"})).start();

        for (int i = 0; console == null; i++) {
            try {
                console = new Socket("127.0.0.1", CONSOLE_PORT);
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        console.setSoTimeout(10000);
        readUntil("\n\r>");
        for (int i = 0; i < 100 && !webListening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean webListening() {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return Appl.managedObjects != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static String readUntil(String end) throws IOException {
        InputStream in = console.getInputStream();
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(end)) {
            sb.append((char) in.read());
        }
        return sb.toString();
    }

    /** Types a line on the console and returns the reply, without the echo, the line end after it and the next prompt. */
    public static synchronized String command(String line) throws IOException {
        console.getOutputStream().write((line + "\r").getBytes());
        String reply = readUntil("\n\r>");
        return reply.substring(line.length() + 2, reply.length() - 3);
    }

    /**
     * Sends an SNMP v1 request with one variable to 127.0.0.1 and returns the reply's PDU, or null
     * when none comes after the given number of tries.
     */
    public static Asn1Object snmp(int pduType, String community, String oid, Asn1Object value, int tries) throws IOException {
        Asn1Object msg = new Asn1Object(new byte[] {2, 1, 0, 5, 0, 0x30, 0x10, 5, 0, 2, 1, 0, 2, 1, 0, 0x30, 6, 0x30, 4, 5, 0, 5, 0});
        msg.parse();
        msg.elementAt(1, new Asn1Object(community));
        Asn1Object pdu = msg.elementAt(2);
        pdu.type((byte) pduType);
        pdu.elementAt(0, new Asn1Object(7));
        Asn1Object varBind = pdu.elementAt(3).elementAt(0);
        varBind.elementAt(0, new Asn1Object(new ObjectIdentifier(oid)));
        varBind.elementAt(1, value);
        byte[] b = msg.compose();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            for (int i = 0; i < tries; i++) {
                socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 161));
                DatagramPacket rx = new DatagramPacket(new byte[500], 500);
                try {
                    socket.receive(rx);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Asn1Object reply = new Asn1Object(rx.getData(), rx.getLength());
                reply.parse();
                return reply.elementAt(0).elementAt(2);
            }
        }
        return null;
    }

    /** The IpAddress value for a dotted address. */
    public static Asn1Object ipAddress(String s) throws IOException {
        Asn1Object a = new Asn1Object(InetAddress.getByName(s).getAddress());
        a.type((byte) 0x40);
        return a;
    }
}
