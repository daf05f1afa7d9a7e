/*
 * Runs the manager's main window against the agent and card that Agent.start brings up. It drives
 * Swing controls through the Gui helpers and checks both the window's displays and the agent's
 * state by console commands. The schedule and monitor files are written before the Application is
 * built: one event due in the current minute, and one enabled monitor for port 4. All tests share
 * this one window and these files, so the events and monitors they add are removed again.
 */
package lorlelio;

import static lorlelio.Gui.click;
import static lorlelio.Gui.clickLater;
import static lorlelio.Gui.find;
import static lorlelio.Gui.selectLine;
import static lorlelio.Gui.waitFor;
import static lorlelio.Gui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravibex.snmp.Agent;

import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import com.dravibex.snmp.Asn1Object;

import org.junit.BeforeClass;
import org.junit.Test;

/** The manager's main window against the agent and its card on 127.0.0.1, as an operator uses it. */
public class ApplicationTest {
    private static Application app;
    private static String due;

    @BeforeClass
    public static void start() throws Exception {
        Agent.start();
        Calendar now = Calendar.getInstance();
        // Near the end of a minute, the test waits into the next minute so the event does not fall
        // due before the window starts; at 12:04:55 it resumes at 12:05:06 and the event is due at
        // 12:05.
        if (now.get(Calendar.SECOND) > 50) {
            Thread.sleep(11000);
            now = Calendar.getInstance();
        }
        // a one-time event for port 9 to B, due this minute on every day
        due = "0 9 2 " + now.get(Calendar.HOUR_OF_DAY) + " " + now.get(Calendar.MINUTE) + " 1 1 1 1 1 1 1 1";
        Files.write(Paths.get(Application.SCHEDULE_FILE), (due + "\n").getBytes());
        Files.write(Paths.get(Application.MONITOR_FILE), "127.0.0.1 4 true\n".getBytes());
        app = new Application("127.0.0.1", false);
        app.setVisible(true);
    }

    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(name)));
    }

    @Test
    public void aDueEventRunsOnceAndIsDisabled() throws Exception {
        waitFor("the event", () -> app.trapLog.getText().contains("Scheduled: Port 9: Switch to B"));
        assertEquals("Port 9: B\n\r", Agent.command("GET PORT 9"));
        assertTrue(app.scheduleDisplay.getText().contains(", Disabled"));
        // The saved line now differs only in its first trailing flag, which is 0 to match the
        // Disabled display.
        assertEquals(due.replace(" 1 1 1 1 1 1 1 1", " 0 1 1 1 1 1 1 1") + "\n", file(Application.SCHEDULE_FILE));
    }

    @Test
    public void eventsAreAddedThroughTheDialogAndRemoved() throws Exception {
        // clickLater is used where the click opens a window that window() then waits for.
        clickLater(app.addEvent);
        Dialog2 d = window(Dialog2.class);
        // Only the port is typed; the dialog's other defaults give switch to A at 6:00 on
        // weekdays, one time.
        find(d, JTextField.class, 0).setText("12");
        click(find(d, JButton.class, 0));
        waitFor("the new event", () -> app.scheduleDisplay.getText().contains("Port 12: Switch to A at 6:00 on Mo Tu We Th Fr , One time"));
        assertTrue(file(Application.SCHEDULE_FILE).contains("0 12 1 6 0 1 0 1 1 1 1 1 0\n"));

        selectLine(app.scheduleDisplay, 1);
        click(app.removeEvent);
        assertFalse(app.scheduleDisplay.getText().contains("Port 12"));
        assertFalse(file(Application.SCHEDULE_FILE).contains("0 12 "));
    }

    @Test
    public void monitoredHostsAreCheckedAddedAndSwitched() throws Exception {
        waitFor("the check", () -> app.monitorDisplay.getText().contains("Port 4: /127.0.0.1 enabled, host present, losses: 0"));

        app.monitorAddress.setText("127.0.0.1");
        app.monitorPort.setText("5000");
        clickLater(app.addMonitor);
        // Port 5000 is refused with an Error dialog, and no monitor is added.
        JDialog error = window(JDialog.class);
        assertEquals("Error", error.getTitle());
        error.dispose();
        assertEquals(1, app.monitors.size());

        app.monitorPort.setText("6");
        click(app.addMonitor);
        // The new monitor is appended to the file, enabled.
        assertTrue(file(Application.MONITOR_FILE).endsWith("127.0.0.1 6 true\n"));
        selectLine(app.monitorDisplay, 1);
        click(app.enableMonitor);
        assertTrue(app.monitorDisplay.getText().contains("Port 6: /127.0.0.1 disabled"));
        // Disabling it is written to the file at once.
        assertTrue(file(Application.MONITOR_FILE).endsWith("127.0.0.1 6 false\n"));
        click(app.removeMonitor);
        assertFalse(app.monitorDisplay.getText().contains("Port 6"));
        // Removal leaves the file as start wrote it.
        assertEquals("127.0.0.1 4 true\n", file(Application.MONITOR_FILE));
    }

    @Test
    public void controlsSwitchAndTheStatusShows() throws Exception {
        click(app.systemB);
        assertTrue(app.statusDisplay.getText(), app.statusDisplay.getText().startsWith("System position: B\n"));
        app.cardNumber.setText("3");
        click(app.cardB);
        // The card switch reached the agent.
        assertEquals("Port 3: B\n\r", Agent.command("GET PORT 3"));
        app.rackName.setText("Lab");
        click(app.setRackName);
        assertTrue(app.statusDisplay.getText().contains("Rack 1 name: Lab\n"));
        app.rackGroups.setText("G1");
        click(app.setRackGroups);
        assertTrue(app.statusDisplay.getText().contains("Groups: G1\n"));
        assertTrue(app.switchDisplay.getText().startsWith("Card positions:"));
    }

    private static void sendTrap(int card) throws Exception {
        // The trap is built by TrapMonTest and sent from an ephemeral loopback port to UDP 162,
        // where the window logs traps.
        byte[] b = TrapMonTest.trap(0, 6, 4, "dravibex 1.4.3.1.2." + card, new Asn1Object(2));
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 162));
        }
    }

    @Test
    public void trapsAreLoggedFilteredAndRefreshTheStatus() throws Exception {
        sendTrap(3);
        waitFor("the trap", () -> app.trapLog.getText().contains("127.0.0.1: Switch port change: switch 3 pos = B\n"));

        // Status-on-trap is switched on, proved by refilling the cleared display, and switched off
        // again.
        click(app.statusOnTrap);
        app.statusDisplay.setText("");
        sendTrap(4);
        waitFor("the refresh", () -> app.statusDisplay.getText().startsWith("System position:"));
        click(app.statusOnTrap);

        click(app.trapFilter);
        app.address.setText("127.0.0.2");
        click(app.apply);
        sendTrap(5);
        app.address.setText("127.0.0.1");
        // The pause lets trap 5 arrive while the filter still excludes it, so its absence later
        // means something.
        Thread.sleep(1000);
        click(app.apply);
        sendTrap(6);
        waitFor("the trap", () -> app.trapLog.getText().contains("switch 6 pos = B"));
        assertFalse(app.trapLog.getText().contains("switch 5 pos"));
        click(app.trapFilter);
    }

    @Test
    public void theSnmpManagersDialogEditsTheAgentsTable() throws Exception {
        assertEquals("OK\n\r", Agent.command("SET MANAGER 2 127.0.0.2"));
        clickLater(app.snmpManagers);
        SnmpManager d = window(SnmpManager.class);
        JTextArea list = find(d, JTextArea.class, 0);
        // The dialog lists the agent's table as "n:\taddress", with the entry set on the console.
        assertTrue(list.getText(), list.getText().startsWith("1:\t0.0.0.0\n2:\t127.0.0.2\n3:\t0.0.0.0\n"));
        selectLine(list, 1);
        click(find(d, JButton.class, 1));   // Remove
        assertTrue(list.getText(), list.getText().startsWith("1:\t0.0.0.0\n2:\t0.0.0.0\n"));
        // Removing the entry clears it on the agent.
        assertEquals("2: 0.0.0.0\n\r", Agent.command("GET MANAGER 2"));

        // a selection from the last entry on that leaves the caret after the final newline
        SwingUtilities.invokeAndWait(() -> {
            // Caret changes are made on the event thread.
            list.setCaretPosition(list.getText().indexOf("16:"));
            list.moveCaretPosition(list.getText().length());
        });
        clickLater(find(d, JButton.class, 0));   // Edit...
        JDialog[] prompt = new JDialog[1];
        // The prompt is found by its title among the showing windows; the array lets the lambda
        // hand it out.
        waitFor("the prompt", () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "SNMP Manager".equals(((JDialog) w).getTitle())) {
                    prompt[0] = (JDialog) w;
                }
            }
            return prompt[0] != null;
        });
        find(prompt[0], JTextField.class, 0).setText("127.0.0.16");
        click(find(prompt[0], JButton.class, 0));   // OK
        // Editing works from that selection and updates the last line.
        waitFor("the new entry", () -> list.getText().endsWith("16:\t127.0.0.16\n"));
        // The agent's entry 16 is cleared again.
        Agent.command("SET MANAGER 16 0.0.0.0");
        click(find(d, JButton.class, 2));   // Close
    }

    @Test
    public void helpShowsItsPage() throws Exception {
        click(app.help);
        HelpDisplay2 help = window(HelpDisplay2.class);
        JTextPane pane = find(help, JTextPane.class, 0);
        // The page loads asynchronously, so the test polls for its text.
        waitFor("the help page", () -> pane.getText().contains("Port Monitors"));
        help.dispose();
    }
}
