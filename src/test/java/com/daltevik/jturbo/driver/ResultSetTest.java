package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Typed reads of every type the server sends, and the result set's metadata.
 */
public class ResultSetTest
{
	private static final String COLUMNS="b bit, ti tinyint, si smallint, i int, bi bigint, n decimal(10,2),"
			+" r real, f float, d datetime, v varchar(20), t text, vb varbinary(10), im image";
	private static final String VALUES="1, 100, -300, 70000, 5000000000, -12.34, 1.5, 2.25, '2001-02-03 04:05:06.5', 'true', 'long text', 0x0aff, 0x0102";

	private ResultSet typedRows(boolean sql70,String table) throws Exception
	{
		Statement st=ServerFixture.connect(sql70).createStatement();
		st.executeUpdate("create table "+table+" ("+COLUMNS+")");
		st.executeUpdate("insert into "+table+" values ("+VALUES+")");
		st.executeUpdate("insert into "+table+" (b) values (null)");
		ResultSet rs=st.executeQuery("select * from "+table+" order by i desc");
		assertTrue(rs.next());
		return rs;
	}

	@Test
	public void everyTypeReadsUnderTds42() throws Exception
	{
		checkTypedReads(typedRows(false,"rs42"));
	}

	@Test
	public void everyTypeReadsUnderTds70() throws Exception
	{
		checkTypedReads(typedRows(true,"rs70"));
	}

	private void checkTypedReads(ResultSet rs) throws Exception
	{
		assertEquals(Boolean.TRUE,rs.getObject("B"));
		assertTrue(rs.getBoolean(1));
		assertEquals(1,rs.getInt(1));
		assertEquals(1.0,rs.getDouble(1),0);
		assertEquals("1",rs.getString(1));
		assertEquals(100,rs.getInt(2));
		assertEquals(100.0,rs.getDouble(2),0);
		assertEquals((short)-300,rs.getShort(3));
		assertEquals(-300.0,rs.getDouble(3),0);
		assertEquals((byte)-300,rs.getByte(3));
		assertEquals(70000,rs.getObject(4));
		assertEquals(70000L,rs.getLong("i"));
		assertTrue(rs.getBoolean(4));
		assertEquals(new BigDecimal(70000),rs.getBigDecimal(4));
		assertEquals(new BigDecimal("70000.00"),rs.getBigDecimal(4,2));
		assertEquals(5000000000L,rs.getLong(5));
		assertEquals(new BigDecimal("5000000000"),rs.getObject(5));
		assertEquals(new BigDecimal("-12.34"),rs.getBigDecimal(6));
		assertEquals(-12,rs.getInt(6));
		assertEquals(-12.34,rs.getDouble(6),1e-9);
		assertEquals("-12.34",rs.getString(6));
		assertEquals(1.5f,rs.getFloat(7),0);
		assertEquals(1L,rs.getLong(7));
		assertEquals(new BigDecimal("1.5"),rs.getBigDecimal(7));
		assertEquals(2.25,rs.getDouble(8),0);
		assertEquals(2,rs.getInt(8));
		assertEquals(new BigDecimal("2.25"),rs.getBigDecimal(8));
		assertEquals(new BigDecimal("2.25"),rs.getBigDecimal("f"));
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.5"),rs.getTimestamp(9));
		assertEquals("2001-02-03",rs.getDate(9).toString());
		assertEquals("04:05:06",rs.getTime(9).toString());
		assertEquals("2001-02-03 04:05:06.5",rs.getString(9));
		assertEquals("true",rs.getString(10));
		ResultSet text=rs.getStatement().getConnection().createStatement().executeQuery("select 'Crème'");
		assertTrue(text.next());
		assertEquals("Crème",text.getString(1));
		assertEquals("long text",rs.getString(11));
		assertEquals("long text",new String(read(rs.getAsciiStream(11))));
		Reader r=rs.getCharacterStream(11);
		assertEquals('l',r.read());
		byte[] u=read(rs.getUnicodeStream(10));
		assertEquals(8,u.length);
		assertEquals('t',u[1]);
		assertArrayEquals(new byte[] {10,-1},rs.getBytes(12));
		assertArrayEquals(new byte[] {10,-1},read(rs.getBinaryStream(12)));
		assertEquals("0AFF",rs.getString(12));
		assertArrayEquals(new byte[] {1,2},read(rs.getBinaryStream(13)));
		assertEquals(12,rs.findColumn("VB"));
		try
		{
			rs.findColumn("nope");
			fail("unknown column found");
		}catch(SQLException e)
		{
			assertEquals("No such column nope",e.getMessage());
		}
		assertTrue(rs.next());
		assertFalse(rs.getBoolean(1));
		assertTrue(rs.wasNull());
		for(int i=2;i<=13;i++)
		{
			assertNull(rs.getObject(i));
			assertTrue(rs.wasNull());
		}
		assertEquals(0,rs.getInt(4));
		assertEquals(0,rs.getLong(5));
		assertEquals(0.0,rs.getDouble(8),0);
		assertNull(rs.getBigDecimal(6));
		assertNull(rs.getString(10));
		assertNull(rs.getTimestamp(9));
		assertNull(rs.getBytes(12));
		assertFalse(rs.next());
	}

	@Test
	public void datetimesKeepTheirMillisecondsInSummerAndRoundTheirTicks() throws Exception
	{
		TimeZone zone=TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try
		{
			ResultSet rs=ServerFixture.connect(false).createStatement().executeQuery(
					"select cast('2001-07-03 10:11:12.250' as datetime), cast('2001-02-03 04:05:06.997' as datetime)");
			assertTrue(rs.next());
			assertEquals(Timestamp.valueOf("2001-07-03 10:11:12.25"),rs.getTimestamp(1));
			assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.997"),rs.getTimestamp(2));
		}finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void guidComesBackAsTheInsertedTextUnderTds70() throws Exception
	{
		Statement st=ServerFixture.connect(true).createStatement();
		st.executeUpdate("create table rsg (g uniqueidentifier)");
		st.executeUpdate("insert into rsg values ('6f9619ff-8b86-d011-b42d-00c04fc964ff')");
		ResultSet rs=st.executeQuery("select g from rsg");
		assertTrue(rs.next());
		assertEquals("6f9619ff-8b86-d011-b42d-00c04fc964ff",rs.getString(1));
	}

	/** Rows held in memory (no server cursor) scroll by row number, and report where they stand. */
	@Test
	public void scrollableRowsWithoutACursorMoveToTheAskedRow() throws Exception
	{
		Statement st=ServerFixture.connect(false).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		assertTrue(st.execute("select x from system_range(1, 5) order by x"));
		ResultSet rs=st.getResultSet();
		assertTrue(rs.next());
		assertFalse(rs.isBeforeFirst());
		assertEquals(1,rs.getRow());
		assertTrue(rs.isFirst());
		assertTrue(rs.absolute(4));
		assertEquals(4,rs.getInt(1));
		assertEquals(4,rs.getRow());
		assertTrue(rs.absolute(-1));
		assertEquals(5,rs.getInt(1));
		assertTrue(rs.isLast());
		assertTrue(rs.relative(-4));
		assertEquals(1,rs.getInt(1));
		assertTrue(rs.isFirst());
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		assertEquals(0,rs.getRow());
		assertTrue(rs.previous());
		assertEquals(5,rs.getRow());
		assertFalse(rs.absolute(0));
		assertTrue(rs.isBeforeFirst());
		assertEquals(0,rs.getRow());
		assertFalse(rs.absolute(6));
		assertTrue(rs.isAfterLast());
	}

	private static byte[] read(InputStream in) throws Exception
	{
		return in.readAllBytes();
	}

	@Test
	public void metaDataDescribesEachColumn() throws Exception
	{
		Statement st=ServerFixture.connect(false).createStatement();
		st.executeUpdate("create table rsmd (id int identity, b bit not null, ti tinyint, si smallint, n numeric(7,3),"
				+" bi bigint, r real, f float, d datetime, v varchar(20), t text, vb varbinary(10), im image)");
		ResultSetMetaData md=st.executeQuery("select * from rsmd").getMetaData();
		assertEquals(13,md.getColumnCount());
		int[] types={Types.INTEGER,Types.BIT,Types.TINYINT,Types.SMALLINT,Types.NUMERIC,Types.NUMERIC,Types.REAL,
				Types.FLOAT,Types.TIMESTAMP,Types.VARCHAR,Types.LONGVARCHAR,Types.VARBINARY,Types.LONGVARBINARY};
		String[] names={"int","bit","tinyint","smallint","numeric","numeric","real","float","datetime","varchar","text",
				"varbinary","image"};
		int[] precisions={10,1,3,5,7,19,7,15,23,20,Integer.MAX_VALUE,10,Integer.MAX_VALUE};
		for(int i=0;i<types.length;i++)
		{
			assertEquals(types[i],md.getColumnType(i+1));
			assertEquals(names[i],md.getColumnTypeName(i+1));
			assertEquals(precisions[i],md.getPrecision(i+1));
		}
		ResultSetMetaData md70=ServerFixture.connect(true).createStatement().executeQuery("select t from rsmd").getMetaData();
		assertEquals(Types.LONGNVARCHAR,md70.getColumnType(1));
		assertEquals("n",md.getColumnName(5));
		assertEquals(3,md.getScale(5));
		assertTrue(md.isAutoIncrement(1));
		assertFalse(md.isAutoIncrement(2));
		assertEquals(ResultSetMetaData.columnNoNulls,md.isNullable(2));
		assertEquals(ResultSetMetaData.columnNullable,md.isNullable(3));
		assertTrue(md.isSigned(4));
		assertFalse(md.isSigned(9));
		assertFalse(md.isCurrency(5));
		try
		{
			md.getColumnType(14);
			fail("column 14 accepted");
		}catch(SQLException e)
		{
			assertEquals("S1002",e.getSQLState());
		}
	}
}
