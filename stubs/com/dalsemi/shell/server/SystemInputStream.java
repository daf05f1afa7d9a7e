/*
 * Stand-in for the TINI runtime's com.dalsemi.shell.server.SystemInputStream: the input a shell
 * command reads, here a plain wrapper of the stream given.
 */
package com.dalsemi.shell.server;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SystemInputStream extends FilterInputStream {
    public SystemInputStream(InputStream in, Object session) {
        super(in);
    }
}
