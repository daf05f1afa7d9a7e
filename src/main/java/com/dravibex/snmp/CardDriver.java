package com.dravibex.snmp;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

public class CardDriver {
  private static Asn1Object varBind;
  private static volatile byte[] rx;

  public CardDriver() {
    varBind = new Asn1Object(new byte[]{5, 0, 5, 0});  // two NULL elements, replaced per request
    varBind.parse();
  }

  public static void setBuf(byte[] rx) {
    CardDriver.rx = rx;
  }

  /**
   * cardRequest takes as input a request type and a varBind holding an OID and a value,
   * and transmits it over the card interface. Parses the received response and returns it in the varBind
   * given as input argument.
   * @param type byte
   * @param query Asn1Object
   * @return byte 0 on response, -1 on parse error, 2 on timeout, else the low nibble of the reply type
   */
  public static byte cardRequest(byte type, Asn1Object query) {

    Appl.ts6 = System.currentTimeMillis();

    Asn1Object oid = new Asn1Object(query.elementAt(0));
    oid.shortOID();               // trim the enterprise prefix

    while (true) {
      varBind.type(type);
      varBind.elementAt(0, oid);
      varBind.elementAt(1, query.elementAt(1));
      byte[] b = varBind.compose();

      rx = new byte[1];
      rx[0] = 0;
      Appl.ts7 = System.currentTimeMillis();
      PortDriver.send(b);  // send it to the card

      // receive loop
      int rxLen = 0;                              //  return value
      long startTime = System.currentTimeMillis();
      while (rx[0] == 0) {
        if (System.currentTimeMillis() - startTime > 500) {
          System.out.println("CardDriver timeout:");
          break;
        }
      }
      Appl.ts9 = System.currentTimeMillis();
      startTime = System.currentTimeMillis() - startTime;
      if (rx[0] != 0)
        rxLen = rx.length;
      if (Appl.diag())
        System.out.println("CardDriver.receive:" + rxLen + " time: " + startTime);
      if (Appl.diag()) Asn1Object.printByteArray("rx=", rx, rxLen);
      if (rxLen > 0) {
        Asn1Object asnIn = new Asn1Object(rx, rxLen);
        int j = asnIn.parse();
        if (j != 0) {
          System.out.println("parse rx returns " + j);
          Asn1Object.printByteArray("sent ", b);
          Asn1Object.printByteArray("rx= ", rx, rxLen);
          return -1;
        }
        asnIn = asnIn.elementAt(0);
        oid = asnIn.elementAt(0);
        oid.longOID();
        query.elementAt(0, oid);
        query.elementAt(1, asnIn.elementAt(1));
        if (Appl.diag()) {
          Asn1Object.printByteArray("sent ", b);
          Asn1Object.printByteArray("rx= ", rx, rxLen);
        }
        if (asnIn.type() == (byte) 0xa2)
          return 0;
        return (byte) (asnIn.type() & 0x0f);
      } else {
        if (Appl.diag())
          Asn1Object.printByteArray("timeout, sent ", b);
        if (type != (byte) 0xa1)
          return 2;
        else {
          // retry a get-next without reply as a get on index 0
          type = (byte) 0xa0;
          oid.noIndexOID();
          oid.addZeroIndexOID();
        }
      }
    }
  }

  public static void main(String[] args) {
 Enumeration portList = CommPortIdentifier.getPortIdentifiers();
 while (portList.hasMoreElements()) {
   CommPortIdentifier portId= (CommPortIdentifier) portList.nextElement();
   System.out.println(portId.getName() + ", " + portId.getPortType());
 }

    System.out.println("Done");
  }
}
