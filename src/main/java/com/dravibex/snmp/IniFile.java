/*
 * Keeps a java.util.Properties table tied to one file path: load merges the file's key=value lines
 * into the table, set and get change and read entries in memory, and save writes the table back to
 * the same path. The indexed overloads build the key by appending the decimal index to the base
 * name, so set(2, "parm", v) writes "parm2". Defaults passed to the constructor answer get for
 * absent keys but are not written by save, since Properties.store writes only the table's own
 * entries.
 */
package com.dravibex.snmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class IniFile {
    private String fName;
    private Properties vars;

    /** Creates a new instance of IniFile without default values */
    public IniFile(String s) {
        fName = new String(s);
        vars = new Properties();
    }

    /** Creates a new instance of IniFile using supplied default values */
    public IniFile(String s, Properties defaults) {
        fName = new String(s);
        // Defaults are only consulted by getProperty; put and store never touch them.
        vars = new Properties(defaults);
    }

    public void load() throws FileNotFoundException, IOException {
        File old = new File(fName);
        // A missing file is reported before any stream is opened, so a caller can tell "no file
        // yet" apart from a read error, as main does to fall back to defaults.
        if (!old.exists()) {
            throw new java.io.FileNotFoundException();
        }
        InputStream oldlist = new BufferedInputStream(new FileInputStream(old));
        try {
            // Keys read from the file replace equal keys already in the table; other entries stay.
            vars.load(oldlist);
        } finally {
            oldlist.close();
        }
        return;
    }

    public void save() throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fName));
        // The header comment is the file name, followed by the timestamp line Properties.store
        // adds; the file is truncated and rewritten.
        vars.store(out, fName);
        out.close();
        return;
    }
    
    public String print() {
        return vars.toString();
    }

    public void set(String key, String val) {
        vars.put(key, val);
    }
    
    public String get(String key, String def) {
        // Returns def only when neither the table nor the defaults hold key.
        return vars.getProperty(key, def);
    }

    public String get(String key) {
        return vars.getProperty(key);
    }
    
    // indexed convenience methods: the index is appended to the key
    public void set(byte i, String key, String val) {
        set((int)i, key, val);
    }
        
    /**
     * The index is appended as decimal text: i = -1 with "parm" gives "parm-1".
     */
    public void set(int i, String key, String val) {
        set(key + i, val);
    }

    /**
     * Widening the byte means (byte)1 and 1 reach the same key, "parm1".
     */
    public String get(byte i, String key, String def) {
        return get((int)i, key, def);
    }
    
    public String get(int i, String key, String def) {
        return get(key + i, def);
    }
    
    public String get(byte i, String key) {
        return get((int)i, key);
    }
    
   public String get(int i, String key) {
        return get(key + i);
    }
    
    //-----------------------------------------------------------------------------

    public static void main(String[] args) {
        IniFile f = new IniFile("test.ini");
        try {
            // On a first run without test.ini the catch writes parm1, parm2 and parm3 and saves
            // them; later runs load that file instead.
            f.load();
        }
        catch (java.io.FileNotFoundException e) {
            System.out.println("file not found, loading defaults");
            f.set((byte)1, "parm", "1234");
            f.set(2, "parm", "5678");
            f.set("parm3", "ABCD");
            System.out.println("saving");
            try {
                f.save();
            }
            catch (IOException e1) {
                System.out.println(e1);
                System.exit(0);
            }

        }
        catch (IOException e) {
            System.out.println(e);
            System.exit(0);
        }
        System.out.println("after try..catch");
        System.out.println(f.get((byte)1, "parm", "p1"));
        System.out.println(f.get(2, "parm", "p2"));
        System.out.println(f.get("parm3", "p3"));
        // parm4 is never set, so the default "p4" is printed.
        System.out.println(f.get("parm4", "p4"));
        System.out.println("Done");
    }
    
}
