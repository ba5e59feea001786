/*
 * Calls procedures that each test first creates through the driver, over a connection from
 * ServerFixture.connect, where true selects TDS 7.0 and false TDS 4.2. The tests register outputs,
 * set inputs, execute, and then read the returned rows, outputs and return status through the
 * CallableStatement getters. callWithOutputs holds the full scenario and takes the procedure name,
 * so its two callers create separate procedures. Each test closes its own connection.
 */
package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Callable statements on procedures created through the driver: IN, OUT and INOUT values and
 * the return status.
 */
public class CallableStatementTest
{
	private static void callWithOutputs(boolean sql70,String proc) throws Exception
	{
		Connection c=ServerFixture.connect(sql70);
		Statement st=c.createStatement();
		st.executeUpdate("create procedure "+proc+" @a int, @b int output, @s varchar(20) output, @n numeric(12,3) output,"
				+" @l bigint output, @d datetime output, @f float output, @x int output as"
				+" select @b = @a * 2, @s = @s + '!', @n = @n * -2, @l = cast(@a as bigint) * 1000000000, @d = '2001-02-03 04:05:06',"
				+" @f = 0.5, @x = null select @a as a return @a + 1");
		// The leading ?= takes index 1 for the return status, so procedure argument k is JDBC
		// index k+1: @a is 2, @b is 3, and so on up to @x at 9.
		CallableStatement cs=c.prepareCall("{?=call "+proc+"(?,?,?,?,?,?,?,?)}");
		cs.registerOutParameter(1,Types.INTEGER);
		cs.setInt(2,21);
		cs.registerOutParameter(3,Types.INTEGER);
		// Index 4 is both set and registered, which makes @s an INOUT parameter.
		cs.setString(4,"hi");
		cs.registerOutParameter(4,Types.VARCHAR);
		// Scale 3 matches numeric(12,3), so 2.5 reads back as 2.500.
		cs.registerOutParameter(5,Types.NUMERIC,3);
		cs.setBigDecimal(5,new BigDecimal("-1.25"));
		cs.registerOutParameter(6,Types.BIGINT);
		cs.registerOutParameter(7,Types.TIMESTAMP);
		cs.registerOutParameter(8,Types.DOUBLE);
		cs.registerOutParameter(9,Types.INTEGER);
		// execute is true because "select @a as a" produces a result set before the outputs and
		// the status.
		assertTrue(cs.execute());
		ResultSet rs=cs.getResultSet();
		assertTrue(rs.next());
		assertEquals(21,rs.getInt(1));
		// The status is read only after the row has been read: 21 + 1 = 22.
		assertEquals(22,cs.getInt(1));
		assertEquals(42,cs.getInt(3));
		assertFalse(cs.wasNull());
		// getString on the INTEGER output gives its decimal text.
		assertEquals("42",cs.getString(3));
		assertEquals("hi!",cs.getString(4));
		assertEquals(new BigDecimal("2.500"),cs.getBigDecimal(5));
		// 21 * 1000000000 = 21000000000 is beyond the int range, which is why the procedure casts
		// to bigint before it multiplies.
		assertEquals(21000000000L,cs.getLong(6));
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06"),cs.getTimestamp(7));
		assertEquals(0.5,cs.getDouble(8),0);
		// A null int output reads as 0, and only wasNull, called straight after that getter, tells
		// it apart from a real 0.
		assertEquals(0,cs.getInt(9));
		assertTrue(cs.wasNull());
		c.close();
	}

	@Test
	public void inOutAndInOutValuesAndTheStatusComeBackUnderTds42() throws Exception
	{
		callWithOutputs(false,"cs_p42");
	}

	@Test
	public void inOutAndInOutValuesAndTheStatusComeBackUnderTds70() throws Exception
	{
		callWithOutputs(true,"cs_p70");
	}

	@Test
	public void callWithoutReturnStatusFillsTheFirstOutputAndRunsAgain() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		c.createStatement().executeUpdate("create procedure cs_q @a int output, @b bit output, @c int output, @v varbinary(4) output"
				+" as select @a = @a + 1, @b = null, @c = @a * 10, @v = 0x0aff");
		// Without ?= the first marker is @a itself, and execute is false because the procedure
		// produces no result set.
		CallableStatement cs=c.prepareCall("{call cs_q(?,?,?,?)}");
		cs.setInt(1,1);
		cs.registerOutParameter(1,Types.INTEGER);
		cs.registerOutParameter(2,Types.BIT);
		cs.registerOutParameter(3,Types.INTEGER);
		cs.registerOutParameter(4,Types.VARBINARY);
		assertFalse(cs.execute());
		// The assertions expect @c to use the value @a had before the select: 1 * 10 = 10 on this
		// run, then 5 * 10 = 50 on the rerun.
		assertEquals(2,cs.getInt(1));
		// A null BIT reads as false, so wasNull is needed to see the null.
		assertFalse(cs.getBoolean(2));
		assertTrue(cs.wasNull());
		assertEquals(10,cs.getInt(3));
		// 0x0aff arrives as the signed bytes 10 and -1, and getString gives them as upper-case
		// hex.
		assertArrayEquals(new byte[] {10,-1},cs.getBytes(4));
		assertEquals("0AFF",cs.getString(4));
		// Only the input is replaced; the registrations made before the first execute must still
		// hold on the rerun.
		cs.setInt(1,5);
		assertFalse(cs.execute());
		assertEquals(6,cs.getInt(1));
		assertEquals(50,cs.getInt(3));
		c.close();
	}

	@Test
	public void numberGettersReadANullTinyintAndValuesOfAnotherWidth() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		c.createStatement().executeUpdate("create procedure cs_w @a tinyint output, @b tinyint output, @f real output, @d float output"
				+" as select @a = null, @b = 200, @f = 1.5, @d = 2.5");
		CallableStatement cs=c.prepareCall("{call cs_w(?,?,?,?)}");
		cs.registerOutParameter(1,Types.TINYINT);
		cs.registerOutParameter(2,Types.TINYINT);
		cs.registerOutParameter(3,Types.REAL);
		cs.registerOutParameter(4,Types.FLOAT);
		cs.execute();
		// A null tinyint reads as 0 through getByte.
		assertEquals(0,cs.getByte(1));
		assertTrue(cs.wasNull());
		// 200 fits tinyint but not a signed Java byte, so it is read through getInt.
		assertEquals(200,cs.getInt(2));
		// The widths cross on purpose: the REAL output is read as a double and the FLOAT output as
		// a float.
		assertEquals(1.5,cs.getDouble(3),0);
		assertEquals(2.5f,cs.getFloat(4),0);
		c.close();
	}

	@Test
	public void shortCallTextRuns() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		c.createStatement().executeUpdate("create procedure cs6 as select 6 as n");
		// Plain exec text without the call escape also runs, and its select comes back through
		// executeQuery.
		CallableStatement cs=c.prepareCall("exec cs6");
		ResultSet rs=cs.executeQuery();
		assertTrue(rs.next());
		assertEquals(6,rs.getInt(1));
		c.close();
	}

	@Test
	public void datetimeOutputsKeepTheirMillisecondsInSummerAndRoundTheirTicks() throws Exception
	{
		TimeZone zone=TimeZone.getDefault();
		// A zone with summer time makes the July value fall in daylight time; the previous default
		// is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			Connection c=ServerFixture.connect(true);
			c.createStatement().executeUpdate("create procedure cs_d @a datetime output, @b datetime output as select @a = @a, @b = @b");
			CallableStatement cs=c.prepareCall("{call cs_d(?,?)}");
			// A datetime stores ticks of 1/300 s: 0.003 s is 0.9 ticks and rounds to 1 tick, which
			// reads back as .003.
			cs.setTimestamp(1,Timestamp.valueOf("2001-07-03 10:11:12.003"));
			cs.registerOutParameter(1,Types.TIMESTAMP);
			// 0.997 s is 299.1 ticks and rounds to 299 ticks (996.67 ms), which reads back as
			// .997.
			cs.setTimestamp(2,Timestamp.valueOf("2001-02-03 04:05:06.997"));
			cs.registerOutParameter(2,Types.TIMESTAMP);
			cs.execute();
			assertEquals(Timestamp.valueOf("2001-07-03 10:11:12.003"),cs.getTimestamp(1));
			assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.997"),cs.getTimestamp(2));
			c.close();
		}finally
		{
			TimeZone.setDefault(zone);
		}
	}
}
