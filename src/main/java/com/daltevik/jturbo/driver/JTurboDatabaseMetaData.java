/*
 * Answers JDBC's questions about a SQL Server session, mostly with fixed values and with fields of
 * the JTurboConnection it is built with, which it shares rather than owns. Every row-returning
 * query passes through callProcedure, which writes an exec statement with one placeholder per
 * argument, runs it through the connection and renames columns in place using one of the static
 * {server, JDBC} tables. keepColumns, used by getSchemas and getTableTypes, then works on the
 * JTurboResultSet that callProcedure returned, cutting its stored rows and every column array in
 * step. Methods with no procedure behind them throw the exception built by notSupported.
 */
package com.daltevik.jturbo.driver;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Information about the database behind a JTurboConnection. The plain answers come from the
 * connection's own fields (product name and version from the server's LOGINACK) or are those of
 * SQL Server 7. The methods that return rows
 * run the server's catalog procedures (sp_tables, sp_columns, ...) through the connection's own
 * prepared statements, with every name and pattern passed as a parameter, and hand back the
 * driver's result set with its columns renamed to the names JDBC gives. Where JDBC wants a column
 * the procedure lacks, or the procedure adds one, the procedure's columns are kept as they are;
 * getSchemas and getTableTypes keep only JDBC's columns, in JDBC's order.
 */
public class JTurboDatabaseMetaData implements DatabaseMetaData {
  /**
   * Set once by the constructor; every query runs through it and the server, user and version
   * answers are read from its fields.
   */
  JTurboConnection connection;

  /** The driver's name and version numbers are those the Driver gives. */
  private static final Driver DRIVER = new Driver();

  // {server name, JDBC name} pairs, one table per shape of result.
  private static final String[][] TABLE_NAMES = {
    {"TABLE_QUALIFIER", "TABLE_CAT"}, {"TABLE_OWNER", "TABLE_SCHEM"}};
  /**
   * getSchemas' catalog column is TABLE_CATALOG in JDBC, not TABLE_CAT, hence a table apart from
   * TABLE_NAMES.
   */
  private static final String[][] SCHEMA_NAMES = {
    {"TABLE_QUALIFIER", "TABLE_CATALOG"}, {"TABLE_OWNER", "TABLE_SCHEM"}};
  /**
   * Pairs such as PRECISION also appear in SPECIAL_NAMES; each table is searched on its own, so a
   * column is renamed only by the table its method passes.
   */
  private static final String[][] COLUMN_NAMES = {
    {"TABLE_QUALIFIER", "TABLE_CAT"}, {"TABLE_OWNER", "TABLE_SCHEM"}, {"PRECISION", "COLUMN_SIZE"},
    {"LENGTH", "BUFFER_LENGTH"}, {"SCALE", "DECIMAL_DIGITS"}, {"RADIX", "NUM_PREC_RADIX"}};
  /**
   * Covers both sides of sp_fkeys, so the one table serves imported, exported and cross-reference
   * keys.
   */
  private static final String[][] KEY_NAMES = {
    {"PKTABLE_QUALIFIER", "PKTABLE_CAT"}, {"PKTABLE_OWNER", "PKTABLE_SCHEM"},
    {"FKTABLE_QUALIFIER", "FKTABLE_CAT"}, {"FKTABLE_OWNER", "FKTABLE_SCHEM"}};
  private static final String[][] PROCEDURE_NAMES = {
    {"PROCEDURE_QUALIFIER", "PROCEDURE_CAT"}, {"PROCEDURE_OWNER", "PROCEDURE_SCHEM"}};
  /**
   * sp_datatype_info needs only this one rename; all its other columns come back under the
   * server's names.
   */
  private static final String[][] TYPE_NAMES = {{"MONEY", "FIXED_PREC_SCALE"}};
  /**
   * COLLATION's values pass through unchanged; only the column name becomes ASC_OR_DESC.
   */
  private static final String[][] INDEX_NAMES = {
    {"TABLE_QUALIFIER", "TABLE_CAT"}, {"TABLE_OWNER", "TABLE_SCHEM"},
    {"SEQ_IN_INDEX", "ORDINAL_POSITION"}, {"COLLATION", "ASC_OR_DESC"}};
  private static final String[][] SPECIAL_NAMES = {
    {"PRECISION", "COLUMN_SIZE"}, {"LENGTH", "BUFFER_LENGTH"}, {"SCALE", "DECIMAL_DIGITS"}};

  /**
   * Keeps a reference only; nothing is sent to the server until a row-returning method is called.
   */
  public JTurboDatabaseMetaData(JTurboConnection connection) throws SQLException {
    this.connection = connection;
  }

  /**
   * Runs "exec procedure ?, ?, ..." with one parameter per argument (a null argument is sent as a
   * VARCHAR NULL) and renames the columns of the result by the {server name, JDBC name} table.
   * Columns not in the table keep the name the server gave.
   */
  private ResultSet callProcedure(String procedure, String[][] names, String... args)
      throws SQLException {
    // With three arguments this builds "exec sp_pkeys ?, ?, ?"; with none, as for getTypeInfo,
    // just "exec sp_datatype_info". Only placeholders go into the text, so the arguments never
    // enter the SQL itself.
    StringBuffer sql = new StringBuffer("exec ").append(procedure);
    for (int i = 0; i < args.length; i++)
      sql.append(i == 0 ? " ?" : ", ?");
    PreparedStatement ps = connection.prepareStatement(sql.toString());
    for (int i = 0; i < args.length; i++) {
      // Parameters are positional, so each caller lists its arguments in the procedure's parameter
      // order, not JDBC's; a null argument is bound as an SQL NULL of type VARCHAR.
      if (args[i] == null)
        ps.setNull(i + 1, Types.VARCHAR);
      else
        ps.setString(i + 1, args[i]);
    }
    ResultSet rs = ps.executeQuery();
    // Renaming needs the driver's own result set; any other ResultSet, or one with no column
    // names, or a call with no table, is returned with the server's names.
    ColumnMetaData md = (rs instanceof JTurboResultSet) ? ((JTurboResultSet) rs).metaData : null;
    if (md != null && md.columnNames != null && names != null) {
      // Each column takes the first pair whose server name matches ignoring case, so "table_owner"
      // also becomes TABLE_SCHEM. The array is changed in place, so the returned result set itself
      // carries the new names.
      for (int c = 0; c < md.columnNames.length; c++)
        for (int n = 0; n < names.length; n++)
          if (names[n][0].equalsIgnoreCase(md.columnNames[c])) {
            md.columnNames[c] = names[n][1];
            break;
          }
    }
    return rs;
  }

  /** Keeps the given columns (0-based, in that order) of a result the driver holds whole. */
  private static ResultSet keepColumns(ResultSet rs, int... keep) {
    // Works only on a JTurboResultSet whose rows are held whole in one Vector, row after row,
    // columnNames.length values each; any other ResultSet fails the cast.
    JTurboResultSet r = (JTurboResultSet) rs;
    ColumnMetaData md = r.metaData;
    Vector rows = new Vector();
    // Walks the flat Vector one row at a time: with 5 columns and keep {1, 0}, two rows of 10
    // values give elements 1, 0, 6, 5. Every keep index must be below the column count.
    for (int i = 0; i < r.rows.size(); i += md.columnNames.length)
      for (int k = 0; k < keep.length; k++)
        rows.addElement(r.rows.elementAt(i + keep[k]));
    // The result set is changed in place and returned as the same object: rows first, then each
    // metadata array picked with the same indexes, so every array stays as long as keep and lined
    // up with the rows. Each of these arrays must be non-null.
    r.rows = rows;
    md.columnNames = (String[]) pick(md.columnNames, keep);
    md.columnTypes = (int[]) pick(md.columnTypes, keep);
    md.columnSubtypes = (int[]) pick(md.columnSubtypes, keep);
    md.columnFlags = (int[]) pick(md.columnFlags, keep);
    md.columnDisplaySizes = (int[]) pick(md.columnDisplaySizes, keep);
    md.columnScales = (int[]) pick(md.columnScales, keep);
    md.columnPrecisions = (int[]) pick(md.columnPrecisions, keep);
    return r;
  }

  private static Object pick(Object array, int[] keep) {
    // A new array of the same component type, so an int[] stays int[] and the casts in keepColumns
    // hold; {"A","B","C"} with keep {1, 0} gives {"B","A"}.
    Object out = Array.newInstance(array.getClass().getComponentType(), keep.length);
    for (int k = 0; k < keep.length; k++)
      Array.set(out, k, Array.get(array, keep[k]));
    return out;
  }

  private static SQLException notSupported(String method) {
    // Returned rather than thrown, so callers write throw notSupported(...) and the compiler sees
    // the method end there. The message reads "[JTurbo Driver]: getUDTs() not supported".
    return new SQLException("[JTurbo Driver]: " + method + "() not supported");
  }

  //
  // The connection, the server and the driver
  //***********************************************************

  public Connection getConnection() throws SQLException { return connection; }

  /** jdbc:jturbo://host[:port][/database], from the connection's host, port and catalog. */
  public String getURL() throws SQLException {
    StringBuffer url = new StringBuffer("jdbc:jturbo://").append(connection.host);
    if (connection.port > 0)
      url.append(':').append(connection.port);
    if (connection.catalog != null && connection.catalog.length() > 0)
      url.append('/').append(connection.catalog);
    return url.toString();
  }

  public String getUserName() throws SQLException { return connection.user; }
  public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }

  /** The program name the server sent in its LOGINACK. */
  public String getDatabaseProductName() throws SQLException { return connection.serverVersion; }

  /** major.minor.build from LOGINACK, written as SQL Server writes it (7.00.0623). */
  public String getDatabaseProductVersion() throws SQLException {
    // A minor below 10 gets a leading zero and the build is padded to four digits: 7, 0 and 623
    // give "7." + "0" + "0" + "." + "0623" = "7.00.0623". A build past 9999 just prints wider.
    return connection.serverMajorVersion + "." + (connection.serverMinorVersion < 10 ? "0" : "")
        + connection.serverMinorVersion + "." + String.format("%04d", connection.serverBuild);
  }

  public int getDatabaseMajorVersion() throws SQLException { return connection.serverMajorVersion; }
  public int getDatabaseMinorVersion() throws SQLException { return connection.serverMinorVersion; }
  public String getDriverName() throws SQLException { return Driver.PROGRAM_NAME; }
  /**
   * Both numbers come from the Driver instance, so this reads "2.0".
   */
  public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
  public int getDriverMajorVersion() { return DRIVER.getMajorVersion(); }
  public int getDriverMinorVersion() { return DRIVER.getMinorVersion(); }
  public int getJDBCMajorVersion() throws SQLException { return 4; }
  public int getJDBCMinorVersion() throws SQLException { return 0; }
  /**
   * sqlStateXOpen is DatabaseMetaData's constant for X/Open SQLSTATE codes.
   */
  public int getSQLStateType() throws SQLException { return sqlStateXOpen; }

  //
  // What SQL Server does and names
  //***********************************************************

  public boolean allProceduresAreCallable() throws SQLException { return true; }
  public boolean allTablesAreSelectable() throws SQLException { return true; }
  public boolean nullsAreSortedHigh() throws SQLException { return false; }
  /**
   * Only nullsAreSortedLow is true: nulls count as smaller than every other value, so they come
   * first ascending and last descending.
   */
  public boolean nullsAreSortedLow() throws SQLException { return true; }
  public boolean nullsAreSortedAtStart() throws SQLException { return false; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
  public boolean usesLocalFiles() throws SQLException { return false; }
  public boolean usesLocalFilePerTable() throws SQLException { return false; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
  /**
   * Identifiers keep the case they are written in, quoted or not, while both mixed-case support
   * answers are false.
   */
  public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
  public String getIdentifierQuoteString() throws SQLException { return "\""; }

  /** The Transact-SQL keywords that are not also SQL-92 keywords. */
  public String getSQLKeywords() throws SQLException {
    return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,"
        + "DBCC,DENY,DISK,DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,"
        + "HOLDLOCK,IDENTITY_INSERT,IDENTITYCOL,IF,INDEX,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,"
        + "OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,PERCENT,PLAN,PRINT,PROC,RAISERROR,READTEXT,"
        + "RECONFIGURE,REPLICATION,RESTORE,RETURN,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,SHUTDOWN,"
        + "STATISTICS,TEXTSIZE,TOP,TRAN,TRIGGER,TRUNCATE,TSEQUAL,UPDATETEXT,USE,WAITFOR,WHILE,WRITETEXT";
  }

  /** The {fn ...} names: the numeric ones are those EscapeFunctions translates. */
  public String getNumericFunctions() throws SQLException {
    return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,"
        + "RAND,ROUND,SIGN,SIN,SQRT,TAN";
  }

  public String getStringFunctions() throws SQLException {
    return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,"
        + "RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
  }

  public String getSystemFunctions() throws SQLException { return "DATABASE,IFNULL,USER"; }

  public String getTimeDateFunctions() throws SQLException {
    return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,"
        + "QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
  }

  /** The driver's marker: translateSql writes it and the '_' or '%' after it in a string as [_] or [%]. */
  public String getSearchStringEscape() throws SQLException { return "\u9264"; }
  /**
   * Characters beyond letters, digits and '_' that may appear in unquoted names.
   */
  public String getExtraNameCharacters() throws SQLException { return "$#@"; }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return true; }
  public boolean supportsColumnAliasing() throws SQLException { return true; }
  public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
  public boolean supportsConvert() throws SQLException { return true; }
  /**
   * True for any pair of types, without looking at them.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException { return true; }
  public boolean supportsTableCorrelationNames() throws SQLException { return true; }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
  public boolean supportsOrderByUnrelated() throws SQLException { return true; }
  public boolean supportsGroupBy() throws SQLException { return true; }
  public boolean supportsGroupByUnrelated() throws SQLException { return true; }
  public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
  public boolean supportsLikeEscapeClause() throws SQLException { return true; }
  public boolean supportsMultipleResultSets() throws SQLException { return true; }
  public boolean supportsMultipleTransactions() throws SQLException { return true; }
  public boolean supportsNonNullableColumns() throws SQLException { return true; }
  public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
  public boolean supportsANSI92FullSQL() throws SQLException { return false; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return true; }
  public boolean supportsOuterJoins() throws SQLException { return true; }
  public boolean supportsFullOuterJoins() throws SQLException { return true; }
  public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
  public String getSchemaTerm() throws SQLException { return "owner"; }
  public String getProcedureTerm() throws SQLException { return "stored procedure"; }
  public String getCatalogTerm() throws SQLException { return "database"; }
  public boolean isCatalogAtStart() throws SQLException { return true; }
  public String getCatalogSeparator() throws SQLException { return "."; }
  public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return true; }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return true; }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return true; }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return true; }
  public boolean supportsPositionedDelete() throws SQLException { return true; }
  public boolean supportsPositionedUpdate() throws SQLException { return true; }

  /** A query with FOR UPDATE runs through a server cursor (see translateSql). */
  public boolean supportsSelectForUpdate() throws SQLException { return true; }

  public boolean supportsStoredProcedures() throws SQLException { return true; }
  public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
  public boolean supportsSubqueriesInExists() throws SQLException { return true; }
  public boolean supportsSubqueriesInIns() throws SQLException { return true; }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
  public boolean supportsUnion() throws SQLException { return true; }
  public boolean supportsUnionAll() throws SQLException { return true; }
  /**
   * Cursors close at commit and at rollback, while statements stay open across both.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }

  //
  // SQL Server 7 limits (0: no limit, or none known)
  //***********************************************************

  public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
  public int getMaxCharLiteralLength() throws SQLException { return 0; }
  public int getMaxColumnNameLength() throws SQLException { return 128; }
  public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
  public int getMaxColumnsInIndex() throws SQLException { return 16; }
  public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
  public int getMaxColumnsInSelect() throws SQLException { return 4096; }
  public int getMaxColumnsInTable() throws SQLException { return 1024; }
  public int getMaxConnections() throws SQLException { return 32767; }
  public int getMaxCursorNameLength() throws SQLException { return 128; }
  public int getMaxIndexLength() throws SQLException { return 900; }
  public int getMaxSchemaNameLength() throws SQLException { return 128; }
  public int getMaxProcedureNameLength() throws SQLException { return 128; }
  public int getMaxCatalogNameLength() throws SQLException { return 128; }
  public int getMaxRowSize() throws SQLException { return 8060; }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
  public int getMaxStatementLength() throws SQLException { return 0; }
  public int getMaxStatements() throws SQLException { return 0; }
  public int getMaxTableNameLength() throws SQLException { return 128; }
  public int getMaxTablesInSelect() throws SQLException { return 256; }
  public int getMaxUserNameLength() throws SQLException { return 128; }

  //
  // Transactions, result sets, statements
  //***********************************************************

  public int getDefaultTransactionIsolation() throws SQLException {
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  public boolean supportsTransactions() throws SQLException { return true; }

  /** The four JDBC levels; TRANSACTION_NONE is not one of them. */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED
        || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }

  public boolean supportsResultSetType(int type) throws SQLException {
    // All three result set types are claimed; any other int is false.
    return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
        || type == ResultSet.TYPE_SCROLL_SENSITIVE;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    // Any of those types with either concurrency, so every valid pair is accepted.
    return supportsResultSetType(type)
        && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
  }

  /** A sensitive (keyset) cursor sees changes to its rows; inserts by others are not seen. */
  public boolean ownUpdatesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean ownDeletesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean ownInsertsAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean othersUpdatesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean othersDeletesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  /**
   * Inserts by others are not seen whatever the type, and no type reports changed, deleted or
   * inserted rows.
   */
  public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
  public boolean updatesAreDetected(int type) throws SQLException { return false; }
  public boolean deletesAreDetected(int type) throws SQLException { return false; }
  public boolean insertsAreDetected(int type) throws SQLException { return false; }
  public boolean supportsBatchUpdates() throws SQLException { return true; }

  // The driver has no savepoints, named parameters, generated keys or holdability settings.
  public boolean supportsSavepoints() throws SQLException { return false; }
  public boolean supportsNamedParameters() throws SQLException { return false; }
  /**
   * Several results per statement are supported, but only one at a time is open.
   */
  public boolean supportsMultipleOpenResults() throws SQLException { return false; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
  public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    // Only closing at commit is supported, matching getResultSetHoldability.
    return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }
  public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public boolean locatorsUpdateCopy() throws SQLException { return false; }
  public boolean supportsStatementPooling() throws SQLException { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

  //
  // Rows from the server's catalog procedures
  //***********************************************************

  /**
   * sp_tables. The types go to @table_type as one string, each quoted: 'TABLE','VIEW'. A null
   * array leaves the types unnamed (NULL), which asks for every type.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
      String[] types) throws SQLException {
    // typeList stays null for a null array, which is bound as NULL; an empty array gives an empty
    // string instead. Each quote inside a type is doubled: {"TABLE", "O'X"} gives 'TABLE','O''X'.
    // A null element throws NullPointerException.
    String typeList = null;
    if (types != null) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < types.length; i++) {
        if (i > 0)
          sb.append(',');
        sb.append('\'').append(types[i].replace("'", "''")).append('\'');
      }
      typeList = sb.toString();
    }
    // sp_tables takes name, owner, qualifier and type in that order, so the JDBC arguments go in
    // reverse with the types last.
    return callProcedure("sp_tables", TABLE_NAMES, tableNamePattern, schemaPattern, catalog, typeList);
  }

  /** sp_tables' ODBC case: qualifier '%' and the rest '' lists the databases. */
  public ResultSet getCatalogs() throws SQLException {
    // Positional order is name, owner, qualifier, type, so "%" lands in the qualifier.
    return callProcedure("sp_tables", TABLE_NAMES, "", "", "%", "");
  }

  /** sp_tables' ODBC case: owner '%' and the rest '' lists the owners. */
  public ResultSet getSchemas() throws SQLException {
    // The result starts with qualifier then owner; keep {1, 0} gives TABLE_SCHEM then
    // TABLE_CATALOG and drops the rest.
    return keepColumns(callProcedure("sp_tables", SCHEMA_NAMES, "", "%", "", ""), 1, 0);
  }

  /**
   * The owner list cannot be narrowed by sp_tables, so only a null catalog and a null or "%"
   * pattern are served (as getSchemas()).
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    // Any other catalog or pattern throws rather than return rows the filter would not have
    // matched.
    if (catalog == null && (schemaPattern == null || schemaPattern.equals("%")))
      return getSchemas();
    throw notSupported("getSchemas");
  }

  /** sp_tables' ODBC case: type '%' and the rest '' lists the table types. */
  public ResultSet getTableTypes() throws SQLException {
    // Index 3 is the fourth column, the type, and is the only one kept.
    return keepColumns(callProcedure("sp_tables", TABLE_NAMES, "", "", "", "%"), 3);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
    // Same positional order as sp_tables: table, owner, qualifier, then the column pattern.
    return callProcedure("sp_columns", COLUMN_NAMES, tableNamePattern, schemaPattern, catalog, columnNamePattern);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return callProcedure("sp_pkeys", TABLE_NAMES, table, schema, catalog);
  }

  /** sp_fkeys with the foreign key side given: the keys this table imports. */
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    // The three nulls leave the primary key side open; table, schema and catalog fill the foreign
    // key side.
    return callProcedure("sp_fkeys", KEY_NAMES, null, null, null, table, schema, catalog);
  }

  /** sp_fkeys with the primary key side given: the keys that refer to this table. */
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    // The mirror of getImportedKeys: the table fills the primary key side and the three nulls
    // leave the foreign key side open.
    return callProcedure("sp_fkeys", KEY_NAMES, table, schema, catalog, null, null, null);
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    // Both sides given, parent first, each as table, owner, qualifier.
    return callProcedure("sp_fkeys", KEY_NAMES, parentTable, parentSchema, parentCatalog,
        foreignTable, foreignSchema, foreignCatalog);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws SQLException {
    // Procedure name, owner, qualifier, in the order sp_stored_procedures takes them.
    return callProcedure("sp_stored_procedures", PROCEDURE_NAMES, procedureNamePattern, schemaPattern, catalog);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
      String columnNamePattern) throws SQLException {
    // Same order plus the column pattern last; PROCEDURE_NAMES renames only the qualifier and
    // owner columns.
    return callProcedure("sp_sproc_columns", PROCEDURE_NAMES, procedureNamePattern, schemaPattern, catalog,
        columnNamePattern);
  }

  public ResultSet getTypeInfo() throws SQLException {
    // No arguments, so no placeholders: the statement is just the procedure name.
    return callProcedure("sp_datatype_info", TYPE_NAMES);
  }

  /** sp_statistics: @is_unique 'Y' for unique only, @accuracy 'Q' (quick) when approximate. */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
      boolean approximate) throws SQLException {
    // '%' as the index name matches every index; unique false sends 'N' and approximate false
    // sends 'E'.
    return callProcedure("sp_statistics", INDEX_NAMES, table, schema, catalog, "%",
        unique ? "Y" : "N", approximate ? "Q" : "E");
  }

  /**
   * sp_special_columns with @col_type 'R'. Scope bestRowTemporary is the current row ('C'), the
   * others the transaction ('T'); nullable asks for columns that can be null too ('U').
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
      boolean nullable) throws SQLException {
    // For example, scope bestRowSession sends 'T', and nullable false sends 'O'.
    return callProcedure("sp_special_columns", SPECIAL_NAMES, table, schema, catalog, "R",
        scope == bestRowTemporary ? "C" : "T", nullable ? "U" : "O");
  }

  /** sp_special_columns with @col_type 'V': the columns the server updates itself (timestamp). */
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    // Scope and nullability are fixed at 'T' and 'U' here, as getVersionColumns has no such
    // arguments.
    return callProcedure("sp_special_columns", SPECIAL_NAMES, table, schema, catalog, "V", "T", "U");
  }

  //
  // What the server has no catalog procedure for
  //***********************************************************

  public ResultSet getColumnPrivileges(String catalog, String schema, String table,
      String columnNamePattern) throws SQLException {
    // Each method from here on throws the notSupported exception without contacting the server,
    // whatever its arguments.
    throw notSupported("getColumnPrivileges");
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    throw notSupported("getTablePrivileges");
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
      throws SQLException {
    throw notSupported("getUDTs");
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
      throws SQLException {
    throw notSupported("getSuperTypes");
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    throw notSupported("getSuperTables");
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
      String attributeNamePattern) throws SQLException {
    throw notSupported("getAttributes");
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported("getRowIdLifetime"); }
  public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
      throws SQLException {
    throw notSupported("getFunctions");
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
      String columnNamePattern) throws SQLException {
    throw notSupported("getFunctionColumns");
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
    throw notSupported("getPseudoColumns");
  }

  //
  // Wrapper
  //***********************************************************

  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only types this object already is can be unwrapped, and the result is this object itself;
    // any other type throws.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw notSupported("unwrap");
  }
}
