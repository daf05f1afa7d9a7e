/*
 * Stand-in for the TINI runtime's com.dalsemi.shell.server.SystemPrintStream: the output a shell
 * command prints to, here a plain PrintStream.
 */
package com.dalsemi.shell.server;

import java.io.OutputStream;
import java.io.PrintStream;

public class SystemPrintStream extends PrintStream {
    public SystemPrintStream(OutputStream out) {
        super(out);
    }
}
