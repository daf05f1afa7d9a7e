package lorlelio;

// this thread asks the application to poll, then sleeps for a second
//   before executing again

public class Poller extends Thread {

    Application application;

    public Poller(Application a) {
        application = a;
    }


    public void run() {
        while(true) {
            // poll runs on this thread, not the Swing event thread.
            application.poll();

            try {
                // sleep for a second before polling again
                sleep(1000);
            }
            catch(InterruptedException e) {
                System.out.println("Interrupted");
            }
        }
    }

}
