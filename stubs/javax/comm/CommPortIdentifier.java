/*
 * Stand-in for javax.comm, whose jar no registry serves. A serial port named N exists when the
 * system property javax.comm.N holds a TCP port number: the port is then a listener on 127.0.0.1
 * at that number, and whoever connects to it is the device at the other end of the cable.
 */
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private String name;
    private int tcpPort;

    private CommPortIdentifier(String name, int tcpPort) {
        this.name = name;
        this.tcpPort = tcpPort;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        try {
            return new CommPortIdentifier(name, Integer.parseInt(System.getProperty("javax.comm." + name)));
        } catch (NumberFormatException e) {
            throw new NoSuchPortException(name);
        }
    }

    /** Lists the ports that the javax.comm.* system properties configure. */
    public static Enumeration getPortIdentifiers() {
        Vector v = new Vector();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("javax.comm.")) {
                try {
                    v.addElement(getPortIdentifier(key.substring(11)));
                } catch (NoSuchPortException e) {
                    // not a port number: no such port
                }
            }
        }
        return v.elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /** Starts listening and waits for the first peer; the owner and timeout are not used. */
    public SerialPort open(String owner, int timeout) throws IOException {
        return new SerialPort(tcpPort);
    }
}
