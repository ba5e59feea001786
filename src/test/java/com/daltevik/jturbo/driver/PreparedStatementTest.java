package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Prepared statements with typed parameters, with the values put into the text and through
 * temporary procedures (the connection's cursor flag).
 */
public class PreparedStatementTest
{
	/**
	 * Nine columns, one per parameter; z stays null in every row.
	 */
	private static final String COLUMNS="i int, l bigint, s varchar(20), n decimal(10,3), d datetime, t time,"
			+" ts datetime, b varbinary(10), z int";

	private void insertAndSelectTypedValues(Connection c,String table) throws Exception
	{
		c.createStatement().executeUpdate("create table "+table+" ("+COLUMNS+")");
		PreparedStatement ps=c.prepareStatement("insert into "+table+" values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setInt(1,7);
		// 5000000000 is past the int range, so it needs the bigint column.
		ps.setLong(2,5000000000L);
		// The quote must be doubled when the value goes into the text, and the '?' inside it must
		// not count as a parameter marker.
		ps.setString(3,"O'Neil?");
		ps.setBigDecimal(4,new BigDecimal("-12.345"));
		ps.setDate(5,Date.valueOf("2001-02-03"));
		ps.setTime(6,Time.valueOf("04:05:06"));
		ps.setTimestamp(7,Timestamp.valueOf("2001-02-03 04:05:06.5"));
		ps.setBytes(8,new byte[] {10,-1});
		ps.setNull(9,Types.INTEGER);
		assertEquals(1,ps.executeUpdate());
		// Second round: setObject without a type, so the value's class picks the encoding;
		// BigInteger 6 goes into bigint.
		ps.setObject(1,Integer.valueOf(8));
		ps.setObject(2,BigInteger.valueOf(6));
		ps.setObject(3,"x");
		ps.setObject(4,new BigDecimal("1.5"));
		ps.setObject(5,Date.valueOf("2002-03-04"));
		ps.setObject(6,Time.valueOf("05:06:07"));
		ps.setObject(7,Timestamp.valueOf("2002-03-04 05:06:07"));
		ps.setObject(8,new byte[] {1});
		ps.setObject(9,null);
		assertEquals(1,ps.executeUpdate());
		// Third round: setObject with a target type, including Types.NULL for the null.
		ps.setObject(1,Integer.valueOf(9),Types.INTEGER);
		ps.setObject(2,Long.valueOf(-5),Types.BIGINT);
		ps.setObject(3,"y",Types.VARCHAR);
		ps.setObject(4,new BigDecimal("0.001"),Types.NUMERIC);
		ps.setObject(5,Date.valueOf("2003-04-05"),Types.DATE);
		ps.setObject(6,Time.valueOf("06:07:08"),Types.TIME);
		ps.setObject(7,Timestamp.valueOf("2003-04-05 06:07:08"),Types.TIMESTAMP);
		ps.setObject(8,new byte[] {2},Types.VARBINARY);
		ps.setObject(9,null,Types.NULL);
		assertEquals(1,ps.executeUpdate());
		ps.close();
		// s = 'O''Neil?' finds row 7 and i > 7 finds rows 8 and 9, so all three return in i order.
		ps=c.prepareStatement("select i, l, s, n, d, t, ts, b, z from "+table+" where s = ? or i > ? order by i");
		ps.setString(1,"O'Neil?");
		ps.setObject(2,Short.valueOf((short)7),Types.SMALLINT);
		ResultSet rs=ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(7,rs.getInt(1));
		assertEquals(5000000000L,rs.getLong(2));
		assertEquals("O'Neil?",rs.getString(3));
		assertEquals(new BigDecimal("-12.345"),rs.getBigDecimal(4));
		// A date written to datetime reads back at midnight.
		assertEquals(Timestamp.valueOf("2001-02-03 00:00:00"),rs.getTimestamp(5));
		assertEquals("04:05:06",rs.getTime(6).toString());
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.5"),rs.getTimestamp(7));
		assertArrayEquals(new byte[] {10,-1},rs.getBytes(8));
		assertNull(rs.getObject(9));
		assertTrue(rs.next());
		assertEquals(6,rs.getLong(2));
		assertEquals(new BigDecimal("1.500"),rs.getBigDecimal(4));
		assertEquals("05:06:07",rs.getTime(6).toString());
		assertEquals(Timestamp.valueOf("2002-03-04 05:06:07"),rs.getTimestamp(7));
		assertTrue(rs.next());
		assertEquals(-5,rs.getLong(2));
		assertEquals("y",rs.getString(3));
		assertEquals(new BigDecimal("0.001"),rs.getBigDecimal(4));
		assertEquals("06:07:08",rs.getTime(6).toString());
		assertArrayEquals(new byte[] {2},rs.getBytes(8));
		assertFalse(rs.next());
		// With i > 8.5 and s = 'x', row 8 matches by s and row 9 by i.
		ps.setObject(2,Double.valueOf(8.5),Types.FLOAT);
		ps.setString(1,"x");
		rs=ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(8,rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(9,rs.getInt(1));
		ps.close();
	}

	@Test
	public void typedValuesGoIntoTheText() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		insertAndSelectTypedValues(c,"pst");
		// setTime into a datetime column takes datetime's base day, so the date part reads
		// 1900-01-01.
		PreparedStatement ps=c.prepareStatement("insert into pst (i, ts) values (10, ?)");
		ps.setTime(1,Time.valueOf("13:14:15"));
		assertEquals(1,ps.executeUpdate());
		ResultSet rs=c.createStatement().executeQuery("select ts from pst where i = 10");
		assertTrue(rs.next());
		assertEquals(Timestamp.valueOf("1900-01-01 13:14:15"),rs.getTimestamp(1));
		c.close();
	}

	@Test
	public void typedValuesGoThroughTemporaryProcedures() throws Exception
	{
		// The third argument turns on temporary procedures; the same checks then run through them.
		Connection c=ServerFixture.connect(true,ServerFixture.PASSWORD,true);
		insertAndSelectTypedValues(c,"psp");
		c.close();
	}

	@Test
	public void temporaryProceduresAreReusedAndDroppedOnClose() throws Exception
	{
		Connection c=ServerFixture.connect(false,ServerFixture.PASSWORD,true);
		Statement st=c.createStatement();
		st.executeUpdate("create table psd (i int, s varchar(10))");
		JTurboPreparedStatement ps=(JTurboPreparedStatement)c.prepareStatement("insert into psd values (?, ?)");
		for(int i=0;i<2;i++)
		{
			ps.setInt(1,i);
			ps.setString(2,"v"+i);
			ps.execute();
		}
		// Two runs with the same parameter types share one procedure.
		assertEquals(1,ps.procedures.size());
		ps.setInt(1,2);
		ps.setString(2,"v2");
		ps.addBatch();
		ps.setLong(1,3);
		ps.setString(2,"v3");
		ps.addBatch();
		ps.setInt(1,4);
		ps.setString(2,"v4");
		ps.addBatch();
		assertArrayEquals(new int[] {1,1,1},ps.executeBatch());
		// the int rows reuse the procedure; the bigint row makes one, which close drops too
		assertEquals(2,ps.procedures.size());
		Object[] procs=ps.procedures.toArray();
		ps.close();
		for(int i=0;i<procs.length;i++)
		{
			try
			{
				// close must have dropped every procedure, the reused one and the one the batch
				// added.
				st.execute(((ProcedureCall)procs[i]).getName()+" 4, 'v4'");
				fail("the procedure was not dropped");
			}catch(SQLException e)
			{
				assertEquals(2812,e.getErrorCode());
			}
		}
		ResultSet rs=st.executeQuery("select count(*), sum(i) from psd");
		assertTrue(rs.next());
		// Rows 0 to 4 come from two executes and a batch of three: count 5, sum 0+1+2+3+4 = 10.
		assertEquals(5,rs.getInt(1));
		assertEquals(10,rs.getInt(2));
		c.close();
	}

	/** A stream that hands out one byte per read. */
	private static InputStream trickle(byte[] b)
	{
		// Each read returns at most one byte, whatever length is asked. A reader that stops after
		// one read gets only the first byte.
		return new FilterInputStream(new ByteArrayInputStream(b))
		{
			public int read(byte[] buf,int off,int len) throws IOException
			{
				return super.read(buf,off,Math.min(len,1));
			}
		};
	}

	/** Streams that deliver their bytes or chars one at a time are read to their length. */
	@Test
	public void streamsAreReadToTheirLength() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		c.createStatement().executeUpdate("create table pss (id int primary key, v varchar(10), b varbinary(10), t text)");
		PreparedStatement ps=c.prepareStatement("insert into pss (id, b) values (1, ?)");
		// The declared length 3 has to be gathered over three reads.
		ps.setBinaryStream(1,trickle(new byte[] {4,5,6}),3);
		assertEquals(1,ps.executeUpdate());
		ResultSet rs=c.createStatement().executeQuery("select b from pss");
		assertTrue(rs.next());
		assertArrayEquals(new byte[] {4,5,6},rs.getBytes(1));
		ps=c.prepareStatement("select id, v, b, t from pss where id = ?",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		ps.setInt(1,1);
		rs=ps.executeQuery();
		assertTrue(rs.next());
		rs.updateAsciiStream(2,trickle("abc".getBytes()),3);
		rs.updateBinaryStream(3,trickle(new byte[] {1,2,3}),3);
		rs.updateCharacterStream(4,new FilterReader(new StringReader("xyz"))
		{
			public int read(char[] buf,int off,int len) throws IOException
			{
				return super.read(buf,off,Math.min(len,1));
			}
		},3);
		rs.updateRow();
		rs.close();
		rs=c.createStatement().executeQuery("select v, b, t from pss");
		assertTrue(rs.next());
		assertEquals("abc",rs.getString(1));
		assertArrayEquals(new byte[] {1,2,3},rs.getBytes(2));
		assertEquals("xyz",rs.getString(3));
		rs=ps.executeQuery();
		assertTrue(rs.next());
		// Without a length the whole stream is read, here in three one-byte reads.
		rs.updateObject(3,trickle(new byte[] {7,8,9}));
		rs.updateRow();
		assertArrayEquals(new byte[] {7,8,9},rs.getBytes(3));
		c.close();
	}

	/**
	 * Through a cursor a long past 2^53 keeps its low digits, a decimal goes with a precision that
	 * holds it, and a time of day before 1970 stays on its day.
	 */
	@Test
	public void cursorUpdatesKeepLongsDecimalsAndOldTimes() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		c.createStatement().executeUpdate("create table psu (id int primary key, l bigint, n decimal(10,2), d datetime)");
		c.createStatement().executeUpdate("insert into psu (id) values (1)");
		PreparedStatement ps=c.prepareStatement("select id, l, n, d from psu where id = ?",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		ps.setInt(1,1);
		ResultSet rs=ps.executeQuery();
		assertTrue(rs.next());
		// 9007199254740993 is 2^53 + 1, which no double holds. Passed through a double it would
		// return as 9007199254740992.
		rs.updateLong(2,9007199254740993L);
		rs.updateBigDecimal(3,new BigDecimal("12.34"));
		// 1960 lies before 1970, so its epoch milliseconds are negative. A split into day and time
		// that rounds toward zero would put 10:00 on the wrong day.
		rs.updateTimestamp(4,Timestamp.valueOf("1960-05-06 10:00:00"));
		rs.updateRow();
		rs.close();
		rs=c.createStatement().executeQuery("select l, n, d from psu");
		assertTrue(rs.next());
		assertEquals(9007199254740993L,rs.getLong(1));
		assertEquals(new BigDecimal("12.34"),rs.getBigDecimal(2));
		assertEquals(Timestamp.valueOf("1960-05-06 10:00:00"),rs.getTimestamp(3));
		c.close();
	}

	@Test
	public void setObjectTakesAnyNumberForANumericType() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		PreparedStatement ps=c.prepareStatement("select ?, ?, ?, ?, ?");
		// No value's class matches its target type, so each Number is converted: 5 to bigint, 6L
		// to int, 8.5 to real, 9 to double as 9.0.
		ps.setObject(1,Integer.valueOf(5),Types.BIGINT);
		ps.setObject(2,Long.valueOf(6),Types.INTEGER);
		ps.setObject(3,Integer.valueOf(7),Types.TINYINT);
		ps.setObject(4,Double.valueOf(8.5),Types.REAL);
		ps.setObject(5,Integer.valueOf(9),Types.DOUBLE);
		ResultSet rs=ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(5,rs.getLong(1));
		assertEquals(6,rs.getInt(2));
		assertEquals(7,rs.getInt(3));
		assertEquals(8.5,rs.getDouble(4),0);
		assertEquals(9.0,rs.getDouble(5),0);
		c.close();
	}

	@Test
	public void batchRunsEachRowOnceAndLeavesAutoCommitAsItWas() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		c.createStatement().executeUpdate("create table psb (i int not null)");
		// Auto-commit is off so the rollback below undoes every row the batches inserted.
		c.setAutoCommit(false);
		PreparedStatement ps=c.prepareStatement("insert into psb values (?)");
		ps.setInt(1,1);
		ps.addBatch();
		ps.setInt(1,2);
		ps.addBatch();
		// executeBatch clears the batch, so the next call sends only row 3.
		assertArrayEquals(new int[] {1,1},ps.executeBatch());
		ps.setInt(1,3);
		ps.addBatch();
		assertArrayEquals(new int[] {1},ps.executeBatch());
		ps.setInt(1,4);
		ps.addBatch();
		// The null violates the not-null column. The update counts then hold only row 4's 1: the
		// batch stops at the failing row, and 5 is never run.
		ps.setNull(1,Types.INTEGER);
		ps.addBatch();
		ps.setInt(1,5);
		ps.addBatch();
		try
		{
			ps.executeBatch();
			fail("no error");
		}catch(BatchUpdateException e)
		{
			assertEquals(515,e.getErrorCode());
			assertArrayEquals(new int[] {1},e.getUpdateCounts());
		}
		// The failed batch is cleared too, so another executeBatch runs nothing.
		assertEquals(0,ps.executeBatch().length);
		assertFalse(c.getAutoCommit());
		c.rollback();
		ResultSet rs=c.createStatement().executeQuery("select count(*) from psb");
		assertTrue(rs.next());
		assertEquals(0,rs.getInt(1));
		c.close();
	}

	@Test
	public void unsetParameterAndTimeoutFail() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		// With 100000 for the ?, the join counts 10^10 rows, long enough for the one-second
		// timeout.
		PreparedStatement ps=c.prepareStatement("select count(*) from system_range(1,100000) a, system_range(1,?) b");
		try
		{
			ps.executeQuery();
			fail("ran without its parameter");
		}catch(SQLException e)
		{
			// A parameter left unset fails with SQLState 07001.
			assertEquals("07001",e.getSQLState());
		}
		ps.setInt(1,100000);
		ps.setQueryTimeout(1);
		try
		{
			ps.executeQuery();
			fail("no timeout");
		}catch(SQLException e)
		{
			assertEquals("Query was canceled or timed out.",e.getMessage());
		}
		// The timeout is still one second, but 100000 by 1 rows finish within it. The statement
		// stays usable after the timeout.
		ps.setInt(1,1);
		ResultSet rs=ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(100000,rs.getInt(1));
		c.close();
	}
}
