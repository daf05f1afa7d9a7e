package com.dravibex.snmp;

import java.util.Vector;

/**
 * ManagedObjectList is a collection of zero or more ManagedObjects. It passes
 * a request to the ManagedObject whose object identifier (OID) matches it.
 */

public class ManagedObjectList {
    
    private Object[] managedObjects;

    /**
     * Constructor
     */
    public ManagedObjectList(Vector m) {
        // The elements are cast to ManagedObject when used, so the Vector must hold only
        // ManagedObjects.
        managedObjects = new Object[m.size()];
        m.copyInto(managedObjects);
    }

    /**
     * returns OID of the named ManagedObject in Asn1Object format
     */
    public Asn1Object getOid(String name) {
        // If several objects share a name, the last one wins; an unknown name returns an empty
        // Asn1Object.
        Asn1Object x = new Asn1Object();
        for (int i = 0; i < managedObjects.length; i++) {
            ManagedObject mo = (ManagedObject) managedObjects[i];
            if (mo.name().equals(name)) {
                x = mo.oid();
            }
        }
        return x;
    }
    
    /**
     * returns value of the named ManagedObject in Asn1Object format
     */
    public Asn1Object getValue(String name) {
        Asn1Object x = new Asn1Object();
        for (int i = 0; i < managedObjects.length; i++) {
            ManagedObject mo = (ManagedObject) managedObjects[i];
            if (mo.name().equals(name)) {
                x = mo.getRequest();
            }
        }
        return x;
    }
    
    /**
     * sets the bytes of the named ManagedObject; used by Snmp to save the
     * requester's address in the "IpRequester" ManagedObject
     */
    public void set(String name, byte[] b) {
        for (int i = 0; i < managedObjects.length; i++) {
            ManagedObject mo = (ManagedObject) managedObjects[i];
            if (mo.name().equals(name)) {
                mo.set(b);
            }
        }
        return;
    }
    
    /**
     * called by Snmp.process to perform the request on the ManagedObject with
     * the matching OID.
     * Returns possible error resulting from this request.
     */
    public byte doRequest(byte request, Asn1Object varBind) {
        byte ret = 0;
        // List order matters: GETNEXT moves to the next object in this order through the wildcard
        // OID that a match leaves behind.
        for (int i = 0; i < managedObjects.length; i++) {
            ManagedObject mo = (ManagedObject) managedObjects[i];
            ret = mo.doRequest(request, varBind);
            if (ret != 2) {    // anything but noSuchName ends the search
                break;
            }
        }
        return ret;
    }
    
    public void print() {
        for (int i = 0; i < managedObjects.length; i++) {
            ManagedObject mo = (ManagedObject) managedObjects[i];
            mo.print();
        }
        return;
    }

     /**
     *  testing
     */
    public static void main(String[] args) {
        System.out.println("starting");
        System.out.println("Done");
    }
}
