/*
 * Starts a WebWorker on a new thread after HTTPServer.setWin(false); main builds the worker around
 * the shared static lock, and every Throwable is logged through Appl.logError instead of
 * propagating.
 */
package com.dravibex.snmp;

import com.dravibex.server.HTTPServer;
import com.dravibex.server.WebWorker;

public class TINIWebServer
{

    WebWorker webWorker;
    static Object lock = new Object();

    public void drive() {
        try {
            // drive needs webWorker set first, as main does.
            Thread webServer = new Thread(webWorker);
            HTTPServer.setWin(false);
            webServer.start();
        }
        catch (Throwable t) {
            Appl.logError("WebServer.drive: " + t);
        }
    }

    //  main method
    public static void main(String[] args) {
        System.out.println("WebServer 2.2");
        try {
            TINIWebServer tiniWebServer = new TINIWebServer();
            tiniWebServer.webWorker = new WebWorker(lock);
            tiniWebServer.drive();
        }
        catch (Throwable t) {
            Appl.logError("WebServer.main: " + t);
        }
    }
}
