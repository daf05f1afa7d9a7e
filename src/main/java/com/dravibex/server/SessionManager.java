package com.dravibex.server;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Maintains a list of current Session objects.
 * 
 */
public class SessionManager {

    private static Vector sessionList = new Vector();

    /**
     * Renews (adds if necessary) a session. Expired sessions are purged first, then the session gets a new id and expire time
     * and is (re)added to the list.
     * 
     * @param s
     *            the session object being added
     * @param ms
     *            the number of ms the session stays valid
     * @return the sessionId assigned to the session object
     */
    public static long renew(Session s, long ms) {
        purgeList();
        sessionList.removeElement(s);
        s.setSessionId();
        s.setTimeToExpire(ms);
        sessionList.addElement(s);
        return s.getSessionId();
    }

    public static void remove(Session s) {
        sessionList.removeElement(s);
    }

    /**
     * Checks whether a session is in the list and not expired
     * 
     * @param si
     *            the session to check
     * @return true if the session is in the list and valid, false otherwise
     */
    public static boolean isValid(Session si) {
        int i = sessionList.indexOf(si);
        if (i != -1) {
            Session s = (Session) sessionList.elementAt(i);
            if (!s.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the size of the session list
     * 
     * @return the number of sessions in the list
     */
    public static int size() {
        return sessionList.size();
    }

    /**
     * Method to remove expired sessions from the sessionList.
     */
    public static void purgeList() {
        for (int i = 0; i < sessionList.size();) {
            Session s = (Session) sessionList.elementAt(i);
            if (s.isExpired()) {
                sessionList.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    public static String asString() {
        String so = "";
        Enumeration i = sessionList.elements();
        while (i.hasMoreElements()) {
            so = so + ((Session) i.nextElement()).toString() + "\n\r";
        }
        return so;
    }

    public static void print() {
        System.out.println(asString());
    }

    /**
     * Test code for SessionManager class
     * 
     * @param args
     */
    public static void main(String[] args) {

        new SessionManager();
        System.out.println("Initial contents");
        print();

        Session s1 = new Session("192.168.1.200");
        Session s2 = new Session("192.168.1.201");
        Session s3 = new Session("192.168.1.202");

        System.out.println("adding entries");
        System.out.println(renew(s1, 5000));
        System.out.println(renew(s2, 5000));
        System.out.println(renew(s3, 10000));
        print();

        System.out.println("checking valid");
        System.out.println(isValid(s1));
        System.out.println(isValid(s2));
        System.out.println(isValid(s3));

        System.out.println("sleeping ...");
        try {
            Thread.sleep(6000);
        } catch (Exception e) {
        }

        System.out.println("checking valid");
        System.out.println(isValid(s1));
        System.out.println(isValid(s2));
        System.out.println(isValid(s3));
        System.out.println(renew(s3, 5000));
        print();

        System.out.println("Done");

    }

}
