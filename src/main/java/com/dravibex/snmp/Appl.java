/*
 * Boots an SNMP network agent on a TINI board and keeps its configuration as static state shared
 * by the rest of the program. main reads App.ini through IniFile, writing and saving defaults when
 * the file is missing, then passes each value through the setters. Each setter updates both its
 * static field and the matching IniFile entry, so a later save() persists runtime changes. The
 * setters dereference f, so main must create f before any setter runs. main then configures eth0,
 * opens the console and card-driver serial ports, builds the managed-object list, and starts the
 * SNMP, trap and optional web components.
 */
package com.dravibex.snmp;

import com.dalsemi.comm.NullInputStream;
import com.dalsemi.comm.NullOutputStream;
import com.dalsemi.shell.server.SystemInputStream;
import com.dalsemi.shell.server.SystemPrintStream;
import com.dalsemi.shell.server.ftp.FTPServer;
import com.dalsemi.system.TINIOS;
import com.dalsemi.tininet.TININet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class Appl {
   private static String ipAddress;
   private static String subNetMask;
   private static Asn1Object readCommunityName;
   private static Asn1Object writeCommunityName;
   private static boolean ftpEnabled;
   private static boolean telnetEnabled;
   private static boolean authenticationTrap;
   private static String consolePort;
   private static String cardDriverPort;
   /**
    * Sixteen slots, indexes 0 to 15, matching the loops in main; any other index throws
    * ArrayIndexOutOfBoundsException in the getter and setter.
    */
   private static String [] managerIpAddress = new String [16];
   private static String webPassword;
   private static long webTimeout;
   private static boolean webEnabled;
   /**
    * Free parameters loaded from indexed "parm" keys, with "" as the default for each of the 16
    * slots.
    */
   private static String [] parm = new String [16];

   /**
    * Holds at most ten messages, oldest first, each prefixed with milliseconds since tEqualsZero.
    */
   private static Vector errLog = new Vector ();
   private static byte modelByte;
   private static String modelString;
   /**
    * Reference time for log entries; it stays 0 until an Appl is constructed, so earlier entries
    * carry absolute milliseconds.
    */
   private static long tEqualsZero;

   // configuration file
   static IniFile f;

   static CommPortIdentifier portId;
   static SerialPort serialPort;
   static OutputStream outputStream;
   static InputStream inputStream;

   // a list of managed objects
   static ManagedObjectList managedObjects;

   /**
    * The constructor only fills static fields, so each new instance overwrites the model and the
    * log reference time for the whole program.
    */
   public Appl (byte b, String s) {
      modelByte = b;
      modelString = new String (s);
      tEqualsZero = System.currentTimeMillis ();
   }

   public static void logError (String s) {
      System.out.println (s);
      // With ten entries already stored, the oldest is removed first, so after the add the size is
      // again ten.
      if (errLog.size () > 9) errLog.removeElementAt (0);       // small circular buffer
      // An entry made 1500 ms after construction for message "x" reads "1500, x".
      errLog.addElement (System.currentTimeMillis () - tEqualsZero + ", " + s);
   }

   public static void logClear () {
      errLog.removeAllElements ();
   }

   /**
    * Appends "\n\r" after every entry; an empty log yields "".
    */
   public static String logToString () {
      String s = "";
      Enumeration e = errLog.elements ();
      while (e.hasMoreElements ()) {
         s += (String) e.nextElement ();
         s += "\n\r";
      }
      return s;
   }

   public static void setDiag (boolean s) {
      diagPrint = s;
   }

   public static boolean diag () {
      return diagPrint;
   }

   /**
    * The community name is kept as an Asn1Object for protocol use and as a plain string in the
    * configuration file.
    */
   public static void setReadCommunityName (String s) {
      readCommunityName = new Asn1Object (s);
      f.set ("readCommunityName", new String (s));
   }

   /**
    * Hands out a new Asn1Object constructed from the stored one rather than the stored object
    * itself.
    */
   public static Asn1Object getReadCommunityName () {
      return new Asn1Object (readCommunityName);
   }

   public static void setWriteCommunityName (String s) {
      writeCommunityName = new Asn1Object (s);
      f.set ("writeCommunityName", new String (s));
   }

   public static Asn1Object getWriteCommunityName () {
      return new Asn1Object (writeCommunityName);
   }

   /**
    * The comparison is case-sensitive: only the exact strings "ON" and "TRUE" enable the trap, so
    * "on" or "true" disables it.
    */
   public static void setAuthenticationTrap (String s) {
      if (s.equals ("ON")) authenticationTrap = true;
      else if (s.equals ("TRUE")) authenticationTrap = true;
      else authenticationTrap = false;
      // Writes the normalized "ON"/"OFF" form back, whatever spelling was passed in.
      f.set ("authenticationTrap", getAuthenticationTrap ());
   }

   public static String getAuthenticationTrap () {
      if (authenticationTrap) return "ON";
      return "OFF";
   }

   public static boolean isAuthenticationTrapEnabled () {
      return authenticationTrap;
   }

   public static void setWebEnabled (String s) {
      if (s.equals ("ON")) webEnabled = true;
      else if (s.equals ("TRUE")) webEnabled = true;
      else webEnabled = false;
      f.set ("webEnabled", getWebEnabled ());
   }

   public static String getWebEnabled () {
      if (webEnabled) return "ON";
      return "OFF";
   }

   public static boolean isWebEnabled () {
      return webEnabled;
   }

   public static void setWebPassword (String s) {
      webPassword = new String (s);
      f.set ("webPassword", webPassword);
   }

   public static String getWebPassword () {
      return new String (webPassword);
   }

   /**
    * Unparsable text falls back to 0, so "300" gives 300 while "abc" or "" gives 0.
    */
   public static void setWebTimeout (String t) {
      long l;
      try {
         l = Long.parseLong (t);
      }
      catch (Exception e) {
         l = 0;
      }
      setWebTimeout (l);
   }

   public static void setWebTimeout (long t) {
      webTimeout = t;
      f.set ("webTimeout", getWebTimeout ());
   }

   public static String getWebTimeout () {
      return String.valueOf (webTimeout);
   }

   /**
    * Stored in seconds and converted on read, so 300 becomes 300000 ms.
    */
   public static long getWebTimeoutLong () {
      return webTimeout * 1000;         // convert to ms
   }

   /**
    * The byte is widened with its sign, so a negative byte becomes a negative index and throws.
    */
   public static void setParm (byte i, String s) {
      setParm ((int) i, s);
   }

   public static void setParm (int i, String s) {
      parm [i] = new String (s);
      f.set (i, "parm", parm [i]);
   }

   public static String getParm (int i) {
      return new String (parm [i]);
   }

   // set ip address, assume format is correct
   public static void setIpAddress (String s) {
      // No format check is made here; the value reaches TININet.setIPAddress unchanged in main.
      ipAddress = new String (s);
      f.set ("ipAddress", ipAddress);
   }

   public static String getIpAddress () {
      return new String (ipAddress);
   }

   public static void setManagerIpAddress (byte i, String s) {
      setManagerIpAddress ((int) i, s);
   }

   public static void setManagerIpAddress (int i, String s) {
      managerIpAddress [i] = new String (s);
      f.set (i, "managerIpAddress", managerIpAddress [i]);
   }

   public static String getManagerIpAddress (int i) {
      return new String (managerIpAddress [i]);
   }

   public static void setSubNetMask (String s) {
      subNetMask = new String (s);
      f.set ("subNetMask", subNetMask);
   }

   public static String getSubNetMask () {
      return new String (subNetMask);
   }

   public static void reboot () {
      TINIOS.reboot ();
   }

   private static FTPServer ftpServer = null;
   private static boolean diagPrint = false;

   /**
    * Runs the shell command "startserver -f" through TINIOS.execute with null input and output
    * streams. It returns false only when execute throws.
    */
   public static boolean startupFTPServer (OutputStream err) {
      String cmdName;
      String [] cmdArgs;
      boolean ret = true;

      // setup arguments
      cmdName = "startserver";
      cmdArgs = new String [] { "-f" };

      // these are dummy streams used as we don't need any output from the server
      NullOutputStream noss = new NullOutputStream ();
      SystemPrintStream spsNullOut = new SystemPrintStream (noss);
      SystemInputStream sisNullIn = new SystemInputStream (new NullInputStream (),null);

      // TINIOS.execute takes the command name followed by its argument array.
      Object [] commandLine = { cmdName, cmdArgs };
      try {
         TINIOS.execute (commandLine, sisNullIn, spsNullOut,
                         spsNullOut, TINIOS.getSystemEnvironment ());
      }
      catch (Exception e) {
         Appl.logError ("startupFTPServer: " + e);
         ret = false;
      }
      return ret;
   }

   public static void shutdownFTPServer (OutputStream err) {
      try {
         if (ftpServer != null) {
            ftpServer.shutDown ();
            ftpServer = null;
         }
      }
      catch (IOException ioe) {
         Appl.logError ("shutdownFTPServer: " + ioe);
         ftpServer = null;
      }
   }

   /**
    * Returns "OK" on success, or the error text so a caller can show it.
    */
   public static String save () {
      try {
         f.save ();
      }
      catch (IOException e1) {
         Appl.logError ("Appl.save: " + e1);
         return "error saving: " + e1;
      }
      return "OK";
   }

   public static String print () {
      return f.print ();
   }

   public static String getVersion () {
      return "1.04 May 2003";
   }

   public static String getCopyright () {
      return "Copyright (C) 2003 Acme Systems, Inc.";
   }

   public static String getModel () {
      return modelString;
   }

   public static byte getModelByte () {
      return modelByte;
   }

   public static void main (String[] args) {
      // turn on diagnostic output if requested
      int i;
      // Any argument equal to "diag" enables diagnostic output.
      for (i = 0; i < args.length; i++) {
         if (args[i].equals ("diag")) {
            diagPrint = true;
            break;
         }
      }

      // card driver hardware/software test - just a wrapper
      if (args.length >= 2 && args[1].equals("test") ) {
         CardDriver.main (args);
      }

      // set up configuration
      f = new IniFile ("App.ini");

      // if file does not exist then set it to default
      try {
         // A missing file triggers the defaults; any other IOException is only logged, and the
         // fallbacks in the get calls below supply the values.
         f.load ();
      }
      catch (FileNotFoundException e) {
         Appl.logError ("file not found, loading defaults");
         f.set ("ipAddress", "192.168.1.200");
         f.set ("subNetMask", "255.255.255.0");
         f.set ("readCommunityName", "public");
         f.set ("writeCommunityName", "private");
         f.set ("ftpEnabled", "false");
         f.set ("telnetEnabled", "false");
         f.set ("authenticationTrap", "OFF");
         f.set ("consolePort", "serial0");
         f.set ("cardDriverPort", "serial1");
         // Indexed keys, one per manager slot, 16 in all.
         for (i = 0; i < 16; i++) f.set (i, "managerIpAddress", "0.0.0.0");
         f.set ("webEnabled", "ON");
         f.set ("webTimeout", "300");
         f.set ("webPassword", "changeme");

         System.out.println ("saving defaults");
         try {
            f.save ();
         }
         catch (IOException e1) {
            Appl.logError ("error saving " + e1);
         }
      }
      catch (IOException e) {
         Appl.logError ("error loading " + e);
      }

      // The fallbacks repeat the defaults so that keys absent from an existing file still get
      // values. Each setter also writes its value back into f.
      setIpAddress (f.get ("ipAddress", "192.168.1.200"));
      setSubNetMask (f.get ("subNetMask", "255.255.255.0"));
      setReadCommunityName (f.get ("readCommunityName", "public"));
      setWriteCommunityName (f.get ("writeCommunityName", "private"));
      setAuthenticationTrap (f.get ("authenticationTrap", "OFF"));
      // The port names are assigned directly and are not rewritten to f.
      consolePort = f.get ("consolePort", "serial0");
      cardDriverPort = f.get ("cardDriverPort", "serial1");
      for (i = 0; i < 16; i++)
         setManagerIpAddress (i, f.get (i, "managerIpAddress", "0.0.0.0"));
      for (i = 0; i < 16; i++)
         parm [i] = f.get (i, "parm", "");
      setWebEnabled (f.get ("webEnabled", "ON"));
      setWebPassword (f.get ("webPassword", "changeme"));
      setWebTimeout (f.get ("webTimeout", "300"));

      // test
      System.out.println (getIpAddress ());
      System.out.println (getSubNetMask ());
      System.out.println (getReadCommunityName ());
      System.out.println (getWriteCommunityName ());
      System.out.println (consolePort);
      System.out.println (cardDriverPort);
      System.out.println (getManagerIpAddress (0));
      System.out.println (getManagerIpAddress (1));
      System.out.println (getManagerIpAddress (2));
      System.out.println (authenticationTrap);
      System.out.println (webEnabled);
      System.out.println ("********");
      System.out.println (webTimeout);

      // set up IP address
      TININet.setIPAddress ("eth0", ipAddress);
      TININet.setSubnetMask("eth0", subNetMask);

      // set up consolePort - this will be used for I/Os
      try  {
         // get console and disable all interactive mode serial debug output
         TINIOS.enableSerialPort1 (true);
         TINIOS.setSerialBootMessagesState (false);
         TINIOS.setConsoleOutputEnabled (false);                   // disables all serial debug messages

         // user console
         portId = CommPortIdentifier.getPortIdentifier (consolePort);
         // Waits up to 2000 ms for ownership of the port. The console then runs at 9600 baud, 8
         // data bits, 1 stop bit, no parity.
         serialPort = (SerialPort) portId.open ("AppConsole", 2000);
         outputStream = serialPort.getOutputStream ();
         inputStream = serialPort.getInputStream ();
         serialPort.setSerialPortParams (9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
         outputStream.write ("\n\r\n\r\n\r".getBytes ());
         outputStream.write ((getModel() + " Network Agent Version ").getBytes ());
         outputStream.write ((getVersion()).getBytes ());
         outputStream.write ("\n\r".getBytes ());
         outputStream.write ((getCopyright ()).getBytes ());
         outputStream.write ("\n\rAll rights reserved\n\r".getBytes ());
         outputStream.write ("www.acme.example\n\r\n".getBytes ());
         outputStream.write ("System starting ...\n\r".getBytes ());
         // Console receives the console streams before the static fields are reassigned below.
         // After main, serialPort, inputStream and outputStream therefore refer to the card-driver
         // port.
         new Console (inputStream, outputStream).start ();

         // cardDriver port
         portId = CommPortIdentifier.getPortIdentifier (cardDriverPort);
         serialPort = (SerialPort) portId.open ("AppCardDriver", 2000);
         outputStream = serialPort.getOutputStream ();
         inputStream = serialPort.getInputStream ();
         // The card-driver line runs at 2400 baud with the same 8-N-1 framing.
         serialPort.setSerialPortParams (2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
         // The same output stream is passed as both output arguments.
         PortDriver p = new PortDriver (inputStream, outputStream, outputStream);
         new CardDriver ();
         p.start ();
      }
      catch (Exception e) {
         Appl.logError ("Exception: " + e);
      }

      // create all MIB MO objects
      Vector m = new Vector ();
      // Builds the managed-object list; sysDescr embeds the version string so the agent reports
      // it.
      m.addElement (new ManagedObject ("sysDescr", "system 1.0", 4, 1, "ACME SNMP Agent Version " + getVersion()));
      m.addElement (new ManagedObject ("sysObjectID", "system 2.0", 6, 1, "dravibex 1"));
      m.addElement (new ManagedObject ("sysUpTime", "system 3.0", 67, 1));
      m.addElement (new ManagedObject ("IpRequester", "dravibex 2.0", 64, 1));

      // build a managed objects list
      managedObjects = new ManagedObjectList (m);
      // Drops the local reference once the list has been built from the vector.
      m = null;

      // With diagnostics on, the object list is printed at startup.
      if (diag ()) managedObjects.print ();

      // start SNMP server
      Snmp s = new Snmp ();
      s.start ();

      new Traps ();
      Traps t2 = new Traps (new byte [] { (byte)0xb0, 4, 5, 0, 5, 0 } );
      t2.start ();

      // The web server starts only when webEnabled was loaded as "ON" or "TRUE".
      if (isWebEnabled()) {
         TINIWebServer.main (new String [0]);
      }

      System.out.println ("App done.");
   }

   // TINI time stamp test
   public static long ts0;
   public static long ts1;
   public static long ts2;
   public static long ts3;
   public static long ts4;
   public static long ts5;
   public static long ts6;
   public static long ts7;
   public static long ts8;
   public static long ts9;
}
