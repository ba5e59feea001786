/*
 * Loads the driver class, puts the user, the password and an optional licenseKey system property
 * into the connection properties, runs one query and prints each row with its columns joined by "
 * | ". An SQLException from connecting or querying is printed as its message instead of being
 * thrown.
 */
package com.daltevik.jturbo.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects through DriverManager, runs a query and prints its rows.
 * Arguments: url user password [query]; the licence key comes from the system property
 * licenseKey.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Class.forName("com.daltevik.jturbo.driver.Driver");
		Properties p=new Properties();
		p.setProperty("user",args[1]);
		p.setProperty("password",args[2]);
		if(System.getProperty("licenseKey")!=null) p.setProperty("licenseKey",System.getProperty("licenseKey"));
		String query=args.length>3 ? args[3] : "select program_name, loginame from master.dbo.sysprocesses";
		// Try-with-resources closes the result set, the statement and the connection in reverse
		// order, also when printing a row fails.
		try(Connection c=DriverManager.getConnection(args[0],p); Statement st=c.createStatement(); ResultSet rs=st.executeQuery(query))
		{
			ResultSetMetaData md=rs.getMetaData();
			while(rs.next())
			{
				StringBuffer line=new StringBuffer();
				// JDBC columns count from 1, so i runs from 1 to getColumnCount(), and the
				// separator goes before every column but the first.
				for(int i=1;i<=md.getColumnCount();i++)
					line.append(i>1 ? " | " : "").append(rs.getString(i));
				System.out.println(line);
			}
		}catch(SQLException e)
		{
			System.out.println(e.getMessage());
		}
	}
}
