package lorlelio;

import com.dravibex.snmp.Asn1Object;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Inet4Address;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class SnmpManager extends JDialog {
    /**
     * Status reported when the dialog is dismissed with the window's close control; it is also the
     * value held before any close.
     */
    public static final int RET_CANCEL = 0;
    /**
     * Status reported when the Close button dismisses the dialog.
     */
    public static final int RET_OK = 1;

    /**
     * Builds the widgets, then stores the device and fills the list; r1000 must be set before
     * updateSnmpDisplay because the refresh queries it, so these steps must stay in this order.
     */
    public SnmpManager(Frame parent, boolean modal, R1000 r1000) {
        super(parent, modal);
        initComponents();
        this.r1000 = r1000;
        updateSnmpDisplay();
    }

    /**
     * Holds RET_CANCEL until doClose runs, so read it only after the dialog has closed.
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    
    /**
     * Lays out three stacked buttons on the east side and the scrolling entry list in the center,
     * and routes each widget event to its handler method.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonPanel = new JPanel();
        jPanel2 = new JPanel();
        editSnmpManager = new JButton();
        deleteSnmpManager = new JButton();
        closeSnmpManager = new JButton();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        snmpManagerDisplay = new JTextArea();

        setTitle("SNMP Manager IP Addresses");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        buttonPanel.setLayout(new BorderLayout());

        buttonPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        // Three rows and one column stack Edit, Remove and Close; placed in the NORTH of
        // buttonPanel, they keep their preferred height instead of stretching.
        jPanel2.setLayout(new GridLayout(3, 1));

        editSnmpManager.setText("Edit...");
        editSnmpManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editSnmpManagerActionPerformed(evt);
            }
        });

        jPanel2.add(editSnmpManager);

        deleteSnmpManager.setText("Remove");
        deleteSnmpManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteSnmpManagerActionPerformed(evt);
            }
        });

        jPanel2.add(deleteSnmpManager);

        closeSnmpManager.setText("Close");
        closeSnmpManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeSnmpManagerActionPerformed(evt);
            }
        });

        jPanel2.add(closeSnmpManager);

        buttonPanel.add(jPanel2, BorderLayout.NORTH);

        getContentPane().add(buttonPanel, BorderLayout.EAST);

        jPanel1.setLayout(new BorderLayout());

        jPanel1.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        snmpManagerDisplay.setRows(18);
        // Initial text only; the constructor's updateSnmpDisplay call replaces it with the
        // device's values.
        snmpManagerDisplay.setText("1:\t192.168.1.200\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n");
        snmpManagerDisplay.setMinimumSize(new Dimension(256, 256));
        snmpManagerDisplay.setPreferredSize(new Dimension(256, 288));
        // Press, click and drag each call Application.select on the text area.
        snmpManagerDisplay.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                snmpManagerDisplayMouseClicked(evt);
            }

            public void mousePressed(MouseEvent evt) {
                snmpManagerDisplayMousePressed(evt);
            }
        });

        snmpManagerDisplay.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                snmpManagerDisplayMouseDragged(evt);
            }
        });

        jScrollPane1.setViewportView(snmpManagerDisplay);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    private void deleteSnmpManagerActionPerformed(ActionEvent evt) {
        String s;
        
        try {
            s = snmpManagerDisplay.getSelectedText();
        } catch (Exception e) {
            s = null;
        }
        // getSelectedText returns null when nothing is selected, so a selection is required; the
        // line where it starts picks the entry.
        if (s == null) {
            JOptionPane.showMessageDialog(null, "No SNMP Manager Entry Selected.", "Error", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        int pos = snmpManagerDisplay.getSelectionStart();
        int line = 0;
        try {
            // getLineOfOffset is zero-based; an offset outside the text throws, which aborts the
            // action with only a console message.
            line = snmpManagerDisplay.getLineOfOffset(pos);
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            return;
        }
        ++line;
        
        r1000.setByOid("dravibex 4.1.2." + line, ipAddressOf(new byte[]{0, 0, 0, 0}));
        // Re-reads all sixteen entries so the list shows what the device now holds rather than the
        // value just sent.
        updateSnmpDisplay();
    }//GEN-LAST:event_deleteSnmpManagerActionPerformed

    /**
     * Prompts with the entry's cached value and writes the parsed address back to the entry on the
     * line where the selection starts.
     */
    private void editSnmpManagerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editSnmpManagerActionPerformed
        String s;
        
        try {
            s = snmpManagerDisplay.getSelectedText();
        } catch (Exception e) {
            s = null;
        }
        if (s == null) {
            JOptionPane.showMessageDialog(null, "No SNMP Manager Entry Selected.", "Error", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        int pos = snmpManagerDisplay.getSelectionStart();
        int line = 0;
        try {
            line = snmpManagerDisplay.getLineOfOffset(pos);
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            return;
        }
        // line is still zero-based here, matching ipAddress's 0..15 indexing; it is incremented
        // only afterward for the 1-based OID.
        String inputValue = (String) JOptionPane.showInputDialog(null, 
            "Enter a new IP address.", "SNMP Manager", 
             JOptionPane.QUESTION_MESSAGE, null, null, ipAddress[line]);
        ++line;
        // showInputDialog returns null on cancel, which leaves the device untouched.
        if (inputValue != null) {
            InetAddress hostInetAddress;
            try {
                // getByName accepts a literal address or a host name and resolves the latter;
                // failure to parse or resolve, or an address that is not IPv4, shows an error and
                // writes nothing.
                hostInetAddress = (Inet4Address) InetAddress.getByName(inputValue);
            } catch (Exception e) {
                System.out.println("getByName exception " + e);
                JOptionPane.showMessageDialog(null, "Invalid IP address entered.", "Error", 
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            r1000.setByOid("dravibex 4.1.2." + line, ipAddressOf(hostInetAddress.getAddress()));
            updateSnmpDisplay();
        }
    }//GEN-LAST:event_editSnmpManagerActionPerformed

    private void snmpManagerDisplayMouseDragged(MouseEvent evt) {//GEN-FIRST:event_snmpManagerDisplayMouseDragged
        Application.select(snmpManagerDisplay);
    }//GEN-LAST:event_snmpManagerDisplayMouseDragged

    private void snmpManagerDisplayMousePressed(MouseEvent evt) {//GEN-FIRST:event_snmpManagerDisplayMousePressed
        Application.select(snmpManagerDisplay);
    }//GEN-LAST:event_snmpManagerDisplayMousePressed

    private void snmpManagerDisplayMouseClicked(MouseEvent evt) {//GEN-FIRST:event_snmpManagerDisplayMouseClicked
        Application.select(snmpManagerDisplay);
    }//GEN-LAST:event_snmpManagerDisplayMouseClicked

    /**
     * The Close button counts as acceptance and reports RET_OK.
     */
    private void closeSnmpManagerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeSnmpManagerActionPerformed
        doClose(RET_OK);
    }//GEN-LAST:event_closeSnmpManagerActionPerformed

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    /**
     * Records the status before hiding and disposing, so getReturnStatus reflects how the dialog
     * ended.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
    }

    /** Wraps a 4-byte address as an SNMP IpAddress (type 0x40); other lengths give 0.0.0.0. */
    public Asn1Object ipAddressOf(byte[] bytes) {
        Asn1Object address;

        if (bytes.length != 4) {
            address = new Asn1Object(new byte[]{0, 0, 0, 0});
        } else {
            address = new Asn1Object(bytes);
        }
        // The type tag is set after construction in both branches, so the all-zero fallback is
        // also sent as an IpAddress.
        address.type((byte) 64);
        return address;
    }

    /**
     * Replaces the device used by later edits, removals and refreshes; the list is not re-read
     * here.
     */
    public void setR1000(R1000 r1000) {
        this.r1000 = r1000;
    }
    
    /**
     * Rebuilds the text from scratch: line i shows entry i (1 to 16), and ipAddress[i-1] caches
     * the same string for the edit prompt.
     */
    private void updateSnmpDisplay() {
        String s = "";
        snmpManagerDisplay.setText("");
        for (int i = 1; i <= 16; ++i) {
            // once the device stops responding, skip the remaining queries
            if (!s.equals("no response")) {
                s = r1000.getByOid("dravibex 4.1.2." + String.valueOf(i));
            }
            // After a "no response", every later line and cache slot also holds "no response",
            // because s is no longer replaced.
            ipAddress[i - 1] = s;
            snmpManagerDisplay.append(i + ":\t" + s + "\n");
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonPanel;
    private JButton closeSnmpManager;
    private JButton deleteSnmpManager;
    private JButton editSnmpManager;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTextArea snmpManagerDisplay;
    // End of variables declaration//GEN-END:variables
    private int returnStatus = RET_CANCEL;

    private R1000 r1000;
    /**
     * Cached text of entries 1 to 16 at indexes 0 to 15, refreshed by updateSnmpDisplay.
     */
    private String[] ipAddress = new String[16];
}
