package com.dravibex.server;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <class>HTTPServer</class> encapsulate HTTP protocol handling.
 * The goal of this class is to simplify the creation of HTTP
 * daemons in Java.  The interface is user definable in order to
 * maximize the working of the client.  Suggested use:<p>
 * <pre>
 * 	HTTPServer httpServer = new HTTPServer(80);
 * 	while (running) httpServer.serviceRequests();
 * </pre>
 *
 */
public class HTTPServer
{
	private static boolean windows = true;
	
	//***********************************************************************
	//***  HTTP return codes, common mime types, and default values       ***
	//***********************************************************************

	/** HTTP success code (200). */
	public static final int HTTP_OK					= 200;

	/** HTTP success code (201). */
	public static final int HTTP_CREATED            = 201;

	/** HTTP client error (400). */
	public static final int HTTP_BAD_REQUEST        = 400;

	/** HTTP error code (401). */
	public static final int HTTP_UNAUTHORIZED       = 401;

	/** HTTP error code (403). */
	public static final int HTTP_FORBIDDEN          = 403;

	/** HTTP file not found error code (404). */
	public static final int HTTP_NOT_FOUND          = 404;

	/** HTTP client error (413). */
	public static final int HTTP_ENTITY_TOO_LARGE   = 413;

	/** HTTP client error (415). */
	public static final int HTTP_UNSUPPORTED_TYPE   = 415;

	/** HTTP error code (500). */
	public static final int HTTP_SERVER_ERROR       = 500;

	/** HTTP error code (501). */
	public static final int HTTP_INTERNAL_ERROR     = 501;


	/** The simple request type (the "typical" GET command). */
	public static final int TYPE_SIMPLE_REQUEST		= 1;

	/** The full request type (GET with optional tokens). */
	public static final int TYPE_FULL_REQUEST		= 2;

	/** The full response type (response with optional tokens). */
	public static final int TYPE_FULL_RESPONSE		= 3;

	/** The default internet port (80). */
	public static final int DEFAULT_HTTP_PORT		= 80;


	/** Unsupported HTTP command (0). */
	public static final int UNSUPPORTED         = 0;

	/** The typical HTTP GET command. */
	public static final int GET         = 1;

	/** The typical HTTP POST command. */
	public static final int POST        = 2;

	/** The typical HTTP HEAD command. */
	public static final int HEAD        = 3;

	/** The HTTP OPTIONS command. */
	public static final int OPTIONS     = 4;

	/** The HTTP PUT command. */
	public static final int PUT         = 5;

	/** The HTTP DELETE command. */
	public static final int DELETE      = 6;

	/** The HTTP TRACE command. */
	public static final int TRACE       = 7;


	//***********************************************************************
	//***                     HTTP Header Strings                        ****
	//***********************************************************************
	
	public int buffSize = 1000;
	
	static final String	DEFAULT_ROOT	= "/web/";
	static final String	DEFAULT_PAGE	= "index.html";
	static final String	DEFAULT_LOG_FILE= "/default.log";
	static final String	VERSION			= "1.0";
	static final String	CRLF			= "\r\n";

	// Popular MIME types

	static final String	MIME_TEXT_PLAIN		= "text/plain";
	static final String	MIME_TEXT_HTML		= "text/html";
	static final String	MIME_IMAGE_GIF		= "image/gif";
	static final String	MIME_IMAGE_JPG		= "image/jpeg";
	static String MIME_IMAGE_BMP	= "image/bmp";
	static final String	MIME_APP_OS			= "application/octet-stream";

	// HTTP header fields

	static final String FIELD_USER_AGENT	= "User-Agent: ";
	static final String FIELD_HOST			= "Host: ";
	static final String FIELD_PRAGMA		= "Pragma: ";
	static final String FIELD_ACCEPT		= "Accept: ";
	static final String FIELD_ACCEPT_ENCODING = "Accept-Encoding: ";
	static final String FIELD_ACCEPT_LANGUAGE = "Accept-Language: ";
	static final String FIELD_ACCEPT_CHARSET  = "Accept-Charset: ";
	static final String FIELD_CONTENT_LENGTH  = "Content-Length: ";
	static final String FIELD_CONTENT_TYPE	= "Content-Type: ";

	ServerSocket        httpServerSocket;
	Socket				socket;
	BufferedWriter		logFileWriter;
	private boolean		logEnabled;
	String				logFileName		= DEFAULT_LOG_FILE;
	private int			httpPort;

	//***********************************************************************
	//***                         Static buffers                         ****
	//***********************************************************************

	static final byte notFound[]		= "Error, file not found:".getBytes();
	static final byte httpVersion[]		= ( "HTTP/" + VERSION + " " ).getBytes();
	static final byte contentType[]		= ( FIELD_CONTENT_TYPE ).getBytes();
	static final byte dateEtc[]			= ( "Date: 00000000" + CRLF + "Server: Java/0.0" + CRLF + "Content-type: " ).getBytes();
	static final byte contentLength[]	= ( "Content-length: " ).getBytes();
	static final byte errorBufferPrefix[] = ( "<body>"+CRLF+"<h1>" ).getBytes();
	static final byte h1_CRLF[]			= ( "</h1>" + CRLF ).getBytes();
	static final byte body_CRLF[]		= ( "</body>" + CRLF ).getBytes();


	//***********************************************************************
	//***                          Constructors                          ****
	//***********************************************************************

	/**
		* Create a new <code>HTTPServer</code> with logging disabled
		* at the default port.
		*/
   public HTTPServer() throws HTTPServerException
   {
	   this( DEFAULT_HTTP_PORT, false );
	}

	/**
		* Create a new <code>HTTPServer</code> with logging disabled
		* at the user-specified port.
		* @param httpPort The port on which the server will listen
		*        for HTTP requests.
		*/
   public HTTPServer( int httpPort ) throws HTTPServerException
   {
	   this( httpPort, false );
	}

	/**
		* Create a new <code>HTTPServer</code> with user-defined values
		* for port and logging.
		* @param httpPort The port on which the server will listen
		*        for HTTP requests.
		* @param logEnabled Set to true if the server should keep
		*        a log of accesses.
		*/
	public HTTPServer( int httpPort, boolean logEnabled ) throws HTTPServerException
   {
		setPortNumber( httpPort );
		setLogging( logEnabled );
	}

  public static void setWin(boolean isWin) {
	  windows = isWin;
  }
  
  public static boolean getWin() {
	  return windows;
  }
  
  public static void setBitmapMimeType(String newMimeType) {
	  MIME_IMAGE_BMP = newMimeType;
  }
  
	//***********************************************************************
	//***        'Getter' and 'Setter' methods for server properties     ****
	//***********************************************************************

	/**
	  * Get the current logging state.
	  *
	  * @return Returns the current state logging state as a boolean.
	  */
   public boolean getLogging()
   {
		return logEnabled;
	}

	/**
	  * Set the logging state.
	  *
	  * @param logEnabled The new logging state (true = enabled, false = disabled).
	  */
	public void setLogging(	boolean logEnabled ) throws HTTPServerException
	{
		try
		{
			if (this.logEnabled && !logEnabled && (logFileWriter != null))
			{	
				logFileWriter.close();
				logFileWriter = null; // logMessage opens the file again when logging is enabled again
			}
		}
		catch (IOException e)
		{
			throw new HTTPServerException( "Failed log file access" );
		}

		this.logEnabled = logEnabled;
	}

	/**
	  * Get the log file name.
	  *
	  * @return Returns the HTTP server's current log filename.
	  */
	public String getLogFilename()
	{
		return logFileName;
	}

	/**
	  * Set the log file name.
	  *
	  * @param logFileName The new log filename. If this method is called while
	  * logging is enabled, logging will be disabled and re-enabled again.
	  * @see #setLogging
	  */
	public void setLogFilename( String logFileName )
	{
		this.logFileName = logFileName;

		try
		{
			if (logFileWriter != null)
			{
				logFileWriter.close();
				logFileWriter = null; // logMessage opens the new file
			}
		}
		catch( Throwable e ) {}

		if (logEnabled)
		{
			setLogging( false );
			setLogging( true );
		}
	}

	private String httpRoot = DEFAULT_ROOT;
	
	/**
	  * Get the root directory being accesed by the server.
	  *
	  * @return Returns the HTTP server's current root directory.
	  */
	public String getHTTPRoot()
	{
		if (windows)
			return httpRoot.replace('/','\\');
		else
			return httpRoot;
	}

	/**
	  * Set the root directory to serve files from.
		* For security reasons one should use absolute paths with care in a server.
	  *
	  * @param httpRoot The new root directory.
	  */
	public void setHTTPRoot( String httpRoot )
	{
		if ( httpRoot.charAt( httpRoot.length() - 1 ) != '/' )
		{
			httpRoot = httpRoot + "/";
		}
		this.httpRoot = httpRoot;
	}

	private String indexPage = DEFAULT_PAGE;
	
	 /**
	  * Get the name of the default page.
	  *
	  * @return Returns the current default page.
	  */
	public String getIndexPage()
	{
		return indexPage;
	}

	 /**
	  * Set the name of the default page.
	  *
	  * @param indexPage	The new default page.
	  */
	public void setIndexPage( String indexPage )
	{
		this.indexPage = indexPage;
	}

	/**
		* Gets the port that the SocketServer listens on for HTTP
		* requests.
		*/
	public int getPortNumber()
	{
		return httpPort;
	}

	/**
		* Sets the port that the SocketServer listens on for HTTP
		* requests.
		*/
	public void setPortNumber( int httpPort ) throws HTTPServerException
	{
		this.httpPort = httpPort;

		try
		{
			if ( httpServerSocket != null )
			{
				httpServerSocket.close();
			}

			httpServerSocket = new ServerSocket( httpPort );
		}
		catch( BindException e )
		{
			throw new HTTPServerException( "Failed to bind on port " + httpPort );
		}
		catch( IOException e )
		{
			throw new HTTPServerException( "Failed to create a ServerSocket" );
		}
	}
	
	/**
		* Sets the byte size of the internal buffer used to service file transfers
		* Default is 1000 bytes; 
		* Allowed range is 1000 (minimum) .. 3000 (maximum)   
		*/
	public void setBufferSize(int newSize) {
		if (newSize >= 1000 && newSize <= 3000)
			buffSize = newSize;
	}
	
	//***********************************************************************
	//***                        Public methods                          ****
	//***********************************************************************

	/**
	  * Accepts a single HTTP request and hands it to a new worker thread.
	  *
	  * @exception HTTPServerException Thrown if accepting the connection fails.
	  * @return Returns 0 once the request has been handed off.
	  */
	public int serviceRequests() throws HTTPServerException
	{	return serviceRequests(new Object());
	}

	public int serviceRequests(Object lock) throws HTTPServerException
	{
		try
		{
			socket = httpServerSocket.accept();

			new Thread(new HTTPWorker( socket, this, lock )).start();
					
			return 0;
		}
		catch ( IOException e )
		{
			throw new HTTPServerException( "ServerSocket accept failure" );
		}
	}

	//***********************************************************************
	//***                      Methods - Logging                         ****
	//***********************************************************************

	/**
	  * Write a message to the logging stream.
	  * If logging is enabled and requested, this method will also place a newline
	  * sequence after the message (and will flush the logFileWriter).
	  *
	  * @param message The message to be logged.
	  * @param newLine true if a newline should follow the message.
	  */
	void logMessage( String message, boolean newLine ) throws HTTPServerException
	{
		logMessage( message );

		if (logEnabled && newLine)
		{
			try
			{
				logFileWriter.newLine();
				logFileWriter.flush();
			}
			catch (IOException e)
			{
				throw new HTTPServerException( "Log file write failed" );
			}
		}
	}

	/**
	  * Write an IP address to the log file.
	  *
	  * @param ipAddress The IP address to be logged.
	  *
	  */
	void logMessage( InetAddress ipAddress ) throws HTTPServerException
	{
		if (logEnabled && ipAddress != null)
		{
 			logMessage( ipAddress.getHostAddress() );
		}
	}

	/**
	  * Write output to log file.
	  *
	  * @param message The message to be logged.
	  *
	  */
	void logMessage( String message ) throws HTTPServerException
	{
		if(logEnabled)
		{
			try
			{
				if (logFileWriter == null)
				{
					logFileWriter = new BufferedWriter(new FileWriter( logFileName, true ));
				}

				logFileWriter.write( message );
				System.out.println( message );
			}
			catch (IOException e)
			{
				throw new HTTPServerException( "Log file write failed" );
			}
		}
	}

}
