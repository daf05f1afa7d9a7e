/*
 * Checks IniFile persistence. Plain and indexed values survive a save and a fresh load, and an
 * unset index falls back to the given default. Loading a missing file throws
 * FileNotFoundException, yet defaults passed to the constructor still answer.
 */
package com.dravibex.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import org.junit.Test;

/** The settings file behind App.ini. */
public class IniFileTest {

    @Test
    public void savesAndLoadsIndexedSettings() throws Exception {
        File file = File.createTempFile("ini", ".ini");
        IniFile f = new IniFile(file.getPath());
        f.set("ipAddress", "10.0.0.1");
        f.set(3, "managerIpAddress", "127.0.0.3");
        f.save();

        IniFile g = new IniFile(file.getPath());
        g.load();
        assertEquals("10.0.0.1", g.get("ipAddress"));
        // The byte index reads what the int index wrote.
        assertEquals("127.0.0.3", g.get((byte) 3, "managerIpAddress", "0.0.0.0"));
        assertEquals("0.0.0.0", g.get(4, "managerIpAddress", "0.0.0.0"));
        file.delete();
    }

    @Test
    public void aMissingFileIsToldApartAndDefaultsApply() throws Exception {
        Properties defaults = new Properties();
        defaults.put("webTimeout", "300");
        IniFile f = new IniFile(new File("no-such.ini").getAbsolutePath(), defaults);
        try {
            f.load();
            fail();
        } catch (FileNotFoundException e) {
            // The defaults answer even though the load failed.
            assertEquals("300", f.get("webTimeout"));
        }
    }
}
