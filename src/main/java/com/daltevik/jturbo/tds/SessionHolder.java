package com.daltevik.jturbo.tds;

/**
 * Pairs a login with an active flag that starts false.
 */
public class SessionHolder {
   public boolean active = false;
   public TdsLogin connection = null;
   /** The same login, under the names the cursor result set and the statements use. */
   public TdsLogin protocol = null;
   public TdsLogin reader = null;

   public SessionHolder(TdsLogin connection) {
      this.connection = connection;
      this.protocol = connection;
      this.reader = connection;
      this.active = false;
   }
}
