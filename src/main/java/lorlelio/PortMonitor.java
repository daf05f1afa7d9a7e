/*
 * Tracks one monitored host: its IP address or name, the switch port it belongs to, whether
 * monitoring is enabled, a running loss count and whether the host was last seen as present. Only
 * the address, port and enable flag are saved. toFile writes them as three space-separated tokens
 * in the order the String constructor reads them back. The loss count and presence flag are
 * changed by callers through their methods and start at 0 and false on every construction.
 */
package lorlelio;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class PortMonitor {

    private int     port        = 0;
    private String  ipAddress   = null;
    private boolean enable      = false;
    private int     lossCount   = 0;
    private boolean hostPresent = false;

    public PortMonitor(int switchPort, String ipAddr) {
        port = switchPort;
        ipAddress = ipAddr;
        enable = true;
    }

    public PortMonitor() {
    }

    /**
     * A line must hold exactly three tokens; any other count keeps the defaults, so the monitor
     * starts disabled with no address.
     */
    public PortMonitor(String s) {
        StringTokenizer st = new StringTokenizer(s);

        if(st.countTokens() == 3) {
            ipAddress = st.nextToken();
            port = Application.intOf(st.nextToken());
            enable = Application.boolOf(st.nextToken());
        } else {
            System.out.println("invalid PortMonitor(String) Constructor: " + s);
        }
    }

    /**
     * Returns the count after the increment, so three calls from zero return 1, 2 and then 3.
     */
    public int incrementLossCount() {
        lossCount++;
        return lossCount;
    }

    public void resetLossCount() {
        lossCount = 0;
    }

    public int getLossCount() {
        return lossCount;
    }

    public String toString() {
        String s = "Port " + port + ": ";

        try {
            // getByName may look the name up on the network; its text joins host name and address
            // with a slash, and any failure shows 'invalid address' instead.
            s = s + InetAddress.getByName(ipAddress);
        } catch(Exception e) {
            s = s + "invalid address";
        }

        if(isEnabled()) {
            s = s + " enabled, ";

            if(isHostPresent()) {
                s = s + "host present";
            } else {
                s = s + "host not present";
            }
        } else {
            s = s + " disabled";
        }

        return s;
    }

    public String toFile() {
        String s = ipAddress + " " + String.valueOf(port) + " " +
                   String.valueOf(enable);

        return s;
    }

    public int getPort() {
        return port;
    }

    public int setPort(String p) {
        return setPort(Application.intOf(p));
    }

    public int setPort(int p) {
        // Uses the same 1 to 4080 range as a port event in GangEvent; rejected values leave the
        // port unchanged.
        if((p > 0) && (p < 4081)) {
            port = p;
            return 0;
        }

        return 1;
    }

    public boolean isEnabled() {
        return enable;
    }

    public void enable() {
        enable = true;
    }

    public void disable() {
        enable = false;
    }

    public void setHostPresent(boolean state) {
        hostPresent = state;
    }

    public boolean isHostPresent() {
        return hostPresent;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int setIpAddress(String s) {
        try {
            // resolving validates the address before it is stored
            InetAddress.getByName(s);
            // The string is stored as given, not the resolved address, so a host name stays a
            // name.
            ipAddress = s;
            return 0;
        } catch(Exception e) {
            System.out.println("getByName exception " + e);

            return 1;
        }
    }

}
