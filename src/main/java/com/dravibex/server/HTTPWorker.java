package com.dravibex.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

class HTTPWorker implements Runnable {
    Socket socket;
    HTTPServer httpServer;
    InetAddress clientAddress;
    Object lock; // For synchronized file read and send

    OutputStream socketOutputStream;
    InputStream socketInputStream;
    private int requestMethod; // Request type
    private String requestURI; // Requested resource
    private String requestParameters; // Parameter from URI, if present
    private String postContent; // Content section of a POST request
    private int responseMess; // Response to client (return value)
    static final int MAX_SEND = 1000; // Size of buffer to send

    private int buffer_size;

    byte[] buffer; // Buffer for internal use
    byte[] errorBuffer = new byte[512]; // Buffer for errors
    byte[] mimeHeaderBuffer = new byte[384]; // For encodeBody()
    static byte[] crlf = { '\r', '\n' };
    String request;

    /**
     * Handles a single client connection.
     * 
     * @param conn
     *            connected socket
     * @param httpServer
     *            HTTPServer class
     * @param lock
     *            lock used while sending file content
     */
    HTTPWorker(Socket conn, HTTPServer httpServer, Object lock) {
        socket = conn;
        this.httpServer = httpServer;
        this.lock = lock;

        buffer_size = this.httpServer.buffSize;
        buffer = new byte[buffer_size]; // For internal use
    }

    /**
     * Constructs a "200 OK" response header.
     * 
     * @param cType
     *            content description string
     * @param size
     *            content length
     * @return byte array containing the encoded header
     */
    byte[] encodeContentType(String cType, int size) {
        return encodeBody(HTTPServer.HTTP_OK, "OK", cType, size);
    }

    /**
     * Encodes the header information for an HTTP response
     * 
     * @param statusCode
     *            the HTTP status code
     * @param message
     *            the HTTP text message
     * @param cType
     *            the content type of the file
     * @param byteLen
     *            the number of bytes to send from the file
     * @return byte array containing the encoded header
     */
    byte[] encodeBody(int statusCode, String message, String cType, int byteLen) {
        // Put common header parts
        System.arraycopy(HTTPServer.httpVersion, 0, mimeHeaderBuffer, 0, HTTPServer.httpVersion.length);
        int index = HTTPServer.httpVersion.length;
        // Add the status code
        insertStatusCode(statusCode, mimeHeaderBuffer, index);
        index += 3;

        mimeHeaderBuffer[index++] = 0x20;

        // Add the message
        byte[] temp = message.getBytes();
        System.arraycopy(temp, 0, mimeHeaderBuffer, index, temp.length);
        index += temp.length;
        mimeHeaderBuffer[index++] = 0xD;
        mimeHeaderBuffer[index++] = 0xA;

        // Add the date Etc
        System.arraycopy(HTTPServer.dateEtc, 0, mimeHeaderBuffer, index, HTTPServer.dateEtc.length);
        index += HTTPServer.dateEtc.length;

        // Add the content type
        temp = cType.getBytes();
        System.arraycopy(temp, 0, mimeHeaderBuffer, index, temp.length);
        index += temp.length;

        mimeHeaderBuffer[index++] = 0xD;
        mimeHeaderBuffer[index++] = 0xA;

        // Add the Content-Length
        if (byteLen > 0) {
            System.arraycopy(HTTPServer.contentLength, 0, mimeHeaderBuffer, index, HTTPServer.contentLength.length);
            index += HTTPServer.contentLength.length;
            index += insertInteger(byteLen, mimeHeaderBuffer, index);
            mimeHeaderBuffer[index++] = 0xD;
            mimeHeaderBuffer[index++] = 0xA;
        }

        mimeHeaderBuffer[index++] = 0xD;
        mimeHeaderBuffer[index++] = 0xA;

        byte[] mimeHeader = new byte[index];
        System.arraycopy(mimeHeaderBuffer, 0, mimeHeader, 0, index);

        return mimeHeader;
    }

    /**
     * Inserts a 3 digit status code at an offset in a byte array
     * 
     * @param statusCode
     *            the status code to insert
     * @param bytes
     *            the byte array to insert into
     * @param offset
     *            location to insert the status code
     */
    private static void insertStatusCode(int statusCode, byte[] bytes, int offset) {
        int temp = statusCode / 100; // Status code first digit
        bytes[offset++] = (byte) (temp + '0');

        // Status code second digit
        statusCode -= temp * 100;
        temp = statusCode / 10;
        bytes[offset++] = (byte) (temp + '0');

        // Status code third digit
        statusCode -= temp * 10;
        bytes[offset] = (byte) (statusCode + '0');
    }

    /**
     * Inserts an integer value into a byte array at the defined index. The value is converted to a byte array before insertion
     * 
     * @param integer
     *            the value to insert
     * @param bytes
     *            the byte array to insert into
     * @param offset
     *            the location to insert the integer
     * @return the number of bytes inserted
     */
    private static int insertInteger(int integer, byte[] bytes, int offset) {
        int length = 0; // Assume there is no minus sign
        int loopMask = 1000000000; // 10^9 to start
        boolean foundFirstDigit = false;

        if (integer == 0) { // Special case
            bytes[offset++] = (byte) '0';
            return 1;
        }

        if (integer < 0) {
            bytes[offset++] = (byte) '-';
            integer = -integer;
            length++;
        }

        for (; loopMask > 0; loopMask /= 10) {
            if (foundFirstDigit || (integer >= loopMask)) { // Only add zeros after the first digit
                foundFirstDigit = true;
                int temp = integer / loopMask;
                integer -= temp * loopMask;
                bytes[offset++] = (byte) (temp + '0');
                length++;
            }
        }
        return length;
    }

    /**
     * Splits the query string (after '?') off the URI and stores it as the request parameters.
     */
    private void processCommandLine() {
        int i = requestURI.indexOf('?');
        if (i>-1){
            requestParameters = requestURI.substring(i+1);
            if (requestParameters!= null && requestParameters.length()==0) requestParameters=null;
            requestURI = requestURI.substring(0,i);
        }
    }

    /**
     * Checks the file extension of the requested file to determine how to format the content type string. If .html or .htm,
     * return "text/html", if a picture format, return its image type. Else, return "text/plain".
     * 
     * @param requestURI
     *            the path to the requested file
     * @return a string with a formatted content type
     */
    private static String getContentType(String requestURI) {
        if (requestURI.endsWith(".html") || requestURI.endsWith(".htm")) {
            return HTTPServer.MIME_TEXT_HTML;
        }
        if (requestURI.endsWith(".class")) {
            return HTTPServer.MIME_APP_OS;
        }
        if (requestURI.endsWith(".gif")) {
            return HTTPServer.MIME_IMAGE_GIF;
        }
        if (requestURI.endsWith(".jpg") || requestURI.endsWith(".jpeg")) {
            return HTTPServer.MIME_IMAGE_JPG;
        }
        if (requestURI.endsWith(".bmp")) {
            return HTTPServer.MIME_IMAGE_BMP;
        }

        return HTTPServer.MIME_TEXT_PLAIN;
    }

    /**
     * Extracts the content length from the POST header.
     * 
     * @return the content length value parsed from the header, -1 if the "Content-Length:" string is not found or empty.
     */
    private int getContentLength() {
        int sindex = request.indexOf(HTTPServer.FIELD_CONTENT_LENGTH);
        postContent = null;
        if (sindex == -1) {
            return -1;
        }
        int eindex = request.indexOf("\r\n", sindex);
        String lenString = request.substring(sindex + HTTPServer.FIELD_CONTENT_LENGTH.length(), eindex);
        if (lenString == null || lenString.length() == 0) {
            return -1;
        }
        return Integer.parseInt(lenString);
    }

    /**
     * Extracts the content type from the POST header. The content type may be necessary to determine how the content should be
     * parsed.
     * 
     * @return the content type value parsed from the header
     */
    private String getContentType() {
        // NOTE: IF NO CONTENT TYPE IS INCLUDED, CONTENT MAY STILL
        // BE PRESENT AFTER THE HEADERS. IN THIS CASE CONTENT TYPE
        // SHOULD DEFAULT TO "application/x-www-form-urlencoded".
        // This is not implemented at this time.
        int sindex = request.indexOf(HTTPServer.FIELD_CONTENT_TYPE);
        int eindex = request.indexOf("\r\n", sindex);
        return request.substring(sindex + HTTPServer.FIELD_CONTENT_TYPE.length(), eindex);
    }

    /**
     * Builds an error header string (used in responses to bad page requests)
     * 
     * @param code
     *            HTTP error code
     * @return byte[] buffer of bytes encoded into a full error message
     */
    private byte[] processError(int code) throws HTTPServerException {
        // Put common header parts
        System.arraycopy(HTTPServer.errorBufferPrefix, 0, errorBuffer, 0, HTTPServer.errorBufferPrefix.length);
        int index = HTTPServer.errorBufferPrefix.length;

        // Calculate the error bytes
        insertStatusCode(code, errorBuffer, index);
        index += 3;
        errorBuffer[index++] = 0x20;

        String errorMessage;

        switch (code) {
        case HTTPServer.HTTP_BAD_REQUEST:
            errorMessage = "Bad Request";
            break;
        case HTTPServer.HTTP_UNAUTHORIZED:
            errorMessage = "Unathorized";
            break;
        case HTTPServer.HTTP_FORBIDDEN:
            errorMessage = "Forbidden";
            break;
        case HTTPServer.HTTP_NOT_FOUND:
            errorMessage = "Not Found";
            break;
        case HTTPServer.HTTP_ENTITY_TOO_LARGE:
            errorMessage = "Request Entity Too Large";
            break;
        case HTTPServer.HTTP_UNSUPPORTED_TYPE:
            errorMessage = "Unsupported Media Type";
            break;
        default:
            errorMessage = "Unknown Error";
        }

        httpServer.logMessage(errorMessage, true);
        byte[] temp = errorMessage.getBytes();

        System.arraycopy(temp, 0, errorBuffer, index, temp.length);
        index += temp.length;

        System.arraycopy(HTTPServer.h1_CRLF, 0, errorBuffer, index, HTTPServer.h1_CRLF.length);
        index += HTTPServer.h1_CRLF.length;

        if (requestURI != null) {
            temp = CmdHandler.escapeHtml(requestURI).getBytes();
            // A long path makes the buffer grow to hold it
            errorBuffer = Arrays.copyOf(errorBuffer, Math.max(errorBuffer.length, index + HTTPServer.notFound.length + temp.length + 2 + HTTPServer.body_CRLF.length));
            System.arraycopy(HTTPServer.notFound, 0, errorBuffer, index, HTTPServer.notFound.length);
            index += HTTPServer.notFound.length;
            System.arraycopy(temp, 0, errorBuffer, index, temp.length);
            index += temp.length;

            errorBuffer[index++] = (byte) '\r';
            errorBuffer[index++] = (byte) '\n';
        }

        System.arraycopy(HTTPServer.body_CRLF, 0, errorBuffer, index, HTTPServer.body_CRLF.length);
        index += HTTPServer.body_CRLF.length;

        temp = encodeBody(code, errorMessage, HTTPServer.MIME_TEXT_HTML, 0);

        // Build the total array of bytes
        byte[] errorBytes = new byte[index + temp.length];
        System.arraycopy(temp, 0, errorBytes, 0, temp.length);
        System.arraycopy(errorBuffer, 0, errorBytes, temp.length, index);

        return errorBytes;
    }

    /**
     * Handles GET requests from the client, writes requested file to the socket
     * 
     * @return response message
     */
    private int processGetRequest() throws HTTPServerException {
        String pageName = httpServer.getHTTPRoot() + requestURI;

        if (HTTPServer.getWin()) {
            pageName = pageName.replace('/', '\\');
        }
        int loc = 0;
        try {
            httpServer.logMessage(clientAddress);
            httpServer.logMessage(", GET, ");
            httpServer.logMessage(requestURI, true);
            loc = 1;
            File webPage = new File(pageName);
            // Section entered to check for existance of Web page
            loc = 2;
            if (!webPage.exists()) {
                loc = 3;
                httpServer.logMessage(pageName);
                httpServer.logMessage(" ");
                socketOutputStream.write(processError(HTTPServer.HTTP_NOT_FOUND));
                return HTTPServer.HTTP_NOT_FOUND;
            }

            // Make sure it is in our HTTP root directory
            String s = webPage.getCanonicalPath();
            if (s.startsWith("S:")) {
                s = s.substring(2);
            }
            if (!s.startsWith(httpServer.getHTTPRoot())) {
                loc = 4;
                httpServer.logMessage(pageName);
                httpServer.logMessage(" ");
                socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
                return HTTPServer.HTTP_FORBIDDEN;
            }
            // Make sure we CAN read it
            if (!webPage.canRead()) {
                loc = 5;
                httpServer.logMessage(pageName);
                httpServer.logMessage(" ");
                socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
                return HTTPServer.HTTP_FORBIDDEN;
            }

            loc = 6;
            // Now get the file thru the HTTP root set up.
            InputStream fileInputStream = new FileInputStream(webPage);
            loc = 7;
            try {
                int n = fileInputStream.available();
                loc = 8;
                socketOutputStream.write(encodeContentType(getContentType(pageName), n));
                loc = 9;

                synchronized (lock) {
                    loc = 10;
                    while ((n = fileInputStream.read(buffer, 0, MAX_SEND)) >= 0) {
                        loc = 11;
                        socketOutputStream.write(buffer, 0, n);
                        socketOutputStream.flush();
                        loc = 12;
                    }
                    loc = 13;
                }
            } finally {
                fileInputStream.close(); // also when the client is gone
                loc = 14;
            }
            loc = 15;

            return HTTPServer.HTTP_OK;
        }
        catch (IOException e) {
            throw new HTTPServerException("Socket failure 1(" + loc + ") " + e.toString() + " = " + e.getMessage());
        }
    }

    /**
     * Handles POST requests from client. The request URI names the <code>PostScript</code> class that handles the posted data,
     * and the page <code>URI + ".html"</code> under the HTTP root is returned to the client.
     * 
     * @return response message
     */
    private int processPostRequest() throws HTTPServerException {
        String scriptName = requestURI; // DO NOT CHANGE
        String pageName = httpServer.getHTTPRoot() + requestURI + ".html"; // DO NOT CHANGE

        if (HTTPServer.getWin()) {
            pageName = pageName.replace('/', '\\');
        }
        try {
            httpServer.logMessage(clientAddress);
            httpServer.logMessage(", POST, ");
            httpServer.logMessage(requestURI, true);

            File webPage = new File(pageName);
            // Make sure it is in our HTTP root directory, as a GET does
            String s = webPage.getCanonicalPath();
            if (!(s.startsWith("S:") ? s.substring(2) : s).startsWith(httpServer.getHTTPRoot())) {
                socketOutputStream.write(processError(HTTPServer.HTTP_FORBIDDEN));
                return HTTPServer.HTTP_FORBIDDEN;
            }

            Vector postData = parseContent(postContent);

            try {
                Class script = Class.forName(getClass().getPackage().getName() + "." + scriptName, false, getClass().getClassLoader());
                PostScript handlerScript = (PostScript) script.asSubclass(PostScript.class).newInstance();
                handlerScript.handlePost(postData, clientAddress);
            } catch (Exception e) {
                httpServer.logMessage("Error! - Problem loading specified class for post: " + e);
            }

            InputStream fileInputStream = new FileInputStream(webPage);
            try {
                int n = fileInputStream.available();
                socketOutputStream.write(encodeContentType(getContentType(pageName), n));

                synchronized (lock) {
                    while ((n = fileInputStream.read(buffer, 0, MAX_SEND)) >= 0) {
                        socketOutputStream.write(buffer, 0, n);
                    }
                }
            } finally {
                fileInputStream.close(); // also when the client is gone
            }

            return HTTPServer.HTTP_OK;
        }
        catch (IOException e) {
            throw new HTTPServerException("Socket failure 2.  Error: " + e);
        }
    }

    /**
     * Processes requests from clients.
     */
    private int processRequest() throws HTTPServerException {
        responseMess = HTTPServer.HTTP_SERVER_ERROR;
        try { // Create input and output streamse to read from
            // and write to the server
            socketOutputStream = socket.getOutputStream();
            socketInputStream = socket.getInputStream();
            // Get the IP address
            clientAddress = socket.getInetAddress();

            if (readRequest() != null) {
                if (responseMess == HTTPServer.HTTP_SERVER_ERROR) {
                    switch (requestMethod) {
                    case HTTPServer.GET:
                        responseMess = processGetRequest();
                        break;
                    case HTTPServer.POST:
                        responseMess = processPostRequest();
                        break;
                    default:
                        responseMess = HTTPServer.HTTP_UNSUPPORTED_TYPE; // Should never get here!
                        break;
                    }
                } else {
                    socketOutputStream.write(processError(responseMess)); // 413 or 415 from readRequest
                }
            }
            socketInputStream.close();
            socketOutputStream.close();
            System.gc();

        }
        catch (IOException e) {
            throw new HTTPServerException("Socket failure 3");
        }
        return responseMess;
    } // End of processRequest

    /**
     * Reads the client request, polling the stream until the request is complete. Since a client request may include content in
     * the body, the parsing must determine when the client request is complete.
     */
    private String readRequest() throws HTTPServerException {
        try {
            int retry = 0; // Used as a cancel during loop
            int index = 0; // Used as index into buffer
            int available = 0; // Number of characters currently in the stream
            int bytesRead = 0; // Number of bytes read
            boolean isGet = false;
            boolean isPost = false;
            int postLen = -1; // Starting value for content length
            boolean ready = false; // Used as a cancel during loop

            done: {
                while (true) {

                    waitForInput: {
                        if ((available = socketInputStream.available()) != 0)
                            break waitForInput;
                        if (++retry > 200) {
                            throw new HTTPServerException("Incomplete request");
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }

                    if (buffer.length - index < available) {
                        responseMess = HTTPServer.HTTP_ENTITY_TOO_LARGE;
                        socketInputStream.skip(available);
                        return "-1";
                    }

                    // Read all available bytes into the buffer
                    readAvailable: {
                        socketInputStream.read(buffer, index, available);
                        index += available;

                        if ((!isGet) && (!isPost)) {
                            if ((buffer[0] == 'g') || (buffer[0] == 'G')) {
                                isGet = true;
                            } else if ((buffer[0] == 'p') || (buffer[0] == 'P')) {
                                isPost = true;
                            }
                        }

                        if (isGet) {
                            if ((buffer[index - 4] == 0x0D) && (buffer[index - 3] == 0x0A) && (buffer[index - 2] == 0x0D) && (buffer[index - 1] == 0x0A)) {
                                ready = true;
                            }
                        } else if (isPost) {
                            request = new String(buffer, 0, index);

                            if (postLen == -1) {
                                // Get content length
                                postLen = getContentLength();
                            }
                            try {
                                int cp = request.indexOf("\r\n\r\n");
                                postContent = request.substring(cp + 4);
                                if (!getContentType().equals("application/x-www-form-urlencoded")) {
                                    responseMess = HTTPServer.HTTP_UNSUPPORTED_TYPE;
                                    return "-1";
                                }

                                while (postContent.charAt(postContent.length() - 1) == '\n' | (postContent.charAt(postContent.length() - 1) == '\r' && postContent.length() > 0)) {
                                    postContent = postContent.substring(0, postContent.length() - 1);
                                }
                            } catch (Exception ex) {
                                httpServer.logMessage("NON FATAL ERROR:::::::: NO CONTENT THIS TIME.");
                                // This error can be ignored, it is because
                                // this read was finished, but the content was not included.
                            }
                            // If there was no content section, no errors,
                            // keep trying if needed.
                            if (postContent == null) {
                                break readAvailable;
                            }
                            // Now that we HAVE content after the headers
                            // Check if Length is correct.
                            ready = (postLen == postContent.length());
                            if (ready == false) {
                                httpServer.logMessage("The content length NOT the same as specified. Spec: " + postLen + " Actual: " + postContent.length());
                            }
                        }

                        // Directly check for "GET" or "POST" only
                        // at the beginning of the request

                        if (ready == true) {
                            // We have now found the end of the request
                            request = new String(buffer, 0, index);

                            int m = 0;

                            if (request.regionMatches(true, 0, "get ", 0, 4)) {
                                requestMethod = HTTPServer.GET;
                                m = 4;
                            } else if (request.regionMatches(true, 0, "post ", 0, 5)) {
                                requestMethod = HTTPServer.POST;
                                m = 5;
                            } else {
                                requestMethod = HTTPServer.UNSUPPORTED;
                                throw new HTTPServerException("Unsupported request");
                            }
                            requestURI = request.substring(m, request.indexOf(' ', m));
                            // Split off command line params
                            processCommandLine();
                            if (requestURI.endsWith("/")) {
                                requestURI += httpServer.getIndexPage();
                            }

                            if (requestURI.charAt(0) == '/') {
                                requestURI = requestURI.substring(1);
                            }
                            break done;
                        }
                    }
                    // End of request reading and setup section ---------
                }
            }

            return request; // Copy of the request
        }
        catch (IOException e) {
            throw new HTTPServerException("Socket failure 4");
        }
    } // End of readRequest()

    /**
     * Parses post content for postScript. Fields are placed in PostElement objects
     * 
     * @param s
     *            string representation of POST content section
     * @return vector of parsed PostElement entries
     */
    private Vector parseContent(String s) {
        Vector v = new Vector();

        StringTokenizer st = new StringTokenizer(s, "&");

        while (st.hasMoreTokens()) {
            v.addElement(parseElement(st.nextToken()));
        }
        return v;
    }

    /**
     * Parses a single "field=value" pair of the post content into a PostElement
     * 
     * @param s
     *            string representation of one field/value pair
     * @return the parsed PostElement
     */
    private PostElement parseElement(String s) {
        StringTokenizer st = new StringTokenizer(s, "=");
        PostElement pe = new PostElement();
        pe.field = urlDecode(st.nextToken());

        if (st.hasMoreTokens()) {
            pe.value = urlDecode(st.nextToken());
        } else {
            pe.value = "";
        }

        return pe;
    }

    private String urlDecode(String s) {
        byte[] b = s.getBytes();
        int count = 0;
        int i;
        for (i = 0; i < b.length; i++) {
            if ((b[i] & 0x000000ff) == '%' && i + 2 < b.length) {
                count++;
            }
        }
        byte[] retBuffer = new byte[b.length - (count << 1)];

        int k = 0;
        i = 0;
        while (i < b.length) {
            /* Decode the specified bytes */
            if ((b[i] & 0x000000ff) != '%' || i + 2 >= b.length) {
                if (b[i] == '+') {
                    b[i] = (byte) ' ';
                }

                retBuffer[k] = b[i];
            } else { /* This is a % coded byte */

                i++;
                if (b[i] > (byte) '@') {
                    b[i] -= (byte) 7;
                }
                retBuffer[k] = (byte) ((0x0F & b[i]) << 4);

                i++;
                if (b[i] > (byte) '@') {
                    b[i] -= (byte) 7;
                }
                byte temp = (byte) (0x0F & b[i]);
                retBuffer[k] += temp;
            }
            k++;
            i++;
        }

        return new String(retBuffer);
    }

    /**
     * Handles the client request and closes the socket afterwards.
     */
    public void run() {
        request = null;

        try {
            processRequest();

            // End of try
        } catch (Throwable t)
        {
            throw new HTTPServerException("ServerSocket accept failure: " + t.toString());
        } finally {
            try {
                socket.close();
            } catch (Throwable ex) {
            }
        }
    }// end run()

}// End of HTTPWorker class definition
