/*
 * Drives the agent's web console by hand-built HTTP/1.0 requests on TCP 80, with the agent started
 * once. Each request reads the whole reply, which ends when the server closes the connection. A
 * console page carries its session id in the h1 field that session extracts, and the tests pass
 * the newest id on with the next form post. Tests cover login and logoff, the password and timeout
 * taken from the console settings, refused paths and posts, and the server log.
 */
package com.dravibex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravibex.snmp.Agent;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's web console on TCP 80, as a browser uses it. */
public class WebConsoleTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        Agent.start();
    }

    private static String http(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            s.getOutputStream().write(request.getBytes());
            // readAllBytes returns only once the server closes the socket, so the reply is
            // complete.
            return new String(s.getInputStream().readAllBytes());
        }
    }

    private static String post(String body) throws Exception {
        return post("/CmdHandler", "application/x-www-form-urlencoded", body);
    }

    private static String post(String path, String type, String body) throws Exception {
        return http("POST " + path + " HTTP/1.0\r\nContent-Type: " + type + "\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    /** The session id that a console page hands on, or null on the login page. */
    private static String session(String page) {
        // The hidden field that holds the session id appears only on a console page, so a miss
        // means the login form was served.
        Matcher m = Pattern.compile("VALUE=(\\d+) NAME=h1").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void loginRunsCommandsUntilLogoff() throws Exception {
        String page = post("password=changeme&login=Login");
        assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
        String h1 = session(page);
        assertTrue(page, h1 != null);

        // the command arrives URL-encoded, with '+' and %20 for spaces
        page = post("command=GET+IPADDRESS%20&h1=" + h1 + "&sendCommand=Send+Command");
        assertTrue(page, page.contains("IP Address: 192.168.1.200<br>"));
        // The id is taken from the latest page before each next post.
        h1 = session(page);
        page = post("command=SET+PORT+12+B&h1=" + h1);
        assertTrue(page, page.contains("OK<br>"));
        // The console confirms that the web command reached the agent.
        assertEquals("Port 12: B\n\r", Agent.command("GET PORT 12"));

        String last = session(page);
        page = post("logoff=Logoff&h1=" + last);
        assertTrue(page.contains("NAME=password"));
        // After logoff the last id is no longer accepted, and the login form comes back instead of
        // a reply.
        page = post("command=GET+IPADDRESS&h1=" + last);
        assertFalse(page, page.contains("IP Address"));
        assertTrue(page.contains("NAME=password"));
    }

    @Test
    public void aWrongPasswordShowsTheLoginAgain() throws Exception {
        String page = post("password=guess");
        // A wrong password gets no session id.
        assertEquals(null, session(page));
        assertTrue(page.contains("NAME=password"));
    }

    @Test
    public void theWebPasswordAndTimeoutAreTheConsoleSettings() throws Exception {
        assertEquals("OK\n\r", Agent.command("SET WEBPASSWORD n3w"));
        assertEquals("OK\n\r", Agent.command("SET WEBTIMEOUT 1"));
        try {
            assertEquals(null, session(post("password=changeme")));
            String h1 = session(post("password=n3w"));
            assertTrue(h1 != null);
            // A sleep of 1.5 s outlasts a timeout of 1, which shows the timeout is counted in
            // seconds.
            Thread.sleep(1500);
            assertEquals(null, session(post("command=GET+IPADDRESS&h1=" + h1)));
        } finally {
            // The defaults are put back so that later tests on the same agent can still log in
            // with changeme.
            Agent.command("SET WEBPASSWORD changeme");
            Agent.command("SET WEBTIMEOUT 300");
        }
    }

    @Test
    public void pagesOutsideTheRootOrMissingAreRefused() throws Exception {
        assertTrue(http("GET / HTTP/1.0\r\n\r\n").contains("NAME=password"));
        String page = http("GET /nothing.html HTTP/1.0\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.0 404 Not Found"));
        assertTrue(page.contains("Error, file not found:nothing.html"));
        // A path that climbs out of the web root gets 403, not 404.
        assertTrue(http("GET /../etc/passwd HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403 Forbidden"));

        page = http("GET /<i>x</i>.html HTTP/1.0\r\n\r\n");
        // The missing name is echoed with its markup escaped.
        assertTrue(page, page.contains("Error, file not found:&lt;i&gt;x&lt;/i&gt;.html"));
        String longName = "x".repeat(600) + ".html";
        page = http("GET /" + longName + " HTTP/1.0\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.0 404 Not Found") && page.contains(longName));

        // The file exists, so the 403 does not rest on its absence.
        Files.write(Paths.get("/tmp/outside.html"), "outside".getBytes());
        page = post("/../tmp/outside", "application/x-www-form-urlencoded", "a=b");
        assertTrue(page, page.startsWith("HTTP/1.0 403 Forbidden"));
    }

    /** A class that a POST names and that is no PostScript. */
    public static class NoScript {
        /**
         * The flag is volatile so that a write from a server thread is seen by the test thread.
         */
        static volatile boolean made;

        public NoScript() {
            made = true;
        }
    }

    @Test
    public void postsThatCannotBeHandledAreRefused() throws Exception {
        // A CmdHandler post that is not form-encoded is refused with 415.
        assertTrue(post("/CmdHandler", "text/plain", "password=changeme").startsWith("HTTP/1.0 415 Unsupported Media Type"));
        post("/WebConsoleTest$NoScript", "application/x-www-form-urlencoded", "a=b");
        // The named class was never constructed, because it is no PostScript.
        assertFalse(NoScript.made);
        // Both "\n\r" and a lone "\n" become <br>.
        assertEquals("OK<br>a<br>b<br>", CmdHandler.crToBr("OK\n\ra\nb\n\r"));
    }

    @Test
    public void theLogCanBeTurnedOffAndOnAndMoved() throws Exception {
        HTTPServer server = new HTTPServer(0, true);
        File first = File.createTempFile("http", ".log");
        File second = File.createTempFile("http", ".log");
        server.setLogFilename(first.getPath());
        server.logMessage("one", true);
        server.setLogging(false);
        server.setLogging(true);
        server.logMessage("two", true);
        server.setLogFilename(second.getPath());
        server.logMessage("three", true);
        // Turning logging off and on again appends to the same file rather than truncating it.
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(first.toPath())));
        // After the move, messages go only to the new file.
        assertEquals("three\n", new String(Files.readAllBytes(second.toPath())));
    }
}
