/*
 * Stand-in for the TINI runtime's com.dalsemi.comm.NullOutputStream: a stream that drops what is
 * written to it.
 */
package com.dalsemi.comm;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public void write(int b) {
    }
}
