/*
 * Thread that sleeps the given milliseconds and then calls Appl.reboot; an interrupted or failed
 * sleep is printed and the reboot still follows.
 */
package com.dravibex.snmp;

public class Reboot extends Thread {
    
    private long ms;
    
    public Reboot(long ms) {
        this.ms = ms;
    }
    
    @Override
    public void run() {
        System.out.println("reboot in " + ms + " milliseconds\n\r");
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            System.out.println("Reboot.run: " + e);
        }
        System.out.println("rebooting now\n\r");
        Appl.reboot();
    }
}
