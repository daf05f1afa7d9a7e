/*
 * A Swing window that manages a switch through R1000 and keeps a schedule of switching events and
 * a list of host monitors, both stored in text files. The constructor builds the components,
 * creates R1000 and TrapMon, applies the settings, loads both lists from their files and only then
 * starts TrapMon and a Poller, which calls poll(). Button handlers call R1000 and then re-read the
 * status into the Status tab. The events and monitors Vectors are shared by the handlers and
 * poll(); each list line's index is its Vector index. The volatile systemRefresh and switchRefresh
 * flags are set through setSystemRefresh and setSwitchRefresh and cleared by poll().
 */
package lorlelio;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

/**
 * The manager's main window: the device settings, the switch's status and its controls, the trap
 * log, the scheduled switching events and the port monitors. R1000 talks to the switch, TrapMon
 * fills the trap log, and Poller calls poll() every second.
 *
 *   java -cp target/classes lorlelio.Application [address] [diag]
 */
public class Application extends JFrame {

    /** The schedule and the port monitors live in the working folder, one toFile() line each. */
    static final String SCHEDULE_FILE = "Schedule.txt";
    /**
     * Both names are relative, so they resolve against the process's working directory: started
     * from another folder, the lists load empty (readLines prints the error) and the next save
     * creates new files there.
     */
    static final String MONITOR_FILE = "PortMonitors.txt";

    public Application(String ipAddress, boolean diag) {
        // This must run first: TrapMon is handed trapLog, and applySettings reads the fields
        // created here.
        initComponents();
        r1000 = new R1000(this);
        trapMon = new TrapMon(this, trapLog);
        if (diag) {
            r1000.diagOn();
            trapMon.diagOn();
        }
        // applySettings reads this field, so it is filled first; an empty address, the default
        // from main, skips the lookup, and neither setIpAddress is called.
        address.setText(ipAddress);
        applySettings();

        // Each line becomes one GangEvent through its String constructor; a missing file gives an
        // empty Vector and so an empty schedule.
        Enumeration e = readLines(SCHEDULE_FILE).elements();
        while (e.hasMoreElements()) {
            events.addElement(new GangEvent((String) e.nextElement()));
        }
        e = readLines(MONITOR_FILE).elements();
        while (e.hasMoreElements()) {
            monitors.addElement(new PortMonitor((String) e.nextElement()));
        }
        // Filling the lists before poll() ever runs keeps each display line at the same index as
        // its Vector entry from the start.
        showSchedule();
        showMonitors();

        // The threads start last, so poll() sees the fully loaded events and monitors, and TrapMon
        // already has the address and diag setting.
        trapMon.start();
        new Poller(this).start();
    }

    /**
     * Builds the settings row on top, a tab each for status, control, trap log, schedule and port
     * monitors, and the SNMP Managers and Help buttons at the bottom.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        settingsPanel = new JPanel();
        address = new JTextField();
        // The chosen item's text is passed unchanged to r1000.setSwitchModel in applySettings.
        model = new JComboBox();
        model.addItem("R1000");
        model.addItem("R5000");
        model.addItem("R6000");
        model.addItem("D1000");
        // These defaults are strings; applySettings and the handlers parse them with intOf, so
        // text that is not a number reaches R1000 as -1.
        rack = new JTextField("1");
        readCommunity = new JTextField("public");
        writeCommunity = new JTextField("private");
        timeout = new JTextField("500");
        // An agent on the same machine drops a request that comes while it re-binds UDP 161.
        retries = new JTextField("3");
        apply = new JButton();
        tabs = new JTabbedPane();
        statusPanel = new JPanel();
        statusDisplay = new JTextArea();
        switchDisplay = new JLabel();
        refresh = new JButton();
        controlPanel = new JPanel();
        systemA = new JButton();
        systemB = new JButton();
        rackA = new JButton();
        rackB = new JButton();
        cardNumber = new JTextField("1");
        cardA = new JButton();
        cardB = new JButton();
        rackName = new JTextField();
        setRackName = new JButton();
        cardName = new JTextField();
        setCardName = new JButton();
        rackGroups = new JTextField();
        setRackGroups = new JButton();
        trapPanel = new JPanel();
        trapFilter = new JCheckBox();
        statusOnTrap = new JCheckBox();
        switchOnTrap = new JCheckBox();
        trapLog = new JTextArea();
        schedulePanel = new JPanel();
        scheduleDisplay = new JTextArea();
        addEvent = new JButton();
        removeEvent = new JButton();
        monitorPanel = new JPanel();
        monitorAddress = new JTextField();
        monitorPort = new JTextField("1");
        addMonitor = new JButton();
        removeMonitor = new JButton();
        enableMonitor = new JButton();
        monitorDisplay = new JTextArea();
        buttonPanel = new JPanel();
        snmpManagers = new JButton();
        help = new JButton();

        setTitle("LorleLio SNMP Manager");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // settings: a row of labels over a row of fields
        settingsPanel.setLayout(new GridLayout(2, 0, 5, 0));
        settingsPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        // With 2 rows and 0 columns the grid derives its column count from the 16 components, so
        // these eight labels (the last one blank, above Apply) sit over the eight components added
        // below in the same order; a new field needs its label at the matching place.
        settingsPanel.add(new JLabel("Address"));
        settingsPanel.add(new JLabel("Model"));
        settingsPanel.add(new JLabel("Rack"));
        settingsPanel.add(new JLabel("Read community"));
        settingsPanel.add(new JLabel("Write community"));
        settingsPanel.add(new JLabel("Timeout (ms)"));
        settingsPanel.add(new JLabel("Retries"));
        settingsPanel.add(new JLabel());
        address.setColumns(12);
        settingsPanel.add(address);
        // R6000 is the default here, so the constructor's applySettings passes R6000 unless the
        // user picks another before pressing Apply.
        model.setSelectedItem("R6000");
        settingsPanel.add(model);
        settingsPanel.add(rack);
        settingsPanel.add(readCommunity);
        settingsPanel.add(writeCommunity);
        settingsPanel.add(timeout);
        settingsPanel.add(retries);
        apply.setText("Apply");
        apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyActionPerformed(evt);
            }
        });
        settingsPanel.add(apply);
        getContentPane().add(settingsPanel, BorderLayout.NORTH);

        // status
        statusPanel.setLayout(new BorderLayout());
        statusPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        statusDisplay.setEditable(false);
        statusDisplay.setRows(10);
        statusPanel.add(new JScrollPane(statusDisplay), BorderLayout.CENTER);
        // Puts the card-position label beside the Refresh button under the status text.
        JPanel jPanel1 = new JPanel(new BorderLayout());
        switchDisplay.setText("Card positions:");
        jPanel1.add(switchDisplay, BorderLayout.CENTER);
        refresh.setText("Refresh");
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refreshActionPerformed(evt);
            }
        });
        jPanel1.add(refresh, BorderLayout.EAST);
        statusPanel.add(jPanel1, BorderLayout.SOUTH);
        tabs.addTab("Status", statusPanel);

        // control: a label, a field where one is needed, and the buttons that act
        controlPanel.setLayout(new GridLayout(0, 4, 5, 5));
        controlPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        // The grid has four columns and grows by rows, so every row adds exactly four cells: a
        // label, a field or blank label, and a button followed by a second button or a blank
        // label. A row with more or fewer cells shifts all later rows.
        controlPanel.add(new JLabel("System"));
        controlPanel.add(new JLabel());
        systemA.setText("System A");
        systemA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                systemAActionPerformed(evt);
            }
        });
        controlPanel.add(systemA);
        systemB.setText("System B");
        systemB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                systemBActionPerformed(evt);
            }
        });
        controlPanel.add(systemB);
        controlPanel.add(new JLabel("Rack (of the settings)"));
        controlPanel.add(new JLabel());
        rackA.setText("Rack A");
        rackA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rackAActionPerformed(evt);
            }
        });
        controlPanel.add(rackA);
        rackB.setText("Rack B");
        rackB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rackBActionPerformed(evt);
            }
        });
        controlPanel.add(rackB);
        controlPanel.add(new JLabel("Card number"));
        controlPanel.add(cardNumber);
        cardA.setText("Card A");
        cardA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cardAActionPerformed(evt);
            }
        });
        controlPanel.add(cardA);
        cardB.setText("Card B");
        cardB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cardBActionPerformed(evt);
            }
        });
        controlPanel.add(cardB);
        controlPanel.add(new JLabel("Rack name"));
        controlPanel.add(rackName);
        setRackName.setText("Set Rack Name");
        setRackName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setRackNameActionPerformed(evt);
            }
        });
        controlPanel.add(setRackName);
        controlPanel.add(new JLabel());
        controlPanel.add(new JLabel("Card name (of the card number)"));
        controlPanel.add(cardName);
        setCardName.setText("Set Card Name");
        setCardName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setCardNameActionPerformed(evt);
            }
        });
        controlPanel.add(setCardName);
        controlPanel.add(new JLabel());
        controlPanel.add(new JLabel("Rack groups"));
        controlPanel.add(rackGroups);
        setRackGroups.setText("Set Groups");
        setRackGroups.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setRackGroupsActionPerformed(evt);
            }
        });
        controlPanel.add(setRackGroups);
        controlPanel.add(new JLabel());
        JPanel jPanel2 = new JPanel(new BorderLayout());
        // In NORTH the grid keeps its preferred height instead of being stretched over the whole
        // tab.
        jPanel2.add(controlPanel, BorderLayout.NORTH);
        tabs.addTab("Control", jPanel2);

        // trap log
        trapPanel.setLayout(new BorderLayout());
        trapPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        JPanel jPanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        trapFilter.setText("Only traps from the address");
        trapFilter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trapFilterActionPerformed(evt);
            }
        });
        jPanel3.add(trapFilter);
        statusOnTrap.setText("Refresh status on trap");
        statusOnTrap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                statusOnTrapActionPerformed(evt);
            }
        });
        jPanel3.add(statusOnTrap);
        switchOnTrap.setText("Refresh switch display on trap");
        switchOnTrap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                switchOnTrapActionPerformed(evt);
            }
        });
        jPanel3.add(switchOnTrap);
        trapPanel.add(jPanel3, BorderLayout.NORTH);
        trapLog.setEditable(false);
        trapPanel.add(new JScrollPane(trapLog), BorderLayout.CENTER);
        tabs.addTab("Trap Log", trapPanel);

        // schedule
        schedulePanel.setLayout(new BorderLayout());
        schedulePanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        scheduleDisplay.setEditable(false);
        // A release selects the whole line under the click, so the text area acts as a one-line
        // selection list; selectedLine reads that line for Remove.
        scheduleDisplay.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                select(scheduleDisplay);
            }
        });
        schedulePanel.add(new JScrollPane(scheduleDisplay), BorderLayout.CENTER);
        // Two equal cells stack Add and Remove; jPanel5 places them at the top of the tab's right
        // edge.
        JPanel jPanel4 = new JPanel(new GridLayout(2, 1));
        addEvent.setText("Add...");
        addEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addEventActionPerformed(evt);
            }
        });
        jPanel4.add(addEvent);
        removeEvent.setText("Remove");
        removeEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeEventActionPerformed(evt);
            }
        });
        jPanel4.add(removeEvent);
        JPanel jPanel5 = new JPanel(new BorderLayout());
        jPanel5.setBorder(new EmptyBorder(new Insets(0, 5, 0, 0)));
        jPanel5.add(jPanel4, BorderLayout.NORTH);
        schedulePanel.add(jPanel5, BorderLayout.EAST);
        tabs.addTab("Schedule", schedulePanel);

        // port monitors
        monitorPanel.setLayout(new BorderLayout());
        monitorPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        JPanel jPanel6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanel6.add(new JLabel("Address"));
        monitorAddress.setColumns(12);
        jPanel6.add(monitorAddress);
        jPanel6.add(new JLabel("Port"));
        monitorPort.setColumns(4);
        jPanel6.add(monitorPort);
        addMonitor.setText("Add");
        addMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addMonitorActionPerformed(evt);
            }
        });
        jPanel6.add(addMonitor);
        removeMonitor.setText("Remove");
        removeMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeMonitorActionPerformed(evt);
            }
        });
        jPanel6.add(removeMonitor);
        enableMonitor.setText("Enable/Disable");
        enableMonitor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enableMonitorActionPerformed(evt);
            }
        });
        jPanel6.add(enableMonitor);
        monitorPanel.add(jPanel6, BorderLayout.NORTH);
        monitorDisplay.setEditable(false);
        monitorDisplay.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                select(monitorDisplay);
            }
        });
        monitorPanel.add(new JScrollPane(monitorDisplay), BorderLayout.CENTER);
        tabs.addTab("Port Monitors", monitorPanel);

        getContentPane().add(tabs, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        snmpManagers.setText("SNMP Managers...");
        snmpManagers.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                snmpManagersActionPerformed(evt);
            }
        });
        buttonPanel.add(snmpManagers);
        help.setText("Help");
        help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpActionPerformed(evt);
            }
        });
        buttonPanel.add(help);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // The window size is fixed here; nothing calls pack().
        setSize(1000, 440);
    }//GEN-END:initComponents

    private void applyActionPerformed(ActionEvent evt) {
        applySettings();
    }

    private void refreshActionPerformed(ActionEvent evt) {
        refresh();
    }

    private void systemAActionPerformed(ActionEvent evt) {
        // 1 stands for A and 2 for B; refreshSystem maps these values back to letters.
        r1000.setSystem(1);
        refresh();
    }

    private void systemBActionPerformed(ActionEvent evt) {
        r1000.setSystem(2);
        refresh();
    }

    private void rackAActionPerformed(ActionEvent evt) {
        // The rack number is read from the field directly, so it acts on the number typed even
        // when Apply has not been pressed since.
        r1000.setRack(intOf(rack.getText()), 1);
        refresh();
    }

    private void rackBActionPerformed(ActionEvent evt) {
        r1000.setRack(intOf(rack.getText()), 2);
        refresh();
    }

    private void cardAActionPerformed(ActionEvent evt) {
        // The card number field is not part of applySettings; its current text is used on each
        // press.
        r1000.setCard(intOf(cardNumber.getText()), 1);
        refresh();
    }

    private void cardBActionPerformed(ActionEvent evt) {
        r1000.setCard(intOf(cardNumber.getText()), 2);
        refresh();
    }

    private void setRackNameActionPerformed(ActionEvent evt) {
        // The name goes to the rack whose number is in the settings' rack field.
        r1000.setRackName(intOf(rack.getText()), rackName.getText());
        refresh();
    }

    private void setCardNameActionPerformed(ActionEvent evt) {
        r1000.setCardName(intOf(cardNumber.getText()), cardName.getText());
        refresh();
    }

    private void setRackGroupsActionPerformed(ActionEvent evt) {
        r1000.setRackGroups(intOf(rack.getText()), rackGroups.getText());
        refresh();
    }

    private void trapFilterActionPerformed(ActionEvent evt) {
        // Each click passes the box's new state straight to TrapMon; nothing here stores it.
        trapMon.setTrapFilter(trapFilter.isSelected());
    }

    private void statusOnTrapActionPerformed(ActionEvent evt) {
        trapMon.trapUpdateStatusOnTrap(statusOnTrap.isSelected());
    }

    private void switchOnTrapActionPerformed(ActionEvent evt) {
        trapMon.trapUpdateSwitchDisplayOnTrap(switchOnTrap.isSelected());
    }

    private void addEventActionPerformed(ActionEvent evt) {
        // The return status is read right after setVisible, so this relies on the dialog being
        // modal and blocking until it closes.
        Dialog2 dialog = new Dialog2(this, true);
        dialog.setVisible(true);
        if (dialog.getReturnStatus() == Dialog2.RET_OK) {
            events.addElement(dialog.getGangEvent());
            // Saving on every change keeps the file current, so a restart reloads the same list.
            saveSchedule();
            showSchedule();
        }
    }

    private void removeEventActionPerformed(ActionEvent evt) {
        // selectedLine already shows its own message and returns -1 when nothing is selected; the
        // range check guards against any line index with no entry, which keeps indexes valid only
        // while each event prints as one line.
        int line = selectedLine(scheduleDisplay);
        if (line >= 0 && line < events.size()) {
            events.removeElementAt(line);
            saveSchedule();
            showSchedule();
        }
    }

    /** The address and port are refused with a message where PortMonitor's setters refuse them. */
    private void addMonitorActionPerformed(ActionEvent evt) {
        // A setter returning anything but 0 is a refusal; the first refusal ends the handler, so
        // nothing is added or saved.
        PortMonitor m = new PortMonitor();
        if (m.setIpAddress(monitorAddress.getText()) != 0) {
            JOptionPane.showMessageDialog(this, "Invalid IP address entered.", "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (m.setPort(monitorPort.getText()) != 0) {
            JOptionPane.showMessageDialog(this, "Invalid Port Entry.", "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A new monitor starts enabled, so the next poll() already checks its host.
        m.enable();
        monitors.addElement(m);
        saveMonitors();
        showMonitors();
    }

    private void removeMonitorActionPerformed(ActionEvent evt) {
        int line = selectedLine(monitorDisplay);
        if (line >= 0 && line < monitors.size()) {
            monitors.removeElementAt(line);
            saveMonitors();
            showMonitors();
        }
    }

    /**
     * Toggles the selected monitor and saves, so its enabled state is written out through toFile
     * and reloaded on restart.
     */
    private void enableMonitorActionPerformed(ActionEvent evt) {
        int line = selectedLine(monitorDisplay);
        if (line >= 0 && line < monitors.size()) {
            PortMonitor m = (PortMonitor) monitors.elementAt(line);
            if (m.isEnabled()) {
                m.disable();
            } else {
                m.enable();
            }
            saveMonitors();
            showMonitors();
        }
    }

    private void snmpManagersActionPerformed(ActionEvent evt) {
        // The dialog gets the shared R1000, so it works on the same switch as this window.
        new SnmpManager(this, true, r1000).setVisible(true);
    }

    private void helpActionPerformed(ActionEvent evt) {
        new HelpDisplay2(this, false).setVisible(true);
    }

    /** Ends the trap listener and the program. */
    private void exitForm(WindowEvent evt) {
        try {
            // finally makes sure the program exits even when endRun throws.
            trapMon.endRun();
        } finally {
            System.exit(0);
        }
    }

    /** Hands the settings to R1000, and the address to TrapMon's filter as well. */
    private void applySettings() {
        // getByName accepts a host name as well as a dotted address and resolves a name here; on
        // failure only a message is shown and the rest of the settings are still applied.
        if (address.getText().length() != 0) {
            try {
                InetAddress a = InetAddress.getByName(address.getText());
                r1000.setIpAddress(a);
                trapMon.setIpAddress(a);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Invalid IP address entered.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        r1000.setSwitchModel((String) model.getSelectedItem());
        // Fields that are not numbers reach R1000 as -1 through intOf; nothing here checks ranges.
        r1000.setRack(intOf(rack.getText()));
        r1000.setReadCommunityName(readCommunity.getText());
        r1000.setWriteCommunityName(writeCommunity.getText());
        r1000.setSnmpTimeout(intOf(timeout.getText()));
        r1000.setSnmpRetries(intOf(retries.getText()));
    }

    private void refresh() {
        refreshSystem();
        refreshSwitch();
    }

    /** Shows the system position and the status of the rack in the settings. */
    private void refreshSystem() {
        int r = intOf(rack.getText());
        String position = r1000.getSystemGangPort();
        // Values other than "1" and "2" are shown as R1000 returned them.
        if (position.equals("1")) {
            position = "A";
        } else if (position.equals("2")) {
            position = "B";
        }
        // Each line is a separate R1000 getter call for rack r, the number in the settings field
        // at the time of the refresh.
        statusDisplay.setText("System position: " + position + "\n"
            + "Rack " + r + " name: " + r1000.getRackName(r) + "\n"
            + "Rack position: " + r1000.getRackGangPort(r) + "\n"
            + "Cards: " + r1000.getRackCards(r) + "\n"
            + "Key: " + r1000.getRackKeyStat(r) + "\n"
            + "Power: " + r1000.getRackPowerStat(r) + "\n"
            + "Software version: " + r1000.getRackSoftwareVersion(r) + "\n"
            + "Health: " + r1000.getRackHealth(r) + "\n"
            + "Groups: " + r1000.getRackGroups(r) + "\n");
    }

    /** Shows the position of each card of the rack in the settings. */
    private void refreshSwitch() {
        // Each character of the returned string is one card's position, numbered from 1; for
        // "1212" the label reads "Card positions:   1:1  2:2  3:1  4:2". An empty string leaves
        // only the heading.
        String cards = r1000.getRackCards(intOf(rack.getText()));
        String s = "Card positions: ";
        for (int i = 0; i < cards.length(); i++) {
            s = s + "  " + (i + 1) + ":" + cards.charAt(i);
        }
        switchDisplay.setText(s);
    }

    public void setSystemRefresh() {
        // The flag only asks for a refresh; poll() does the work on its own next run.
        systemRefresh = true;
    }

    public void setSwitchRefresh() {
        switchRefresh = true;
    }

    public void mouseBusy() {
        // Public so that other classes can show the wait cursor while they work.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void mouseUnBusy() {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Called by Poller every second: refreshes what a trap flagged, runs the scheduled events that
     * are due and checks the monitored hosts.
     */
    public void poll() {
        // Each flag is cleared before its refresh, so a flag set during the refresh survives for
        // the next poll.
        if (systemRefresh) {
            systemRefresh = false;
            refreshSystem();
        }
        if (switchRefresh) {
            switchRefresh = false;
            refreshSwitch();
        }

        // An event runs once while it is now and pending; it is pending again once it is not now.
        boolean changed = false;
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            GangEvent g = (GangEvent) e.nextElement();
            // While isNow is false the event is re-armed; while it stays true over several
            // one-second polls it runs once, at the first of them, because resetPending blocks the
            // rest.
            if (!g.isNow()) {
                g.setPending();
            } else if (g.getPending() && g.getRepeat() != 0) {
                // Type 0 sets a card and type 1 a rack, both with getPort as the card or rack
                // number; any other type sets the system position.
                if (g.getType() == 0) {
                    r1000.setCard(g.getPort(), g.getPos());
                } else if (g.getType() == 1) {
                    r1000.setRack(g.getPort(), g.getPos());
                } else {
                    r1000.setSystem(g.getPos());
                }
                g.resetPending();
                trapLog.append(dateTime() + "Scheduled: " + g + "\n");
                // A repeat of 1 runs once and then becomes 0; any other non-zero repeat keeps the
                // event running each time it comes due.
                if (g.getRepeat() == 1) {
                    g.setRepeat(0);
                }
                changed = true;
            }
        }
        // The list and file are rewritten only when an event ran, not on every poll.
        if (changed) {
            saveSchedule();
            showSchedule();
        }

        e = monitors.elements();
        while (e.hasMoreElements()) {
            PortMonitor m = (PortMonitor) e.nextElement();
            if (m.isEnabled()) {
                boolean present;
                try {
                    // isReachable waits up to 500 ms per enabled monitor, one after another, so
                    // several unreachable hosts make poll() take longer than a second; an
                    // unresolvable name throws UnknownHostException, an IOException, and counts as
                    // a loss.
                    present = InetAddress.getByName(m.getIpAddress()).isReachable(500);
                } catch (IOException ex) {
                    present = false;
                }
                m.setHostPresent(present);
                if (present) {
                    m.resetLossCount();
                } else {
                    m.incrementLossCount();
                }
            }
        }
        // This runs on every poll so the loss counts stay current; show() skips the update when
        // the text is unchanged, leaving the selection alone.
        showMonitors();
    }

    private void showSchedule() {
        String s = "";
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            // One line per event from its toString, in Vector order, which is what makes a line
            // index a Vector index.
            s = s + e.nextElement() + "\n";
        }
        show(scheduleDisplay, s);
    }

    private void showMonitors() {
        String s = "";
        Enumeration e = monitors.elements();
        while (e.hasMoreElements()) {
            PortMonitor m = (PortMonitor) e.nextElement();
            // The loss count is appended here, so it is shown but not part of the monitor's own
            // string.
            s = s + m + ", losses: " + m.getLossCount() + "\n";
        }
        show(monitorDisplay, s);
    }

    private void saveSchedule() {
        String s = "";
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            s = s + ((GangEvent) e.nextElement()).toFile() + "\n";
        }
        // write replaces the whole file; an empty list leaves an empty file, which loads back as
        // no entries.
        write(SCHEDULE_FILE, s);
    }

    private void saveMonitors() {
        String s = "";
        Enumeration e = monitors.elements();
        while (e.hasMoreElements()) {
            s = s + ((PortMonitor) e.nextElement()).toFile() + "\n";
        }
        write(MONITOR_FILE, s);
    }

    /** The line of a list that the user selected, or -1 after saying that none is. */
    private int selectedLine(JTextArea ta) {
        // The caret gives the line because select() leaves it at the start of the selected line;
        // text selected some other way counts by the caret's line too.
        try {
            if (ta.getSelectedText() != null) {
                return ta.getLineOfOffset(ta.getCaretPosition());
            }
        } catch (BadLocationException e) {
            System.out.println("Exception: " + e);
        }
        JOptionPane.showMessageDialog(this, "No Entry Selected.", "Error",
            JOptionPane.ERROR_MESSAGE);
        return -1;
    }

    /** Replaces the text of a list while keeping the line that the user selected. */
    private static void show(JTextArea ta, String s) {
        // Unchanged text is left untouched, so the caret and selection stay as they are.
        if (ta.getText().equals(s)) {
            return;
        }
        int pos = ta.getCaretPosition();
        boolean selected = ta.getSelectedText() != null;
        ta.setText(s);
        // The old caret offset is capped at the new length; for a caret at 40 and new text of 25
        // characters it moves to 25. The line at that offset is re-selected, which after a removal
        // can be a neighbouring entry.
        ta.setCaretPosition(Math.min(pos, s.length()));
        if (selected) {
            select(ta);
        }
    }

    /** The lines of a file in the working folder; none while it does not exist. */
    private static Vector readLines(String name) {
        // A missing file throws FileNotFoundException, an IOException, so the message is printed
        // and the empty Vector is returned; lines read before a later failure are kept.
        Vector v = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(name));
            String line;
            while ((line = in.readLine()) != null) {
                v.addElement(line);
            }
            in.close();
        } catch (IOException e) {
            System.out.println(name + ": " + e);
        }
        return v;
    }

    private static void write(String name, String s) {
        try {
            // FileWriter truncates the file, so a failure during the write can leave it partly
            // written.
            FileWriter out = new FileWriter(name);
            out.write(s);
            out.close();
        } catch (IOException e) {
            System.out.println(name + ": " + e);
        }
    }

    /** Returns -1 for text that is not a number. */
    public static int intOf(String s) {
        // A null string also throws NumberFormatException here and gives -1, as does the text "-1"
        // itself, so callers cannot tell them apart.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean boolOf(String s) {
        // True only for "true" in any case; any other text, and null, gives false.
        return Boolean.valueOf(s).booleanValue();
    }

    /** The date and time that start a log line. */
    public static String dateTime() {
        // A new formatter is made on each call; the trailing space separates the stamp from the
        // text that follows.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
    }

    /**
     * Selects the whole line under the caret, without its line end, and leaves the caret at its
     * start, so the caret's line is the selected one.
     */
    public static void select(JTextArea ta) {
        try {
            int line = ta.getLineOfOffset(ta.getCaretPosition());
            int start = ta.getLineStartOffset(line);
            int end = ta.getLineEndOffset(line);
            if (end > start && ta.getText(end - 1, 1).equals("\n")) {
                end--;
            }
            // Setting the caret at the end and then moving it to the start puts the mark at the
            // end and the caret at the start, as selectedLine expects.
            ta.setCaretPosition(end);
            ta.moveCaretPosition(start);
        } catch (BadLocationException e) {
            System.out.println("Exception: " + e);
        }
    }

    /**
    * @param args the address of the switch, and "diag" for diagnostic output
    */
    public static void main(String args[]) {
        String ipAddress = "";
        boolean diag = false;
        for (int i = 0; i < args.length; i++) {
            // Every argument other than "diag" is taken as the address, so with several the last
            // one wins.
            if (args[i].equals("diag")) {
                diag = true;
            } else {
                ipAddress = args[i];
            }
        }
        // The constructor has already started both threads before the window is shown.
        new Application(ipAddress, diag).setVisible(true);
    }

    // Variables declaration
    JPanel settingsPanel;
    JTextField address;
    JComboBox model;
    JTextField rack;
    JTextField readCommunity;
    JTextField writeCommunity;
    JTextField timeout;
    JTextField retries;
    JButton apply;
    JTabbedPane tabs;
    JPanel statusPanel;
    JTextArea statusDisplay;
    JLabel switchDisplay;
    JButton refresh;
    JPanel controlPanel;
    JButton systemA;
    JButton systemB;
    JButton rackA;
    JButton rackB;
    JTextField cardNumber;
    JButton cardA;
    JButton cardB;
    JTextField rackName;
    JButton setRackName;
    JTextField cardName;
    JButton setCardName;
    JTextField rackGroups;
    JButton setRackGroups;
    JPanel trapPanel;
    JCheckBox trapFilter;
    JCheckBox statusOnTrap;
    JCheckBox switchOnTrap;
    JTextArea trapLog;
    JPanel schedulePanel;
    JTextArea scheduleDisplay;
    JButton addEvent;
    JButton removeEvent;
    JPanel monitorPanel;
    JTextField monitorAddress;
    JTextField monitorPort;
    JButton addMonitor;
    JButton removeMonitor;
    JButton enableMonitor;
    JTextArea monitorDisplay;
    JPanel buttonPanel;
    JButton snmpManagers;
    JButton help;
    // End of variables declaration

    R1000 r1000;
    /**
     * Created in the constructor and shared by the handlers, poll() and the SNMP Managers dialog.
     */
    TrapMon trapMon;
    /** The scheduled GangEvents and the PortMonitors, in the order of their lists' lines. */
    Vector events = new Vector();
    Vector monitors = new Vector();
    /**
     * volatile because these are set through the public setters, possibly from another thread, and
     * read by poll().
     */
    private volatile boolean systemRefresh = false;
    private volatile boolean switchRefresh = false;
}
