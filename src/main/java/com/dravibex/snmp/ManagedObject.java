package com.dravibex.snmp;

/**
 * ManagedObject holds the value of a single SNMP managed object, identified
 * by its name and its object identifier (OID), and performs get, get-next and
 * set requests on it.
 */

public class ManagedObject {
    
    private byte type;
    private long value;
    private byte[] bytes;
    private Asn1Object objectIdentifier;
    private String name;
    private byte access;
    private static Asn1Object wildcardOid = new Asn1Object(new ObjectIdentifier(""));
    
    /**
     * Constructor for objects without an initial string value.
     *
     * @param n     user-defined name of this Managed Object
     * @param oid   dot-decimal object identifier (OID)
     * @param t     data type
     * @param a     access level
     */
    public ManagedObject(String n, String oid, int t, int a) {
        // Type codes are the SNMP BER tags: 2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress, 65
        // Counter, 66 Gauge, 67 TimeTicks, 68 Opaque.
        name = n;
        objectIdentifier = new Asn1Object(new ObjectIdentifier(oid));
        type = (byte)t;
        access = (byte)a;
        // For TimeTicks, value holds a start time in milliseconds rather than a count, and
        // getRequest reports the elapsed time.
        if (type == 67) {   // TimeTicks: remember the start time
            value = System.currentTimeMillis();
        } else {
            value = 0;
        }
        if (type == 64) bytes = new byte[] {0, 0, 0, 0};   // IpAddress
        else bytes = new byte[0];
    }
    
    /**
     * Constructor for objects initialized from a String: an octet string takes
     * its bytes, any other type parses it as an OID.
     *
     * @param n     user-defined name of this Managed Object
     * @param oid   dot-decimal object identifier (OID)
     * @param t     data type
     * @param a     access level
     * @param s     initialization String
     */
    public ManagedObject(String n, String oid, int t, int a, String s) {
        name = n;
        objectIdentifier = new Asn1Object(new ObjectIdentifier(oid));
        type = (byte)t;
        access = (byte)a;
        if (type == 67) {   // TimeTicks
            value = System.currentTimeMillis();
        } else {
            value = 0;
        }
        // Any type other than octet string treats s as a dotted OID and stores its encoded bytes.
        if (type == 4) bytes = s.getBytes();   // OCTET STRING
        else bytes = (new Asn1Object(new ObjectIdentifier(s))).getBytes();
    }
    
    public void set(long val) {
        // TimeTicks ignores the argument and restarts its clock at the current time.
        if (type == 67) value = System.currentTimeMillis();
        else value = val;
        return;
    }
    
    public void set(byte[] b) {
        bytes = b.clone();
    }
    
    public void set(String s) {
        bytes = s.getBytes();
    }
    
    public void inc() {
        // Counters saturate at 4294967295, the largest unsigned 32-bit value, instead of wrapping.
        if (value < 4294967295L) value++;
        return;
    }
    
    public void dec() {
        if (value > 0) value--;
        return;
    } 
    
    public void add(long val) {
        // Only the upper bound is clamped here; a negative val can push the value below zero.
        value += val;
        if (value > 4294967295L) value = 4294967295L;
        return;
    }
    
    public void sub(long val) {
        // Only the lower bound is clamped here; a negative val can push the value past 4294967295.
        value -= val;
        if (value < 0) value = 0;
        return;
    }
    
    public long val() {
        return value;
    }
    
    public byte[] bytes() {
        return bytes.clone();
    }
    
    public String name() {
        return name;
    }
   
    public Asn1Object oid() {
        return new Asn1Object(objectIdentifier);
    }
    
    /**
     * returns the value of this Managed Object as an Asn1Object
     */
    public Asn1Object getRequest() {
        Asn1Object x;
        switch (type) {
            case 2:     // INTEGER
            case 65:    // Counter
            case 66:    // Gauge
                x = new Asn1Object(value);
                x.type(type);
                break;
            case 4:     // OCTET STRING
            case 6:     // OBJECT IDENTIFIER
            case 64:    // IpAddress
            case 68:    // Opaque
                x = new Asn1Object(bytes);
                x.type(type);
                break;
            case 67:    // TimeTicks: hundredths of a second since start
                // Elapsed milliseconds divided by 10 gives hundredths; 2500 ms after start reports
                // 250.
                x = new Asn1Object((System.currentTimeMillis() - value)/10);
                x.type(type);
                break;
            default:
                x = new Asn1Object();
                break;
        }
        return x;
    }
    
    /**
     * - sets the value of this Managed Object<br>
     * - reject if requested Asn1Object type does not match local type
     * <br>- return number representing error status
     */
    public byte setRequest(Asn1Object x) {
        // Error status 3 is badValue; types must match exactly, and no range check is made.
        if (x.type() != type) return 3;    // badValue
        switch (type) {
            case 2:
            case 65:
            case 66:
                value = x.toLong();
                break;
            case 67:
                // A SET on TimeTicks moves the start time back by the hundredths set, so later
                // reads count on from them.
                value = System.currentTimeMillis() - x.toLong() * 10;
                break;
            case 4:
            case 6:
            case 64:
            case 68:
                bytes = x.getBytes();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * called by ManagedObjectList.doRequest to perform request on this object
     * <br>parameters:<br>
     * - request: -96 = GET_REQUEST, -95 = GETNEXT_REQUEST, -93 = SET_REQUEST<br>
     * - varBind: varBind.element(0) contains the OID being requested<br>
     * - varBind: varBind.element(1) contains the value to be SET<br>
     * return values:<br>
     * - error 2 (noSuchName) if this Managed Object does not match the request
     * - other errors are generated by the access check and setRequest()
     */
    public byte doRequest(byte request, Asn1Object varBind) {
        Asn1Object oid = varBind.elementAt(0);
        // check oid for 'internal' information object
        if (oid.equals(wildcardOid)) {
            varBind.elementAt(0, objectIdentifier);
            request = -96;
        } else {
            // An OID one arc shorter than ours that is a prefix of it is treated as naming this
            // object, so GETNEXT on it returns this object.
            if (oid.length()  == objectIdentifier.length() - 1) {   // not an exact match
                if (objectIdentifier.beginsWith(oid)) { // but valid first part
                    if (request == -95) {
                        request = -96;
                    }
                    varBind.elementAt(0, objectIdentifier);
                } else return 2;
            } else if (oid.equals(objectIdentifier)) {  // a complete match
                // GETNEXT on an exact match answers noSuchName but rewrites the OID to the
                // wildcard, so the next object in the list answers it.
                if (request == -95) {
                    varBind.elementAt(0, wildcardOid);
                    return 2;
                }
            } else return 2;
        }
        switch (request) {  // if get(next) or set request is valid, do it if
                            // permitted by access, otherwise return an error code
            case -96:
                // Access bit 0 allows reads and bit 1 allows writes; 5 is genErr and 4 is
                // readOnly.
                if ((access & 1) == 0) return 5;
                varBind.elementAt(1, getRequest());
                return 0;
            case -93:
                if ((access & 2) == 0) return 4;
                else return setRequest(varBind.elementAt(1));
            default:
                return 5;
        }
    }
    
    public void print() {
        System.out.println("name:     " + name + "\n\r" +
                           "type:     " + type + "\n\r" +
                           "access:   " + access + "\n\r" +
                           "value:    " + value);
        Asn1Object.printByteArray("bytes[]:", bytes);
        System.out.println("oid:");
        objectIdentifier.print();
        return;
    }
    
    // testing ---------------------------------------------------------------------
    
    public static void main(String[] args) {
        System.out.println("starting");
        System.out.println("Done");
    }
}
