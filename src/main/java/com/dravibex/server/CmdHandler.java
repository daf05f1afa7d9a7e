/*
 * Answers a posted web form by gathering its fields into a Properties map and writing a reply page
 * to a file. A password field opens a new session when it matches the web password and fewer than
 * ten sessions exist. A logoff field removes the session named by the hidden h1 field. A command
 * field from a valid session renews that session, runs the command through the console and shows
 * its output. The session id travels between requests only in the hidden h1 input, and a failed
 * password or session check writes a copy of the index page instead.
 */
package com.dravibex.server;

import com.dravibex.snmp.Appl;
import com.dravibex.snmp.Console;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The CmdHandler post handler provides web based access
 * to the application session and admininistration 
 * facility.
 *  
 */
public class CmdHandler implements PostScript
{
	/**
	 * When true, the constructor and handlePost print trace output to the console.
	 */
	public static boolean diag = false;
	
	public CmdHandler() 
	{
		if (diag) {
			System.out.println("CmdHandler init");
		}
	}

	 public void handlePost(Vector data, InetAddress ipAddr) 
	 {
		if( diag ) 
		{
		  System.out.println(ipAddr);
		  System.out.println(data.toString());
		}
		
		PostElement pe;
		Properties params = new Properties();
		Enumeration elements = data.elements();
		while ( elements.hasMoreElements() ) {
			pe = (PostElement)elements.nextElement();
			// Only the last value of a repeated field name is kept, because a later put overwrites
			// an earlier one.
			params.put( pe.field, pe.value );
		}

		String pageName = "/web/CmdHandler.html";
		File out = new File(pageName);
		
		try {
			String value;
			// The checks run in the order password, logoff, command, so a post carrying both
			// password and command is handled as a login.
			if( (value = params.getProperty("password") ) != null) {
				// No session is created once ten sessions are held, and the caller gets the index
				// page as if the password were wrong.
				if( value.equals(Appl.getWebPassword()) && SessionManager.size() < 10) {
					Session session = new Session(ipAddr);
					long sessionId = SessionManager.renew(session,Appl.getWebTimeoutLong());
					if( diag ) {
						System.out.println(session.toString());
						SessionManager.print();
					}
					PrintStream fileOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(out)));
					fileOut.println(getTop());
					fileOut.println(getMiddle());
					fileOut.println("<INPUT TYPE=hidden VALUE=" + sessionId + " NAME=h1>");
					fileOut.println(getBottom());
					fileOut.close();
				}
				else
					copyIndex(out);
			}
			else if( (value = params.getProperty("logoff") ) != null) {
				// A missing h1 field defaults to "0", and a value that is not a number becomes -1
				// through longValue.
				value = params.getProperty("h1","0");
				Session session = new Session(ipAddr,longValue(value));
				SessionManager.remove(session);
				copyIndex(out);
			}
			else if( (value = params.getProperty("command") ) != null) {
				value = params.getProperty("h1","0");
				Session session = new Session(ipAddr,longValue(value));
				if( diag ) {
					System.out.println(session.toString());
					SessionManager.print();
				}
				if( SessionManager.isValid(session) ) {
					long sessionId = SessionManager.renew(session,Appl.getWebTimeoutLong());
					PrintStream fileOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(out)));
					fileOut.println(getTop());
					elements = data.elements();
					while ( elements.hasMoreElements() ) {
						pe = (PostElement)elements.nextElement();
						fileOut.println(escapeHtml(pe.toString())+"<br>");
					}
					// Output is escaped before newlines become <br>, so the inserted tags are not
					// escaped themselves.
					fileOut.println(crToBr(escapeHtml(Console.process(params.getProperty("command")))));
					fileOut.println(crToBr(SessionManager.asString()));
					fileOut.println(getMiddle());
					fileOut.println("<INPUT TYPE=hidden VALUE=" + sessionId + " NAME=h1>");
					fileOut.println(getBottom());
					fileOut.close();
				}
				else
					copyIndex(out);
			}
		} catch( Exception e ) {
			// Exceptions are only printed, so the reply file may be left partly written.
			System.out.println("CmdHandler.handlePost exception: "+e);
		}
	 }

	 /**
	  * Each line from readLine loses its line ending, and println adds the platform separator in
	  * its place.
	  */
	 private void copyIndex(File out) {
		 try (BufferedReader in = new BufferedReader(new FileReader("/web/index.html"));
		      PrintStream fileOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(out)))) {
			String line;
			while ((line = in.readLine()) != null)
				fileOut.println(line);
	    } catch( Exception e ) {
		    System.out.println("CmdHandler.copyIndex exception: "+e);
	    }
	 }
	 
	 private String getTop() {
		 return 
		"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" +
		    "<html><head><title>Acme Web Interface Console</title></head>" +
		    "<body>" +
			"<P>"+
			    "Web Interface Version 1.0<br>" +
			    "Copyright (c) 2003, Acme Inc.<br>" +
			    "All rights reserved.<br>" +
			    "<a href=\"http://www.acme.example\">www.acme.example</a>" +
			    "<br><br>" +
			"</P>" +
			"<H2>Command console:</H2>" +
			"Output from last command...<HR>";
	 }

	 private String getMiddle() {
		 return "<HR>" +
		 		"<FORM METHOD=post ACTION=CmdHandler ENCTYPE=application/x-www-form-urlencoded>";
	 
	 }

	 private String getBottom() {
		 return  "Enter new command: " +
		 		 "<INPUT TYPE=text NAME=command>" +
		         "<P>" +
		         "<INPUT TYPE=submit VALUE=\"Send Command\" NAME=sendCommand>" +
		         "<INPUT TYPE=submit VALUE=Logoff NAME=logoff>" +
		         "</P>" +
		         "</FORM>" +
		         "</body></html>";
	 }
	 
	 /**
	  * Each "\n", together with a directly following "\r", becomes "<br>". For example, "a\n\rb\n"
	  * takes pos from 0 to 3 and then to 5, giving "a<br>b<br>". A "\r" placed before a "\n" stays
	  * in the text.
	  */
	 public static String crToBr(String s) {
		 String result = "";
		 int nl, pos = 0;
		 while (pos < s.length() && (nl = s.indexOf('\n',pos)) != -1) {
			 result += s.substring(pos, nl) + "<br>";
			 pos = nl+1;
			 if (pos < s.length() && s.charAt(pos) == '\r') // "\n\r" ends a console line
				 pos++;
		 }
		 if (pos < s.length())
			 result += s.substring(pos);
		 return result;
	 }

	 /**
	  * A null input returns an empty string, so console output that is null prints nothing. Both
	  * quote kinds are escaped as well as the three markup characters.
	  */
	 static String escapeHtml(String s) {
		 if (s == null)
			 return "";
		 StringBuffer sb = new StringBuffer(s.length());
		 for (int i = 0; i < s.length(); i++) {
			 char c = s.charAt(i);
			 switch (c) {
				 case '&': sb.append("&amp;"); break;
				 case '<': sb.append("&lt;"); break;
				 case '>': sb.append("&gt;"); break;
				 case '"': sb.append("&quot;"); break;
				 case '\'': sb.append("&#39;"); break;
				 default: sb.append(c);
			 }
		 }
		 return sb.toString();
	 }

	 /**
	  * Text that cannot be parsed, and null, which parseLong also rejects with
	  * NumberFormatException, yields -1.
	  */
	 public static long longValue(String s) {
		 long result = -1;
		 try {
			 result = Long.parseLong(s);
		 } catch (NumberFormatException e) {
			 System.out.println("CmdHandler.longValue exception: " + e);
		 }
		 return result;
	 }

}
