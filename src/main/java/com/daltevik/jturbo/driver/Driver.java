package com.daltevik.jturbo.driver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * The java.sql.Driver: connects URLs of the form jdbc:jturbo://host[:port][/database], with the
 * properties user, password, sql70 (true for the TDS 7.0 protocol, else TDS 4.2) and
 * licenseKey.
 */
public class Driver implements java.sql.Driver
{
	static final String URL_PREFIX="jdbc:jturbo://";
	static final int DEFAULT_PORT=1433;
	/** The program name the session is logged in with, which the licence check counts. */
	static final String PROGRAM_NAME="JTurbo 2.0 Driver";

	/**
	 * Runs once, at class initialisation; a registration failure becomes
	 * ExceptionInInitializerError, so the class fails to load.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url,Properties info) throws SQLException
	{
		// Null rather than an exception for a foreign URL is what DriverManager expects, so it can
		// try other drivers.
		if(!acceptsURL(url)) return null;
		String rest=url.substring(URL_PREFIX.length());
		String catalog=null;
		// Only the first '/' splits: "db1:1500/pubs" gives catalog "pubs" and rest "db1:1500";
		// "db1/" gives an empty catalog.
		int slash=rest.indexOf('/');
		if(slash>=0)
		{
			catalog=rest.substring(slash+1);
			rest=rest.substring(0,slash);
		}
		String host=rest;
		int port=DEFAULT_PORT;
		// "db1:1500" gives host "db1" and port 1500; with no colon the port stays 1433, and "db1:"
		// or "db1:x" is a bad port.
		int colon=rest.indexOf(':');
		if(colon>=0)
		{
			host=rest.substring(0,colon);
			try
			{
				port=Integer.parseInt(rest.substring(colon+1));
			}catch(NumberFormatException e)
			{
				throw new SQLException("[JTurbo Driver]: Bad port in URL "+url);
			}
		}
		Properties p=new Properties();
		if(info!=null) p.putAll(info);
		// Boolean.valueOf is true only for "true" in any case; anything else, or no sql70 at all,
		// means TDS 4.2.
		boolean sql70=Boolean.valueOf(p.getProperty("sql70","false")).booleanValue();
		Socket s;
		String workstation;
		try
		{
			s=new Socket(host,port);
			// The local host name goes to the connection as the workstation; an
			// UnknownHostException from either lookup reads "Unknown host".
			workstation=InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException e)
		{
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		try
		{
			// The two version bytes are 7,0 with sql70 and 4,2 without.
			return new JTurboConnection(s,host,port,catalog,p.getProperty("user"),p.getProperty("password"),
				workstation,PROGRAM_NAME,null,"us_english",host,(byte)(sql70 ? 7 : 4),(byte)(sql70 ? 0 : 2),
				p.getProperty("licenseKey"),false,p);
		}catch(Throwable e)
		{
			// Any failure while the connection is built, errors included, closes the socket before
			// it is rethrown; a failure to close is dropped so the first cause is the one
			// reported.
			try
			{
				s.close();
			}catch(IOException ignored)
			{
			}
			throw toSQLException(e);
		}
	}

	public boolean acceptsURL(String url) throws SQLException
	{
		return url!=null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url,Properties info) throws SQLException
	{
		String[] names={"user","password","sql70","licenseKey"};
		DriverPropertyInfo[] props=new DriverPropertyInfo[names.length];
		for(int i=0;i<names.length;i++)
		{
			// Values are the caller's, if any; every property but sql70 is marked required, and
			// sql70 (index 2) offers true and false.
			props[i]=new DriverPropertyInfo(names[i],info==null ? null : info.getProperty(names[i]));
			props[i].required=!names[i].equals("sql70");
		}
		props[2].choices=new String[]{"true","false"};
		return props;
	}

	public int getMajorVersion()
	{
		return 2;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("[JTurbo Driver]: getParentLogger() not supported");
	}

	/**
	 * The exception itself if it is an SQLException, else an SQLException with its message.
	 */
	public static SQLException toSQLException(Throwable e)
	{
		if(e instanceof SQLException) return (SQLException)e;
		// A cause with no message falls back to toString, so a bare NullPointerException gives
		// "java.lang.NullPointerException"; the original stays attached as the cause.
		SQLException sqle=new SQLException(e.getMessage()!=null ? e.getMessage() : e.toString());
		sqle.initCause(e);
		return sqle;
	}
}
