/*
 * Runs JTurboRowSet end to end against the server reached through ServerFixture. Each test creates
 * its own table with table(), fills a row set through execute() (by load() or by hand), and often
 * closes the connection to show the rows are held in memory. It then moves through the rows,
 * changes them and writes them back with acceptChanges(), checking the table afterwards with
 * contents(). Each test uses a different table name, so tests do not touch each other's rows.
 * Besides that path, the tests cover listener events, NOT NULL checks on insert, key columns,
 * rollback on a conflict, undo calls, copies, serialisation and a custom reader and writer.
 */
package com.daltevik.jturbo.rowset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetInternal;
import javax.sql.RowSetListener;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

import org.junit.Test;

import com.daltevik.jturbo.driver.ServerFixture;

/**
 * The cached rowset against the stand-in server: filled through the driver, read and changed
 * offline, changes written back.
 */
public class RowSetTest
{
	/** Creates the table with three rows: (1,'one',10,...), (2,'two',null,...), (3,'three',30,...). */
	private static void table(Connection c,String name) throws SQLException
	{
		Statement st=c.createStatement();
		st.executeUpdate("create table "+name+" (id int not null, name varchar(20) not null, qty int null, price decimal(10,2) null, at datetime null)");
		st.executeUpdate("insert into "+name+" values (1, 'one', 10, 1.50, '2001-02-03 04:05:06')");
		st.executeUpdate("insert into "+name+" values (2, 'two', null, null, null)");
		st.executeUpdate("insert into "+name+" values (3, 'three', 30, 3.00, null)");
		st.close();
	}

	/** The table's rows as "id,name,qty,price" lines, ordered by id. */
	private static List<String> contents(Connection c,String name) throws SQLException
	{
		List<String> l=new ArrayList<String>();
		ResultSet rs=c.createStatement().executeQuery("select id, name, qty, price from "+name+" order by id");
		while(rs.next())
			l.add(rs.getInt(1)+","+rs.getString(2)+","+rs.getObject(3)+","+rs.getBigDecimal(4));
		rs.close();
		return l;
	}

	/**
	 * The condition id > 0 with the parameter set to 0 keeps every row, and it shows that setInt
	 * values reach the command. The table name is what acceptChanges writes back to.
	 */
	private static JTurboRowSet load(Connection c,String name) throws SQLException
	{
		JTurboRowSet rs=new JTurboRowSet();
		rs.setConnection(c);
		rs.setCommand("select id, name, qty, price, at from "+name+" where id > ? order by id");
		rs.setInt(1,0);
		rs.setTableName(name);
		rs.execute();
		return rs;
	}

	@Test
	public void executeFillsTheRowSetWhichReadsOnAfterTheConnectionCloses() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_read");
		JTurboRowSet rs=new JTurboRowSet();
		rs.setConnection(c);
		rs.setCommand("select id, name, qty, price, at from rs_read where id >= ? order by id");
		// With id >= 2 only rows 2 and 3 are read, so size() below is 2.
		rs.setInt(1,2);
		rs.execute();
		// the limits of a rowset hold for its own execute only, not for the connection it was given
		JTurboRowSet limited=new JTurboRowSet();
		limited.setConnection(c);
		limited.setCommand("select id, cast(name as text) from rs_read order by id");
		// maxRows 1 keeps only the first row, and maxFieldSize 2 cuts the text "one" to "on"; the
		// plain query on the same connection right after still returns every row and the whole
		// text.
		limited.setMaxRows(1);
		limited.setMaxFieldSize(2);
		limited.execute();
		assertEquals(1,limited.size());
		assertTrue(limited.next());
		assertEquals("on",limited.getString(2));
		ResultSet all=c.createStatement().executeQuery("select id, cast(name as text) from rs_read order by id");
		assertTrue(all.next());
		assertEquals("one",all.getString(2));
		assertTrue(all.next());
		// After the connection is closed, every following read can only come from the rows the row
		// set holds.
		c.close();
		assertEquals(2,rs.size());
		assertEquals(5,rs.getMetaData().getColumnCount());
		assertEquals("name",rs.getMetaData().getColumnName(2).toLowerCase());
		assertTrue(rs.next());
		assertEquals(2,rs.getInt("id"));
		assertEquals("two",rs.getString(2));
		// Row 2 has a null qty: getInt returns 0 and wasNull tells it apart from a stored 0.
		assertEquals(0,rs.getInt("qty"));
		assertTrue(rs.wasNull());
		assertTrue(rs.last());
		assertEquals("three",rs.getString("name"));
		assertEquals(new BigDecimal("3.00"),rs.getBigDecimal(4));
		assertFalse(rs.next());
		assertTrue(rs.isAfterLast());
		// absolute counts rows of the row set, not ids, so row 1 here is id 2.
		assertTrue(rs.absolute(1));
		assertEquals(1,rs.getRow());
		assertEquals("[two, three]",rs.toCollection(2).toString());
	}

	@Test
	public void executeWithOnlyAUrlOpensItsConnectionThroughDriverManager() throws Exception
	{
		ServerFixture.connect(false).close();
		// The port is read from the fixture's private field by reflection so that the row set can
		// open its own connection from a URL, user and password alone.
		Field port=ServerFixture.class.getDeclaredField("port");
		port.setAccessible(true);
		JTurboRowSet rs=new JTurboRowSet();
		rs.setUrl("jdbc:jturbo://127.0.0.1:"+port.get(null)+"/master");
		rs.setUsername("sa");
		rs.setPassword("secret");
		rs.setCommand("select 1");
		try
		{
			rs.execute();
			fail("connected without a licence key");
		}catch(SQLException e)
		{
			// No licenseKey property is set here, so getting this exact driver message shows that
			// execute went through DriverManager to the driver.
			assertEquals("® Acme Software License Key is corrupted",e.getMessage());
		}
	}

	@Test
	public void updateInsertAndDeleteReachTheTableOnAcceptChanges() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_write");
		JTurboRowSet rs=load(c,"rs_write");
		rs.absolute(1);
		rs.updateString("name","uno");
		rs.updateNull("price");
		// updateRow marks the row as updated but changes nothing in the table until acceptChanges
		// runs.
		rs.updateRow();
		assertTrue(rs.rowUpdated());
		rs.next();
		rs.deleteRow();
		assertTrue(rs.rowDeleted());
		rs.moveToInsertRow();
		rs.updateInt(1,4);
		rs.updateString(2,"four");
		rs.updateBigDecimal(4,new BigDecimal("4.25"));
		rs.updateTimestamp(5,Timestamp.valueOf("2002-03-04 05:06:07"));
		rs.insertRow();
		rs.moveToCurrentRow();
		rs.acceptChanges();
		// The inserted row never set qty, so it arrives as null. Row 2 is gone, and row 1 has the
		// new name and a null price.
		assertEquals(List.of("1,uno,10,null","3,three,30,3.00","4,four,null,4.25"),contents(c,"rs_write"));
		// After acceptChanges the deleted row leaves the row set (rows 1, 3 and 4 remain) and the
		// inserted row loses its inserted mark.
		assertEquals(3,rs.size());
		rs.last();
		assertFalse(rs.rowInserted());
		// Write-back leaves auto-commit on after it has run.
		assertTrue(c.getAutoCommit());
		c.close();
	}

	@Test
	public void listenersHearCursorMovesRowChangesAndRowSetChanges() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_listen");
		JTurboRowSet rs=new JTurboRowSet();
		final List<String> heard=new ArrayList<String>();
		rs.addRowSetListener(new RowSetListener()
		{
			public void rowSetChanged(RowSetEvent e)
			{
				heard.add("rowset");
			}

			public void rowChanged(RowSetEvent e)
			{
				heard.add("row");
			}

			public void cursorMoved(RowSetEvent e)
			{
				heard.add("cursor");
			}
		});
		rs.setConnection(c);
		rs.setTableName("rs_listen");
		rs.setCommand("select id, name from rs_listen");
		rs.execute();
		// execute alone fires one rowSetChanged event.
		assertEquals(List.of("rowset"),heard);
		rs.next();
		rs.updateString(2,"x");
		rs.updateRow();
		rs.acceptChanges();
		// next fires cursor, updateRow fires row, and acceptChanges fires rowset again;
		// updateString by itself fires nothing.
		assertEquals(List.of("rowset","cursor","row","rowset"),heard);
		c.close();
	}

	@Test
	public void insertRowRefusesAnUnsetNotNullColumnButNotAnUnsetNullableOne() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_notnull");
		JTurboRowSet rs=load(c,"rs_notnull");
		// insertRow is checked without any connection: the NOT NULL rule comes from the metadata
		// read at execute.
		c.close();
		rs.moveToInsertRow();
		rs.updateInt(1,9);
		try
		{
			rs.insertRow();
			fail("inserted a row without its NOT NULL name");
		}catch(SQLException e)
		{
			assertEquals("A column that allows no nulls has no value",e.getMessage());
		}
		// The failed insert adds nothing. After name is set, the second insert succeeds even
		// though qty, price and at stay unset, because those columns allow nulls.
		assertEquals(3,rs.size());
		rs.updateString(2,"nine");
		rs.insertRow();
		assertEquals(4,rs.size());
	}

	@Test
	public void withoutKeyColumnsEveryOriginalValueFindsTheRowWithKeysOnlyTheKeys() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_keys");
		JTurboRowSet all=load(c,"rs_keys");
		JTurboRowSet keyed=load(c,"rs_keys");
		keyed.setKeyColumns(new int[] {1});
		c.createStatement().executeUpdate("update rs_keys set price = 9.99 where id = 3");
		// Row 1 is given the value it has; row 2 has null originals, found with IS NULL.
		all.absolute(1);
		all.updateObject(3,all.getObject(3));
		all.updateRow();
		all.absolute(2);
		all.updateString(2,"deux");
		all.updateObject(3,null);
		all.updateRow();
		all.acceptChanges();
		assertEquals("2,deux,null,null",contents(c,"rs_keys").get(1));
		// Row 3 changed behind the row set: all original values no longer find it, the key does.
		all.absolute(3);
		all.updateInt(3,31);
		all.updateRow();
		try
		{
			// all still holds row 3's original price of 3.00, so its WHERE over every original
			// value matches no row.
			all.acceptChanges();
			fail("updated a row changed since it was read");
		}catch(SQLException e)
		{
			assertTrue(e.getMessage(),e.getMessage().startsWith("The row is no longer in rs_keys"));
		}
		keyed.absolute(3);
		keyed.updateInt(3,32);
		keyed.updateRow();
		// keyed matches on id = 3 alone, so the outside change does not block it. Only the changed
		// qty is written, since the price stays 9.99 rather than going back to 3.00.
		keyed.acceptChanges();
		assertEquals("3,three,32,9.99",contents(c,"rs_keys").get(2));
		c.close();
	}

	@Test
	public void aConflictRollsTheWholeTransactionBackAndKeepsTheMarks() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_conflict");
		JTurboRowSet rs=load(c,"rs_conflict");
		rs.setKeyColumns(new int[] {1});
		c.createStatement().executeUpdate("delete from rs_conflict where id = 3");
		rs.absolute(1);
		rs.updateString(2,"changed");
		rs.updateRow();
		rs.moveToInsertRow();
		rs.updateInt(1,5);
		rs.updateString(2,"five");
		rs.insertRow();
		rs.moveToCurrentRow();
		rs.absolute(3);
		rs.deleteRow();
		try
		{
			rs.acceptChanges();
			fail("deleted a row that is gone");
		}catch(SQLException e)
		{
		}
		// Neither the update of row 1 nor the insert of row 5 reached the table, so all writes of
		// one acceptChanges are undone together when one of them fails.
		assertEquals(List.of("1,one,10,1.50","2,two,null,null"),contents(c,"rs_conflict"));
		assertTrue(c.getAutoCommit());
		rs.absolute(1);
		// The marks survive the failure, so the same changes can be sent again.
		assertTrue(rs.rowUpdated());
		// Once the conflict is undone, the other changes go through.
		rs.setShowDeleted(true);
		rs.absolute(3);
		rs.cancelRowDelete();
		rs.acceptChanges();
		assertEquals(List.of("1,changed,10,1.50","2,two,null,null","5,five,null,null"),contents(c,"rs_conflict"));
		c.close();
	}

	@Test
	public void showDeletedCancelRowUpdatesAndRestoreOriginal() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_undo");
		JTurboRowSet rs=load(c,"rs_undo");
		c.close();
		rs.absolute(2);
		rs.deleteRow();
		assertEquals(2,rs.size());
		// Stepping twice from before the first row lands on id 3, because the deleted row 2 is
		// skipped and size() counts only two rows.
		rs.beforeFirst();
		rs.next();
		rs.next();
		assertEquals(3,rs.getInt(1));
		rs.setShowDeleted(true);
		assertEquals(3,rs.size());
		rs.absolute(2);
		assertTrue(rs.rowDeleted());
		rs.absolute(1);
		rs.updateString(2,"pending");
		assertEquals("pending",rs.getString(2));
		// Before updateRow, cancelRowUpdates drops the pending value.
		rs.cancelRowUpdates();
		assertEquals("one",rs.getString(2));
		rs.updateString(2,"undone");
		rs.updateRow();
		// After updateRow as well, cancelRowUpdates returns the row to the values read and clears
		// its updated mark.
		rs.cancelRowUpdates();
		assertEquals("one",rs.getString(2));
		assertFalse(rs.rowUpdated());
		rs.updateString(2,"applied");
		rs.updateRow();
		// getOriginalRow gives the current row as it was read, and getOriginal gives the whole set
		// as read, so row 2 still shows "two" there although it is marked deleted.
		ResultSet orig=rs.getOriginalRow();
		assertTrue(orig.next());
		assertEquals("one",orig.getString(2));
		orig=rs.getOriginal();
		assertTrue(orig.absolute(2));
		assertEquals("two",orig.getString(2));
		rs.moveToInsertRow();
		rs.updateInt(1,7);
		rs.updateString(2,"seven");
		rs.insertRow();
		assertEquals(4,rs.size());
		// restoreOriginal drops inserted row 7, brings back deleted row 2 and undoes row 1's
		// change. With showDeleted off again, size 3 shows that no row is still deleted.
		rs.restoreOriginal();
		rs.setShowDeleted(false);
		assertEquals(3,rs.size());
		assertEquals("[one, two, three]",rs.toCollection(2).toString());
		rs.absolute(1);
		assertFalse(rs.rowUpdated());
	}

	@Test
	public void copiesClonesAndSharedRowSets() throws Exception
	{
		Connection c=ServerFixture.connect(false);
		table(c,"rs_copy");
		JTurboRowSet rs=load(c,"rs_copy");
		c.close();
		rs.absolute(2);
		// The clone keeps the cursor on row 2, since getInt works without moving it.
		Object clone=rs.clone();
		assertTrue(clone instanceof JTurboRowSet);
		JTurboRowSet cl=(JTurboRowSet)clone;
		assertEquals(2,cl.getInt(1));
		RowSet copy=rs.createCopy();
		RowSet shared=rs.createShared();
		// Only the shared row set sees this change: the copy and the clone keep "two".
		rs.updateString(2,"changed");
		rs.updateRow();
		copy.absolute(2);
		assertEquals("two",copy.getString(2));
		shared.absolute(2);
		assertEquals("changed",shared.getString(2));
		assertEquals("two",cl.getString(2));
		// The clone has a cursor of its own, so moving it leaves rs on row 2.
		assertTrue(cl.next());
		assertEquals(2,rs.getInt(1));
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(rs);
		// Serialisation keeps both the changed value and the updated mark.
		JTurboRowSet back=(JTurboRowSet)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		back.absolute(2);
		assertEquals("changed",back.getString(2));
		assertTrue(back.rowUpdated());
	}

	@Test
	public void aReaderFillsAndAWriterWritesInsteadOfTheConnection() throws Exception
	{
		final Connection c=ServerFixture.connect(false);
		table(c,"rs_rw");
		final List<String> written=new ArrayList<String>();
		JTurboRowSet rs=new JTurboRowSet();
		rs.setReader(new RowSetReader()
		{
			public void readData(RowSetInternal caller) throws SQLException
			{
				((JTurboRowSet)caller).populate(c.createStatement().executeQuery("select id, name from rs_rw where id < 3"));
			}
		});
		rs.setWriter(new RowSetWriter()
		{
			public boolean writeData(RowSetInternal caller) throws SQLException
			{
				JTurboRowSet r=(JTurboRowSet)caller;
				r.beforeFirst();
				// The writer walks every row from the start and collects column 2 of those marked
				// updated.
				while(r.next())
					if(r.rowUpdated())
						written.add(r.getString(2));
				return true;
			}
		});
		// execute hands filling to the reader, which calls populate, so no command or table name
		// is needed.
		rs.execute();
		assertEquals(2,rs.size());
		rs.absolute(2);
		rs.updateString(2,"zwei");
		rs.updateRow();
		rs.acceptChanges();
		assertEquals(List.of("zwei"),written);
		// acceptChanges used the writer instead of the connection, so the table still holds "two".
		assertEquals("2,two,null,null",contents(c,"rs_rw").get(1));
		c.close();
	}
}
