/*
 * Checks GangEvent's display string, its space-separated file form and a round trip through the
 * string constructor, then each setter's range, where 0 means the value was taken and 1 that it
 * was refused and the old value kept.
 */
package lorlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scheduled event's text and file forms and the ranges of its setters. */
public class GangEventTest {

    @Test
    public void textAndFileForms() {
        // Twelve arguments leave out the type, which toFile writes first as 0 (Port); then come
        // port 3, position 1 (A), 9:05, repeat 1 (One time) and day flags Sunday to Saturday 0 1 1
        // 1 1 1 0.
        GangEvent g = new GangEvent(3, 1, 9, 5, 1, 0, 1, 1, 1, 1, 1, 0);
        assertEquals("Port 3: Switch to A at 9:05 on Mo Tu We Th Fr , One time", g.toString());
        assertEquals("0 3 1 9 5 1 0 1 1 1 1 1 0", g.toFile());
        GangEvent read = new GangEvent(g.toFile());
        assertEquals(g.toFile(), read.toFile());
        assertTrue(read.getPending());

        assertEquals("Rack 2: Switch to B at 16:30 on Su Sa , Repeating", new GangEvent("1 2 2 16 30 2 1 0 0 0 0 0 1").toString());
        assertEquals("System: Switch to A at 0:00 on Su , Disabled", new GangEvent(2, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0).toString());
        // twelve numbers are a port event without its type
        assertEquals("Port 4: Switch to B at 7:00 on Fr , One time", new GangEvent("4 2 7 0 1 0 0 0 0 0 1 0").toString());

        // With too few numbers the event is all zeros and not pending.
        GangEvent bad = new GangEvent("1 2 3");
        assertFalse(bad.getPending());
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0", bad.toFile());
        // Unparsable numbers become -1 and position 3 prints as invalid; the minute gets a leading
        // 0, as 5 did, giving 0-1.
        assertEquals("Port -1: Switch to invalid at -1:0-1 on , One time", new GangEvent("0 x 3 y z 1 0 0 0 0 0 0 0").toString());
    }

    @Test
    public void settersKeepTheirRanges() {
        GangEvent g = new GangEvent();
        assertEquals(0, g.setPort(4080));
        assertEquals(1, g.setPort(4081));
        assertEquals(1, g.setPort("x"));
        assertEquals(4080, g.getPort());
        // The port's upper bound follows the type: 4080 for a port event, 255 for a rack.
        assertEquals(0, g.setType("Rack 3"));
        assertEquals(1, g.setPort(256));
        assertEquals(0, g.setPort("255"));
        assertEquals(0, g.setType("sys"));
        assertEquals(1, g.setPort(1));
        assertEquals(1, g.setType("bus"));
        assertEquals(1, g.setType(3));
        assertEquals(2, g.getType());

        assertEquals(0, g.setHour("23"));
        assertEquals(1, g.setHour(24));
        assertEquals(0, g.setMin(59));
        assertEquals(1, g.setMin("60"));
        assertEquals(1, g.setMin(-1));
        assertEquals(0, g.setPos("b"));
        assertEquals(1, g.setPos("c"));
        assertEquals(1, g.setPos(3));
        assertEquals(2, g.getPos());
        assertEquals(0, g.setRepeat("REPEAT"));
        assertEquals(1, g.setRepeat("never"));
        assertEquals(1, g.setRepeat(3));
        assertEquals(2, g.getRepeat());
        // Days run from 0 (Su) to 6 (Sa).
        assertEquals(1, g.setDay(7, true));
        assertEquals(0, g.setDay(6, true));
        assertEquals("System: Switch to B at 23:59 on Sa , Repeating", g.toString());
    }
}
