/*
 * Runs a line-oriented text console over a pair of byte streams. It turns typed commands into
 * reads and writes of settings held by Appl, or into requests sent to CardDriver. A Console thread
 * reads a line, passes it to the static process method, and writes back the reply text that the
 * helpers build up in sout. The constructor picks OID prefixes for the model byte and builds the
 * shared varBind template, so one instance must be constructed before process is called. Each get
 * or set helper then fills varBind's two elements with an OID and a value and hands it to
 * CardDriver.cardRequest.
 */
package com.dravibex.snmp;

import com.dalsemi.fs.DSFile;
import com.dalsemi.system.TINIOS;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Each instance serves one input/output pair on its own thread, but all command state is static
 * and shared by every instance.
 */
public class Console extends Thread
{
   /**
    * Source of keystrokes, read one byte at a time by getChar.
    */
   private InputStream in; 
   private OutputStream out;
   /**
    * Holds the line from readLine only until run passes it to process.
    */
   private String command;

   /**
    * Replaced by each process call and consumed left to right by the helpers, so the order in
    * which helpers call getNextToken decides which word each one sees.
    */
   private static StringTokenizer st;
   /**
    * Helpers reassign this as they consume parameters, so after a call it holds the last word
    * taken, not the command name.
    */
   private static String token;

   // commands
   private static int i;
   /**
    * Reset to empty at the start of each process call and returned as the whole reply.
    */
   private static String sout;
   private static Asn1Object oidGetAll;
   private static Asn1Object oidSetAll;
   private static Asn1Object oidControl;
   private static Asn1Object oidGetVersion;
   /**
    * Values 1 and 2 go into element 1. In set requests they select A or B; in get requests valA is
    * written first to clear the answer slot. Replies are read back as 1 for A, 2 for B and 3 for
    * not present.
    */
   private static Asn1Object valA;
   private static Asn1Object valB;
   private static Asn1Object varBind;
   /**
    * The port prefixes and the non-model-1 rack prefixes end in a dot, so the number the user
    * types can be appended directly to form a full OID.
    */
   private static String getPortString;
   private static String getRackString;
   private static String setRackString;
   private static String setPortString;
   /**
    * True only when the model byte is neither 1 nor 5. It gates the AUTHENTICATIONTRAP and MANAGER
    * commands and their help lines.
    */
   private static boolean traps = false;

   // diag file variables
   private DSFile traceFile = null;
   private int traceNumber;
   private PrintStream traceFileOut;


   /**
    * Assigns the static OID strings and objects as a side effect, so a later Console overwrites
    * them for every instance. The values depend only on Appl.getModelByte.
    */
   public Console(InputStream in, OutputStream out)
   {
      this.in = in;
      this.out = out;

      String cardsOid;
      String gangOid;
      String verOid;

      // Model 1 reads the whole rack from one OID with nothing appended and has an empty
      // setRackString. That empty prefix is not reached through doSet, which refuses RACK for
      // model 1.
      if (Appl.getModelByte() == 1)
      {
         cardsOid = "dravibex.1.6.1";
         gangOid = "dravibex.1.6.1";
         verOid = "dravibex.1.6.4";
         getPortString = "dravibex.1.6.7.1.2.";
         getRackString = "dravibex.1.6.6";
         setRackString = "";
         setPortString = "dravibex.1.6.7.1.2.";
      }
      else if (Appl.getModelByte() == 5)
      {
         cardsOid = "dravibex.1.4.1";
         gangOid = "dravibex.1.4.1";
         verOid = "dravibex.1.4.2.1.5";
         getPortString = "dravibex.1.4.3.1.2.";
         getRackString = "dravibex.1.4.2.1.7.";
         setRackString = "dravibex.1.4.2.1.2.";
         setPortString = "dravibex.1.4.3.1.2.";
      }
      else // other
      {
         // Uses the same OIDs as model 5; the only difference is that the trap and manager
         // commands are switched on.
         traps = true;
         cardsOid = "dravibex.1.4.1";
         gangOid = "dravibex.1.4.1";
         verOid = "dravibex.1.4.2.1.5";
         getPortString = "dravibex.1.4.3.1.2.";
         getRackString = "dravibex.1.4.2.1.7.";
         setRackString = "dravibex.1.4.2.1.2.";
         setPortString = "dravibex.1.4.3.1.2.";
      }

      // shared objects
      oidGetAll = new Asn1Object(new ObjectIdentifier(cardsOid));
      oidSetAll = new Asn1Object(new ObjectIdentifier(gangOid));
      oidGetVersion = new Asn1Object(new ObjectIdentifier(verOid));
      valA = new Asn1Object(1);
      valB = new Asn1Object(2);
      // The template is parsed once here, and later code only replaces its elements, so varBind must
      // be built before any get or set helper runs.
      varBind = new Asn1Object(new byte[]{0x05, 0x00, 0x05, 0x00});
      varBind.parse();
   }


   /**
    * Write failures are logged and swallowed, so a broken output stream does not stop the read
    * loop. Only a failing read ends run.
    */
   private void print(String s)
   {
      try
      {
         out.write(s.getBytes());
      }
      catch(IOException e)
      {
         Appl.logError("Console.print: " + e);
      }
   }


   /**
    * Ends lines with LF then CR, the same order sprintln uses.
    */
   private void println(String s)
   {
      try
      {
         out.write(s.getBytes());
         out.write("\n\r".getBytes());
      }
      catch(IOException e)
      {
         Appl.logError("Console.println: " + e);
      }
   }


   private void print(byte b)
   {
      try
      {
         out.write(b);
      }
      catch(IOException e)
      {
         Appl.logError("Console.print: " + e);
      }
   }


   /**
    * Appends to the shared reply buffer instead of writing to a stream, so process can return a
    * whole reply that run prints in one call. Example: sprintln("OK") on an empty sout leaves
    * "OK\n\r".
    */
   private static void sprintln(String s)
   {
      sout = sout + s + "\n\r";
   }


   /**
    * Throws if the read throws or the stream has ended, so the console stops reading.
    */
   private byte getChar() throws IOException
   {
      int b = in.read();

      if (b < 0)
         throw new EOFException("end of console input");
      return (byte)b;
   }


   /**
    * Reads until carriage return (13) and returns the typed text without it, echoing each accepted
    * byte. Escape (27) discards the line and shows a fresh prompt. Backspace (8) drops the last
    * byte and echoes only a bare backspace. Bytes past the 80-byte buffer are dropped without
    * echo. Any other byte, line feed included, is stored. Example: typing a, b, backspace, c, CR
    * returns "ac".
    */
   private String readLine() throws IOException
   {
      byte c;
      byte[] buffer = new byte[80];
      // A byte index is enough because it never goes above the buffer length of 80.
      byte ptr = 0;

      print(">");
      while ((c = getChar()) != 13)
         if (c == 27) // escape
         {
            ptr = 0;
            println("#");
            print(">");
         }
         else if (c == 8) // backspace
         {
            if (ptr > 0)
            {
               ptr--;
               print((byte)8); // echo only
            }
         }
         else if (ptr < buffer.length)
         {
            buffer[ptr++] = c;
            print(c);
         }

      print("\n\r");

      // This String constructor decodes the bytes with the platform default charset.
      return new String(buffer, 0, ptr);
   }


   /**
    * Loops until a read fails or input ends. A zero-length line gives no output; any other line is
    * answered with the reply from process plus one more line break.
    */
   public void run()
   {
      String c;

      System.out.println("starting Console at " + out);
      println("console ready.\n");

      for (;;)
      {
         try
         {
            command = readLine();
         }
         catch(IOException e)
         {
            Appl.logError("Console.run: " + e);
            // Returning ends the thread, and the same stream is not read again.
            return;
         }
         if (command.length() == 0)
            continue;
         // Called through the class, so the class lock on process serializes this console with any
         // other.
         c = Console.process(command);
         println(c); // output
      }
   }


   /**
    * Synchronized on the class because every helper shares the static tokenizer, reply buffer and
    * request object varBind; two consoles running at once would mix their requests together.
    */
   public synchronized static String process(String s)
   {
      // Clearing sout and replacing st here keeps one command's words and reply out of the next.
      sout = "";
      st = new StringTokenizer(s);
      // Only the first word chooses the command. A line of only spaces reaches here, yields "",
      // and gets the unknown-command reply.
      token = getNextToken();

      if ((token.equals("GET")) || (token.equals("G")))
         doGet();
      else if ((token.equals("SET")) || (token.equals("S")))
         doSet();
      else if (token.equals("RESET"))
         doReset();
      else if (token.equals("SAVE"))
         doSave();
      else if (token.equals("LIST"))
         sprintln(Appl.print());
      else if (token.equals("CLEARLOG"))
      {
         Appl.logClear();
         sprintln("OK");
      }
      else if ((token.equals("?")) || (token.equals("HELP")))
         printHelp();
      else
         sprintln("error - unknown command");

      return sout;
   }


   /**
    * Returns "" when no words are left, so callers test length() instead of catching
    * NoSuchElementException. Uppercasing makes command words case-insensitive, so "get ipaddress"
    * matches GET and IPADDRESS.
    */
   private static String getNextToken()
   {
      if (st.hasMoreTokens())
         return st.nextToken().toUpperCase();
      return "";
   }

   /**
    * Used where case matters (community names, web password) or where the word is appended to an
    * OID, so the text reaches Appl or the OID exactly as typed.
    */
   private static String getNextTokenNoUCase()
   {
      if (st.hasMoreTokens())
         return st.nextToken();
      return "";
   }


   /**
    * Dispatches on the second word. Words guarded by traps == true fall through to the
    * unknown-parameter reply when traps is off. ALL runs several queries in sequence, each a
    * separate card request. When traps is on, ALL ends by calling getManager, which reads whatever
    * word follows ALL; GET ALL with nothing after it therefore lists every manager.
    */
   private static void doGet()
   {
      token = getNextToken();

      if (token.equals("IPADDRESS"))
         sprintln("IP Address: " + Appl.getIpAddress());
      else if (token.equals("READCOMMUNITYNAME"))
         sprintln("Read Community Name: " + Appl.getReadCommunityName().toString());
      else if (token.equals("WRITECOMMUNITYNAME"))
         sprintln("Write Community Name: " + Appl.getWriteCommunityName().toString());
      else if (token.equals("SUBNETMASK"))
         sprintln("Subnet Mask: " + Appl.getSubNetMask());
      else if (token.equals("AUTHENTICATIONTRAP") && traps == true)
         sprintln("Authentication Trap: " + Appl.getAuthenticationTrap());
      else if (token.equals("WEBENABLE"))
         sprintln("Web Enable: " + Appl.getWebEnabled());
      else if (token.equals("WEBPASSWORD"))
         sprintln("Web Password: " + Appl.getWebPassword());
      else if (token.equals("WEBTIMEOUT"))
         sprintln("Web Timeout: " + Appl.getWebTimeout());
      else if (token.equals("LOG"))
         sprintln("Error log:\n\r" + Appl.logToString());
      else if (token.equals("ALL"))
      {
         sprintln("System Status: " + getAll());
         sprintln("IP Address: " + Appl.getIpAddress());
         sprintln("Subnet Mask: " + Appl.getSubNetMask());
         sprintln("Read Community Name: " + Appl.getReadCommunityName().toString());
         sprintln("Write Community Name: " + Appl.getWriteCommunityName().toString());
         sprintln("Web Enable: " + Appl.getWebEnabled());
         sprintln("Web Password: " + Appl.getWebPassword());
         sprintln("Web Timeout: " + Appl.getWebTimeout());
         if (traps == true)
            sprintln("Authentication Trap: " + Appl.getAuthenticationTrap());
         sprintln("Software Versions: " + getVersion());
         if (traps == true)
            getManager();
      }
      else if ((token.equals("SYSTEM")) || (token.equals("S")))
         sprintln("System Status: " + getAll());
      else if ((token.equals("RACK")) || (token.equals("R")))
         sprintln("Rack Status: " + getRack());
      else if ((token.equals("PORT")) || (token.equals("P")))
         sprintln(getPort());
      else if (token.equals("MANAGER") && traps == true)
         getManager();
      else if (token.equals("VERSION"))
         sprintln("Software Versions: " + getVersion());
      else
         sprintln("error - unknown parameter");
   }


   /**
    * Checks that the port word is 1 to 4080, then appends it to getPortString to form the OID.
    * Example: "GET PORT 12" sends getPortString + "12" with command 0xA0, and a card answer of 2
    * in element 1 gives "Port 12: B". A non-numeric word makes intValue return -1, which the range
    * test rejects as a bad port number.
    */
   private static String getPort()
   {
      if ((token = getNextTokenNoUCase()).length() != 0)
      {
         // This local shadows the static i and is reused for the cardRequest status and then for
         // the answer value.
         int i = intValue(token);
         if (i > 0 && i <= 4080)
         {
            oidControl = new Asn1Object(new ObjectIdentifier(getPortString + token));
            // Both elements of the shared template are overwritten before each request, replacing
            // whatever the previous command left there.
            varBind.elementAt(0, oidControl); // set oid
            varBind.elementAt(1, valA); // set A to clear buffer
            if (Appl.diag())
               varBind.printContents();
            // Command 0xA0 is used for every read and 0xA3 for every write; a return of 0 means
            // success, and on success varBind holds the response.
            i = CardDriver.cardRequest((byte)0xA0, varBind);
            if (i == 0)
            {
               if (Appl.diag())
                  varBind.printContents();
               // toInt reads the value the card wrote back into element 1.
               i = varBind.elementAt(1).toInt();
               if (i == 1)
                  return "Port " + token + ": A";
               else if (i == 2)
                  return "Port " + token + ": B";
               else if (i == 3)
                  return "Port " + token + ": not present";
               else
                  return "error? bad response";
            }
            else
               return "error: cardRequest returns " + i;
         }
         else
            return "error? bad port number";
      }
      else
         return "error? no port number";
   }


   /**
    * Model 1 queries the whole rack with the fixed getRackString and reads no further word. Other
    * models need a rack number from 1 to 255 appended to the prefix. The reply is element 1
    * rendered with toString, not mapped to A or B.
    */
   private static String getRack()
   {
      if (Appl.getModelByte() == 1)
         oidControl = new Asn1Object(new ObjectIdentifier(getRackString));
      else // other
      {
         if ((token = getNextTokenNoUCase()).length() == 0)
            return "error? no port number";
         else
         {
            int i = intValue(token);
            if ((i <= 0) || (i > 255))
               return "error? bad port number";
            oidControl = new Asn1Object(new ObjectIdentifier(getRackString + token));
         }
      }

      varBind.elementAt(0, oidControl); // set oid
      varBind.elementAt(1, valA); // set A to clear buffer
      if (Appl.diag())
         varBind.printContents();
      // Uses the static i rather than a local. This method is reached only from doGet, through
      // process and its class lock.
      i = CardDriver.cardRequest((byte)0xA0, varBind);
      if (i == 0)
      {
         if (Appl.diag())
            varBind.printContents();
         return varBind.elementAt(1).toString();
      }
      else
         return "error: cardRequest returns " + i;
   }


   /**
    * Reads the system-wide state from oidGetAll and maps answers 1, 2 and 3 to A, B and not
    * present. Any other answer gives the bad-response text, and a nonzero status is reported with
    * its value.
    */
   private static String getAll()
   {
      varBind.elementAt(0, oidGetAll); // set oid
      varBind.elementAt(1, valA); // set A to clear buffer
      i = CardDriver.cardRequest((byte)0xA0, varBind);
      if (i == 0)
      {
         if (Appl.diag())
            varBind.printContents();
         i = varBind.elementAt(1).toInt();
         if (i == 1)
            return "A";
         else if (i == 2)
            return "B";
         else if (i == 3)
            return "not present";
         else
            return "error? bad response";
      }
      else
         return "error: cardRequest returns " + i;
   }


   public static void getManager()
   {
      if ((token = getNextToken()).length() != 0)
      {
         int i = intValue(token);
         if ((i > 0) & (i < 17))
            sprintln(i + ": " + Appl.getManagerIpAddress(i - 1));
         else
            sprintln("error - bad index parameter");
      }
      else
      {
         sprintln("SNMP Manager Table:");
         for (int i = 1; i < 17; i++)
            if (!Appl.getManagerIpAddress(i - 1).equals("0.0.0.0"))
               sprintln(i + ": " + Appl.getManagerIpAddress(i - 1));
      }
   }


   /**
    * Joins the application version from Appl and the version string from the card with " / ". If
    * the card request fails, the second part is the error text, so the application version still
    * shows.
    */
   private static String getVersion()
   {
      String ver;

      varBind.elementAt(0, oidGetVersion); // set oid
      varBind.elementAt(1, valA); // set A to clear buffer
      i = CardDriver.cardRequest((byte)0xA0, varBind);
      if (i == 0)
      {
         if (Appl.diag())
            varBind.printContents();
         ver = varBind.elementAt(1).toString();
      }
      else
         ver = "error: cardRequest returns " + i;
      return Appl.getVersion() + " / " + ver;
   }


   /**
    * Dispatches on the second word and then reads the value word. Case-sensitive values (community
    * names, web password) are read without uppercasing; addresses, mask, timeout and ON/OFF flags
    * are uppercased first. OK is printed as soon as Appl's setter returns; its result is not
    * checked.
    */
   private static void doSet()
   {
      token = getNextToken();

      // The nested if/else chains have no braces, so each else binds to the nearest unmatched if.
      // The "missing parameter" and "enter ON or OFF" lines belong to the value tests, not to the
      // parameter-name test.
      if (token.equals("IPADDRESS"))
         if ((token = getNextToken()).length() != 0)
         {
            Appl.setIpAddress(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("READCOMMUNITYNAME"))
         if ((token = getNextTokenNoUCase()).length() != 0)
         {
            Appl.setReadCommunityName(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("WRITECOMMUNITYNAME"))
         if ((token = getNextTokenNoUCase()).length() != 0)
         {
            Appl.setWriteCommunityName(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("AUTHENTICATIONTRAP") && traps == true)
         if ((token = getNextToken()).length() != 0)
            if (token.equals("ON") || token.equals("OFF"))
            {
               Appl.setAuthenticationTrap(token);
               sprintln("OK");
            }
            else
               sprintln("error - enter ON or OFF");
         else
            sprintln("error - missing parameter");
      else if (token.equals("WEBENABLE"))
         if ((token = getNextToken()).length() != 0)
            if (token.equals("ON") || token.equals("OFF"))
            {
               Appl.setWebEnabled(token);
               sprintln("OK");
            }
            else
               sprintln("error - enter ON or OFF");
         else
            sprintln("error - missing parameter");
      else if (token.equals("WEBPASSWORD"))
         if ((token = getNextTokenNoUCase()).length() != 0)
         {
            Appl.setWebPassword(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("WEBTIMEOUT"))
         if ((token = getNextToken()).length() != 0)
         {
            Appl.setWebTimeout(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("DIAG"))
         if ((token = getNextToken()).length() != 0)
            if (token.equals("ON") || token.equals("TRUE"))
            {
               Appl.setDiag(true);
               sprintln("OK");
            }
            else if (token.equals("OFF") || token.equals("FALSE"))
            {
               Appl.setDiag(false);
               sprintln("OK");
            }
            else
               sprintln("error - enter ON or OFF");
         else
            sprintln("error - missing parameter");
      else if (token.equals("SUBNETMASK"))
         if ((token = getNextToken()).length() != 0)
         {
            Appl.setSubNetMask(token);
            sprintln("OK");
         }
         else
            sprintln("error - missing parameter");
      else if (token.equals("MANAGER") && traps == true)
         if ((token = getNextToken()).length() != 0)
         {
            int i = intValue(token);
            if ((i > 0 & i < 17) & (token = getNextToken()).length() != 0)
            {
               Appl.setManagerIpAddress(i - 1, token);
               sprintln("OK");
            }
            else
               sprintln("error - invalid or missing parameter");
         }
         else
            sprintln("error - missing parameter");
      else if ((token.equals("SYSTEM")) || (token.equals("S")))
         setAll();
      else if (((token.equals("RACK")) || (token.equals("R"))) && Appl.getModelByte() != 1)
         setRack();
      else if ((token.equals("PORT")) || (token.equals("P")))
         setPort();
      else
         sprintln("error?");
   }


   /**
    * Writes A or B to every port at once through oidSetAll with command 0xA3. The choice word is
    * uppercased, so a and b also work. A missing word gives the no-port-number text.
    */
   private static void setAll()
   {
      if ((token = getNextToken()).length() != 0)
         if (token.equals("A") || token.equals("B"))
         {
            varBind.elementAt(0, oidSetAll); // set oid
            if (token.equals("A"))
               varBind.elementAt(1, valA); // select A
            else
               varBind.elementAt(1, valB); // select B
            if (Appl.diag())
               varBind.printContents();
            i = CardDriver.cardRequest((byte)0xA3, varBind);
            if (i == 0)
            {
               if (Appl.diag())
                  varBind.printContents();
               sprintln("OK");
            }
            else
               sprintln("error: cardRequest returns " + i);
         }
         else
            sprintln("error? enter A or B");
      else
         sprintln("error? no port number");
   }


   /**
    * Takes a rack number from 1 to 255 and then A or B, and uses setRackString plus the rack word
    * as the OID. Example: SET RACK 4 a sends setRackString + "4" with valA. A missing choice word
    * and an invalid one give the same enter-A-or-B reply.
    */
   private static void setRack()
   {
      if ((token = getNextTokenNoUCase()).length() != 0)
      {
         int i = intValue(token);
         if (i > 0 && i <= 255)
         {
            // The OID is built before the choice is checked, but varBind is changed only once the
            // choice is valid.
            oidControl = new Asn1Object(new ObjectIdentifier(setRackString + token));
            if ((token = getNextToken()).length() != 0)
               if (token.equals("A") || token.equals("B"))
               {
                  varBind.elementAt(0, oidControl); // set oid
                  if (token.equals("A"))
                     varBind.elementAt(1, valA); // select A
                  else
                     varBind.elementAt(1, valB); // select B
                  if (Appl.diag())
                     varBind.printContents();
                  i = CardDriver.cardRequest((byte)0xA3, varBind);
                  if (i == 0)
                  {
                     if (Appl.diag())
                        varBind.printContents();
                     sprintln("OK");
                  }
                  else
                     sprintln("error: cardRequest returns " + i);
               }
               else
                  sprintln("error? enter A or B");
            else
               sprintln("error? enter A or B");
         }
         else
            sprintln("error? bad port number");
      }
      else
         sprintln("error? no port number");
   }


   /**
    * Same flow as setRack, but with port range 1 to 4080 and setPortString as the prefix. Example:
    * SET P 12 b sends setPortString + "12" with valB and command 0xA3, and prints OK on status 0.
    */
   private static void setPort()
   {
      if ((token = getNextTokenNoUCase()).length() != 0)
      {
         int i = intValue(token);
         if (i > 0 && i <= 4080)
         {
            oidControl = new Asn1Object(new ObjectIdentifier(setPortString + token));
            if ((token = getNextToken()).length() != 0)
               if (token.equals("A") || token.equals("B"))
               {
                  varBind.elementAt(0, oidControl); // set oid
                  if (token.equals("A"))
                     varBind.elementAt(1, valA); // select A
                  else
                     varBind.elementAt(1, valB); // select B
                  if (Appl.diag())
                     varBind.printContents();
                  i = CardDriver.cardRequest((byte)0xA3, varBind);
                  if (i == 0)
                  {
                     if (Appl.diag())
                        varBind.printContents();
                     sprintln("OK");
                  }
                  else
                     sprintln("error: cardRequest returns " + i);
               }
               else
                  sprintln("error? enter A or B");
            else
               sprintln("error? enter A or B");
         }
         else
            sprintln("error? bad port number");
      }
      else
         sprintln("error? no port number");
   }


   /**
    * Parses a decimal integer, logging and returning -1 on failure. Each caller in this class
    * requires a value above zero, so -1 is always rejected as an invalid number.
    */
   public static int intValue(String s)
   {
      int i = -1;

      if (Appl.diag())
         System.out.println("Console.intValue parsing " + s);

      try
      {
         i = Integer.parseInt(s);
      }
      catch(NumberFormatException e)
      {
         Appl.logError("Console.intValue:" + e);
      }
      return i;
   }


   /**
    * TINI or APP rewrites /etc/.startup and reports the result without restarting anything. No
    * word starts a Reboot thread, and any other word is an error.
    */
   public static void doReset()
   {
      DSFile startup;
      PrintStream startupOut;

      token = getNextToken();

      if (token.equals("TINI"))
      {
         // Only the TINI form turns serial boot messages and console output back on, before the
         // file is written.
         TINIOS.setSerialBootMessagesState(true);
         TINIOS.setConsoleOutputEnabled(true);
         try
         {
            startup = new DSFile("/etc/.startup");
            startupOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(startup)));
            startupOut.println("########");
            startupOut.println("#App created startup file");
            startupOut.println("setenv FTPServer enable");
            startupOut.println("setenv TelnetServer enable");
            startupOut.println("setenv SerialServer enable");
            startupOut.println("initializeNetwork");
            startupOut.println("########");
            startupOut.close();
            startup.setOtherPermissions(0);
            sprintln(".startup file reset ok");
         }
         catch (Exception e)
         {
            sprintln(".startup file creation failed!");
            sprintln("Exception: " + e);
            Appl.logError("Console.doReset: " + e);
         }
      }
      else if (token.equals("APP"))
      {
         try
         {
            startup = new DSFile("/etc/.startup");
            startupOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(startup)));
            startupOut.println("########");
            startupOut.println("#App created startup file");
            startupOut.println("setenv FTPServer enable");
            startupOut.println("setenv TelnetServer enable");
            // Unlike the TINI form, this comments out the serial server line and ends by changing
            // to /bin and running java on App.tini.
            startupOut.println("#setenv SerialServer enable");
            startupOut.println("initializeNetwork");
            startupOut.println("######## start the app");
            startupOut.println("cd /bin");
            startupOut.println("java App.tini");
            startupOut.close();
            startup.setOtherPermissions(0);
            sprintln(".startup file set ok");
         }
         catch (Exception e)
         {
            sprintln(".startup file creation failed!");
            sprintln("Exception: " + e);
            Appl.logError("Console.doReset: " + e);
         }
      }
      else if (token.equals(""))
      {
         sprintln("restarting, please wait ...");
         // Run as a separate thread so that process can still return the restart message for run
         // to print.
         new Reboot(5000).start();
      }
      else
         sprintln("error?");
   }


   /**
    * Both the saving line and the text returned by Appl.save go into one reply.
    */
   public static void doSave()
   {
      sprintln("saving ...");
      sprintln(Appl.save());
   }


   /**
    * The listed commands depend on the model, matching the checks elsewhere. Model 1 shows GET
    * RACK without a number and no SET RACK. The trap and manager lines appear only when traps is
    * on.
    */
   public static void printHelp()
   {
      sprintln(Appl.getModel() + " CONSOLE COMMANDS:\n\r"
             + "GET         ALL (display all parameters)\n\r"
             + "GET         VERSION (display software versions)\n\r"
             + "GET[SET]    SYSTEM [A/B] (control all system ports)");

      if (Appl.getModelByte() == 1)
         sprintln("GET         RACK (display all ports)");
      else
         sprintln("GET[SET]    RACK N [A/B] (control single rack ports)");

      sprintln("GET[SET]    PORT N [A/B] (control single port)\n\r"
             + "GET[SET]    IPADDRESS [X.X.X.X]\n\r"
             + "GET[SET]    SUBNETMASK [X.X.X.X]\n\r"
             + "GET[SET]    READCOMMUNITYNAME [string]\n\r"
             + "GET[SET]    WRITECOMMUNITYNAME [string]\n\r"
             + "GET[SET]    WEBENABLE [ON/OFF]\n\r"
             + "GET[SET]    WEBPASSWORD [string]\n\r"
             + "GET[SET]    WEBTIMEOUT [N] (seconds)");
      if (traps == true)
         sprintln("GET[SET]    AUTHENTICATIONTRAP [ON/OFF]\n\r"
                + "GET[SET]    MANAGER N [X.X.X.X] (0.0.0.0 to remove an entry)\n\r"
                + "GET         MANAGER (display all SNMP managers)");
      sprintln("SAVE        save settings for next startup\n\r"
             + "RESET       restart (use after SAVE)\n\r\n\r");
   }


   /**
    * Standalone entry point. It prints every port the comm API reports, then opens COM2 with a
    * 2000 ms open timeout at 9600 baud, 8 data bits, 1 stop bit and no parity, and starts a
    * Console thread on it. Any exception is printed and the program exits with status 0. "Done"
    * prints as soon as the thread starts, while the console keeps running.
    */
   public static void main(String[] args)
   {
      CommPortIdentifier portId;
      SerialPort serialPort;
      InputStream inputStream;
      OutputStream outputStream;

      Enumeration portList = CommPortIdentifier.getPortIdentifiers();

      while (portList.hasMoreElements())
      {
         portId = (CommPortIdentifier) portList.nextElement();
         System.out.println(portId.getName() + ", " + portId.getPortType());
      }

      try
      {
         portId = CommPortIdentifier.getPortIdentifier("COM2");
         serialPort = (SerialPort) portId.open("Console", 2000);
         outputStream = serialPort.getOutputStream();
         inputStream = serialPort.getInputStream();
         serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

         outputStream.write("<port open>".getBytes());
         // Constructing the Console also sets the static OIDs and the varBind template that
         // process depends on.
         new Console(inputStream, outputStream).start();
      }
      catch (Exception e)
      {
         System.out.println("Exception: " + e);
         System.exit(0);
      }
      System.out.println("Done");
   }
}
