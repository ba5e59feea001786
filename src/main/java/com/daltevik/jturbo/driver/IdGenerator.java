/*
 * Hands out ascending long ids from 1, one per synchronized call.
 */
package com.daltevik.jturbo.driver;

public class IdGenerator {
    private static long ids = 1;
    
    public static synchronized long nextId() {
        return ids++;
    }
}
