/*
 * Opens cursor-backed result sets on small tables and checks scrolling, absolute and relative
 * positioning, and row changes that must reach the table. table() creates and fills a keyed table
 * and returns its statement, which the tests reuse for plain checking queries. scroll() sets a
 * fetch size of 5, so a 12-row table is fetched in blocks of 5, 5 and 2. Each test closes its own
 * connection.
 */
package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * Server cursors through JTurboResultSet: scrolling in fetch blocks, absolute and relative moves,
 * and row changes through sp_cursor, against the stand-in server.
 */
public class CursorTest
{
	/** A table of n rows: id 1..n (the key), v 'v1'..'vn', d decimal, f float. */
	private static Statement table(Connection c,String name,int n) throws SQLException
	{
		// The caller receives this statement and later runs plain queries on it while the cursor
		// is open or after it is closed.
		Statement st=c.createStatement();
		st.executeUpdate("create table "+name+" (id int primary key, v varchar(10), d decimal(10,2), f float)");
		// Every row gets d = 1.5, stored as 1.50 by decimal(10,2), and f = 2.5.
		st.executeUpdate("insert into "+name+" select x, concat('v', x), 1.5, 2.5 from system_range(1, "+n+")");
		return st;
	}

	private static ResultSet scroll(Connection c,int type,int concurrency,String sql) throws SQLException
	{
		Statement st=c.createStatement(type,concurrency);
		// With 5 rows a block, rows 1-5, 6-10 and 11-12 each need their own fetch.
		st.setFetchSize(5);
		return st.executeQuery(sql);
	}

	@Test
	public void scrollForwardAndBackOverMoreRowsThanOneFetchBlock() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"cur_scroll",12);
		ResultSet rs=scroll(c,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,"select id, v from cur_scroll order by id");
		assertTrue(rs.isBeforeFirst());
		// Each step checks the position, the values and the first/last flags across the block
		// boundaries at 5 and 10.
		for(int i=1;i<=12;i++)
		{
			assertTrue(rs.next());
			assertEquals(i,rs.getRow());
			assertEquals(i,rs.getInt(1));
			assertEquals("v"+i,rs.getString("v"));
			assertEquals(i==1,rs.isFirst());
			assertEquals(i==12,rs.isLast());
		}
		// the helper statements of the fetches are collected and finalized: the cursor stays open
		System.gc();
		System.runFinalization();
		assertFalse(rs.next());
		assertTrue(rs.isAfterLast());
		assertFalse(rs.isBeforeFirst());
		// Past the last row getRow is 0.
		assertEquals(0,rs.getRow());
		// Walking back must fetch the earlier blocks again.
		for(int i=12;i>=1;i--)
		{
			assertTrue(rs.previous());
			assertEquals(i,rs.getRow());
			assertEquals(i,rs.getInt(1));
		}
		assertFalse(rs.previous());
		assertTrue(rs.isBeforeFirst());
		assertFalse(rs.isAfterLast());
		assertEquals(0,rs.getRow());
		rs.close();
		c.close();
	}

	@Test
	public void absoluteAndRelativeMovesAlsoPastTheEnd() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		table(c,"cur_moves",12);
		ResultSet rs=scroll(c,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY,"select id from cur_moves order by id");
		// Trace: absolute(7) gives 7, +3 gives 10, -9 gives 1, +8 gives 9, and absolute(-2) counts
		// from the end, 12 - 2 + 1 = 11.
		assertTrue(rs.absolute(7));
		assertEquals(7,rs.getInt(1));
		assertTrue(rs.relative(3));
		assertEquals(10,rs.getInt(1));
		assertTrue(rs.relative(-9));
		assertEquals(1,rs.getInt(1));
		assertEquals(1,rs.getRow());
		assertTrue(rs.relative(8));
		assertEquals(9,rs.getInt(1));
		assertTrue(rs.absolute(-2));
		assertEquals(11,rs.getInt(1));
		assertEquals(11,rs.getRow());
		// 20 is past row 12, so the cursor sits after the last row and getRow is 0.
		assertFalse(rs.absolute(20));
		assertTrue(rs.isAfterLast());
		assertEquals(0,rs.getRow());
		// From after-last, which counts as position 13, -3 lands on 10.
		assertTrue(rs.relative(-3));
		assertEquals(10,rs.getInt(1));
		// 10 + 5 = 15 is past 12, so the cursor goes after the last row again.
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		assertTrue(rs.previous());
		assertEquals(12,rs.getInt(1));
		// 12 - 20 falls before row 1, so the cursor sits before the first row, and +4 from there
		// gives row 4.
		assertFalse(rs.relative(-20));
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.relative(4));
		assertEquals(4,rs.getInt(1));
		// absolute(-13) in 12 rows is one before the first row.
		assertFalse(rs.absolute(-13));
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.last());
		assertEquals(12,rs.getInt(1));
		assertTrue(rs.isLast());
		assertTrue(rs.first());
		assertEquals(1,rs.getInt(1));
		assertTrue(rs.isFirst());
		assertFalse(rs.previous());
		assertTrue(rs.relative(4));
		assertEquals(4,rs.getInt(1));
		rs.afterLast();
		assertTrue(rs.isAfterLast());
		assertFalse(rs.isLast());
		rs.beforeFirst();
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.next());
		assertEquals(1,rs.getInt(1));
		rs.close();
		c.close();
	}

	@Test
	public void updateInsertAndDeleteThroughTheCursorReachTheTable() throws Exception
	{
		// Runs once under each protocol, with the table name ending in 42 or 70 so that the runs
		// do not share a table.
		for(boolean sql70:new boolean[] {false,true})
		{
			Connection c=ServerFixture.connect(sql70);
			String t="cur_change"+(sql70 ? 70 : 42);
			Statement st=table(c,t,8);
			ResultSet rs=scroll(c,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE,"select id, v, d, f from "+t+" order by id");
			assertTrue(rs.absolute(2));
			rs.updateString(2,"two");
			rs.updateBigDecimal(3,new BigDecimal("12.34"));
			// f is updated by its label rather than by its index.
			rs.updateDouble("f",3.25);
			rs.updateRow();
			// updateRow keeps the position and shows the new values at once.
			assertEquals(2,rs.getRow());
			assertEquals("two",rs.getString(2));
			assertEquals(new BigDecimal("12.34"),rs.getBigDecimal(3));
			assertTrue(rs.absolute(7));
			rs.updateNull(2);
			// updateInt on the float column reads back as 7.0 in the final check.
			rs.updateInt(4,7);
			rs.updateRow();
			assertNull(rs.getString(2));
			assertTrue(rs.absolute(5));
			rs.deleteRow();
			// The new row sets only id and v, so d reads back as null and f as 0.0, which is how
			// getDouble returns a null.
			rs.moveToInsertRow();
			rs.updateInt(1,9);
			rs.updateString(2,"nine");
			rs.insertRow();
			rs.moveToCurrentRow();
			assertTrue(rs.absolute(3));
			// The change made through another statement stays invisible to the cursor row until
			// refreshRow.
			st.executeUpdate("update "+t+" set v = 'changed' where id = 3");
			assertEquals("v3",rs.getString(2));
			rs.refreshRow();
			assertEquals("changed",rs.getString(2));
			assertEquals(3,rs.getRow());
			rs.close();
			ResultSet r=st.executeQuery("select id, v, d, f from "+t+" order by id");
			String all="";
			while(r.next()) all+=r.getInt(1)+" "+r.getString(2)+" "+r.getBigDecimal(3)+" "+r.getDouble(4)+"; ";
			// The result shows row 5 deleted, rows 2, 3 and 7 changed and row 9 added.
			assertEquals("1 v1 1.50 2.5; 2 two 12.34 3.25; 3 changed 1.50 2.5; 4 v4 1.50 2.5; 6 v6 1.50 2.5; "
					+"7 null 1.50 7.0; 8 v8 1.50 2.5; 9 nine null 0.0; ",all);
			c.close();
		}
	}

	@Test
	public void forUpdateQueryOpensAnUpdatableCursor() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=table(c,"cur_forupdate",3);
		// A default statement with a "for update" query alone must be enough for updateRow to
		// work; where id > 1 leaves rows 2 and 3.
		ResultSet rs=c.createStatement().executeQuery("select id, v from cur_forupdate where id > 1 for update");
		assertTrue(rs.next());
		assertEquals(2,rs.getInt(1));
		rs.updateString("v","locked");
		rs.updateRow();
		assertTrue(rs.next());
		assertFalse(rs.next());
		rs.close();
		ResultSet r=st.executeQuery("select v from cur_forupdate where id = 2");
		assertTrue(r.next());
		assertEquals("locked",r.getString(1));
		c.close();
	}

	/** updateObject encodes by the column's type: DECIMAL/NUMERIC and any Number on a float column. */
	@Test
	public void updateObjectEncodesByTheColumnType() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		Statement st=table(c,"cur_objects",3);
		ResultSet rs=scroll(c,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE,"select id, d, f from cur_objects order by id");
		assertTrue(rs.next());
		// 0.03125 is exact in binary, which allows the zero delta when it is read back.
		rs.updateObject(2,new BigDecimal("-56.78"));
		rs.updateObject(3,Double.valueOf(0.03125));
		rs.updateRow();
		assertTrue(rs.next());
		// Integer 42 on the decimal(10,2) column reads back as 42.00, and Integer 9 on the float
		// column as 9.0.
		rs.updateObject("d",Integer.valueOf(42));
		rs.updateObject("f",Integer.valueOf(9));
		rs.updateRow();
		rs.close();
		ResultSet r=st.executeQuery("select d, f from cur_objects where id < 3 order by id");
		assertTrue(r.next());
		assertEquals(new BigDecimal("-56.78"),r.getBigDecimal(1));
		assertEquals(0.03125,r.getDouble(2),0);
		assertTrue(r.next());
		assertEquals(new BigDecimal("42.00"),r.getBigDecimal(1));
		assertEquals(9.0,r.getDouble(2),0);
		c.close();
	}

	/** A timestamp keeps its milliseconds, also through updateObject; bytes go as BIGVARBINARY under TDS 7.0. */
	@Test
	public void updateTimestampAndBytesUnderTds70() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		Statement st=c.createStatement();
		st.executeUpdate("create table cur_time (id int primary key, t datetime, b varbinary(10))");
		st.executeUpdate("insert into cur_time values (1, null, null)");
		ResultSet rs=scroll(c,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE,"select id, t, b from cur_time");
		assertTrue(rs.next());
		// 0.25 s is exactly 75 datetime ticks of 1/300 s, so no rounding takes place.
		rs.updateTimestamp(2,Timestamp.valueOf("2001-02-03 10:11:12.25"));
		rs.updateBytes(3,new byte[] {10,-1});
		rs.updateRow();
		assertEquals(Timestamp.valueOf("2001-02-03 10:11:12.25"),rs.getTimestamp(2));
		// 0.5 s is exactly 150 ticks.
		rs.updateObject(2,Timestamp.valueOf("2002-03-04 05:06:07.5"));
		rs.updateRow();
		rs.close();
		ResultSet r=st.executeQuery("select t, b from cur_time");
		assertTrue(r.next());
		assertEquals(Timestamp.valueOf("2002-03-04 05:06:07.5"),r.getTimestamp(1));
		assertArrayEquals(new byte[] {10,-1},r.getBytes(2));
		c.close();
	}

	/**
	 * A cursor name alone opens a cursor; the trailing ROWSTAT column stays hidden; a forward-only
	 * cursor refuses scrolling; a closed cursor refuses calls and leaves the connection usable.
	 */
	@Test
	public void cursorNameHiddenColumnForwardOnlyAndClose() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=table(c,"cur_rules",2);
		Statement named=c.createStatement();
		named.setCursorName("mycursor");
		ResultSet rs=named.executeQuery("select id, v from cur_rules order by id");
		// The query names two columns, and a column count of 2 shows that no extra column is
		// exposed.
		assertEquals(2,rs.getMetaData().getColumnCount());
		assertTrue(rs.next());
		assertEquals("v1",rs.getString(2));
		try
		{
			// The statement used the default type, so the cursor is forward-only and absolute must
			// be refused.
			rs.absolute(1);
			fail("absolute on a forward-only cursor");
		}catch(SQLException e)
		{
			assertTrue(e.getMessage(),e.getMessage().contains("scrollable"));
		}
		rs.close();
		try
		{
			rs.next();
			fail("next on a closed cursor");
		}catch(SQLException e)
		{
			assertTrue(e.getMessage(),e.getMessage().contains("closed"));
		}
		// A separate statement must still work after the cursor has been closed.
		ResultSet r=st.executeQuery("select count(*) from cur_rules");
		assertTrue(r.next());
		assertEquals(2,r.getInt(1));
		c.close();
	}
}
