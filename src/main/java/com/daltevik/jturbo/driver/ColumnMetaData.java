/*
 * ColumnMetaData answers JDBC ResultSetMetaData queries from a set of parallel per-column arrays
 * held in public or package fields, which other code fills in after construction. Each per-column
 * method first turns the 1-based JDBC index into an array index through validateColumnIndex, then
 * reads the arrays. The type methods switch on the wire type code stored in columnTypes, and for
 * the variable-width "N" codes they refine the answer using the column's display size or subtype.
 * The column count hides the last column whenever the associated result set or cursor set has a
 * nonzero cursorId.
 */
package com.daltevik.jturbo.driver;

import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An object that can be used to get information about the types
 * and properties of the columns in a ResultSet object.
 *
 */
public class ColumnMetaData implements ResultSetMetaData {
	/**
	 * Wire type codes matched against columnTypes entries; codes not listed here fall through to
	 * each switch's default handling.
	 */
	private static final int nullType		 		 = 0x1f;
	private static final int bitType		 		 = 0x32;
	private static final int smallDateTimeType  	 = 0x3a;
	private static final int dateTimeType	 		 = 0x3d;
	private static final int dateTimeNType  		 = 0x6f;
	private static final int realType	 	 		 = 0x3b;
	private static final int floatType	 	 		 = 0x3e;
	private static final int floatNType	 	 		 = 0x6d;
	private static final int imageType		 		 = 0x22;
	private static final int tinyIntType		 	 = 0x30;
	private static final int smallIntType		 	 = 0x34;
	private static final int intType		 		 = 0x38;
	private static final int intNType		 		 = 0x26;
	private static final int smallMoneyType		 	 = 0x7a;
	private static final int moneyType		 		 = 0x3c;
	private static final int moneyNType		 		 = 0x6e;
	private static final int decimalType		 	 = 0x6a;
	private static final int numericType		 	 = 0x6c;
	private static final int textType		 		 = 0x23;
	private static final int binaryType		 		 = 0x2d;
	private static final int varBinaryType	 		 = 0x25;
	private static final int longBinaryType	 		 = 0xe1;
	private static final int charType	 	 		 = 0x2f;
	private static final int varCharType	 		 = 0x27;
	private static final int sensitivityType	 	 = 0x67;
	private static final int bitNType		 		 = 0x68;
	private static final int timestampType		 	 = 0xbd;
	private static final int uniqueIdentifierType	 = 0x24;
	private static final int bigBinaryType		 	 = 0xad;
	private static final int bigVarBinaryType	 	 = 0xa5;
	private static final int bigVarCharType	 		 = 0xa7;
	private static final int bigCharType	 		 = 0xaf;
	private static final int nCharType		 		 = 0xef;
	private static final int nTextType		 		 = 0x63;
	private static final int nVarCharType		 	 = 0xe7;
	/**
	 * Parallel arrays indexed from 0. columnNames.length defines the valid column range, so the
	 * other arrays must be at least as long and must be assigned before any column query.
	 */
	public String[] columnNames;
	int[] columnTags;
	public int[] columnTypes;
	public int[] columnSubtypes;
	public int[] columnFlags;
	/**
	 * One table name reported for every column, whatever index is asked for.
	 */
	public String tableName;
	public int[] columnDisplaySizes;
	public int[] columnScales;
	public int[] columnPrecisions;
	/**
	 * Set only by the first constructor; getColumnCount consults it first and falls back to
	 * cursorSet when it is null.
	 */
	JTurboResultSet resultSet;

	/**
	 * The column arrays stay null here; a column query before they are assigned ends in a
	 * NullPointerException on columnNames.
	 */
	public ColumnMetaData(JTurboResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/** The cursor result set this describes when it was built for one. */
	CursorResultSet cursorSet;

	public ColumnMetaData(CursorResultSet cursorSet) {
		this.cursorSet = cursorSet;
	}

	public String getCatalogName(int column) throws SQLException {
		return "";	// no catalogs used
	}

	/**
	 * Example: with 3 names, 3 gives 2, while 0 or 4 throws with SQL state S1002. The bound is
	 * columnNames.length, not getColumnCount, so a hidden last column can still be read by index.
	 */
	int validateColumnIndex(int idx) throws SQLException {
		if (idx <= 0 || idx > columnNames.length)
			throw new SQLException("[JTurbo Driver]: Invalid column number (" + idx + "). A number between 1 and " + columnNames.length + " is valid.","S1002", 0);
		return idx - 1;
	}

	public String getColumnClassName(int column) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Function not supported");
	}

	/**
	 * Example: 5 names and a nonzero cursorId give 4. With neither resultSet nor cursorSet set,
	 * the full length is returned.
	 */
	public int getColumnCount() throws SQLException {
		if(resultSet==null)
			return (cursorSet==null || cursorSet.cursorId==0) ? columnNames.length : columnNames.length-1;
		// unless cursorId is 0, the last column is not reported
		if(resultSet.cursorId==0)
			return columnNames.length;
		return columnNames.length-1;
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return columnDisplaySizes[validateColumnIndex(column)];
	}

	/**
	 * Label and name come from the same array, so they are always identical.
	 */
	public String getColumnLabel(int column) throws SQLException {
		return columnNames[validateColumnIndex(column)];
	}

	public String getColumnName(int column) throws SQLException {
		return columnNames[validateColumnIndex(column)];
	}

	/**
	 * Maps the wire code to a java.sql.Types value. Codes with no case, including timestampType,
	 * are logged through DriverManager and reported as Types.NULL.
	 */
	public int getColumnType(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		int datatype = columnTypes[idx];
		switch (datatype) {
			case bitType:
			case bitNType:
				return Types.BIT;

			case intType:
				return Types.INTEGER;

			case smallIntType:
				return Types.SMALLINT;

			case nullType:
				return Types.NULL;

			case imageType:
				return Types.LONGVARBINARY;

			case textType:
				return Types.LONGVARCHAR;

			case varCharType:
			case bigVarCharType:
				return Types.VARCHAR;

			case charType:
			case bigCharType:
				return Types.CHAR;

			case nCharType:
				return Types.NCHAR;

			case decimalType:
				return Types.DECIMAL;

			case bigBinaryType:
			case binaryType:
				return Types.BINARY;

			case bigVarBinaryType:
			case varBinaryType:
			case longBinaryType:
				return Types.VARBINARY;

			case nVarCharType:
				return Types.NVARCHAR;

			case nTextType:
				return Types.LONGNVARCHAR;

			// The sensitivity code is reported the same way as nullType.
			case sensitivityType:
				return Types.NULL;

			case smallDateTimeType:
			case dateTimeType:
			case dateTimeNType:
				return Types.TIMESTAMP;

			case uniqueIdentifierType:
				return -11;	// no java.sql.Types constant for this code

			case realType:
				return Types.REAL;

			case floatType:
				return Types.FLOAT;

			// A 4-byte floatN becomes REAL; 8 bytes or any other width becomes FLOAT.
			case floatNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return Types.REAL;

					case 8:
						return Types.FLOAT;
				}

				return Types.FLOAT;

			case tinyIntType:
				return Types.TINYINT;

			case numericType:
				return Types.NUMERIC;

			// Display size 1, 2 or 4 selects TINYINT, SMALLINT or INTEGER; any other size falls
			// back to INTEGER.
			case intNType:
				switch(columnDisplaySizes[idx]) {
					case 1:
						return Types.TINYINT;

					case 2:
						return Types.SMALLINT;

					case 4:
						return Types.INTEGER;

				}

				return Types.INTEGER;

			// All three money codes report NUMERIC here; isCurrency is what tells them apart.
			case smallMoneyType:
			case moneyType:
			case moneyNType:
				return Types.NUMERIC;
		}

		DriverManager.println("unknown datatype:" + datatype);
		return Types.NULL;
	}

	/**
	 * Returns the server-side type name. Unknown codes are logged and yield null rather than an
	 * exception.
	 */
	public String getColumnTypeName(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		int datatype = columnTypes[idx];
		switch (datatype) {
			case bitType:
			case bitNType:
				return "bit";

			case intType:
				return "int";

			case intNType:
				switch(columnDisplaySizes[idx]) {
					case 1:
						return "tinyint";

					case 2:
						return "smallint";

					case 4:
						return "int";
				}
				return "intn";

			case smallIntType:
				return "smallint";

			case nullType:
				return "void";

			case imageType:
				return "image";

			case textType:
				return "text";

			case varCharType:
			case bigVarCharType:
				// Subtype 18 reports "sysname" and subtype 1 reports "char"; every other subtype
				// reports "varchar".
				switch(columnSubtypes[idx]) {
					case 18:
						return "sysname";
					case 1:
						return "char";
				}
				return "varchar";

			case charType:
			case bigCharType:
				return "char";

			case nCharType:
				return "nchar";

			case decimalType:
				return "decimal";

			case binaryType:
				return "binary";

			case bigVarBinaryType:
			case varBinaryType:
				// Subtype 3 reports "binary" and 80 reports "timestamp"; other subtypes stay
				// "varbinary".
				switch(columnSubtypes[idx]) {
					case 3:
						return "binary";
					case 80:
						return "timestamp";
				}
				return "varbinary";

			case longBinaryType:
				return "longbinary";

			case nVarCharType:
				return "nvarchar";

			case nTextType:
				return "ntext";

			case sensitivityType:
				return "sensitivety";

			case smallDateTimeType:
				return "smalldatetime";

			case dateTimeType:
				return "datetime";

			case dateTimeNType:
				// Width 4 or 8 picks the concrete name; other widths keep the generic "datetimen".
				switch(columnDisplaySizes[idx]) {
					case 4:
						return "smalldatetime";

					case 8:
						return "datetime";
				}

				return "datetimen";

			case uniqueIdentifierType:
				return "uniqueidentifier";

			case realType:
				return "real";

			case floatType:
				return "float";

			case floatNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return "real";
					case 8:
						return "float";
				}

				return "floatn";

			case tinyIntType:
				return "tinyint";

			case numericType:
				return "numeric";

			case smallMoneyType:
				return "smallmoney";

			case moneyType:
				return "money";

			case moneyNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return "smallmoney";
					case 8:
						return "money";
				}

				return "moneyn";

			case timestampType:
				return "timestamp";

			case bigBinaryType:
				// Only subtype 80 changes the answer, to "timestamp".
				switch(columnSubtypes[idx]) {
					case 80:
						return "timestamp";
				}
				return "binary";
		}

		DriverManager.println("unknown datatype:" + datatype);
		return null;
	}

	/**
	 * Precision is a fixed digit count for numeric and date codes, the display size for character
	 * and binary codes, and columnPrecisions for decimal and numeric. Unknown codes are logged and
	 * return 0.
	 */
	public int getPrecision(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		int datatype = columnTypes[idx];
		switch (datatype) {
			case bitType:
			case bitNType:
				return 1;

			case intType:
				return 10;

			case intNType:
				switch(columnDisplaySizes[idx]) {
					case 1:
						return 3;

					case 2:
						return 5;

					case 4:
						return 10;
				}

				return 10;

			case smallIntType:
				return 5;

			// Image and text have no declared length, so Integer.MAX_VALUE is reported.
			case imageType:
				return Integer.MAX_VALUE;

			case textType:
				return Integer.MAX_VALUE;

			case varCharType:
			case charType:
			case bigCharType:
			case bigVarCharType:
			case nCharType:
			case nVarCharType:
			case nTextType:
				return columnDisplaySizes[idx];

			case decimalType:
			case numericType:
				return columnPrecisions[idx];

			case bigBinaryType:
			case binaryType:
				return columnDisplaySizes[idx];

			case bigVarBinaryType:
			case varBinaryType:
			case longBinaryType:
				return columnDisplaySizes[idx];

			case smallDateTimeType:
				return 16;

			case dateTimeType:
				return 23;

			// Width 4 gives 16, as for smallDateTimeType; width 8 or any other width gives 23, as
			// for dateTimeType.
			case dateTimeNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return 16;

					case 8:
						return 23;
				}

				return 23;

			case uniqueIdentifierType:
				return 36;

			case realType:
				return 7;

			case floatType:
				return 15;

			case floatNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return 7;
					case 8:
						return 15;
				}
				return 15;

			case tinyIntType:
				return 3;

			case smallMoneyType:
				return 10;

			case moneyType:
				return 19;

			// Width 4 gives smallmoney's 10; otherwise money's 19.
			case moneyNType:
				switch(columnDisplaySizes[idx]) {
					case 4:
						return 10;

					case 8:
						return 19;
				}

				return 19;
		}

		DriverManager.println("unknown datatype:" + datatype);
		return 0;
	}

	/**
	 * Scale is read straight from columnScales with no type switch, so it is whatever value was
	 * stored for the column.
	 */
	public int getScale(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		return this.columnScales[idx];
	}

	public String getSchemaName(int column) throws SQLException {
		return ""; // no schema names
	}

	/**
	 * The index is not validated, so even out-of-range columns return tableName.
	 */
	public String getTableName(int column) throws SQLException {
		return this.tableName;
	}

	/**
	 * Auto-increment is taken from bit 0x0010 of the column's flags.
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		return (columnFlags[idx] & 0x0010) > 0;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return false;	// all columns' are case insensitive
	}

	public boolean isCurrency(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		int datatype = columnTypes[idx];
		switch (datatype) {
			case smallMoneyType:
			case moneyType:
			case moneyNType:
				return true;
		}

		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Bit 0x0001 of the flags selects columnNullable, otherwise columnNoNulls;
	 * columnNullableUnknown is never returned.
	 */
	public int isNullable(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		return ((columnFlags[idx] & 0x0001) > 0) ? columnNullable : columnNoNulls;
	}

	public boolean isReadOnly(int column) throws SQLException {
		return false;
	}

	/**
	 * Only the image code is reported as not searchable; every other code, known or not, is
	 * searchable.
	 */
	public boolean isSearchable(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		return columnTypes[idx] != imageType ;
	}

	/**
	 * Listed codes are unsigned. Every other code, including unknown ones, reports signed.
	 */
	public boolean isSigned(int column) throws SQLException {
		int idx = validateColumnIndex(column);
		switch (columnTypes[idx]) {
			case imageType:
			case binaryType:
			case varBinaryType:
			case longBinaryType:
			case textType:
			case charType:
			case nCharType:
			case nVarCharType:
			case tinyIntType:
			case bitType:
			case nullType:
			case dateTimeType:
			case dateTimeNType:
			case smallDateTimeType:
				return false;
		}

		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		return true;
	}

	// Unsupported JDBC 3/4 methods

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True for this class and any interface or superclass it implements, such as
		// ResultSetMetaData.
		return iface.isInstance(this);
	}

	/**
	 * Succeeds only when this object is an instance of iface; any other type raises an
	 * SQLException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("[JTurbo Driver]: unwrap() not supported");
	}
}
