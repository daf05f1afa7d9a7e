package com.dravibex.server;

import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Session object to track user sessions
 * 
 */
public class Session {

    private InetAddress ipAddress;

    private long sessionId;

    private long timeToExpire;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Create a Session object
     * 
     * @param ipAddr
     *            InetAddress to apply to this session
     */
    public Session(InetAddress ipAddr) {
        ipAddress = ipAddr;
        sessionId = 0;
        timeToExpire = 0;
    }

    /**
     * Create a Session object
     * 
     * @param ipAddr
     *            String representation of IP address to apply to this session
     */
    public Session(String ipAddr) {
        try {
            ipAddress = InetAddress.getByName(ipAddr);
        } catch (Exception e1) {
            try {
                ipAddress = InetAddress.getByName("127.0.0.1"); // Default address
            } catch (Exception e2) {
                System.out.println("Session error: unable to create " + ipAddr);
            }
        }
        sessionId = 0;
        timeToExpire = 0;
    }

    /**
     * Create a Session object
     * 
     * @param ipAddr
     *            InetAddress to apply to this session
     * @param sid
     *            id to apply to this session (as set by setSessionId)
     */
    public Session(InetAddress ipAddr, long sid) {
        ipAddress = ipAddr;
        sessionId = sid;
        timeToExpire = 0;
    }

    /**
     * Accessor for session IP address
     * 
     * @return ip address
     */
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id to a random positive number, which a client cannot guess
     */
    public void setSessionId() {
        this.sessionId = random.nextLong() & Long.MAX_VALUE;
    }

    public long getTimeToExpire() {
        return timeToExpire;
    }

    /**
     * Sets the time to expire value for this session
     * 
     * @param ms
     *            the number of ms left on the session
     */
    public void setTimeToExpire(long ms) {
        timeToExpire = System.currentTimeMillis() + ms;
    }

    /**
     * Checks to see if the session is expired
     * 
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        if (System.currentTimeMillis() > timeToExpire) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object s) {
        if (this.ipAddress.equals(((Session) s).ipAddress) && this.sessionId == ((Session) s).sessionId) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String s = "( " + this.ipAddress.getHostAddress() + ", ";
        s = s + String.valueOf(this.sessionId) + ", ";
        s = s + String.valueOf(this.timeToExpire) + ")";
        return s;
    }

    /**
     * Test Code
     * 
     * @param args
     */
    public static void main(String[] args) {

        System.out.println("Done");
    }

}
