/*
 * Shows a dialog where the user picks a scheduled switching action: whether it targets a port, a
 * rack or the whole system, the position to switch to, the hour and minute, whether it happens
 * once or repeats, and the days of the week. Pressing OK copies the widgets into one GangEvent. A
 * bad port or rack entry shows an error and leaves the dialog open. Otherwise the 12-hour time
 * becomes a 24-hour value, the seven day flags are stored and the dialog closes with RET_OK.
 * Cancel and the window's close box close it with RET_CANCEL. Callers read getReturnStatus and
 * then getGangEvent once the dialog has closed; for a modal dialog that is when show returns.
 */
package lorlelio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class Dialog2 extends JDialog
	{
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	/**
	 * Starts as RET_CANCEL and only doClose changes it, so any close that doesn't finish the OK
	 * path reports cancel.
	 */
	private int returnStatus = RET_CANCEL;
	/**
	 * The same instance is filled by the OK handler. A rejected OK has already set its type before
	 * returning, so its contents mean something only when the status is RET_OK.
	 */
	private GangEvent gEvent = new GangEvent();

	private JComboBox ampm;
	private JPanel buttonPanel;
	private JButton cancelButton;
	private JLabel currentTime;
	private JCheckBox friday;
	private JComboBox hour;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel11;
	private JPanel jPanel12;
	private JPanel jPanel13;
	private JPanel jPanel14;
	private JPanel jPanel15;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel9;
	private JTextArea jTextArea1;
	private JComboBox minute;
	private JCheckBox monday;
	private JComboBox occurance;
	private JButton okButton;
	private JTextField port;
	private JCheckBox saturday;
	private JCheckBox sunday;
	private JComboBox switchTo;
	private JComboBox switchWhat;
	private JCheckBox thursday;
	private JCheckBox tuesday;
	private JCheckBox wednesday;

	/** Creates new form Dialog2 */
	public Dialog2(java.awt.Frame parent, boolean modal)
		{
		super(parent, modal);
		initComponents();
		// Makes Enter trigger OK, so it goes through the same validation as a click.
		okButton.getRootPane().setDefaultButton(okButton);

		} // cotr


	/** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
	public int getReturnStatus()
		{
		return returnStatus;
		} // return


	/**
	 * Returns the one event object this dialog fills; read it after getReturnStatus gives RET_OK.
	 */
	public GangEvent getGangEvent()
		{
		return gEvent;
		} // return


	/** This method is called from within the constructor to
	 * initialize the form.
	 */

	private void initComponents()//GEN-BEGIN:initComponents
		{
		jTextArea1 = new JTextArea();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jLabel5 = new JLabel();
		jPanel15 = new JPanel();
		jPanel10 = new JPanel();
		switchWhat = new JComboBox();
		switchWhat.addItem("Port:");
		switchWhat.addItem("Rack:");
		switchWhat.addItem("Sys:");
		port = new JTextField();
		jPanel4 = new JPanel();
		jLabel1 = new JLabel();
		switchTo = new JComboBox();
		switchTo.addItem("A");
		switchTo.addItem("B");
		jPanel5 = new JPanel();
		jLabel2 = new JLabel();
		hour = new JComboBox();
		// The list runs from 06 round to 05, so an item's index is not its hour. The OK handler
		// parses the selected text instead.
		hour.addItem("06");
		hour.addItem("07");
		hour.addItem("08");
		hour.addItem("09");
		hour.addItem("10");
		hour.addItem("11");
		hour.addItem("12");
		hour.addItem("01");
		hour.addItem("02");
		hour.addItem("03");
		hour.addItem("04");
		hour.addItem("05");
		ampm = new JComboBox();
		ampm.addItem("am");
		ampm.addItem("pm");
		jPanel6 = new JPanel();
		jLabel3 = new JLabel();
		minute = new JComboBox();
		// Minutes are zero-padded two-digit strings from 00 to 59; the OK handler passes the text
		// on as it is.
		for (int i=0; i<10; i++)
			{
			minute.addItem("0"+i);
			} // for
		for (int i=10; i<60; i++)
			{
			minute.addItem(String.valueOf(i));
			} // for
		jPanel7 = new JPanel();
		jLabel4 = new JLabel();
		occurance = new JComboBox();
		occurance.addItem("once");
		occurance.addItem("repeat");
		jPanel3 = new JPanel();
		jPanel11 = new JPanel();
		jLabel6 = new JLabel();
		jPanel12 = new JPanel();
		jPanel13 = new JPanel();
		monday = new JCheckBox();
		tuesday = new JCheckBox();
		wednesday = new JCheckBox();
		thursday = new JCheckBox();
		friday = new JCheckBox();
		jPanel14 = new JPanel();
		saturday = new JCheckBox();
		sunday = new JCheckBox();
		jPanel9 = new JPanel();
		currentTime = new JLabel();

		jTextArea1.setEditable(false);
		setTitle("Add Scheduled Event");
		// Closing the window is treated like Cancel, so returnStatus is set before dispose.
		addWindowListener(new java.awt.event.WindowAdapter()
			{
			public void windowClosing(java.awt.event.WindowEvent evt)
				{
				closeDialog(evt);
				}
			});

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent evt)
				{
				okButtonActionPerformed(evt);
				}
			});

		buttonPanel.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent evt)
				{
				cancelButtonActionPerformed(evt);
				}
			});

		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		jPanel1.setLayout(new BorderLayout());

		jPanel1.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		jPanel2.setLayout(new BorderLayout());

		jPanel2.setBorder(new BevelBorder(BevelBorder.RAISED));
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setText("Select action and time:");
		jPanel2.add(jLabel5, BorderLayout.NORTH);

		// Stacks the rows vertically: target and number, switch-to, hour with am/pm, minute, and
		// occurrence.
		jPanel15.setLayout(new BoxLayout(jPanel15, BoxLayout.Y_AXIS));

		jPanel10.setLayout(new GridLayout(1, 0));

		jPanel10.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		switchWhat.addActionListener(new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent evt)
				{
				switchWhatActionPerformed(evt);
				}
			});

		jPanel10.add(switchWhat);

		// The number field starts at 1, and switchWhatActionPerformed hides it when Sys: is
		// chosen.
		port.setText("1");
		jPanel10.add(port);

		jPanel15.add(jPanel10);

		jPanel4.setLayout(new GridLayout(1, 0));

		jPanel4.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		jLabel1.setText("Switch to:");
		jPanel4.add(jLabel1);

		switchTo.addActionListener(new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent evt)
				{
				switchToActionPerformed(evt);
				}
			});

		jPanel4.add(switchTo);

		jPanel15.add(jPanel4);

		jPanel5.setLayout(new GridLayout(1, 0));

		jPanel5.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		jLabel2.setText("Hour:");
		jPanel5.add(jLabel2);

		jPanel5.add(hour);

		jPanel5.add(ampm);

		jPanel15.add(jPanel5);

		jPanel6.setLayout(new GridLayout(1, 0));

		jPanel6.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		jLabel3.setText("Minute:");
		jPanel6.add(jLabel3);

		jPanel6.add(minute);

		jPanel15.add(jPanel6);

		jPanel7.setLayout(new GridLayout(1, 0));

		jPanel7.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		jLabel4.setText("Occurance:");
		jPanel7.add(jLabel4);

		jPanel7.add(occurance);

		jPanel15.add(jPanel7);

		jPanel2.add(jPanel15, BorderLayout.CENTER);

		jPanel1.add(jPanel2, BorderLayout.WEST);

		jPanel3.setLayout(new BorderLayout());

		jPanel3.setBorder(new BevelBorder(BevelBorder.RAISED));
		jPanel11.setLayout(new BorderLayout());

		jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel6.setText("  Select days of week:  ");
		jPanel11.add(jLabel6, BorderLayout.NORTH);

		jPanel3.add(jPanel11, BorderLayout.NORTH);

		jPanel12.setLayout(new BoxLayout(jPanel12, BoxLayout.X_AXIS));

		jPanel12.setAlignmentX(0.4F);
		jPanel13.setLayout(new BoxLayout(jPanel13, BoxLayout.Y_AXIS));

		// Monday to Friday start checked and Saturday and Sunday start unchecked.
		monday.setSelected(true);
		monday.setText("Mon");
		monday.addActionListener(new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent evt)
				{
				mondayActionPerformed(evt);
				}
			});

		jPanel13.add(monday);

		tuesday.setSelected(true);
		tuesday.setText("Tue");
		jPanel13.add(tuesday);

		wednesday.setSelected(true);
		wednesday.setText("Wed");
		jPanel13.add(wednesday);

		thursday.setSelected(true);
		thursday.setText("Thu");
		jPanel13.add(thursday);

		friday.setSelected(true);
		friday.setText("Fri");
		jPanel13.add(friday);

		jPanel12.add(jPanel13);

		jPanel14.setLayout(new BoxLayout(jPanel14, BoxLayout.Y_AXIS));

		saturday.setText("Sat");
		jPanel14.add(saturday);

		sunday.setText("Sun");
		jPanel14.add(sunday);

		jPanel12.add(jPanel14);

		jPanel3.add(jPanel12, BorderLayout.CENTER);

		jPanel1.add(jPanel3, BorderLayout.EAST);

		getContentPane().add(jPanel1, BorderLayout.CENTER);

		jPanel9.setLayout(new BoxLayout(jPanel9, BoxLayout.Y_AXIS));

		jPanel9.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		currentTime.setAlignmentX(0.5F);
		// The time shown is taken once, when the form is built, and is not updated while the
		// dialog is open.
		currentTime.setText("The Current Time is "+(new Date()).toString());
		jPanel9.add(currentTime);

		getContentPane().add(jPanel9, BorderLayout.NORTH);

		// Sizes the dialog to fit its components before it is shown.
		pack();
		}//GEN-END:initComponents

	private void switchWhatActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_switchWhatActionPerformed
		{
		// The match ignores case against the combo's own Sys: label. Every other choice shows the
		// number field again.
		if ( ((String)switchWhat.getSelectedItem()).equalsIgnoreCase("sys:"))
			{ // make invisible
			port.setVisible(false);
			}
		else
			port.setVisible(true);
		}//GEN-LAST:event_switchWhatActionPerformed

	private void mondayActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mondayActionPerformed
		{
		}//GEN-LAST:event_mondayActionPerformed

	private void switchToActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_switchToActionPerformed
		{
		}//GEN-LAST:event_switchToActionPerformed

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
		{
		// The type is taken from the selected label. The checks below treat 0 as a port event and
		// 1 as a rack event, and any other type skips number validation.
		gEvent.setType((String) switchWhat.getSelectedItem());

		if (gEvent.getType() == 0) // port event
			{
			// A nonzero result from setPort means the text was rejected. The user gets an error
			// and the dialog stays open with returnStatus unchanged.
			if (gEvent.setPort(port.getText()) != 0)
				{
				JOptionPane.showMessageDialog(null,
					"Invalid Port Entry.", "Error",
					JOptionPane.ERROR_MESSAGE);
				return;
				} // if error
			}
		else if (gEvent.getType() == 1) // rack event
			{
			// A rack number goes through the same setPort check, with its own error text.
			if (gEvent.setPort(port.getText()) != 0)
				{
				JOptionPane.showMessageDialog(null,
					"Invalid Rack Entry.", "Error",
					JOptionPane.ERROR_MESSAGE);
				return;
				} // if error
			} // else if
		// else it is a system event

		gEvent.setPos((String) switchTo.getSelectedItem());

		// Converts to 24-hour time: 12 am becomes 0, 12 pm stays 12, and 3 pm becomes 15.
		int h = Application.intOf( ((String)hour.getSelectedItem()));
		if ( ((String)ampm.getSelectedItem()).equalsIgnoreCase("am"))
			{
			// it is an am event
			if (h == 12) h = 0;
			}
		else
			{
			// it is a pm event
			if (h != 12)
				h += 12;
			} // else pm
		gEvent.setHour(h);

		gEvent.setMin( ((String)minute.getSelectedItem()));

		gEvent.setRepeat( ((String)occurance.getSelectedItem()));

		// Day indexes run from 0 for Sunday to 6 for Saturday.
		gEvent.setDay(0, sunday.isSelected());
		gEvent.setDay(1, monday.isSelected());
		gEvent.setDay(2, tuesday.isSelected());
		gEvent.setDay(3, wednesday.isSelected());
		gEvent.setDay(4, thursday.isSelected());
		gEvent.setDay(5, friday.isSelected());
		gEvent.setDay(6, saturday.isSelected());

		doClose(RET_OK);

		}//GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
		{
		doClose(RET_CANCEL);
		}//GEN-LAST:event_cancelButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt)//GEN-FIRST:event_closeDialog
		{
		doClose(RET_CANCEL);
		}//GEN-LAST:event_closeDialog

	/**
	 * The status is stored before the dialog is hidden, so a caller blocked in a modal show sees
	 * it as soon as show returns.
	 */
	private void doClose(int retStatus)
		{
		returnStatus = retStatus;
		setVisible(false);
		dispose();
		}


	/**
	 * Opens the dialog modally on a new hidden frame for standalone display.
	 */
	public static void main(String args[])
		{
		new Dialog2(new JFrame(), true).show();
		}

	}
