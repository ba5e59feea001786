package com.daltevik.jturbo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** 
 * Logger class is responsible for printing all output to a file
 * 
 * @see HexDump
 */

public class Logger {

   private static String logFileName = "log.out"; // file to which logs are directed
   private static boolean enabled;  
   private static PrintStream stream = null;
    static boolean debug;

    public Logger()
    {
    }

   static {
      enabled=false;
   }

	/** 
	 * returns the logfile name.
	 * @return the name of the logfile
	 */
        public static String getLogFileName() {
	  return logFileName;
   }

	/**
	 * opens the log output stream.
	 * @throws IOException if can't open the output file
	  */
   private static void openLog () throws IOException {
      if (stream == null) {
	  // FileOutputStream truncates any existing file with this name.
	  stream = new PrintStream(new FileOutputStream(logFileName)); 
      }
   }

   /**
    * return the status of print enabled flag.
    * @return the status of the print enabled flag
    */
   public static boolean isEnabled () {
      return enabled;
   }
	 
   /**
    * Print a data given in a String variable.
    * @throws IOException if printing to the output stream fails.
    * @param data the String to be printed
    */
   public static void print (String data) throws IOException {
      if(enabled){
	  openLog();
	  stream.print(data);
      }
   }

   /**
    * Print a data followed by newline to the log file. 
    * @param data the String to be printed
    * @throws IOException if printing to the output stream fails.
    */
   public static void println (String data) throws IOException {
      if (enabled) {
	  openLog();
	  stream.println (data);
      }
   }

   /**
   * Set the logging mode to the entered value.
   * @param e the new value for the log mode
   * @throws IOException if opening the output log stream fails
   */
   public static void setEnabled (boolean e) throws IOException {
      // The stream is opened before the flag changes, so if opening throws, enabled keeps its old
      // value.
      if(e){
	  openLog();
      }
      // Disabling leaves the stream open, and re-enabling reuses it.
      enabled = e;
   }

    /**
    * Set the logfile to the given name.
    * @param s the new log file name
    */
   static void setLogFileName (String s) {
      // This takes effect only before the first open, because the stream is never reopened.
      logFileName = s;
   }

    /**
     * The stream opens once. Changing the file name later does not redirect an already open
     * stream.
     */
    private static void openStream() throws IOException{
        if( stream == null )
            stream = new PrintStream( new FileOutputStream( logFileName ) );
    }
}
