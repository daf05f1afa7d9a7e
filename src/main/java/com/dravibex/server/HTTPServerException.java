package com.dravibex.server;

/**
 * <code>HTTPServerException</code> is a <code>RuntimeException</code>
 * subclass that corresponds to a problem any method of the
 * HTTPServer class may throw.
 *
 */
public class HTTPServerException extends RuntimeException
{
   /**
		* Create a new <code>HTTPServerException</code>
		* with no message.
		*/
	public HTTPServerException()
	{
	    super();
	}
	
	/**
		* Create a new <code>HTTPServerException</code>.
		*
		* @param error The error text to be printed.
		*/
   public HTTPServerException(String error)
   {
      super(error);
	}
}
