/*
 * Talks to a network switch over SNMP on UDP port 161 and turns its replies into strings that
 * callers can read or display. The object holds the target address, the community names, the
 * switch model and the current rack. It builds model-specific OID strings from these. A request
 * writes OIDs and values into one of two prebuilt message trees, one with a single variable
 * binding and one with three, then stamps the PDU type, request ID and community. sendGuts sends
 * the composed bytes, waits for one reply, checks it and returns 0 or an error code. The
 * rack-level OID helpers read the rack field, so the rack must be set before the OID is built. The
 * request methods share the templates and reply fields, which is why they are synchronized.
 */
package lorlelio;

import com.dravibex.snmp.Asn1Object;
import com.dravibex.snmp.ObjectIdentifier;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Each instance serves one target address at a time and keeps the outcome of the last exchange in
 * sendResult, savedPacket and rxVarBind.
 */
public class R1000
{
      // class ivars
      private InetAddress   ipAddress;

      /**
       * Get and get-next requests carry readCommunityName, and set requests carry
       * writeCommunityName. The getters wrap the stored value in a new Asn1Object before it is
       * placed into a message.
       */
      private Asn1Object    readCommunityName  = new Asn1Object("public");
      private Asn1Object    writeCommunityName = new Asn1Object("private");

      // stuff needed for sending requests
      private Asn1Object msg, pdu, requestID, ErrorStatus, ErrorIndex, varBindList, varBind, oid, value;

      // stuff needed for processing replies
      private Asn1Object rxVarBind;

      // stuff needed for three-variable send/get
      private Asn1Object msg3, pdu3, varBindList3, varBind1, varBind2, varBind3;
      /**
       * Holds the outer SEQUENCE of the last reply that parsed. It is assigned before the field
       * checks, so it can hold a reply that then failed with codes 4 to 13. It stays null until
       * the first reply parses.
       */
      public Asn1Object savedPacket;

      /**
       * Each request takes the current value as its request ID and then increments it. The ID in
       * the reply is checked only for being an integer and is never compared with this value.
       */
      private int requestInstance = 1;

      /**
       * The single 500-byte receive buffer is reused by every sendGuts call; str holds the bytes
       * last composed for sending.
       */
      private byte[] str, rxBuf = new byte[500];

      // tx socket ivars
      private InetAddress ipAddr;
      private DatagramPacket tx, rx;
      private DatagramSocket socket;
      private int sendResult;
      /**
       * snmpTimeout is in milliseconds and is passed to setSoTimeout. In send(), snmpRetries is
       * the total number of attempts, so 1 means a single attempt, and 0 makes send() return -1
       * without sending.
       */
      private int snmpTimeout = 500;
      private int snmpRetries = 1;
      /**
       * Index into the name table in getSwitchModel: 0 to 3 for known models, 4 for an
       * unrecognised name.
       */
      private int switchModel = 2; // R6000
      /**
       * Appended to the rack-level OIDs when the model is neither R1000 nor D1000.
       */
      private int rack = 1;

      private boolean diag = false;

      // class ivar
      Application caller;

      // class constant
      private static final Asn1Object Asn1Null = new Asn1Object();

      //----------------------------------------------------------------------------------------------------------------
      //
      public R1000(Application caller)
      {
            super();
            this.caller = caller;

            // Template for the single-binding message, parsed once into a tree. Every NULL element
            // here is a placeholder that each request overwrites through elementAt(index, value)
            // before composing. That covers the community, the request ID, the OID and the value.
            byte[] b = new byte[] { 
            // message
                        // version
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"

                        // community
                        0x05, // NULL
                        0x00, // length

                        // PDU
                        0x30, // sequence
                        0x10, // length
                        0x05, // NULL
                        0x00, // length
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"

                        // VarBindList
                        0x30, // sequence
                        0x06, // length

                        // VarBind
                        0x30, // sequence
                        0x04, // length

                        // OID
                        0x05, // NULL
                        0x00, // length

                        // value
                        0x05, // NULL
                        0x00, // length
            };

            // parse() builds the child elements from the bytes, and the elementAt lookups below
            // depend on it. The PDU is element 2, after version and community. The VarBindList is
            // PDU element 3, after request ID, error status and error index.
            msg = new Asn1Object(b);
            msg.parse();
            pdu = msg.elementAt(2);
            varBindList = pdu.elementAt(3);
            varBind = varBindList.elementAt(0);

            // Same layout as the first template but with three VarBinds, used by setByOid3 and
            // getByOid3.
            b = new byte[] { 
            // message
                        // version
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"

                        // community
                        0x05, // NULL
                        0x00, // length

                        // PDU
                        0x30, // sequence
                        0x1c, // length
                        0x05, // NULL
                        0x00, // length
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"
                        0x02, // int
                        0x01, // length
                        0x00, // value "0"

                        // VarBindList
                        0x30, // sequence
                        0x12, // length

                        // VarBind
                        0x30, // sequence
                        0x04, // length

                        // OID
                        0x05, // NULL
                        0x00, // length

                        // value
                        0x05, // NULL
                        0x00, // length

                        // VarBind
                        0x30, // sequence
                        0x04, // length

                        // OID
                        0x05, // NULL
                        0x00, // length

                        // value
                        0x05, // NULL
                        0x00, // length

                        // VarBind
                        0x30, // sequence
                        0x04, // length

                        // OID
                        0x05, // NULL
                        0x00, // length

                        // value
                        0x05, // NULL
                        0x00, // length

            };

            msg3 = new Asn1Object(b);
            msg3.parse();
            pdu3 = msg3.elementAt(2);
            varBindList3 = pdu3.elementAt(3);
            varBind1 = varBindList3.elementAt(0);
            varBind2 = varBindList3.elementAt(1);
            varBind3 = varBindList3.elementAt(2);
      }

      public void diagOn()
      {
            diag = true;
      }

      public void diagOff()
      {
            diag = false;
      }

      public void setReadCommunityName(String s)
      {
            // Replaces the stored name. The next request picks it up, because each request
            // re-reads the name through the getter.
            readCommunityName = new Asn1Object(s);
      }

      public Asn1Object getReadCommunityName()
      {
            return new Asn1Object(readCommunityName);
      }

      public void setWriteCommunityName(String s)
      {
            writeCommunityName = new Asn1Object(s);
      }

      public Asn1Object getWriteCommunityName()
      {
            return new Asn1Object(writeCommunityName);
      }

      /**
       * A name that cannot be resolved leaves ipAddress null instead of throwing.
       */
      public void setIpAddress(String s)
      {
            try
            {
                  ipAddress = InetAddress.getByName(s);
            }
            catch (Exception e)
            {
                  ipAddress = null;
            }
      }

      public void setIpAddress(InetAddress s)
      {
            ipAddress = s;
      }

      public String getIpAddress()
      {
            return ipAddress.getHostAddress();
      }

      /**
       * The match is exact and case-sensitive, so for example "r1000" or "R1000 " stores 4.
       */
      public void setSwitchModel(String s)
      {
            if (s.equals("R1000"))
            {
                  switchModel = 0;
            }
            else if (s.equals("R5000"))
            {
                  switchModel = 1;
            }
            else if (s.equals("R6000"))
            {
                  switchModel = 2;
            }
            else if (s.equals("D1000"))
            {
                  switchModel = 3;
            }
            else
            {
                  // invalid value
                  switchModel = 4;
            }
      }

      public String getSwitchModel()
      {
            String[] s = { "R1000", "R5000", "R6000", "D1000" };
            return s[switchModel];
      }

      private boolean isR1000()
      {
            if (switchModel == 0)
                  return true;
            return false;
      }

      private boolean isR5000()
      {
            if (switchModel == 1)
                  return true;
            return false;
      }

      private boolean isR6000()
      {
            if (switchModel == 2)
                  return true;
            return false;
      }

      private boolean isD1000()
      {
            if (switchModel == 3)
                  return true;
            return false;
      }

      public void setSnmpTimeout(int i)
      {
            snmpTimeout = i;
      }

      public int getSnmpTimeout()
      {
            return snmpTimeout;
      }

      public void setSnmpRetries(int i)
      {
            snmpRetries = i;
      }

      public int getSnmpRetries()
      {
            return snmpRetries;
      }

      public void setRack(int r)
      {
            rack = r;
      }

      //----------------------------------------- useful OID generators ------------------------------------------

      private String getRack()
      {
            return String.valueOf(rack).trim();
      }

      /**
       * R1000 and D1000 have their own OIDs, while R5000, R6000 and an unrecognised model all take
       * the else branch.
       */
      private String abSystemGangPort()
      {
            if (isR1000())
                  return "dravibex 1.6.1";
            else if (isD1000())
                  return "dravibex 1.7.1";
            else
                  return "dravibex 1.4.1";
      }

      /**
       * R1000 and D1000 ignore the rack field. Other models append it, so with rack 3 the result
       * ends in "1.4.2.1.2.3".
       */
      private String abRackGangPort()
      {
            if (isR1000())
                  return "dravibex 1.6.1";
            else if (isD1000())
                  return "dravibex 1.7.1";
            else
                  return "dravibex 1.4.2.1.2." + getRack();
      }

      private String abRackKeyStat()
      {
            if (isR1000())
                  return "dravibex 1.6.2";
            else if (isD1000())
                  return "dravibex 1.7.2";
            else
                  return "dravibex 1.4.2.1.3." + getRack();
      }

      private String abRackPowerStat()
      {
            if (isR1000())
                  return "dravibex 1.6.3";
            else if (isD1000())
                  return "dravibex 1.7.3";
            else
                  return "dravibex 1.4.2.1.4." + getRack();
      }

      private String abRackSoftwareVersion()
      {
            if (isR1000())
                  return "dravibex 1.6.4";
            else if (isD1000())
                  return "dravibex 1.7.4";
            else
                  return "dravibex 1.4.2.1.5." + getRack();
      }

      private String abRackName()
      {
            if (isR1000())
                  return "dravibex 1.6.5";
            else if (isD1000())
                  return "dravibex 1.7.5";
            else
                  return "dravibex 1.4.2.1.6." + getRack();
      }

      /**
       * There is no D1000 branch here or in abRackGroups and abRackHealth, so a D1000 gets the
       * rack-suffixed form.
       */
      private String abRackCards()
      {
            if (isR1000())
                  return "dravibex 1.6.6";
            else
                  return "dravibex 1.4.2.1.7." + getRack();
      }

      private String abRackGroups()
      {
            if (isR1000())
                  return "dravibex 1.6.7";
            else
                  return "dravibex 1.4.2.1.8." + getRack();
      }

      private String abRackHealth()
      {
            if (isR1000())
                  return "dravibex 1.6.8";
            else
                  return "dravibex 1.4.2.1.9." + getRack();
      }

      /**
       * The card number is appended for R1000 and the else branch, so card 5 ends in ".5". A D1000
       * returns the same OID for every card.
       */
      private String abSwitchPort(int i)
      {
            if (isR1000())
                  return "dravibex 1.6.7.1.2." + String.valueOf(i).trim();
            else if (isD1000())
                  return "dravibex 1.7.1"; // same OID as the system gang port
            else
                  return "dravibex 1.4.3.1.2." + String.valueOf(i).trim();
      }

      /**
       * On a D1000 only card 1 maps to the rack-name OID. Any other D1000 card falls through to
       * the rack-suffixed else form.
       */
      private String abSwitchName(int i)
      {
            if (isR1000())
                  return "dravibex 1.6.7.1.3." + String.valueOf(i).trim();
            else if (isD1000() && i==1)
                  return "dravibex 1.7.5"; // same OID as the rack name
            else
                  return "dravibex 1.4.3.1.4." + String.valueOf(i).trim();
      }

      // utility used when assigning value for OID tag in SNMP message
      private Asn1Object oidOf(String s)
      {
            // The string is turned into an ObjectIdentifier and then wrapped so it can sit in a
            // VarBind's OID slot.
            return new Asn1Object(new ObjectIdentifier(s));
      }

      //----------------------------------------------------------------------------------------------------------------
      // API for use by outsiders who do not want to be bothered with parsing OIDs

      public void setSystem(int state)
      {
            setByOid(abSystemGangPort(), state);
      }

      public void setRack(int r, int state)
      {
            // The rack must be stored before abRackGangPort runs, because that helper reads the
            // rack field.
            setRack(r);
            setByOid(abRackGangPort(), state);
      }

      //----------------------------------------------------------------------------------------------------------------
      // base level set/get operations

      public synchronized void setByOid(String o, int state)
      {
            // Overwrites the OID and value slots of the single shared VarBind. The outcome is kept
            // in sendResult rather than returned. The three overloads differ only in how the value
            // is wrapped.
            varBind.elementAt(0, oidOf(o));
            varBind.elementAt(1, new Asn1Object(state));
            pdu.type((byte) -93); // SetRequest
            pdu.elementAt(0, new Asn1Object(requestInstance++));
            msg.elementAt(1, getWriteCommunityName());
            sendResult = send();
      }

      public synchronized void setByOid(String o, String s)
      {
            varBind.elementAt(0, oidOf(o));
            varBind.elementAt(1, new Asn1Object(s));
            pdu.type((byte) -93); // SetRequest
            pdu.elementAt(0, new Asn1Object(requestInstance++));
            msg.elementAt(1, getWriteCommunityName());
            sendResult = send();

      }

      public synchronized void setByOid(String o, Asn1Object val)
      {
            varBind.elementAt(0, oidOf(o));
            varBind.elementAt(1, val);
            pdu.type((byte) -93); // SetRequest
            pdu.elementAt(0, new Asn1Object(requestInstance++));
            msg.elementAt(1, getWriteCommunityName());
            sendResult = send();

      }

      /**
       * Fills all three bindings of the three-binding template. On a nonzero result it prints the
       * code and dumps the last parsed reply.
       */
      public synchronized void setByOid3(String o1, Asn1Object a1, String o2, Asn1Object a2, String o3, Asn1Object a3)
      {
            varBind1.elementAt(0, oidOf(o1));
            varBind1.elementAt(1, a1);

            varBind2.elementAt(0, oidOf(o2));
            varBind2.elementAt(1, a2);

            varBind3.elementAt(0, oidOf(o3));
            varBind3.elementAt(1, a3);

            pdu3.type((byte) -93); // SetRequest
            pdu3.elementAt(0, new Asn1Object(requestInstance++));
            msg3.elementAt(1, getWriteCommunityName());

            // send3 makes a single attempt with no retry loop and no busy cursor.
            if ((sendResult = send3()) != 0)
            {
                  System.out.println("result of send() " + sendResult);
                  // no reply may have been parsed yet
                  if (savedPacket != null)
                        savedPacket.printContents();
            }
      }

      /**
       * Any nonzero code becomes "no response", so a timeout (2) and an agent error status (for
       * example 200) look the same. On success the value comes from the first binding of the
       * reply.
       */
      public synchronized String getByOid(String o /* -ect-id */)
      {
            varBind.elementAt(0, oidOf(o));
            varBind.elementAt(1, Asn1Null);
            pdu.type((byte) -96); // GetRequest
            pdu.elementAt(0, new Asn1Object(requestInstance++));
            msg.elementAt(1, getReadCommunityName());
            sendResult = send();
            if (sendResult != 0)
                  return "no response";
            // a NULL value reads as an empty string
            if (rxVarBind.elementAt(1).type() == 5)
                  return "";
            return rxVarBind.elementAt(1).toString();
      }

      /**
       * Only the first binding's value is returned, even though three OIDs are queried.
       */
      public synchronized String getByOid3(String o1, String o2, String o3)
      {
            varBind1.elementAt(0, oidOf(o1));
            varBind1.elementAt(1, Asn1Null);

            varBind2.elementAt(0, oidOf(o2));
            varBind2.elementAt(1, Asn1Null);

            varBind3.elementAt(0, oidOf(o3));
            varBind3.elementAt(1, Asn1Null);

            pdu3.type((byte) -96); // GetRequest
            pdu3.elementAt(0, new Asn1Object(requestInstance++));
            msg3.elementAt(1, getReadCommunityName());

            if ((sendResult = send3()) != 0)
            {
                  System.out.println("result of send() " + sendResult);
                  return "failed";
            }

            return rxVarBind.elementAt(1).toString();
      }

      /**
       * Same as getByOid except for the request type. Failure returns "failed", and a NULL value
       * is converted with toString rather than mapped to "".
       */
      public synchronized String getNextByOid(String o /* -ect-id */)
      {
            varBind.elementAt(0, oidOf(o));
            varBind.elementAt(1, Asn1Null);
            pdu.type((byte) -95); // GetNextRequest
            pdu.elementAt(0, new Asn1Object(requestInstance++));
            msg.elementAt(1, getReadCommunityName());

            if ((sendResult = send()) != 0)
                  return "failed";

            return rxVarBind.elementAt(1).toString();
      }

      //----------------------------------------------------------------------------------------------------------------
      // get operations that do more error handling than base-level ones above

      public String getSysDescr()
      {
            // Plain pass-through, so a failure comes back as the string "no response".
            return (getByOid("system 3.0"));
      }

      /**
       * A failed query becomes sixteen X characters, the same shape as the failure result of
       * getRackCards.
       */
      public String getSystemGangPort()
      {
            String s = getByOid(abSystemGangPort());
            if (s.equals("no response"))
                  s = "XXXXXXXXXXXXXXXX";
            return s;
      }

      /**
       * On a D1000 the rack number is ignored and the system gang port is read instead. In both
       * branches "1" maps to A, "2" to B, and anything else becomes X, including "no response".
       */
      public String getRackGangPort(int r)
      {
            String s;
            if (isD1000())
            {
                  s = getByOid(abSystemGangPort());
                  if (s.equals("1"))
                        s = "A";
                  else if (s.equals("2"))
                        s = "B";
                  else
                        s = "X";
                  return s;
            }
            setRack(r);
            s = getByOid(abRackGangPort());
            if (s.equals("1"))
                  s = "A";
            else if (s.equals("2"))
                  s = "B";
            else
                  s = "X";
            return s;
      }

      /**
       * On a D1000 a sixteen-character string is built from the system gang port, with only the
       * first position filled. Other models return the raw reply, with sixteen X characters on
       * failure.
       */
      public String getRackCards(int r)
      {
            String s;
            if (isD1000())
            {
                  s = getByOid(abSystemGangPort()); // get system gang port
                  if (s.equals("1"))
                        s = "AXXXXXXXXXXXXXXX"; // 16 card positions, only the first is filled
                  else if (s.equals("2"))
                        s = "BXXXXXXXXXXXXXXX";
                  else
                        s = "XXXXXXXXXXXXXXXX";
                  return s;
            }
            setRack(r);
            s = getByOid(abRackCards());
            if (s.equals("no response"))
                  return "XXXXXXXXXXXXXXXX";
            return s;
      }

      /**
       * Returns the raw reply string, including "no response" on failure.
       */
      public String getCard(int card)
      {
            return getByOid(abSwitchPort(card));
      }

      public String getCardName(int card)
      {
            return getByOid(abSwitchName(card));
      }

      public String getRackName(int r)
      {
            setRack(r);
            return getByOid(abRackName());
      }

      /**
       * Only an R6000 is queried. Every other model gets "skipped" without any network traffic.
       */
      public String getRackHealth(int r)
      {
            String s;
            if (isR6000())
            {
                  setRack(r);
                  s = getByOid(abRackHealth());
            }
            else
            {
                  s = "skipped";
            }
            return s;
      }

      /**
       * The integer that Application.intOf yields from the reply is used as a 1-based index. For
       * example, "2" gives index 1, which is OFF. Values outside 1 to 2, including the result for
       * "no response", give "invalid response".
       */
      public String getRackKeyStat(int r)
      {
            String[] o = { "ON", "OFF" };
            int i;
            setRack(r);
            String s = getByOid(abRackKeyStat());
            i = Application.intOf(s);
            if (i < 1 || i > 2)
                  return "invalid response";
            return o[i - 1];
      }

      /**
       * Same 1-based lookup over four entries. For example, "3" gives index 2, which is "One
       * Supply Down".
       */
      public String getRackPowerStat(int r)
      {
            String[] o = { "One Supply", "Two Supplies", "One Supply Down", "External Supply" };
            int i;
            setRack(r);
            String s = getByOid(abRackPowerStat());
            i = Application.intOf(s);
            if (i < 1 || i > 4)
                  return "invalid response";
            return o[i - 1];
      }

      public String getRackSoftwareVersion(int r)
      {
            setRack(r);
            return getByOid(abRackSoftwareVersion());
      }

      /**
       * Like getRackHealth, only an R6000 is queried and every other model returns "skipped".
       */
      public String getRackGroups(int r)
      {
            String s;
            if (isR6000())
            {
                  setRack(r);
                  s = getByOid(abRackGroups());
            }
            else
            {
                  s = "skipped";
            }
            return s;
      }

      //---------------------------------------------------------------------

      public String getTraps(int r)
      {
            // getTraps, getIpRequester and getSnmpSoftwareRevision all read the rack-name OID for
            // the given rack.
            setRack(r);
            return getByOid(abRackName());
      }

      public String getIpRequester(int r)
      {
            setRack(r);
            return getByOid(abRackName());
      }

      public String getSnmpSoftwareRevision(int r)
      {
            setRack(r);
            return getByOid(abRackName());
      }

      //--------------------------------------------------------------

      public void setRackName(int r, String name)
      {
            // Storing the rack first matters because abRackName reads it. The same order applies
            // to setRackGroups.
            setRack(r);
            setByOid(abRackName(), name);
      }

      public void setRackGroups(int r, String s)
      {
            setRack(r);
            setByOid(abRackGroups(), s);
      }

      public void setCard(int card, int state)
      {
            // For a D1000 every card number writes the same OID, because abSwitchPort ignores the
            // card there.
            setByOid(abSwitchPort(card), state);
      }

      public void setCardName(int card, String s)
      {
            setByOid(abSwitchName(card), s);
      }

      //----------------------------------------------------------------------------------------------------------------
      // UDP TX/RX operations

      public int send3()
      {
            // Composes the three-binding template and calls sendGuts once. Unlike send(), it has
            // no diagnostics and no busy cursor.
            str = msg3.compose();
            return sendGuts();
      }

      // send full ASN1 SNMP packet to the switch and get/parse ASN1 reply packet from same
      public int send()
      {
            // Signals busy before the exchange and clears it at the end. Every path through this
            // method reaches mouseUnBusy, because sendGuts catches its own exceptions.
            caller.mouseBusy();

            str = msg.compose();
            if (diag)
            {
                  Asn1Object.printByteArray("send str=", str);
                  Asn1Object t = new Asn1Object(str);
                  t.parse();
                  t.printContents();
            }

            int result = -1;
            // The loop stops at the first 0. For example, with snmpRetries 3, a timeout (2)
            // followed by a success makes two attempts and returns 0. If all attempts fail, the
            // last attempt's code is returned.
            for (int snmpCount = 0; (result != 0) && (snmpCount < snmpRetries); snmpCount++)
                  result = sendGuts();

            if (diag)
                  System.out.println("send = " + result);
            caller.mouseUnBusy();
            return result;
      }

      // doesn't check the community name in the reply
      public int sendGuts()
      {
            // t first holds the send time and after the receive holds the elapsed milliseconds,
            // which is printed only in diag mode.
            long t = 0;

            try
            {
                  // A fresh socket with an ephemeral local port is opened for each send and stays
                  // open to receive the reply, so a reply that comes at once is not lost.
                  tx = new DatagramPacket(str, str.length, ipAddress, 161 /* snmp port */);
                  socket = new DatagramSocket();
                  socket.send(tx);
                  t = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                  System.out.println("tx exception: " + e);
                  if (socket != null)
                        socket.close();
                  return 1;
            }

            // Receives into the shared rxBuf. The copy below takes only the rx.getLength() bytes
            // actually received.
            rx = new DatagramPacket(rxBuf, rxBuf.length);
            if (diag)
                  System.out.println("listening...");

            try
            {
                  // The reply must arrive within snmpTimeout milliseconds, otherwise this returns 2.
                  socket.setSoTimeout(snmpTimeout);
                  socket.receive(rx);
                  t = System.currentTimeMillis() - t;
                  socket.close();
            }
            catch (Exception e)
            {
                  System.out.println("rx Exception: " + e);
                  socket.close();
                  return 2;
            }

            // trim off excess in rx data
            byte[] data = new byte[rx.getLength()];
            for (short i = 0; i < data.length; i++)
                  data[i] = rxBuf[i];

            if (diag)
            {
                  System.out.println("time =" + t);
                  Asn1Object.printByteArray("udp rx=", data);
            }

            Asn1Object x = new Asn1Object(data);
            // A nonzero parse result means the bytes could not be decoded, which returns code 3.
            int i = x.parse();
            if (diag)
                  x.printContents();

            if (i != 0)
                  return 3;

            // The reply begins with one outer SEQUENCE, while the templates start directly at the
            // version. Element 0 is therefore the message with version, community and PDU.
            x = x.elementAt(0);
            savedPacket = x;

            // From here on, each failed structural check returns its own code from 4 to 13 so that
            // callers can tell which check failed.
            if (x.size() != 3) // version, community, PDU
                  return 4;

            // parse and check version
            Asn1Object y = x.elementAt(0);
            if (!y.equals(new Asn1Object(0))) // check version
                  return 5;

            // parse & verify PDU
            Asn1Object pdu = x.elementAt(2);
            if (pdu.type() != -94) // GetResponse
                  return 6;
            if (pdu.size() != 4) // requestid, errorStatus, errorindex, VarBindList
                  return 7;
            // parse and verify requestID
            y = pdu.elementAt(0);
            if (y.type() != 2) // integer
                  return 8;
            // parse & check errorStatus
            y = pdu.elementAt(1);
            if (y.type() != 2) // integer
                  return 9;
            // A nonzero error status returns error status times 100. For example, status 2 gives
            // 200, which keeps agent-reported errors apart from the local codes 1 to 13.
            if (!y.equals(new Asn1Object(0)))
                  return (y.toInt() * 100);
            // check errorIndex
            y = pdu.elementAt(2);
            if (y.type() != 2) // integer
                  return 10;
            // we now have verified the Response
            // now get the VarBindList
            y = pdu.elementAt(3);
            if (y.type() != 0x30) // VarBindList is a SEQUENCE
                  return 11;
            //
            // now processing SEQUENCE OF VarBind
            // each VarBind must hold two elements, the first an OID
            //
            for (i = 0; i < y.size(); i++)
            {
                  Asn1Object z = y.elementAt(i);
                  if (z.size() != 2)
                        return 12;
                  if (z.elementAt(0).type() != 6) // OID
                        return 13;
            }

            // Only the first binding is kept. The get methods read its element 1, the value.
            rxVarBind = y.elementAt(0);

            return 0;
      }
}
