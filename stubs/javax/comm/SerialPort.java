/*
 * Stand-in for javax.comm: a serial port carried over TCP on 127.0.0.1. A peer that disconnects is
 * an unplugged cable: reads wait for the next peer and never see end-of-stream, and bytes written
 * while no peer is there are lost, as on a loose serial line.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final ServerSocket server;
    private volatile Socket peer;

    SerialPort(int tcpPort) throws IOException {
        server = new ServerSocket(tcpPort, 1, InetAddress.getByName("127.0.0.1"));
        peer = server.accept();
        peer.setTcpNoDelay(true);   // bytes go out as they are written, as on a serial line
        Thread plugger = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        s.setTcpNoDelay(true);
                        plug(s);
                    }
                } catch (IOException e) {
                    System.out.println("SerialPort: " + e);
                }
            }
        };
        plugger.setDaemon(true);
        plugger.start();
    }

    /** A new peer takes the place of the old one. */
    private synchronized void plug(Socket s) {
        try {
            peer.close();
        } catch (IOException e) {
            // already gone
        }
        peer = s;
        notifyAll();
    }

    /** Waits until a peer other than the one whose cable came out is plugged in. */
    private synchronized Socket replug(Socket old) {
        while (peer == old) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        return peer;
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() {
                byte[] b = new byte[1];
                read(b, 0, 1);
                return b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) {
                Socket s = peer;
                while (true) {
                    try {
                        int n = s.getInputStream().read(b, off, len);
                        if (n >= 0) {
                            return n;
                        }
                    } catch (IOException e) {
                        // the cable came out
                    }
                    s = replug(s);
                }
            }

            public int available() {
                try {
                    return peer.getInputStream().available();
                } catch (IOException e) {
                    return 0;
                }
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                try {
                    peer.getOutputStream().write(b, off, len);
                } catch (IOException e) {
                    // no cable: the bytes are lost
                }
            }
        };
    }

    /** A TCP link has no line settings. */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) {
    }
}
