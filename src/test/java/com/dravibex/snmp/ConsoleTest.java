/*
 * Drives the agent's serial console through Agent.command, which types a line and returns the
 * reply, with each line ending in "\n\r". Covers settings that are set, shown, saved and listed, a
 * console thread ending with its input, the help text, switch commands relayed to the card, reply
 * latency, error messages, and RESET writing /etc/.startup. All tests share the one agent in this
 * JVM, so settings other tests rely on are put back.
 */
package com.dravibex.snmp;

import static com.dravibex.snmp.Agent.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.BeforeClass;
import org.junit.Test;

/** The serial console, as a terminal on its port uses it. */
public class ConsoleTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        Agent.start();
    }

    @Test
    public void settingsAreSetShownSavedAndListed() throws Exception {
        assertEquals("OK\n\r", command("SET READCOMMUNITYNAME Secret"));
        assertEquals("Read Community Name: Secret\n\r", command("GET READCOMMUNITYNAME"));
        assertTrue(command("GET ALL").contains("Read Community Name: Secret\n\r"));
        // SAVE writes App.ini, which Agent.start deleted, so the file checked next was written
        // here.
        assertEquals("saving ...\n\rOK\n\r", command("SAVE"));
        assertTrue(new String(Files.readAllBytes(Paths.get("App.ini"))).contains("readCommunityName=Secret"));
        assertTrue(command("LIST").contains("readCommunityName=Secret"));
        // The community goes back to public, which the SNMP tests read with.
        command("SET READCOMMUNITYNAME public");
        assertEquals("", Appl.getParm(0));   // loaded with the rest, though never set
    }

    @Test
    public void aConsoleStopsWhenItsInputEnds() throws Exception {
        // The input holds "GET" with no CR and then ends, so the console has to stop at end of
        // stream instead of waiting for a line.
        Console console = new Console(new ByteArrayInputStream("GET".getBytes()), new ByteArrayOutputStream());
        console.start();
        // The bounded join makes a console that keeps running fail the assertion rather than hang
        // the run.
        console.join(5000);
        assertFalse(console.isAlive());
    }

    @Test
    public void helpNamesTheModelAndItsCommands() throws Exception {
        String help = command("HELP");
        assertTrue(help, help.startsWith("R6000 CONSOLE COMMANDS:"));
        assertTrue(help.contains("GET[SET]    RACK N [A/B]"));
        assertTrue(help.contains("GET         MANAGER (display all SNMP managers)"));
    }

    @Test
    public void switchCommandsReachTheCard() throws Exception {
        assertEquals("OK\n\r", command("SET SYSTEM B"));
        assertEquals("System Status: B\n\r", command("GET SYSTEM"));
        // Lowercase commands are accepted.
        assertEquals("OK\n\r", command("set port 7 b"));
        assertEquals("Port 7: B\n\r", command("GET PORT 7"));
        // a port never switched answers the value the request carried, A
        assertEquals("Port 8: A\n\r", command("G P 8"));
        assertEquals("OK\n\r", command("SET RACK 3 A"));
        assertTrue(command("GET VERSION").startsWith("Software Versions: 1.04 May 2003 / "));
    }

    @Test
    public void cardRepliesAreSeenAtOnce() throws Exception {
        long start = System.currentTimeMillis();
        // 200 round trips through the card.
        for (int i = 1; i <= 200; i++) {
            assertTrue(command("GET PORT " + i).startsWith("Port " + i + ": "));
        }
        // a reply the driver does not see costs the full 500 ms card timeout
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void badCommandsAreRefused() throws Exception {
        assertEquals("error - unknown command\n\r", command("JUMP"));
        // 4081 lies outside the port range.
        assertEquals("error? bad port number\n\r", command("SET PORT 4081 A"));
        assertEquals("error? enter A or B\n\r", command("SET PORT 1 C"));
        assertEquals("Rack Status: error? no port number\n\r", command("GET RACK"));
        // Index 17 lies past the manager table.
        assertEquals("error - invalid or missing parameter\n\r", command("SET MANAGER 17 127.0.0.1"));
        assertEquals("error - enter ON or OFF\n\r", command("SET WEBENABLE MAYBE"));
        assertEquals("error - missing parameter\n\r", command("SET IPADDRESS"));
    }

    @Test
    public void resetWritesTheStartupFile() throws Exception {
        Path startup = Paths.get("/etc/.startup");
        // Any existing startup file is kept so the finally block can restore it.
        byte[] before = Files.exists(startup) ? Files.readAllBytes(startup) : null;
        try {
            assertEquals(".startup file reset ok\n\r", command("RESET TINI"));
            String s = new String(Files.readAllBytes(startup));
            assertTrue(s.contains("\nsetenv SerialServer enable\n"));
            assertTrue(s.contains("initializeNetwork"));
            // The written file is not readable by others.
            assertTrue(!Files.getPosixFilePermissions(startup).contains(PosixFilePermission.OTHERS_READ));

            // RESET APP comments out the SerialServer line and starts the application instead.
            assertEquals(".startup file set ok\n\r", command("RESET APP"));
            s = new String(Files.readAllBytes(startup));
            assertTrue(s.contains("#setenv SerialServer enable\n"));
            assertTrue(s.contains("java App.tini"));
        } finally {
            if (before == null) {
                Files.deleteIfExists(startup);
            } else {
                Files.write(startup, before);
            }
        }
    }
}
