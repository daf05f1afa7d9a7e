/*
 * Stand-in for the TINI runtime's com.dalsemi.comm.NullInputStream: a stream with nothing in it.
 */
package com.dalsemi.comm;

import java.io.InputStream;

public class NullInputStream extends InputStream {
    public int read() {
        return -1;
    }
}
