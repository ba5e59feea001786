/*
 * Checks DatabaseMetaData: the product fields filled from the login, and the rows of the catalog
 * calls read by their JDBC column names. makeTables runs once before all tests and creates the
 * tables, indexes and procedure they inspect. The two column helpers drain a result set into a
 * list of strings and close it, so that most checks compare the list's toString form such as
 * "[md_parent]". Each test opens its own connection, under TDS 4.2 or 7.0, and closes it.
 */
package com.daltevik.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabaseMetaData: the plain answers from the login, and the rows of the server's
 * catalog procedures under JDBC's column names. The tables md_parent and md_child (with a primary
 * and a foreign key), mt_emp and its look-alike mtzemp, and the procedure md_proc are made once
 * through the driver.
 */
public class DatabaseMetaDataTest
{
	@BeforeClass
	public static void makeTables() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		Statement st=c.createStatement();
		st.executeUpdate("create table md_parent (id int not null primary key, name varchar(30) not null, price decimal(10,2), note varchar(40))");
		// md_fk is the only foreign key, from md_child.pid to md_parent.id, and the key tests look
		// for it by that name.
		st.executeUpdate("create table md_child (cid int not null, pid int not null, qty smallint, primary key (cid), constraint md_fk foreign key (pid) references md_parent (id))");
		// Together with the primary key, these give md_child two unique indexes (cid, qty) and one
		// non-unique index (pid), which getIndexInfo is checked against.
		st.executeUpdate("create unique index md_child_qty on md_child (qty)");
		st.executeUpdate("create index md_child_pid on md_child (pid)");
		st.execute("create procedure md_proc @p int, @q varchar(10) output as select @p");
		// With '_' as a wildcard, the pattern mt_emp also matches mtzemp; only an escaped '_'
		// tells the two apart.
		st.executeUpdate("create table mt_emp (id int not null primary key)");
		st.executeUpdate("create table mtzemp (zid int not null primary key)");
		c.close();
	}

	/** The values of one column, read by name, over all rows. */
	private static List<String> column(ResultSet rs,String name) throws SQLException
	{
		// findColumn turns the label into an index, and the overload below does the reading.
		return column(rs,rs.findColumn(name));
	}

	/** The values of one column, read by number, over all rows. */
	private static List<String> column(ResultSet rs,int index) throws SQLException
	{
		// Reads from the current position onward, so rows the caller has already consumed are left
		// out.
		List<String> out=new ArrayList<String>();
		while(rs.next()) out.add(rs.getString(index));
		rs.close();
		return out;
	}

	@Test
	public void productComesFromTheLogin() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		DatabaseMetaData md=c.getMetaData();
		// These values come from the login of the TDS 7.0 connection; the major version 7 is the
		// leading part of "7.00.0623".
		assertEquals("SQL Server stand-in",md.getDatabaseProductName());
		assertEquals("7.00.0623",md.getDatabaseProductVersion());
		assertEquals(7,md.getDatabaseMajorVersion());
		c.close();
	}

	@Test
	public void getTablesFindsTheTablesByPatternAndType() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		DatabaseMetaData md=c.getMetaData();
		// "md_%" matches md_child and md_parent, and the rows come in name order: md_child first.
		ResultSet rs=md.getTables(null,null,"md_%",new String[] {"TABLE"});
		assertTrue(rs.next());
		assertEquals("master",rs.getString("TABLE_CAT"));
		assertNotNull(rs.getString("TABLE_SCHEM"));
		assertEquals("md_child",rs.getString("TABLE_NAME"));
		assertEquals("TABLE",rs.getString("TABLE_TYPE"));
		assertTrue(rs.next());
		assertEquals("md_parent",rs.getString(3));
		assertFalse(rs.next());
		// The upper-case pattern, with '_' standing for the 'e', still finds md_parent, so names
		// match without regard to case.
		assertEquals("[md_parent]",column(md.getTables("master",null,"MD_PAR_NT",null),"TABLE_NAME").toString());
		// Asking only for views excludes both tables.
		assertTrue(column(md.getTables(null,null,"md_%",new String[] {"VIEW"}),"TABLE_NAME").isEmpty());
		// No table matches under an unknown catalog.
		assertTrue(column(md.getTables("other",null,"md_%",null),"TABLE_NAME").isEmpty());
		c.close();
	}

	/** The escape before '_' makes it a plain character, in plain and in temporary-procedure mode. */
	@Test
	public void anEscapedUnderscoreFindsOnlyTheLiteralName() throws Exception
	{
		for(boolean procedures : new boolean[] {false,true})
		{
			JTurboConnection c=ServerFixture.connect(procedures,ServerFixture.PASSWORD,procedures);
			DatabaseMetaData md=c.getMetaData();
			// With the escape placed before '_', mtzemp no longer matches.
			assertEquals("[mt_emp]",column(md.getTables(null,null,"mt"+md.getSearchStringEscape()+"_emp",null),"TABLE_NAME").toString());
			c.close();
		}
	}

	@Test
	public void getColumnsGivesTypesSizesAndNullability() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		// The rows follow the column order of the table: id, name, price, note.
		ResultSet rs=c.getMetaData().getColumns(null,null,"md_parent",null);
		assertTrue(rs.next());
		assertEquals("md_parent",rs.getString("TABLE_NAME"));
		assertEquals("id",rs.getString("COLUMN_NAME"));
		assertEquals(Types.INTEGER,rs.getInt("DATA_TYPE"));
		assertEquals("int",rs.getString("TYPE_NAME"));
		// For int, COLUMN_SIZE is its precision of 10 digits.
		assertEquals(10,rs.getInt("COLUMN_SIZE"));
		assertEquals(DatabaseMetaData.columnNoNulls,rs.getInt("NULLABLE"));
		assertEquals("NO",rs.getString("IS_NULLABLE"));
		assertEquals(1,rs.getInt("ORDINAL_POSITION"));
		assertTrue(rs.next());
		// Indexes 4 and 5 are COLUMN_NAME and DATA_TYPE in the JDBC column order.
		assertEquals("name",rs.getString(4));
		assertEquals(Types.VARCHAR,rs.getInt(5));
		assertEquals(30,rs.getInt("COLUMN_SIZE"));
		assertEquals(DatabaseMetaData.columnNoNulls,rs.getInt("NULLABLE"));
		assertTrue(rs.next());
		assertEquals("price",rs.getString("COLUMN_NAME"));
		assertEquals(Types.DECIMAL,rs.getInt("DATA_TYPE"));
		// decimal(10,2) gives a size of 10 and 2 decimal digits.
		assertEquals(10,rs.getInt("COLUMN_SIZE"));
		assertEquals(2,rs.getInt("DECIMAL_DIGITS"));
		assertEquals(10,rs.getInt("NUM_PREC_RADIX"));
		assertEquals(DatabaseMetaData.columnNullable,rs.getInt("NULLABLE"));
		assertEquals("YES",rs.getString("IS_NULLABLE"));
		assertTrue(rs.next());
		// The fourth row is note, varchar(40).
		assertEquals(40,rs.getInt("COLUMN_SIZE"));
		assertFalse(rs.next());
		// The column pattern "q%" leaves only qty.
		assertEquals("[qty]",column(c.getMetaData().getColumns("master",null,"md_child","q%"),"COLUMN_NAME").toString());
		c.close();
	}

	@Test
	public void getPrimaryKeysGivesTheKeyColumns() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		ResultSet rs=c.getMetaData().getPrimaryKeys(null,null,"md_parent");
		assertTrue(rs.next());
		assertEquals("master",rs.getString("TABLE_CAT"));
		assertEquals("md_parent",rs.getString("TABLE_NAME"));
		assertEquals("id",rs.getString("COLUMN_NAME"));
		assertEquals(1,rs.getInt("KEY_SEQ"));
		assertNotNull(rs.getString("PK_NAME"));
		assertFalse(rs.next());
		// Looking up mt_emp lists only mt_emp's own key, not that of mtzemp.
		assertEquals("[mt_emp]",column(c.getMetaData().getPrimaryKeys(null,null,"mt_emp"),"TABLE_NAME").toString());
		c.close();
	}

	@Test
	public void importedExportedAndCrossReferenceGiveTheForeignKey() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		DatabaseMetaData md=c.getMetaData();
		// From the child's side the foreign key names the parent's id as its key column and pid as
		// its own.
		ResultSet rs=md.getImportedKeys(null,null,"md_child");
		assertTrue(rs.next());
		assertEquals("master",rs.getString("PKTABLE_CAT"));
		assertEquals("md_parent",rs.getString("PKTABLE_NAME"));
		assertEquals("id",rs.getString("PKCOLUMN_NAME"));
		assertEquals("master",rs.getString("FKTABLE_CAT"));
		assertEquals("md_child",rs.getString("FKTABLE_NAME"));
		assertEquals("pid",rs.getString("FKCOLUMN_NAME"));
		assertEquals(1,rs.getInt("KEY_SEQ"));
		// sp_fkeys gives NO ACTION as 1, the value JDBC calls importedKeyRestrict
		assertEquals(DatabaseMetaData.importedKeyRestrict,rs.getInt("UPDATE_RULE"));
		assertEquals("md_fk",rs.getString("FK_NAME"));
		assertFalse(rs.next());
		// The same key, from the parent's side.
		assertEquals("[md_child]",column(md.getExportedKeys(null,null,"md_parent"),"FKTABLE_NAME").toString());
		// md_parent has no foreign key of its own, so its imported keys are empty.
		assertTrue(column(md.getImportedKeys(null,null,"md_parent"),"FK_NAME").isEmpty());
		// A cross reference with the parent as the key table finds pid; swapping the two tables
		// finds nothing.
		assertEquals("[pid]",column(md.getCrossReference(null,null,"md_parent",null,null,"md_child"),"FKCOLUMN_NAME").toString());
		assertTrue(column(md.getCrossReference(null,null,"md_child",null,null,"md_parent"),"FK_NAME").isEmpty());
		c.close();
	}

	@Test
	public void getProceduresAndTheirColumnsFindTheProcedure() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		DatabaseMetaData md=c.getMetaData();
		ResultSet rs=md.getProcedures(null,null,"md_pr%");
		assertTrue(rs.next());
		assertEquals("master",rs.getString("PROCEDURE_CAT"));
		// The name keeps its ";1" suffix.
		assertEquals("md_proc;1",rs.getString("PROCEDURE_NAME"));
		assertFalse(rs.next());
		rs=md.getProcedureColumns(null,null,"md_proc",null);
		assertTrue(rs.next());
		// A return-value row comes first, although md_proc has no return statement.
		assertEquals("@RETURN_VALUE",rs.getString("COLUMN_NAME"));
		assertEquals(DatabaseMetaData.procedureColumnReturn,rs.getInt("COLUMN_TYPE"));
		assertTrue(rs.next());
		assertEquals("@p",rs.getString("COLUMN_NAME"));
		assertEquals(DatabaseMetaData.procedureColumnIn,rs.getInt("COLUMN_TYPE"));
		assertEquals(Types.INTEGER,rs.getInt("DATA_TYPE"));
		assertTrue(rs.next());
		assertEquals("@q",rs.getString("COLUMN_NAME"));
		// The output parameter @q is reported as IN/OUT, with precision 10 from varchar(10).
		assertEquals(DatabaseMetaData.procedureColumnInOut,rs.getInt("COLUMN_TYPE"));
		assertEquals(10,rs.getInt("PRECISION"));
		assertFalse(rs.next());
		c.close();
	}

	@Test
	public void getTypeInfoListsTheServersTypes() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		ResultSet rs=c.getMetaData().getTypeInfo();
		List<String> names=new ArrayList<String>();
		int lastType=Integer.MIN_VALUE;
		while(rs.next())
		{
			names.add(rs.getString("TYPE_NAME"));
			// Each DATA_TYPE must be no smaller than the one before it, so the rows are ordered by
			// DATA_TYPE.
			assertTrue(rs.getInt("DATA_TYPE")>=lastType);
			lastType=rs.getInt("DATA_TYPE");
			// Index 1 is TYPE_NAME in the JDBC column order.
			if(rs.getString(1).equals("money")) assertTrue(rs.getBoolean("FIXED_PREC_SCALE"));
			if(rs.getString(1).equals("varchar"))
			{
				// This connection uses TDS 7.0, where varchar has precision 8000.
				assertEquals(8000,rs.getInt("PRECISION"));
				assertEquals("'",rs.getString("LITERAL_PREFIX"));
				assertEquals(DatabaseMetaData.typeNullable,rs.getInt("NULLABLE"));
			}
		}
		assertTrue(names.toString(),names.contains("money"));
		c.close();
	}

	@Test
	public void catalogsSchemasAndTableTypesUseTheOdbcCasesOfSpTables() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		DatabaseMetaData md=c.getMetaData();
		ResultSet rs=md.getTables(null,null,"md_parent",null);
		assertTrue(rs.next());
		// The catalog, schema and type of a real table row must each appear in the matching list.
		assertTrue(column(md.getCatalogs(),"TABLE_CAT").contains(rs.getString("TABLE_CAT")));
		List<String> schemas=column(md.getSchemas(),1);
		assertTrue(schemas.toString(),schemas.contains(rs.getString("TABLE_SCHEM")));
		// getSchemas(null, "%") narrows nothing, so it must give the same list as getSchemas().
		assertEquals(schemas,column(md.getSchemas(null,"%"),"TABLE_SCHEM"));
		List<String> types=column(md.getTableTypes(),1);
		assertTrue(types.toString(),types.contains(rs.getString("TABLE_TYPE")));
		rs.close();
		try
		{
			// Narrowing by catalog and schema pattern is refused with the exact message.
			md.getSchemas("master","dbo");
			fail("narrowed schemas");
		}catch(SQLException e)
		{
			assertEquals("[JTurbo Driver]: getSchemas() not supported",e.getMessage());
		}
		c.close();
	}

	@Test
	public void getIndexInfoGivesUniqueOnlyWhenAsked() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(true);
		DatabaseMetaData md=c.getMetaData();
		List<String> all=new ArrayList<String>();
		// unique is false and approximate is true; the first row is the statistics row for the
		// table, which the loop below skips.
		ResultSet rs=md.getIndexInfo(null,null,"md_child",false,true);
		assertTrue(rs.next());
		assertEquals(DatabaseMetaData.tableIndexStatistic,rs.getInt("TYPE"));
		while(rs.next())
		{
			// "!" marks a unique index; each index here has one column, so ORDINAL_POSITION is 1
			// and the order is ascending.
			all.add(rs.getString("COLUMN_NAME")+(rs.getBoolean("NON_UNIQUE") ? "" : "!"));
			assertEquals(1,rs.getInt("ORDINAL_POSITION"));
			assertEquals("A",rs.getString("ASC_OR_DESC"));
		}
		assertTrue(all.toString(),all.contains("cid!") && all.contains("qty!") && all.contains("pid"));
		// With unique set to true, the non-unique pid index is left out.
		List<String> unique=column(md.getIndexInfo(null,null,"md_child",true,true),"COLUMN_NAME");
		assertTrue(unique.toString(),unique.contains("cid") && unique.contains("qty") && !unique.contains("pid"));
		c.close();
	}

	@Test
	public void bestRowIsThePrimaryKeyAndWhatHasNoProcedureIsNotSupported() throws Exception
	{
		JTurboConnection c=ServerFixture.connect(false);
		DatabaseMetaData md=c.getMetaData();
		// The best row identifier is the primary key cid, with the requested scope echoed back.
		ResultSet rs=md.getBestRowIdentifier(null,null,"md_child",DatabaseMetaData.bestRowTransaction,false);
		assertTrue(rs.next());
		assertEquals("cid",rs.getString("COLUMN_NAME"));
		assertEquals(10,rs.getInt("COLUMN_SIZE"));
		assertEquals(DatabaseMetaData.bestRowTransaction,rs.getInt("SCOPE"));
		assertFalse(rs.next());
		// md_child has no version columns, so the result is empty.
		assertFalse(md.getVersionColumns(null,null,"md_child").next());
		try
		{
			// getTablePrivileges is refused with the exact message.
			md.getTablePrivileges(null,null,"md_child");
			fail("table privileges");
		}catch(SQLException e)
		{
			assertEquals("[JTurbo Driver]: getTablePrivileges() not supported",e.getMessage());
		}
		c.close();
	}
}
