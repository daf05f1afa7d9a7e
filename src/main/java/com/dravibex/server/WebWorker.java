package com.dravibex.server;

/**
 * Serves the web pages: an HTTPServer on its default port, bound when the worker is built, hands
 * each request to its own HTTPWorker for good.
 */
public class WebWorker implements Runnable {

    private Object lock;
    private HTTPServer httpServer;

    /**
     * @param lock shared by the HTTPWorkers while they send files
     * @throws HTTPServerException if the port cannot be bound
     */
    public WebWorker(Object lock) {
        this.lock = lock;
        httpServer = new HTTPServer();
    }

    public void run() {
        while (true) {
            try {
                httpServer.serviceRequests(lock);
            } catch (HTTPServerException e) {
                System.out.println("WebWorker.run: " + e);
            }
        }
    }
}
