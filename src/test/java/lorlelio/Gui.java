package lorlelio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Finds and works the widgets of the manager's windows as a user would. */
class Gui {

    private static void collect(Container c, Class type, List found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    /** The index-th component of a type in a window, in the order they were added. */
    static <T> T find(Container c, Class<T> type, int index) {
        List found = new ArrayList();
        collect(c, type, found);
        return type.cast(found.get(index));
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 150) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The window of a type that is showing, once it is. */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        Window[] w = new Window[1];
        waitFor(type.getSimpleName(), () -> {
            for (Window each : Window.getWindows()) {
                if (type.isInstance(each) && each.isShowing()) {
                    w[0] = each;
                }
            }
            return w[0] != null;
        });
        return type.cast(w[0]);
    }

    static void click(AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Clicks without waiting, for a button that opens a modal dialog. */
    static void clickLater(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Puts the caret on a line of a list and selects it, as a click on it does. */
    static void selectLine(JTextArea ta, int line) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                ta.setCaretPosition(ta.getLineStartOffset(line));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Application.select(ta);
        });
    }
}
