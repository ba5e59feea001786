package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * Plain statements: several results, batches, escapes, warnings and limits.
 */
public class StatementTest
{
	@Test
	public void rowsCountsAndRowsAgainComeOneAfterTheOther() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		Statement st=c.createStatement();
		st.executeUpdate("create table mr (i int)");
		assertTrue(st.execute("select 10 insert into mr values (1) insert into mr values (2) select i from mr order by i"));
		ResultSet rs=st.getResultSet();
		assertTrue(rs.next());
		assertEquals(10,rs.getInt(1));
		assertFalse(rs.next());
		assertTrue(st.getMoreResults());
		rs=st.getResultSet();
		assertTrue(rs.next());
		assertEquals(1,rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(2,rs.getInt(1));
		assertFalse(st.getMoreResults());
		assertNull(st.getResultSet());
		assertEquals(-1,st.getUpdateCount());
		assertFalse(st.execute("insert into mr values (3) update mr set i = i + 1"));
		assertEquals(3,st.getUpdateCount());
		assertEquals(-1,st.getUpdateCount());
		assertNull(st.getResultSet());
		c.close();
	}

	@Test
	public void batchGivesOneCountPerStatementAndStartsEmptyAgain() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		st.executeUpdate("create table sb (i int, d datetime)");
		assertEquals(0,st.executeBatch().length);
		st.addBatch("insert into sb values (1, {d '2001-02-03'})");
		st.addBatch("insert into sb values (2, null)");
		st.addBatch("update sb set i = i * 10");
		assertArrayEquals(new int[] {1,1,2},st.executeBatch());
		st.addBatch("insert into sb values (3, null)");
		st.addBatch("insert into no_such_table values (4)");
		try
		{
			st.executeBatch();
			fail("no error");
		}catch(BatchUpdateException e)
		{
			assertEquals(208,e.getErrorCode());
			assertEquals(1,e.getUpdateCounts()[0]);
		}
		assertEquals(0,st.executeBatch().length);
		ResultSet rs=st.executeQuery("select sum(i) from sb where d = {d '2001-02-03'} or i = 3");
		assertTrue(rs.next());
		assertEquals(13,rs.getInt(1));
		c.close();
	}

	@Test
	public void escapesAreTranslatedForEveryExecute() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		st.executeUpdate("create table esc (d datetime, t time, s varchar(10))");
		st.executeUpdate("create procedure esc_p @s varchar(10) as insert into esc (s) values (@s) select count(*) from esc");
		assertEquals(1,st.executeUpdate("insert into esc values ({ts '2001-02-03 04:05:06'}, {t '04:05:06'}, 'a_b')"));
		assertTrue(st.execute("{call esc_p('x')}"));
		ResultSet rs=st.executeQuery("{call esc_p('y')}");
		assertTrue(rs.next());
		assertEquals(3,rs.getInt(1));
		rs=st.executeQuery("select {fn timestampadd(SQL_TSI_DAY, 1, d)}, {fn abs(-3)} from esc"
				+" where d = {ts '2001-02-03 04:05:06'} and t = {t '04:05:06'} and s like 'a\\_b' {escape '\\'}");
		assertTrue(rs.next());
		assertEquals(Timestamp.valueOf("2001-02-04 04:05:06"),rs.getTimestamp(1));
		assertEquals(3,rs.getInt(2));
		rs=st.executeQuery("select count(*) from esc where s > 'w' and {fn now()} > {d '2001-02-03'}");
		assertTrue(rs.next());
		assertEquals(2,rs.getInt(1));
		try
		{
			st.execute("select {oj x}");
			fail("unknown escape accepted");
		}catch(SQLException e)
		{
			assertEquals("[TDS Driver]Unknown escape sequence '{ oj x}'",e.getMessage());
		}
		c.close();
	}

	@Test
	public void nativeSqlTranslatesEachEscapeOutsideQuotes() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		assertEquals("select  DATENAME(dw,d) ,  DATEPART(yy,d) , {fn ucase(s)}, '{d x}'",
				c.nativeSQL("select {fn dayname(d)}, {fn year(d)}, {fn ucase(s)}, '{d x}'"));
		assertEquals("where d = '20010203 04:05:06.7'",c.nativeSQL("where d = {ts '2001-02-03 04:05:06.7'}"));
		assertEquals(" execute  p ?,?  ",c.nativeSQL("{call p(?,?)}"));
		try
		{
			c.nativeSQL("{foo}");
			fail("unknown escape accepted");
		}catch(SQLException e)
		{
			assertEquals("[TDS Driver]Unknown escape sequence '{ foo}'",e.getMessage());
		}
		c.close();
	}

	@Test
	public void warningsChainOnTheStatementAndTheConnection() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		st.execute("print 'one' print 'two'");
		SQLWarning w=st.getWarnings();
		assertEquals("one",w.getMessage());
		assertEquals("two",w.getNextWarning().getMessage());
		Statement st2=c.createStatement();
		st2.execute("raiserror('three', 10, 1)");
		assertEquals("three",st2.getWarnings().getMessage());
		assertNull(st2.getWarnings().getNextWarning());
		w=c.getWarnings();
		assertEquals("one",w.getMessage());
		assertEquals("two",(w=w.getNextWarning()).getMessage());
		assertEquals("three",(w=w.getNextWarning()).getMessage());
		assertNull(w.getNextWarning());
		st.clearWarnings();
		c.clearWarnings();
		assertNull(st.getWarnings());
		assertNull(c.getWarnings());
		c.close();
	}

	@Test
	public void maxRowsAndMaxFieldSizeLimitWhatComesBack() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		st.executeUpdate("create table lim (i int, t text)");
		st.executeUpdate("insert into lim values (1, 'abcdefghij') insert into lim values (2, 'x') insert into lim values (3, 'y')");
		st.setMaxRows(2);
		st.setMaxFieldSize(4);
		ResultSet rs=st.executeQuery("select i, t from lim order by i");
		assertTrue(rs.next());
		assertEquals("abcd",rs.getString(2));
		assertTrue(rs.next());
		assertFalse(rs.next());
		try
		{
			st.setMaxRows(-1);
			fail("negative row count accepted");
		}catch(SQLException e)
		{
			assertEquals("Negative row count",e.getMessage());
		}
		st.setMaxRows(0);
		st.setMaxFieldSize(0);
		rs=st.executeQuery("select i, t from lim order by i");
		assertTrue(rs.next());
		assertEquals("abcdefghij",rs.getString(2));
		assertTrue(rs.next());
		assertTrue(rs.next());
		c.close();
	}
}
