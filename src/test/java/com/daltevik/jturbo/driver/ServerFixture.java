package com.daltevik.jturbo.driver;

import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import tdsserver.TdsServer;

/**
 * Starts the stand-in server once per test run, and opens connections behind the licence check:
 * it obtains a JTurboConnection without running its constructor, sets what the constructor sets
 * before the licence key is read, then runs the constructor's own login and session options
 * (openSession).
 */
public class ServerFixture
{
	static final String USER="sa";
	static final String PASSWORD="secret";
	static int port;

	static synchronized int port() throws Exception
	{
		if(port==0) port=new TdsServer(0,USER,PASSWORD).start();
		return port;
	}

	public static JTurboConnection connect(boolean sql70) throws Exception
	{
		return connect(sql70,PASSWORD,false);
	}

	public static JTurboConnection connect(boolean sql70,String password,boolean cursor) throws Exception
	{
		Field f=sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		JTurboConnection c=(JTurboConnection)((sun.misc.Unsafe)f.get(null)).allocateInstance(JTurboConnection.class);
		Field forUpdate=JTurboConnection.class.getDeclaredField("forUpdateChars");
		forUpdate.setAccessible(true);
		forUpdate.set(c,"for update".toCharArray());
		Properties p=new Properties();
		p.setProperty("sql70",String.valueOf(sql70));
		c.host="127.0.0.1";
		c.port=port();
		c.socket=new Socket(c.host,c.port);
		c.catalog="master";
		c.user=USER;
		c.password=password;
		c.workstation="test";
		c.appName=Driver.PROGRAM_NAME;
		c.language="us_english";
		c.serviceName=c.host;
		c.tdsMajor=(byte)(sql70 ? 7 : 4);
		c.tdsMinor=(byte)(sql70 ? 0 : 2);
		c.cursorMode=cursor;
		c.properties=p;
		c.packetSize=512;
		c.autoCommit=true;
		c.transactionIsolation=Connection.TRANSACTION_READ_COMMITTED;
		c.pendingBytes=new byte[0];
		c.sql70=sql70;
		c.unicodeStrings=sql70;
		c.protocolVersion=sql70 ? 2 : 1;
		c.statements=new Vector(2);
		c.openSession().close();
		return c;
	}
}
