/*
 * Builds an SNMP trap from a fixed message template, fills it from the encoded event bytes given
 * to the constructor, and sends it over UDP to each configured manager address. The constructor
 * parses the template, keeps references to its PDU and first variable binding, sets version,
 * community, enterprise and agent address, and copies the event bytes. run then parses those bytes
 * on this thread, picks the trap kind from the type of the event's first element, fills the trap
 * fields and the binding, adds the uptime, composes the message and sends it. The static instance
 * counter goes up when run starts and down on every way out of run.
 */
package com.dravibex.snmp;

import com.dalsemi.tininet.TININet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Create an SNMP trap, then send it to each
 * configured manager address.
 */

public class Traps extends Thread
{
private byte[] rx, tx;
/**
 * Number of run calls under way, shared by all Traps threads; each return path in run lowers it
 * again.
 */
private static byte instance=0;

/**
 * References into the parsed template tree, so setting an element through trapPDU or trapVarBind
 * changes what trapMsg.compose later encodes.
 */
private Asn1Object trapMsg;
private Asn1Object trapPDU;
private Asn1Object trapVarBindList;
private Asn1Object trapVarBind;

public Traps()
{
System.out.println("starting traps");

}

public Traps(byte[] b)
{
// allocate the message
//sequence type length version type length ?? type length pdu ...

trapMsg = new Asn1Object(new byte[] {
	0x05, 0, 0x05, 0, // version, community
	(byte) 0xa4, 18, // pdu
	0x05, 0, // enterprise
	0x05, 0, // agent addr
	0x05, 0, // generic trap
	0x05, 0, // specific trap
	0x05, 0, // time stamp
	0x30, 6,
	0x30, 4,
	0x05, 0, 0x05, 0
	});
// Parsing builds the element tree that elementAt walks below; the indexes 2, 5 and 0 rely on the
// template's layout.
trapMsg.parse();
if (Appl.diag())
	{
	trapMsg.print();
	trapMsg.printContents();
	} // if diag
trapPDU = trapMsg.elementAt(2);
trapVarBindList = trapPDU.elementAt(5);
trapVarBind = trapVarBindList.elementAt(0);

// set standard elements
trapMsg.elementAt(0, new Asn1Object(0));
trapMsg.elementAt(1, Appl.getReadCommunityName());
trapPDU.elementAt(0, Appl.managedObjects.getValue("sysObjectID"));
// The agent address is this device's own four-byte IP from TININet, wrapped and given a different
// type before it becomes PDU element 1.
byte ip[] = new byte[4];
TININet.getIPAddress(ip);
Asn1Object ob = new Asn1Object(ip);
ob.type( (byte) 0x40);
trapPDU.elementAt(1, ob);


// The event bytes are copied here, so run works on its own array even if the caller reuses theirs.
rx = b.clone();
} // constructor

 public void run()
	{
	int i;

	instance++;
	if (Appl.diag())
		{
		Asn1Object.printByteArray("trap=", rx);
		} // if diag

	Asn1Object rxObject = new Asn1Object(rx);

	// A nonzero result means the event bytes could not be parsed; they are printed and run ends
	// without sending anything.
	int j = rxObject.parse();
	if (j != 0)
		{
		System.out.println("parse rx fails: " + j);
		Asn1Object.printByteArray("rx= ", rx);
		instance--;
		return;
		}

	// remove outer sequence
	rxObject = rxObject.elementAt(0);

	// see what kind of information we have to send
	switch(rxObject.type())
		{
		// Generic trap 0 with specific 0, and sysDescr as the single binding.
		case (byte) 0xb0: // cold boot
                        {
                        trapPDU.elementAt(2, new Asn1Object(0));
                        trapPDU.elementAt(3, new Asn1Object(0));
			trapVarBind.elementAt(0, Appl.managedObjects.getOid("sysDescr"));
			trapVarBind.elementAt(1, Appl.managedObjects.getValue("sysDescr"));
			break;
                        }

		// Generic trap 4 with specific 0, and IpRequester as the binding.
		case (byte) 0xb7: // authentication failure
			{
                        trapPDU.elementAt(2, new Asn1Object(4));
                        trapPDU.elementAt(3, new Asn1Object(0));
			trapVarBind.elementAt(0, Appl.managedObjects.getOid("IpRequester"));
			trapVarBind.elementAt(1, Appl.managedObjects.getValue("IpRequester"));
			break;
                        }

		// Any other type: the event's first element is the OID and its second is the value. The
		// generic trap is 6 and the specific trap is the low four bits of the type, so a type of
		// 0xb3 gives 3.
		default: // enterprise specific
			{
			Asn1Object oid = rxObject.elementAt(0);
			oid.longOID();
			trapVarBind.elementAt(0, oid);
			trapVarBind.elementAt(1, rxObject.elementAt(1));
			trapPDU.elementAt(2, new Asn1Object(6));
			trapPDU.elementAt(3, new Asn1Object(rxObject.type() & 0x0f));
			break;
			}
		} // switch

	// The uptime is set after the switch, so every kind of trap carries it.
	trapPDU.elementAt(4, Appl.managedObjects.getValue("sysUpTime"));

	byte str[] = trapMsg.compose();

	if (Appl.diag()) Asn1Object.printByteArray("str=",str);

	// create  a UDP message and send it
	for (i=0; i<16; i++)
		if (!Appl.getManagerIpAddress(i).equals("0.0.0.0"))
			{
			DatagramSocket socket = null;
			try
				{
				InetAddress ipAddr = InetAddress.getByName(
					Appl.getManagerIpAddress(i));
				DatagramPacket tx = new DatagramPacket(str, str.length, ipAddr, 162);
				// Sent from a free port, so traps sent at once and a manager on this host do not
				// collide on port 162.
				socket = new DatagramSocket();
				socket.send(tx);
				}
			catch (Exception e)
				{
				// The error is logged and the slots after the failing one are still sent this trap.
				Appl.logError("Traps.run: "+e);
				} // catch
			if (socket != null) socket.close();

			} // for each trap target

	// In diagnostic mode the composed bytes are parsed again and printed, as a check of what was
	// sent.
	if (Appl.diag())
		{
		Asn1Object x =  new Asn1Object(str);
		i = x.parse();
		System.out.println("parse response returns "+i);
		x.print();
		x.printContents();
		} // if diagnostic
	instance--;
	}

public static void main(String args[])
	{
	System.out.println("Traps starting");

	System.out.println("Traps main done");
	}
} // Traps
