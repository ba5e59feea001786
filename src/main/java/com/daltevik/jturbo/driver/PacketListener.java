package com.daltevik.jturbo.driver;

import com.daltevik.jturbo.tds.TdsException;
import com.daltevik.jturbo.tds.TdsLogin;

/**
 * Told by the login when the session's state changes (the server's environment changes).
 */
public interface PacketListener
{
	/**
	 * Implementations may throw TdsException. The login that notifies them is passed in as
	 * session.
	 */
	public void onSessionEvent(TdsLogin session) throws TdsException;
}
