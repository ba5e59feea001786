/*
 * Logs in through ServerFixture or through DriverManager and checks how the connection reports
 * server errors and print messages, refuses a wrong password, ends long statements on cancel or
 * timeout, logs in again after the socket breaks, and closes its statements. The tests reach the
 * package-visible fields tdsSession.connection.socket and statements of JTurboConnection directly
 * to break the link and to count the open statements.
 */
package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * Log in and run SQL against the stand-in server, under TDS 4.2 and 7.0.
 */
public class ConnectTest
{
	@Test
	public void withoutKeyDriverManagerGivesTheLicenceMessage() throws Exception
	{
		// Loads the driver class before DriverManager is asked for a jturbo URL.
		Class.forName("com.daltevik.jturbo.driver.Driver");
		Properties p=new Properties();
		p.setProperty("user",ServerFixture.USER);
		p.setProperty("password",ServerFixture.PASSWORD);
		try
		{
			// Only user and password are given, with no licence key, so the login must fail with
			// exactly the licence message.
			DriverManager.getConnection("jdbc:jturbo://127.0.0.1:"+ServerFixture.port()+"/master",p);
			fail("connected without a licence key");
		}catch(SQLException e)
		{
			assertEquals("® Acme Software License Key is corrupted",e.getMessage());
		}
	}

	@Test
	public void serverErrorAndPrintArriveWithTheServersNumberAndText() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		try
		{
			st.executeQuery("select * from no_such_table");
			fail("no error");
		}catch(SQLException e)
		{
			// The server's own error number reaches getErrorCode unchanged.
			assertEquals(208,e.getErrorCode());
			// The message is upper-cased first, so the table name matches whatever case the server
			// uses in its text.
			assertTrue(e.getMessage(),e.getMessage().toUpperCase().contains("NO_SUCH_TABLE"));
		}
		// A print does not throw; its text arrives as a warning on the statement.
		st.execute("print 'hello there'");
		SQLWarning w=st.getWarnings();
		assertNotNull(w);
		assertEquals("hello there",w.getMessage());
		c.close();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try
		{
			// Any exception type is accepted; only the "Login failed" text is checked.
			ServerFixture.connect(true,"wrong",false);
			fail("logged in with a wrong password");
		}catch(Exception e)
		{
			assertTrue(e.getMessage(),e.getMessage().contains("Login failed"));
		}
	}

	/**
	 * Cross-joining two 100000-row ranges counts 10^10 pairs, enough to outlast both the cancel
	 * and the timeout.
	 */
	private static final String LONG_QUERY="select count(*) from system_range(1,100000) a, system_range(1,100000) b";

	@Test
	public void cancelFromAnotherThreadEndsALongStatement() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		final Statement st=c.createStatement();
		// After 500 ms a second thread cancels the statement that the main thread is running;
		// exceptions in that thread are ignored.
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(500);
					st.cancel();
				}catch(Exception e)
				{
				}
			}
		}.start();
		long start=System.currentTimeMillis();
		try
		{
			st.executeQuery(LONG_QUERY);
			fail("not cancelled");
		}catch(SQLException e)
		{
			assertEquals("Query was canceled or timed out.",e.getMessage());
		}
		// Under 20 s shows that the cancel ended the query rather than letting it run to
		// completion.
		assertTrue(System.currentTimeMillis()-start<20000);
		// The same statement must still work after the cancel.
		ResultSet rs=st.executeQuery("select 7");
		assertTrue(rs.next());
		assertEquals(7,rs.getInt(1));
		c.close();
	}

	@Test
	public void queryTimeoutEndsALongStatement() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		Statement st=c.createStatement();
		st.setQueryTimeout(1);
		try
		{
			st.executeQuery(LONG_QUERY);
			fail("no timeout");
		}catch(SQLException e)
		{
			assertEquals("Query was canceled or timed out.",e.getMessage());
		}
		// A timeout of 0 removes the limit; the count of 1 comes from the insert in the
		// two-statement batch.
		st.setQueryTimeout(0);
		assertEquals(1,st.executeUpdate("create table timeout_t (i int) insert into timeout_t values (1)"));
		c.close();
	}

	@Test
	public void afterTheLinkBreaksCreateStatementLogsInAgain() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		// Closes the socket beneath the session, so the next call finds a broken link.
		c.tdsSession.connection.socket.close();
		Statement st=c.createStatement();
		ResultSet rs=st.executeQuery("select 5");
		assertTrue(rs.next());
		assertEquals(5,rs.getInt(1));
		c.close();
	}

	@Test
	public void closeClosesTheConnectionAndItsStatements() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		assertFalse(c.isClosed());
		// One statement from each create and prepare overload; the call statements are never
		// executed, so no procedure p is needed.
		Statement[] open={c.createStatement(),c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY),
				c.prepareStatement("select 1"),c.prepareStatement("select 1",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY),
				c.prepareCall("{call p}"),c.prepareCall("{call p}",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY)};
		Statement st=c.createStatement();
		st.executeUpdate("create table cc (i int)");
		// st is closed before the count check, so only the six statements in open should remain in
		// c.statements.
		st.close();
		c.setAutoCommit(false);
		c.setAutoCommit(true);
		assertTrue(open[1].executeQuery("select 1").next());
		assertEquals(open.length,c.statements.size());
		c.close();
		assertTrue(c.isClosed());
		// close must close the socket as well as mark the connection closed.
		assertTrue(c.tdsSession.connection.socket.isClosed());
		for(Statement s:open) assertTrue(s.isClosed());
	}
}
