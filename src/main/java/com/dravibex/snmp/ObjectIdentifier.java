package com.dravibex.snmp;

/**
 * An object identifier in its text form, such as "dravibex 1.4.1", "system 3.0" or
 * "dravibex.1.6.7.1.2.5"; "" is the wildcard. Asn1Object splits it on " .," to encode it.
 */
public class ObjectIdentifier
{
   private String oid;

   public ObjectIdentifier (String s) {
      oid = s;
   }

   public String toString () {
      return oid;
   }
}
