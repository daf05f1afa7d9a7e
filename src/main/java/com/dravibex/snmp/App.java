package com.dravibex.snmp;

/**
 * Starts the agent. The first argument names the model: R1000, R5000, or R6000, the default; the
 * arguments are then handed on to Appl.main, so "diag" and "R6000 test" keep their meaning.
 */
public class App
{
   public static void main (String[] args) {
      String model = "R6000";
      byte b = 6;
      if (args.length > 0 && args[0].equals ("R1000")) {
         model = args[0];
         b = 1;
      }
      else if (args.length > 0 && args[0].equals ("R5000")) {
         model = args[0];
         b = 5;
      }
      new Appl (b, model);
      Appl.main (args);
   }
}
