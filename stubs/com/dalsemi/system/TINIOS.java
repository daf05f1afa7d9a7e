/*
 * Stand-in for the TINI runtime's operating system calls. A reboot ends the program, as it does on
 * the board; the serial and console switches are kept as plain state; the board's shell, which
 * execute runs commands in, is not here, so execute runs none.
 */
package com.dalsemi.system;

import com.dalsemi.shell.server.SystemInputStream;
import com.dalsemi.shell.server.SystemPrintStream;

import java.util.Hashtable;

public class TINIOS {
    private static boolean serialPort1Enabled;
    private static boolean serialBootMessages = true;
    private static boolean consoleOutput = true;
    private static Hashtable environment = new Hashtable();

    public static void reboot() {
        System.exit(0);
    }

    public static void enableSerialPort1(boolean on) {
        serialPort1Enabled = on;
    }

    public static void setSerialBootMessagesState(boolean on) {
        serialBootMessages = on;
    }

    public static void setConsoleOutputEnabled(boolean on) {
        consoleOutput = on;
    }

    public static Hashtable getSystemEnvironment() {
        return environment;
    }

    public static int execute(Object[] commandLine, SystemInputStream in, SystemPrintStream out,
                              SystemPrintStream err, Hashtable env) {
        return 0;
    }
}
