/*
 * Pairs a TdsLogin connection with an active flag that starts out false.
 */
package com.daltevik.jturbo.tds;

public class SessionHolder {
   public boolean active = false;
   public TdsLogin connection = null;

   public SessionHolder(TdsLogin connection) {
      this.connection = connection;
      this.active = false;
   }
}
