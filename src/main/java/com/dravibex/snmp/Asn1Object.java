/*
 * Encodes and decodes SNMP-style type-length-value records. Constructors build integer, octet
 * string, OID and SEQUENCE objects from Java values or raw bytes. parse splits a constructed
 * object's bytes into a Vector of child objects, recursively. compose serialises either the raw
 * bytes or, once parsed, the children back into a byte array. The index field is a cursor shared
 * by parse, parseOne and getLength while reading and by setLength and compose while writing, so
 * calls on one instance must not interleave.
 */
package com.dravibex.snmp;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Asn1Object {

  private byte   type = 5;           // type of this object, 4 = octet string, 5 = null, 
                                     //  48 = SEQUENCE,2 = INTEGER,6 = OID
  private int    length = 0;         // length of content
  private byte[] bytes = new byte[0];// content as a byte array
  /**
   * Null until parse succeeds on a constructed type. When it is non-null, compose and
   * printContents use it instead of bytes, and a failed parse sets it back to null.
   */
  private Vector contents = null;    // content of SEQUENCE is a vector of type Asn1Object
  /**
   * Read position in bytes during parse, and write position in the output array during compose.
   */
  private int    index = 0;          // counter used by parse methods

  public Asn1Object() {
  }

  /**
   * Writes k big-endian into four bytes, then normalize trims redundant sign bytes: 1 becomes
   * {0x01}, -1 becomes {0xff}, and 128 becomes {0x00, 0x80}, because the 0x00 must stay to keep
   * the value positive.
   */
  public Asn1Object(int k) {
    type = 2;
    length = 4;
    bytes = new byte[length];
    bytes[3] = (byte) (k & 0xff);
    k = k >> 8;
    bytes[2] = (byte) (k & 0xff);
    k = k >> 8;
    bytes[1] = (byte) (k & 0xff);
    k = k >> 8;
    bytes[0] = (byte) (k & 0xff);
    normalize();
  }

  /**
   * Same big-endian layout over eight bytes, trimmed by normalize, so 255L ends as {0x00, 0xff}.
   */
  public Asn1Object(long k) {
    type = 2;
    length = 8;
    bytes = new byte[length];
    bytes[7] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[6] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[5] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[4] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[3] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[2] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[1] = (byte) (k & 0xffL);
    k = k >> 8;
    bytes[0] = (byte) (k & 0xffL);
    normalize();
  }

  public Asn1Object(ObjectIdentifier oid) {
    type = 6;                        // type OID
    // Each token is encoded on its own by oidElement and appended, and length is set once after
    // all tokens are joined.
    StringTokenizer st = new StringTokenizer(oid.toString(), " .,");
    while (st.hasMoreTokens()) {
      String element = st.nextToken();
      bytes = concatenateByteArray(bytes, oidElement(element));
    }
    length = bytes.length;
  }

  /**
   * Two names map to fixed encoded prefixes. Any other token must parse as an int, or
   * Integer.parseInt throws NumberFormatException, and it is encoded base-128.
   */
  private byte[] oidElement(String k) {
    if (k.equals("dravibex"))
      return new byte[] {0x2b, 6, 1, 4, 1, (byte) 0xca, 5};  // 1.3.6.1.4.1.9477
    if (k.equals("system"))
      return new byte[] {0x2b, 6, 1, 2, 1, 1};  // 1.3.6.1.2.1.1
    else {
      int i = Integer.parseInt(k);
      if (i < 0x80) {
        byte[] b = new byte[1];
        b[0] = (byte) i;
        return b;
      } else {
        // Builds the bytes from the low end. For 300, the low 7 bits give 0x2c, i becomes 2, and
        // 0x82 is prepended, giving {0x82, 0x2c} (2*128 + 44 = 300).
        byte[] b = new byte[] {(byte) (i & 0x7f)};
        while ((i >>= 7) > 0)         // 7 bits a byte, all but the last with the top bit set
          b = concatenateByteArray(new byte[] {(byte) ((i & 0x7f) + 0x80)}, b);
        return b;
      }
    }

  }

  public Asn1Object(String s) {
    type = 4;
    // String.getBytes uses the platform default charset.
    bytes = s.getBytes();
    length = bytes.length;
  }

  /**
   * The buffer is treated as the content of a SEQUENCE, so parse reads every top-level record in
   * it as one child.
   */
  public Asn1Object(byte[] b) {
    type = 48;
    length = b.length;
    bytes = b.clone();
  }

  /**
   * Copies at most l bytes. If l exceeds b.length, the tail stays zero-filled.
   */
  public Asn1Object(byte[] b, int l) {
    type = 48;
    length = l;
    bytes = new byte[length];
    if (l > b.length)
      System.arraycopy(b, 0, bytes, 0, b.length);
    else
      System.arraycopy(b, 0, bytes, 0, l);
  }

  /**
   * Only type, length and bytes are copied, and contents stays null, so the copy composes from its
   * stored bytes.
   */
  public Asn1Object(Asn1Object l) {   // copy constructor
    type = l.type;
    length = l.length;
    bytes = l.bytes.clone();
  }

  public byte type() {
    return type;
  }

  public void type(byte newType) {
    type = newType;
  }

  public int length() {
    return length;
  }

  /**
   * Returns a copy, so callers cannot change this object's content.
   */
  public byte[] getBytes() {
    return bytes.clone();
  }

  /**
   * Compares type, length and content bytes only; parsed children are not compared.
   */
  public boolean equals(Asn1Object other) {
    if (type != other.type)
      return false;
    if (length != other.length)
      return false;
    for (int i = 0; i < other.length; ++i)
      if (bytes[i] != other.bytes[i])
        return false;

    return true;
  }

  /**
   * True only for two OIDs where this one's encoded bytes start with all of other's. For example,
   * {1,2,3} begins with {1,2}.
   */
  public boolean beginsWith(Asn1Object other) {
    if (type != other.type)
      return false;
    if (type != 6)
      return false;
    if (length < other.length)
      return false;
    for (int i = 0; i < other.length; ++i)
      if (bytes[i] != other.bytes[i])
        return false;

    return true;
  }

  /**
   * Returns null before a successful parse or when i is past the last child.
   */
  public Asn1Object elementAt(int i) {  // returns elementAt element i of elements vector
    if (contents == null)
      return null;
    if (i >= contents.size())
      return null;
    return (Asn1Object) contents.elementAt(i);
  }

  /**
   * Counts the parsed children, so call it only after parse has filled contents.
   */
  public int size() {
    return contents.size();
  }

  public void elementAt(int i, Asn1Object ai) {  // set element i of elements vector
    contents.setElementAt(ai, i);
  }

  /**
   * Needs at least 8 content bytes, or new byte[length - 8] throws NegativeArraySizeException.
   */
  public void shortOID() {
    // strip the 8 byte prefix 43, 6, 1, 4, 1, ca, 5, 1
    if (type != 6)
      return;
    byte[] tmp = new byte[length - 8];
    System.arraycopy(bytes, 8, tmp, 0, length - 8);
    bytes = tmp;
    length = bytes.length;
  }

  public void longOID() {
    // prepend the 8 byte prefix 43, 6, 1, 4, 1, ca, 5, 1
    if (type != 6)
      return;
    bytes = concatenateByteArray(new byte[] {0x2b, 6, 1, 4, 1, (byte) 0xca, 5, 1}, bytes);
    length = bytes.length;
  }

  /**
   * For {1, 2, 0x82, 0x2c}: bytes[2] is negative, so length drops to 3; bytes[1] is not, so the
   * walk stops; the final decrement leaves {1, 2}.
   */
  public void noIndexOID() {  // strip last element of OID
    if (type != 6)
      return;
    length = bytes.length;
    if (length == 0)
      return;                 // OID is empty
    if (length > 1)
      while (bytes[length - 2] < 0) {  // skip leading bytes of a multi-byte last element
        if (--length < 2)
          break;
      }
    --length;                         // strip last byte
    byte[] tmp = new byte[length];
    System.arraycopy(bytes, 0, tmp, 0, tmp.length); //copy reduced array
    bytes = tmp;
    length = bytes.length;
  }

  /**
   * Appends a single 0 byte, which encodes a final sub-identifier of 0.
   */
  public void addZeroIndexOID() {
    if (type != 6)
      return;
    bytes = concatenateByteArray(bytes, new byte[] {0});
    length = bytes.length;
  }

  private void normalize() {  // remove redundant leading sign bytes
    if (type != 2)
      return;
    while (length > 1)
      if ((bytes[0] == 0 && bytes[1] >= 0) || (bytes[0] == -1 && bytes[1] < 0)) {
        for (byte j = 1; j < bytes.length; ++j)
          bytes[j - 1] = bytes[j];
        bytes[bytes.length - 1] = 0;
        --length;
      } else
        break;
    // truncate array
    byte[] bar = new byte[length];
    for (byte j = 0; j < length; ++j)
      bar[j] = bytes[j];
    bytes = bar;
  }

// parse

  public int parse() {
    // Returns 0 for success or a primitive type, 1 for a bad or out-of-bounds child, and 2 when a
    // nested parse fails.
    if (constructedType()) {
      contents = new Vector();
      // Reads consecutive records from this object's bytes until index reaches length. Each child
      // keeps its own index while it parses its own content.
      for (index = 0; index < length;) {
        Asn1Object ai = parseOne();
        if (ai == null) {
          contents = null;
          return 1;           // parse out of bounds or unknown type
        }
        contents.addElement(ai);
        if (ai.parse() != 0) {
          contents = null;
          return 2;           // nested parse failed
        }
      }
    }
    return 0;
  }

  private Asn1Object parseOne() {
    Asn1Object out = new Asn1Object();
    out.type = bytes[index++];   //type;
    out.length = getLength();    //length
    // Rejects a child longer than the bytes left. With length 10 and index 2 after the header, a
    // child length of 9 exceeds 8, so null is returned.
    if (out.length < 0 || out.length > length - index)
      return null;              // parse out of bounds
    // NULL must have zero length. Each other listed tag copies its content bytes, and an unlisted
    // tag yields null, which parse reports as 1.
    switch (out.type) {
      case 5:
        if (out.length != 0)
          return null;
        break;
      case 2:
      case 4:
      case 6:
      case 0x30:
      case 0x40:
      case 0x41:
      case 0x42:
      case 0x43:
      case 0x44:
      case 0x45:
      case (byte) 0xa0:
      case (byte) 0xa1:
      case (byte) 0xa2:
      case (byte) 0xa3:
      case (byte) 0xa4:
      case (byte) 0xb0:
      case (byte) 0xb1:
      case (byte) 0xb2:
      case (byte) 0xb3:
      case (byte) 0xb4:
      case (byte) 0xb5:
      case (byte) 0xb6:
      case (byte) 0xb7:
      case (byte) 0xe1:
      case (byte) 0xe2:
      case (byte) 0xe3:
      case (byte) 0xe4:
      case (byte) 0xe5:

        out.bytes = new byte[out.length];
        for (int i = 0; i < out.length; ++i)
          out.bytes[i] = bytes[index++];
        break;
      default:
        return null;
    }
    return out;
  }

  /**
   * Only these tags get children from parse. Every one of them is also accepted by parseOne.
   */
  private boolean constructedType() {
    switch (type) {
      case 0x30:
      case (byte) 0xa0:
      case (byte) 0xa1:
      case (byte) 0xa2:
      case (byte) 0xa3:
      case (byte) 0xa4:
      case (byte) 0xb0:
      case (byte) 0xb1:
      case (byte) 0xb2:
      case (byte) 0xb3:
      case (byte) 0xb4:
      case (byte) 0xb5:
      case (byte) 0xb6:
      case (byte) 0xb7:
      case (byte) 0xe1:
      case (byte) 0xe2:
      case (byte) 0xe3:
      case (byte) 0xe4:
      case (byte) 0xe5:
        return true;
    }
    return false;
  }

  /**
   * A byte below 0x80 is the length itself. 0x81 0xc8 means one length byte follows, giving 200.
   * At the end of the buffer, it returns 0.
   */
  private int getLength() {
    int val = 0;

    if (index >= bytes.length)
      return 0;

    if (bytes[index] >= 0)
      val = bytes[index++];
    else {
      int len = bytes[index++] & 0x7f;
      // Allows at most four length bytes and none past the buffer, and a sum that turns negative
      // is also rejected with -1.
      if (len > 4 || len > bytes.length - index)
        return -1;
      for (int i = 0; i < len; ++i)
        val = (val << 8) + (bytes[index++] & 0xff);
      if (val < 0)
        return -1;
    }
    return val;
  }

  /**
   * Matches the byte counts that setLength writes, so compose can size its array before setLength
   * fills it.
   */
  private byte sizeOfLength(byte[] b) {
    if (b.length < 0x80)
      return 1;              // 1 length byte
    if (b.length < 0x100)
      return 2;              // leading 81, 1 length byte
    if (b.length < 0x10000)
      return 3;              // leading 82, 2 length bytes
    return -1;
  }

  /**
   *  Writes the length of fore into back after the type byte and sets index past it.
   */
  private void setLength(byte[] back, byte[] fore) {
    // For 300 content bytes this writes 0x82, 0x01, 0x2c and sets index to 4, where the content
    // starts.
    if (fore.length < 0x80) {
      back[1] = (byte) fore.length;
      index = 2;   // 1 length byte
    } else if (fore.length < 0x100) {
      back[1] = (byte) 0x81;
      back[2] = (byte) fore.length;
      index = 3;   // leading 81, 1 length byte
    } else if (fore.length < 0x10000) {
      back[1] = (byte) 0x82;
      back[2] = (byte) (fore.length >> 8);
      back[3] = (byte) (fore.length & 0xff);
      index = 4;   // leading 82, 2 length bytes
    }
  }

// compose

  public byte[] compose() {
    // Primitive or unparsed: writes the type, the length and the stored content.
    if (contents == null) {
      byte[] t = new byte[1 + sizeOfLength(bytes) + length];
      t[0] = type;
      setLength(t, bytes);
      for (int i = 0; i < length; ++i)
        t[index++] = bytes[i];
      return t;
    } else {
      // Parsed: each child is composed again recursively, and the length comes from their joined
      // size, so children replaced through elementAt(i, ai) appear in the output.
      byte[] ba = new byte[0];
      for (Enumeration e = contents.elements(); e.hasMoreElements();) {
        Asn1Object asnObj = (Asn1Object) e.nextElement();
        ba = concatenateByteArray(ba, asnObj.compose());
      }
      byte[] t = new byte[1 + sizeOfLength(ba) + ba.length];
      t[0] = type;
      setLength(t, ba);
      System.arraycopy(ba, 0, t, index, ba.length);
      return t;
    }
  }

  /**
   * Returns a new array holding background followed by foreground. Neither input is changed.
   */
  private static byte[] concatenateByteArray(byte[] background, byte[] foreground) {
    byte[] a = new byte[foreground.length + background.length];
    System.arraycopy(background, 0, a, 0, background.length);
    System.arraycopy(foreground, 0, a, background.length, foreground.length);
    return a;
  }

  public void printContents() {
    if (contents == null)
      System.out.println("contents empty");
    else
      printContents(1);
  }

  /**
   * ndx is the nesting depth shown as a prefix. It goes up by one for each parsed child that has
   * its own children.
   */
  public void printContents(int ndx) {
    System.out.println(ndx + ": " + "contents dump:");
    for (Enumeration e = contents.elements(); e.hasMoreElements();) {
      Asn1Object asnObj = (Asn1Object) e.nextElement();
      System.out.print(ndx + ": ");
      asnObj.print();
      if (asnObj.contents != null) {
        asnObj.printContents(ndx + 1);
        System.out.println((ndx + 1) + ": end:");
      }
    }
  }

  public void print() {
    // contents is printed through Vector's toString, which calls each child's toString.
    System.out.print("{ " + type + ", " + length + ", " + contents);
    System.out.print(", bytes = ");
    for (int k = 0; k < length; ++k)
      System.out.print(bytes[k] + ", ");
    System.out.println("}\n");
  }

  @Override
  public String toString() {  // this toString truncates 64-bit ints
   String str;
    switch (type) {
      case 2:
        return String.valueOf(toInt());
      case 4:
        return new String(bytes);
      case 6:     // OID
        // Prints each encoded byte as an unsigned decimal, joined by dots.
        str = length == 0 ? "" : String.valueOf(bytes[0] & 0xff);
        for (byte i = 1; i < length; ++i)
          str += "." + (bytes[i] & 0xff);
        return str;
      case 0x40:   // arpa ip address
        str = String.valueOf(bytes[0] & 0xff);
        for (byte i = 1; i < 4; ++i)
          str += "." + (bytes[i] & 0xff);
        return str;
      case 0x41:   // counter
      case 0x42:   // gauge
      case 0x43:   // timeticks
        return String.valueOf(toLong());
      case 0x30:   // SEQ
        return "SEQ";
      default:
        return "type " + type;
    }
  }

  /** Returns the content bytes as a signed int.
  */
  public int toInt() {
    // Starts from -1 for negative content so sign bits carry through. {0xff, 0x38} gives -1, then
    // -1, then -200.
    int out = length > 0 && bytes[0] < 0 ? -1 : 0;   // a negative number starts with its top bit set
    for (byte i = 0; i < length; ++i)
      out = (out << 8) + (bytes[i] & 0xff);
    return out;
  }

  /** Returns the content bytes as an unsigned number, as counters, gauges and timeticks are.
  */
  public long toLong() {
    // Unsigned: {0x80, 0, 0, 0} gives 2147483648.
    long out = 0;
    for (byte i = 0; i < length; ++i)
      out = (out << 8) + (bytes[i] & 0xff);
    return out;
  }

  public static void printByteArray(String identifier, byte[] b) {
    System.out.print(identifier + "{");
    for (int k = 0; k < b.length; ++k)
      System.out.print((b[k] & 0xff) + ", ");
    System.out.println("}");
  }

  /**
   * Prints only the first len bytes; len must not exceed b.length.
   */
  public static void printByteArray(String identifier, byte[] b, int len) {
    System.out.print(identifier + "{");
    for (int k = 0; k < len; ++k)
      System.out.print((b[k] & 0xff) + ", ");
    System.out.println("}");
  }

  /**
   * Times parse on two sample buffers, composes one back and prints it, then parses a
   * length-limited buffer.
   */
  public static void main(String[] args) {
    Asn1Object asn = new Asn1Object();
    asn.print();
    byte[] b = new byte[] {2, 2, 4, 3, 48, 3, 2, 1, 0, 4, 4, 60, 61, 62, 63, 6, 4, 1, 2, 3, 4, 2, 1, 0};
    asn = new Asn1Object(b);
    asn.print();
    long startTime = System.currentTimeMillis();
    int j = asn.parse();
    long elapsedTime = System.currentTimeMillis();
    System.out.print("parse returns " + j);
    System.out.println(", elapsed time " + (elapsedTime - startTime));
    asn.print();
    asn.printContents();

//  snmp packet example
//  00: 0x30 0x26 0x02 0x01 0x00 0x04 0x06 0x70 0x75 0x62 0x6c 0x69 0x63 0xa0 0x19 0x02 0x01 0x01 0x02 0x01 0x00 0x02 0x01 0x00 0x30 0x0e 0x30 0x0c 0x06 0x08 0x2b 0x06 0x01 0x02 0x01 0x01 0x02 0x00 0x05 0x00

    b = new byte[] {48, 38, 2, 1, 0, 4, 6, 112, 117, 98, 108, 105, 99, (byte) 0xa0, 25, 2, 1, 1, 2, 1, 0,
      2, 1, 0, 48, 14, 48, 12, 6, 8, 43, 6, 1, 2, 1, 1, 2, 0, 5, 0};

    asn = new Asn1Object(b);
    asn.print();
    startTime = System.currentTimeMillis();
    j = asn.parse();
    elapsedTime = System.currentTimeMillis();
    System.out.print("parse returns " + j);
    System.out.println(", elapsed time " + (elapsedTime - startTime));
    asn.print();
    asn.printContents();
    startTime = System.currentTimeMillis();
    b = asn.compose();
    elapsedTime = System.currentTimeMillis();
    printByteArray("compose returns", b);
    System.out.println("elapsed time " + (elapsedTime - startTime));

    b = new byte[] {(byte) 0xa2, 10, 6, 5, 4, 2, 1, 1, 1, 2, 1, 1, 6};
    j = 13;
    asn = new Asn1Object(b, j);
    j = asn.parse();
    System.out.println("j " + j);
    asn.print();
    asn.printContents();

    Runtime rt = Runtime.getRuntime();
    System.out.println("freeMemory " + rt.freeMemory());
    System.out.println("totalMemory " + rt.totalMemory());
    System.out.println(System.currentTimeMillis());
    System.out.println("Done");
  }
}
