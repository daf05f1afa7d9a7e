/*
 * Stand-in for the TINI runtime's FTP server, which the board's shell starts; this machine has none
 * to stop.
 */
package com.dalsemi.shell.server.ftp;

import java.io.IOException;

public class FTPServer {
    public void shutDown() throws IOException {
    }
}
