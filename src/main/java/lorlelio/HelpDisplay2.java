/*
 * Shows the same help resource as HelpDisplay, but in a dialog owned by a given frame that may be
 * modal, so help can be closed without ending the program. It tries Help.txt, then Help.html,
 * beside the Application class. When reading fails or no file is found, it puts a short message
 * into the pane so the dialog is never blank. Closing by the window button or by Close only hides
 * and disposes the dialog.
 */
package lorlelio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class HelpDisplay2 extends JDialog {

    private JTextPane   helpPane;
    private JPanel      jPanel1;
    private JScrollPane jScrollPane1;
    private JButton     closeButton;

    /**
     * With modal true, showing the dialog blocks input to the owner frame until the dialog is
     * closed.
     */
    public HelpDisplay2(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        helpPane.setEditable(false);

        URL helpURL = lorlelio.Application.class.getResource("Help.txt");

        if(helpURL == null) {
            helpURL = lorlelio.Application.class.getResource("Help.html");
        }

        if(helpURL != null) {

            try {
                helpPane.setPage(helpURL);
            } catch(IOException e) {
                System.err.println(
                    "Attempted to read a bad URL: " + helpURL);
                // The pane is filled after setPage fails so the user sees the reason, not only the
                // error stream.
                helpPane.setText("Unable to locate help file.");
            }
        } else {
            System.out.println("Unable to locate help file.");
            // This message box appears during construction, before the dialog itself has been
            // shown.
            JOptionPane.showMessageDialog(null, "Unable to locate help file.",
                "Help File Error", JOptionPane.ERROR_MESSAGE);
            helpPane.setText("Unable to locate help file.");
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        helpPane = new JTextPane();
        jPanel1 = new JPanel();
        closeButton = new JButton();

        setTitle("LorleLio Help");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });


        jScrollPane1.setMinimumSize(new Dimension(507, 296));
        jScrollPane1.setPreferredSize(new Dimension(507, 296));
        jScrollPane1.setViewportView(helpPane);

        getContentPane().add(jScrollPane1, BorderLayout.CENTER);

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        jPanel1.add(closeButton);
        getContentPane().add(jPanel1, BorderLayout.SOUTH);
        pack();
    }


    /**
     * dispose releases the dialog's native resources; the owner frame and the rest of the program
     * keep running.
     */
    private void closeButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    public static void main(String args[]) {
        // For a modal dialog, show blocks until the dialog is closed, so the exit below runs only
        // after the user dismisses help.
        new HelpDisplay2(new JFrame(), true).show();
        // the hidden owner frame would keep the program running
        System.exit(0);
    }

}
