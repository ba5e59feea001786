/*
 * Runs as a thread that sleeps for timeoutSeconds and then calls cancel on the given Statement. An
 * interrupt during the sleep ends the thread without cancelling, and a SQLException from cancel is
 * ignored.
 */
package com.daltevik.jturbo.tds;

import java.sql.SQLException;
import java.sql.Statement;

class StatementCanceller extends Thread {
   Statement statement;
   int timeoutSeconds;

   public StatementCanceller(Statement statement, int timeoutSeconds) {
      this.statement = statement;
      this.timeoutSeconds = timeoutSeconds;
   }

   public void run() {
      try {
         Thread.sleep((long)(this.timeoutSeconds * 1000));
         this.statement.cancel();
      } catch (InterruptedException e) {
      } catch (SQLException e) {
      }

   }
}
