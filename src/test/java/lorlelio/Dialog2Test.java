/*
 * Picks the hour and am/pm boxes, presses OK and reads the hour from the event's file form,
 * checking the 12-hour to 24-hour conversion.
 */
package lorlelio;

import static org.junit.Assert.assertEquals;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.Test;

/** The scheduling dialog's 12-hour clock becomes the event's 24-hour one. */
public class Dialog2Test {

    @Test
    public void hoursBecome24HourTime() throws Exception {
        Dialog2 d = new Dialog2(null, false);
        JComboBox hour = Gui.find(d, JComboBox.class, 2);
        JComboBox ampm = Gui.find(d, JComboBox.class, 3);
        JButton ok = Gui.find(d, JButton.class, 0);
        // Each row is hour, am/pm, then the expected hour: 12 am becomes 0 and 12 pm stays 12.
        String[][] cases = {{"12", "am", "0"}, {"12", "pm", "12"}, {"03", "pm", "15"}, {"06", "am", "6"}};
        for (String[] c : cases) {
            hour.setSelectedItem(c[0]);
            ampm.setSelectedItem(c[1]);
            ok.doClick();
            assertEquals(Dialog2.RET_OK, d.getReturnStatus());
            // Field 3 of the space-separated file form is the hour.
            assertEquals(c[0] + c[1], c[2], d.getGangEvent().toFile().split(" ")[3]);
        }
    }
}
