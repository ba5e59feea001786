package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Auto-commit, commit, rollback and the isolation level.
 */
public class TransactionTest
{
	private static int count(Connection c,String table) throws Exception
	{
		ResultSet rs=c.createStatement().executeQuery("select count(*) from "+table);
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	@Test(timeout=20000)
	public void rolledBackInsertIsGoneAndCommittedOneStays() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		Connection other=ServerFixture.connect(true);
		Statement st=c.createStatement();
		st.executeUpdate("create table tx (i int)");
		c.setAutoCommit(false);
		assertFalse(c.getAutoCommit());
		st.executeUpdate("insert into tx values (1)");
		assertEquals(1,count(c,"tx"));
		c.rollback();
		assertEquals(0,count(c,"tx"));
		st.executeUpdate("insert into tx values (2)");
		c.commit();
		st.executeUpdate("insert into tx values (3)");
		assertEquals(1,count(other,"tx"));
		c.setAutoCommit(true);
		assertEquals(2,count(other,"tx"));
		st.executeUpdate("insert into tx values (4)");
		c.rollback();
		assertEquals(3,count(other,"tx"));
		c.setAutoCommit(false);
		JTurboStatement js=(JTurboStatement)c.createStatement();
		st.executeUpdate("insert into tx values (5)");
		js.rollback();
		st.executeUpdate("insert into tx values (6)");
		js.commit();
		assertEquals(4,count(other,"tx"));
		c.close();
		try
		{
			c.rollback();
			fail("rollback on a closed connection");
		}catch(SQLException e)
		{
			assertEquals("[JTurbo Driver]: Cannot perform rollback() operation on Closed Connection!",e.getMessage());
		}
		other.close();
	}

	@Test
	public void isolationLevelChangesWithoutOpeningATransaction() throws Exception
	{
		Connection c=ServerFixture.connect(true);
		Connection other=ServerFixture.connect(false);
		c.createStatement().executeUpdate("create table txi (i int)");
		c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE,c.getTransactionIsolation());
		assertTrue(c.getAutoCommit());
		try
		{
			c.setTransactionIsolation(Connection.TRANSACTION_NONE);
			fail("no isolation accepted");
		}catch(SQLException e)
		{
			assertEquals("Bad transaction level",e.getMessage());
		}
		assertEquals(Connection.TRANSACTION_SERIALIZABLE,c.getTransactionIsolation());
		c.createStatement().executeUpdate("insert into txi values (1)");
		assertEquals(1,count(other,"txi"));
		c.close();
		other.close();
	}
}
