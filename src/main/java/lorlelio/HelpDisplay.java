/*
 * Opens a stand-alone window that shows the program's help read-only in a text pane. The text is
 * loaded from Help.txt, or from Help.html when the text file is not found, both looked up as
 * resources beside the Application class. When neither exists, it reports this on the console and
 * in an error dialog and leaves the pane empty. Closing the window or pressing Close ends the
 * whole program.
 */
package lorlelio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class HelpDisplay extends JFrame {

    private JTextPane   helpPane;
    private JPanel      jPanel1;
    private JScrollPane jScrollPane1;
    private JButton     closeButton;

    public HelpDisplay() {
        initComponents();
        helpPane.setEditable(false);
        // A relative resource name resolves within Application's package, lorlelio.
        URL helpURL = lorlelio.Application.class.getResource("Help.txt");

        if(helpURL == null) {
            helpURL = lorlelio.Application.class.getResource("Help.html");
        }

        if(helpURL != null) {
            try {
                // On an IOException the pane stays empty, and only the error stream shows why.
                helpPane.setPage(helpURL);
            } catch(IOException e) {
                System.err.println(
                    "Attempted to read a bad URL: " + helpURL);
            }
        } else {
            System.out.println("Couldn't find help file.");
            JOptionPane.showMessageDialog(null, "Couldn't find help file.",
                "Help File Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the layout: the scrolling help pane fills the center and a panel with the Close
     * button sits at the bottom. pack sizes the frame from the scroll pane's preferred size of 507
     * by 296.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        helpPane = new JTextPane();
        jPanel1 = new JPanel();
        closeButton = new JButton();

        setTitle("LorleLio Help");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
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


    private void closeButtonActionPerformed(ActionEvent evt) {
        // System.exit stops the JVM, so any other windows of the same program close too.
        System.exit(0);
    }


    private void exitForm(WindowEvent evt) {
        System.exit(0);
    }


    public static void main(String args[]) {
        new HelpDisplay().show();
    }

}
