package com.daltevik.jturbo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class Logger{
    private static String logFileName = "log.out";
    private static boolean enabled    = true;
    private static PrintStream stream = null;
    static boolean debug;

    public Logger()
    {
    }

    public static String getLogFileName(){
        return logFileName;
    }

    /**
     * The stream opens once. Changing the file name later does not redirect an already open
     * stream.
     */
    private static void openStream() throws IOException{
        if( stream == null )
            stream = new PrintStream( new FileOutputStream( logFileName ) );
    }

    public static boolean isEnabled(){
        return enabled;
    }

    /**
     * While disabled, nothing is opened or written.
     */
    public static void print( String logString ) throws IOException{
        if( enabled ){
            openStream();
            stream.print( logString );
        }
    }

    public static void println( String logString ) throws IOException{
        if( enabled ){
            openStream();
            stream.println( logString );
        }
    }

    /**
     * Opening happens before the flag changes, so a failed open leaves enabled as it was.
     */
    public static void setEnabled( boolean enable ) throws IOException{
        if( enable )
            openStream();

        enabled = enable;
    }

    static void setLogFileName( String name ){
        logFileName = name;
    }
}
