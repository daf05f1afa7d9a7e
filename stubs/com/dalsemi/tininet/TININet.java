/*
 * Stand-in for the TINI runtime's network settings: it keeps the addresses it is given, as the
 * board would take them; this machine's own interfaces are left alone.
 */
package com.dalsemi.tininet;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class TININet {
    private static Hashtable addresses = new Hashtable();
    private static Hashtable masks = new Hashtable();

    public static boolean setIPAddress(String iface, String address) {
        addresses.put(iface, address);
        return true;
    }

    public static boolean setSubnetMask(String iface, String mask) {
        masks.put(iface, mask);
        return true;
    }

    /** Fills b with eth0's address, or zeros while it has none. */
    public static void getIPAddress(byte[] b) {
        StringTokenizer st = new StringTokenizer((String) addresses.getOrDefault("eth0", "0.0.0.0"), ".");
        for (int i = 0; i < b.length && st.hasMoreTokens(); i++) {
            b[i] = (byte) Integer.parseInt(st.nextToken());
        }
    }
}
