/*
 * Holds one scheduled switch event: the target kind (a port, a rack or the whole system), the
 * position A or B to switch to, an hour and minute, a repeat mode and seven weekday flags. Events
 * are built from explicit values or parsed from a line of whitespace-separated integers, and
 * toFile writes the thirteen-token form that the String constructor reads back. The setters check
 * their input and return 0 on success or 1 on rejection, and they leave the field unchanged when
 * they reject. isNow compares the stored time and weekday flags against the current local clock.
 * The pending flag is raised by the valued constructors, a parsed line and setPending, and is
 * lowered only by resetPending.
 */
package lorlelio;

import java.util.Calendar;
import java.util.StringTokenizer;

public class GangEvent {

    /**
     * Target kind; besides the text from typeToString, it decides which port range setPort accepts
     * and whether it accepts any port at all.
     */
    private int     type   = 0;
    // 0: PORT, 1: RACK, 2: SYSTEM
    private int     port   = 0;
    private int     pos    = 0;
    // 1: A,    2: B
    private int     hour   = 0;  
    private int     min    = 0;

    private int     repeat = 0; 
    // 0: disabled, 1: once, 2: repeat

    private int[]   day = new int[7];
    // 0: Sun, 1: Mon, 2: Tue, 3: Wed, 4: Thu, 5: Fri, 6: Sat
    private boolean pending = false;

    /**
     * Leaves every field at zero: a Port 0 event with an invalid position, set to midnight,
     * disabled, with no days and not pending.
     */
    public GangEvent() {
    }
    
    /**
     * Stores each value as given; none of the setters' range checks run here. Java picks this
     * overload for twelve int arguments, as in main.
     */
    public GangEvent(int port, int pos, int hour, int min, 
                     int repeat, int sun, int mon, int tue, int wed, 
                     int thu, int fri, int sat) {
        this.port = port;
        this.pos = pos;
        this.hour = hour;
        this.min = min;
        this.repeat = repeat;
        day[0] = sun; day[1] = mon; day[2] = tue; day[3] = wed;
        day[4] = thu; day[5] = fri; day[6] = sat;
        pending = true;
        type = 0;
        // default to port
    }

    /**
     * Same as the twelve-argument form but with the type first, in the token order toFile uses.
     */
    public GangEvent(int type, int port, int pos, int hour, int min, 
                     int repeat, int sun, int mon, int tue, int wed, 
                     int thu, int fri, int sat) {
        this.type = type;
        this.port = port;
        this.pos = pos;
        this.hour = hour;
        this.min = min;
        this.repeat = repeat;
        day[0] = sun; day[1] = mon; day[2] = tue; day[3] = wed;
        day[4] = thu; day[5] = fri; day[6] = sat;
        pending = true;
    }


    /**
     * The token count decides the layout, and each token is converted through Application.intOf.
     */
    public GangEvent(String s) {
        StringTokenizer st = new StringTokenizer(s);
        // Twelve tokens carry no type, so type stays 0 and the line is read as a port event; e.g.
        // '3 1 9 30 1 0 1 1 1 1 1 0' gives port 3, position A, 9:30, once, Monday to Friday.
        if (st.countTokens() == 12) {
            port = Application.intOf(st.nextToken());
            pos = Application.intOf(st.nextToken());
            hour = Application.intOf(st.nextToken());
            min = Application.intOf(st.nextToken());
            repeat = Application.intOf(st.nextToken());

            day[0] = Application.intOf(st.nextToken());
            day[1] = Application.intOf(st.nextToken());
            day[2] = Application.intOf(st.nextToken());
            day[3] = Application.intOf(st.nextToken());
            day[4] = Application.intOf(st.nextToken());
            day[5] = Application.intOf(st.nextToken());
            day[6] = Application.intOf(st.nextToken());
            pending = true;
        }
        else if (st.countTokens() == 13) {
            // Thirteen tokens are the layout toFile writes, so a saved event parses back to the
            // same field values.
            type = Application.intOf(st.nextToken());
            port = Application.intOf(st.nextToken());
            pos = Application.intOf(st.nextToken());
            hour = Application.intOf(st.nextToken());
            min = Application.intOf(st.nextToken());
            repeat = Application.intOf(st.nextToken());

            day[0] = Application.intOf(st.nextToken());
            day[1] = Application.intOf(st.nextToken());
            day[2] = Application.intOf(st.nextToken());
            day[3] = Application.intOf(st.nextToken());
            day[4] = Application.intOf(st.nextToken());
            day[5] = Application.intOf(st.nextToken());
            day[6] = Application.intOf(st.nextToken());
            pending = true;
        }
        else {
            // For any other count the line is only printed; the object keeps the defaults of the
            // no-argument constructor and stays not pending.
            System.out.println("invalid GangEvent(String) Constructor:\n\r" + s);
        }
    }


    /**
     * Builds a readable line; e.g. type 0, port 3, pos 1, 9:30, weekdays, once gives 'Port 3:
     * Switch to A at 9:30 on Mo Tu We Th Fr , One time'. Each active day adds its abbreviation and
     * a space, so the comma follows a space.
     */
    public String toString() {
        String s = typeToString(); 
        s = s + ": Switch to " + posToString() + " at " + timeToString() + " on ";

        if (day[0] == 1) { s = s + "Su "; }
        if (day[1] == 1) { s = s + "Mo "; }
        if (day[2] == 1) { s = s + "Tu "; }
        if (day[3] == 1) { s = s + "We "; }
        if (day[4] == 1) { s = s + "Th "; }
        if (day[5] == 1) { s = s + "Fr "; }
        if (day[6] == 1) { s = s + "Sa "; }

        if (repeat == 1) { s = s + ", One time"; }
        else if (repeat == 2) { s = s + ", Repeating"; }
        else if (repeat == 0) { s = s + ", Disabled"; }
        else { s = s + ", error - unknown status"; }

        return (s);
    }


    /**
     * Writes all thirteen fields separated by single spaces, with no trailing space, e.g. '0 3 1 9
     * 30 1 0 1 1 1 1 1 0'.
     */
    public String toFile() {
        String s = "";

        s = s + String.valueOf(type) + " ";
        s = s + String.valueOf(port) + " ";
        s = s + String.valueOf(pos) + " ";
        s = s + String.valueOf(hour) + " ";
        s = s + String.valueOf(min) + " ";
        s = s + String.valueOf(repeat) + " ";

        s = s + String.valueOf(day[0]) + " ";
        s = s + String.valueOf(day[1]) + " ";
        s = s + String.valueOf(day[2]) + " ";
        s = s + String.valueOf(day[3]) + " ";
        s = s + String.valueOf(day[4]) + " ";
        s = s + String.valueOf(day[5]) + " ";
        s = s + String.valueOf(day[6]);

        return (s);
    }


    /**
     * Exercises the twelve-argument constructor and setPort; both port changes succeed because the
     * event is type 0, whose range is 1 to 4080.
     */
    public static void main(String[] args) {
        GangEvent g = new GangEvent(3,1,9,30,1,0,1,1,1,1,1,0);

        System.out.println(g);

        g = new GangEvent(1,2,16,0,2,1,1,1,1,1,1,1);

        System.out.println(g);

        g.setPort("20");
        System.out.println(g);

        g.setPort(5);
        System.out.println(g);
    }


    public String posToString() {
        if (pos == 1) { return ("A"); }
        else if (pos == 2) { return ("B"); }
        else { return ("invalid"); }
    }


    /**
     * Only the minute is padded, so hour 9 and minute 5 give '9:05' and hour 16 and minute 0 give
     * '16:00'.
     */
    public String timeToString() {
        if (min < 10) { return (String.valueOf(hour) + ":0" + 
                String.valueOf(min)); }
        else { return (String.valueOf(hour) + ":" + String.valueOf(min)); }
    }


    /**
     * Rack events reuse the port field as the rack number; a System event shows no number.
     */
    public String typeToString() {
        if (type == 0) { return ("Port " + port); }
        else if (type == 1) { return ("Rack " + port); }
        else if (type == 2) { return ("System"); }
        else { return ("invalid"); }
    }


    public int setPort(String p) {
        return (setPort(Application.intOf(p)));
    }


    /**
     * Stores p and returns 0 only when p is in the range for the current type; otherwise it
     * returns 1 and keeps the old port.
     */
    public int setPort(int p) {
        // A System event has no port, so every value is rejected.
        if (type == 2) {
            return (1);
        }

        int limit;
        if (type == 0) {
            limit = 4081;
        }
        else {
            // type == 1
            limit = 256;
        }

        // The limit is exclusive: ports 1 to 4080 for type 0, and 1 to 255 for any other type that
        // reaches here. For example, 256 fails for a rack but passes for a port.
        if (p > 0 && p < limit) { 
            port = p; 
            return (0); 
        }
        else { return (1); }
    }

    public int setHour(String p) {
        return (setHour(Application.intOf(p)));
    }


    /**
     * Accepts 0 to 23, the 24-hour scale that isNow compares against.
     */
    public int setHour(int p) {
        if (p >= 0 && p < 24) { 
            hour = p; 
            return (0); 
        }
        else { return (1); }
    }


    public int setMin(String p) {
        return (setMin(Application.intOf(p)));
    }


    /**
     * Accepts 0 to 59.
     */
    public int setMin(int p) {
        if (p >= 0 && p < 60) { 
            min = p; 
            return (0); 
        }
        else { return (1); }
    }


    /**
     * Ignores case: 'a' or 'A' gives 1, 'b' or 'B' gives 2, and anything else is rejected.
     */
    public int setPos(String p) {
        if (p.equalsIgnoreCase("a")) { 
            pos = 1; 
        }
        else if (p.equalsIgnoreCase("b")) { 
            pos = 2; 
        }
        else { 
            return (1); 
        }

        return (0);
    }


    public int setPos(int p) {
        if (p == 1) { 
            pos = 1; 
        }
        else if (p == 2) { 
            pos = 2; 
        }
        else { 
            return (1); 
        }

        return (0);
    }


    /**
     * Matches by case-insensitive prefix in this order, so 'Port', 'RACK 7' and 'system' are all
     * accepted.
     */
    public int setType(String p) {
        if (p.toLowerCase().startsWith("port")) { 
            type = 0; 
        }
        else if (p.toLowerCase().startsWith("rack")) { 
            type = 1; 
        }
        else if (p.toLowerCase().startsWith("sys")) { 
            type = 2; 
        }
        else { 
            return (1); 
        }

        return (0);
    }


    /**
     * Only the type changes; the stored port keeps its value.
     */
    public int setType(int p) {
        // 0: PORT, 1: RACK, 2: SYSTEM
        if (p >= 0 && p < 3) { 
            type = p; 
            return (0); 
        }
        else { return (1); }
    }


    /**
     * Recognises only 'once' and 'repeat', ignoring case; setting the disabled state needs the int
     * overload with 0.
     */
    public int setRepeat(String p) {
        if (p.equalsIgnoreCase("once")) { 
            repeat = 1; 
        }
        else if (p.equalsIgnoreCase("repeat")) { 
            repeat = 2; 
        }
        else { 
            return (1); 
        }

        return (0);
    }


    public int setRepeat(int p) {
        // 0: disabled, 1: once, 2: repeat
        if (p == 0) { repeat = 0; }
        else if (p == 1) { repeat = 1; }
        else if (p == 2) { repeat = 2; }
        else { return (1); }

        return (0);
    }


    /**
     * Index d follows the day array, from 0 for Sunday to 6 for Saturday; an index outside that
     * returns 1 and changes nothing.
     */
    public int setDay(int d, boolean p) {
        // d is the day, p is the value, true if day is to be used
        if (d >= 0 && d < 7) {
            if (p == true) { day[d] = 1; }
            else { day[d] = 0; }
            return (0);
        }
        else {
            return (1);
        }
    }


    public int getRepeat() {
        return (repeat);
    }


    public int getPort() {
        return (port);
    }


    public int getPos() {
        return (pos);
    }


    public int getType() {
        return (type);
    }


    public boolean getPending() {
        return (pending);
    }


    public void setPending() {
        pending = true;
    }
    
    
    public void resetPending() {
        pending = false;
    }


    /**
     * True when the current hour and minute equal the stored ones and the current weekday's flag
     * is 1. It therefore stays true for every call within that whole minute. The repeat mode and
     * pending flag play no part in the result.
     */
    public boolean isNow() {
        // Calendar.getInstance uses the default time zone, so the schedule is read in the
        // machine's local time.
        Calendar cal = Calendar.getInstance();

        if (cal.get(Calendar.HOUR_OF_DAY) != this.hour)   { return (false); }
        if (cal.get(Calendar.MINUTE) != this.min)  { return (false); }
        
        // Calendar numbers the days from SUNDAY to SATURDAY, and each case maps to day index 0 to
        // 6; e.g. a Wednesday at 16:00 matches an event set for 16:00 only if day[3] is 1.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                if (day[0] == 1) { return true; }
                break;
            case Calendar.MONDAY:
                if (day[1] == 1) { return true; }
                break;
            case Calendar.TUESDAY:
                if (day[2] == 1) { return true; }
                break;
            case Calendar.WEDNESDAY:
                if (day[3] == 1) { return true; }
                break;
            case Calendar.THURSDAY:
                if (day[4] == 1) { return true; }
                break;
            case Calendar.FRIDAY:
                if (day[5] == 1) { return true; }
                break;
            case Calendar.SATURDAY:
                if (day[6] == 1) { return true; }
                break;
        }
        return false;
    }
}
