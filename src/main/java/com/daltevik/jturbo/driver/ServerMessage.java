package com.daltevik.jturbo.driver;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 *  Structure used to store low level sqlnet
 *  packet messages from the server.
 *
 */
public class ServerMessage {

    public int errorNumber;
    public int errorState;
    public int errorClass;
    public String message;
    public String serverName;
    public String procedureName;
    public int lineNumber;
    public String sqlState;

    /**
     *  Format a SQLException based on the message's data
     *
     *@return    A SQLException
     */
    public SQLException toSQLException() {
        // The SQL Server message number becomes the vendor code, and sqlState may be null if it
        // was never set.
        return new SQLException(message, sqlState, errorNumber);
    }


  /**
   *  Format a SQLWarning based on the message's data
   *
   *@return    A SQLWarning
   */
  public SQLWarning toSQLWarning() {
    return new SQLWarning(message, sqlState, errorNumber);
  }


    /**
     *  Format the ServerMessage into a human readable string.
     */
    public String toString() {

        // Fields that were never set print as null or 0.
        return "Msg " + errorNumber + ", " +
                "Lvl " + errorClass + ", " +
                "State " + errorState + ", " +
                "" + message + ", " +
                "Server " + serverName + ", " +
                "Procedure " + procedureName + ", " +
                "Line " + lineNumber;

    }

}
