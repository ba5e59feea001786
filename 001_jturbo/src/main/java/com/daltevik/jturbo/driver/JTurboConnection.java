package com.daltevik.jturbo.driver;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;

public class JTurboConnection
    implements Connection, TdsEventListener {
  String host;
  short port;
  String options;
  public String catalog;
  String user;
  String password;
  String progName;
  String workstationId;
  public int packetSize;
  public String encoding;
  public String language;
  String clientName;
  byte optionFlagsA, optionFlagsB;
  SQLWarning warnings;
  boolean readOnly;
  com.daltevik.jturbo.tds.TdsSession tds;
  Vector sessions;
  TdsDatabaseMetaData metaData;
  Vector statements;
  int transactionDepth;
  int pendingCount, retryCount;
  boolean autoCommit;
  int isolationLevel;
  boolean closed;
  int maxConnections;
  static int openConnections = 0;

  boolean useCursor;
  boolean hasParameters;
  String serverProductName;
  int serverMajorVersion, serverMinorVersion, serverBuild;
  public Properties props;
  public boolean unicodeStrings;
  public boolean sql70Mode;
  public boolean usePlatformEncoding;
  public int protocolVersion;

  public JTurboConnection(String host, short port, String catalog, String user, String password,
                     String progName, String wsid, String slot, String language,
                     String clientName, byte optionFlagsA, byte optionFlagsB,
                     String licKey, boolean useCursor, Properties props) throws
      SQLException, com.daltevik.jturbo.tds.PacketException {
    this.host=null;
    this.port=-1;
    this.options=null;
    this.catalog=null;
    this.user=null;
    this.password=null;
    this.progName=null;
    this.workstationId=null;
    this.packetSize=512;
    this.encoding=null;
    this.language="us_english";
    this.clientName=null;
    this.optionFlagsA=0;
    this.optionFlagsB=0;
    this.warnings=null;
    this.readOnly=false;
    this.tds=null;
    this.sessions=null;
    this.metaData=null;
    this.statements=null;
    this.transactionDepth=0;
    this.pendingCount=0;
    this.retryCount=0;
    this.autoCommit=true;
    this.isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
    this.closed=false;
    this.maxConnections = -1;
    this.useCursor=false;     
    this.unicodeStrings=false;
    this.usePlatformEncoding=false;
    this.protocolVersion=1;

    this.host = host;
    this.port = port;
    this.catalog = catalog;
    this.user = user;
    this.password = password;
    this.progName = progName;
    this.encoding = null;
    this.language = language;
    this.workstationId = wsid;
    this.clientName = clientName;
    this.optionFlagsA = optionFlagsA;
    this.optionFlagsB = optionFlagsB;
    this.useCursor=useCursor;
    this.props=props;

    // Any value other than "true", ignoring case, leaves sql70 mode off.
    String sql70ModeStr = props.getProperty("sql70", "false");
    sql70Mode=Boolean.valueOf(sql70ModeStr).booleanValue();

    if ( sql70Mode ) {
      unicodeStrings=true;
      protocolVersion=2;
    }

    if ( statements==null )
      statements = new Vector(2);

    try { maxConnections = parseLicenseKey(licKey); }
    catch ( Exception e ) { throw (e instanceof SQLException)?
      new SQLException("® Acme Software Ltd. : " +
                       e.getMessage()) :
      new SQLException("® Acme Software Ltd. License Key is corrupted");
    }

    // Unicode strings are sent without a charset, so the platform encoding is turned off.
    // Otherwise the JVM file.encoding is used, and Cp850 is used if that cannot be read.
    if ( unicodeStrings ) {
      usePlatformEncoding = false;
    }
    else if ( encoding==null ) {
      usePlatformEncoding = true;
      try {
        encoding = System.getProperty("file.encoding", "Cp850");
      }
      catch ( Exception e ) { encoding = "Cp850"; }
    }

    try {
      com.daltevik.jturbo.tds.TdsLogin ln = new com.daltevik.jturbo.tds.TdsLogin(this,
          this.host, 1, port, this.catalog, user,
          this.password, progName, wsid,
          encoding, language, clientName, optionFlagsA,
          optionFlagsB, buildSessionSetup(), props);
      tds = new com.daltevik.jturbo.tds.TdsSession(ln);

      serverProductName = ln.serverProductName;
      serverMajorVersion = ln.serverMajorVersion;
      serverMinorVersion = ln.serverMinorVersion;
      serverBuild = ln.serverBuild;

      JTurboStatement stmt = (JTurboStatement) createStatement();
      // The text size is raised to the int maximum so that long text columns are not cut short by
      // the server default.
      stmt.executeUpdate("SET QUOTED_IDENTIFIER, ANSI_NULL_DFLT_ON ON " +
                         "set textsize 2147483647");

      // Open sessions are counted only below this limit; at or above it no server-side count is
      // made.
      if ( maxConnections<1350 ) {
        CursorResultSet res= (CursorResultSet)
           stmt.executeQuery("select count(*) from master.dbo.sysprocesses where "+
                          "program_name = \'JTurbo Enterprise Driver\'");
        res.next();
        long cnt = (long)res.getInt(1);

        // The count includes sessions on the whole server that carry this program name, not only
        // those opened by this JVM.
        if ( maxConnections<cnt ) {
          throw new SQLException("® Acme Software Ltd. You are licensed for only "+ maxConnections +" Connections."); 
        }
      }
      stmt.close();

    }
    catch (java.net.UnknownHostException ex) {
      throw new SQLException("Unknown host");
    }
    catch (java.io.IOException ex) {
      throw new SQLException("Network error in connection- " + ex.getMessage());
    }

  } // !JTurboConnection

  /**
   * Drops at most two hyphens from a date or timestamp literal, then shortens the result. For
   * example, "2001-02-03" becomes "20010203".
   */
  static String normalizeTimestamp(String ts) {

    ts = ts.trim();
    // Without a hyphen the trimmed text is returned unchanged, with no length limit.
    int hyphen = ts.indexOf('-');
    if (hyphen < 0) {
      return ts;
    }

    StringBuffer newTS = new StringBuffer(ts.length());
    newTS.append(ts.substring(0, hyphen++));
    int hyphen2 = ts.indexOf('-', hyphen);
    if (hyphen2 < 0) {
      newTS.append(ts.substring(hyphen));
    }
    else {
      newTS.append(ts.substring(hyphen, hyphen2++));
      newTS.append(ts.substring(hyphen2));
    }

    char c0 = newTS.charAt(0);
    // For a quoted literal, anything longer than 23 characters is cut to 22, and the opening quote
    // is appended again as the closing quote.
    if (c0 == '\'' || c0 == '\"') {
      if (newTS.length() > 23) {
        newTS.setLength(22);
        newTS.append(c0);
      }
      return newTS.toString();
    }

    // An unquoted literal is cut to 21 characters.
    if (newTS.length() > 21) {
      newTS.setLength(21);
    }

    return newTS.toString();
  }

  public void clearWarnings() throws SQLException {
    warnings = null;
  }

  public void close() throws SQLException {
    boolean flag = false;
    JTurboStatement stmt;
    // The statements are closed in list order; the transport is released only after all of them.
    for (int i = 0; !flag;) {
     if ( i >= statements.size() )  flag = true;
     else {
      stmt = (JTurboStatement) statements.elementAt(i);
      stmt.close();
      stmt = null;
      ++i;
    }
   }

   tds.transport.release();
   closed = true;
   // The static counter is not synchronized and is lowered on every call, including a repeated
   // close.
   JTurboConnection.openConnections--;
 }

  public synchronized void commit() throws SQLException {
    if ( closed )
      throw new SQLException("[JTurbo Driver]: Cannot perform commit() operation on closed connection!");

    // In autocommit mode the server commits each statement itself, so there is nothing to end
    // here.
    if ( autoCommit )
      return;

    try {
      JTurboStatement stmt = (JTurboStatement) createStatement();
      // The commit starts a new transaction in the same batch, so in manual mode a transaction is
      // always open after the call.
      String sql = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
      DriverManager.println( sql );
      stmt.execute( sql );
    }
    catch ( Throwable t ) {
      throw Driver.wrap( t );
    }
  }

  /**
   * When committing, the server commit is sent only when the nesting depth drops to zero, and
   * autocommit is then switched back on. A rollback always goes to the server and resets the depth
   * to zero.
   */
  private synchronized void completeTransaction(boolean commit) throws
      SQLException {
    SQLException ex = null;
    try {
      if (commit) {
        String sql = "IF @@TRANCOUNT > 0 COMMIT TRAN ";
        if (tds.active) {
        }
        transactionDepth--;
        if (transactionDepth == 0) {
          JTurboStatement stmt = (JTurboStatement) createStatement();
          stmt.executeUpdate("COMMIT TRANSACTION");
          stmt.close();
        }
        setAutoCommit(true);
      }
      else {
        String sql = "IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
        if (tds.active) {
        }
        JTurboStatement stmt = (JTurboStatement) createStatement();
        stmt.executeUpdate("ROLLBACK TRANSACTION");
        transactionDepth = 0;
      }
    }
    catch (SQLException sql) {
      ex = sql;
    }
    if (ex != null) {
      throw ex;
    }
  }

  public Statement createStatement() throws SQLException {
    JTurboStatement stmt;

    // A reusable transport means the old session is given up. A new login is made with the current
    // settings, and buildSessionSetup() reapplies isolation level and autocommit mode.
    if (tds.transport.isReusable()) {
      try {
        // The transport and session are dropped before the new login, so if the login fails, tds
        // is left null and later calls on this connection fail.
        tds.transport = null;
        tds = null;
        com.daltevik.jturbo.tds.TdsLogin ln = new com.daltevik.jturbo.tds.TdsLogin(this,
                                                        this.host,
                                                        1, this.port,
                                                        this.catalog,
                                                        this.user,
                                                        this.password,
                                                        this.progName,
                                                        this.workstationId,
                                                        this.encoding,
                                                        this.language,
                                                        this.clientName,
                                                        this.optionFlagsA,
                                                        this.optionFlagsB,
                                                        buildSessionSetup(),
                                                        props);
        tds = new com.daltevik.jturbo.tds.TdsSession(ln);
        // This recursive call returns on the new session, because the fresh transport is expected
        // not to report itself as reusable; otherwise it would log in again without end.
        JTurboStatement stmt1 = (JTurboStatement) createStatement();
        stmt1.executeUpdate("set textsize 2147483647");
        stmt1.close();
      }
      catch (java.net.UnknownHostException ex) {
        throw new SQLException("Unknown host");
      }
      catch (java.io.IOException ex) {
        throw new SQLException("Network error in connection- " + ex.getMessage());
      }
      catch ( com.daltevik.jturbo.tds.PacketException e ) { throw new SQLException("TdsException " + e.getMessage()); }
    }
    stmt = new JTurboStatement(this, tds);
    return stmt;
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency)
      throws SQLException {
    JTurboStatement stmt =  (JTurboStatement) createStatement();
    stmt.resultSetType = resultSetType;
    stmt.resultSetConcurrency = resultSetConcurrency;
    return stmt;
  }

  /**
   * Decodes the license key and returns the number of permitted connections.
   * Evaluation keys are checked against the current date.
   */
  public int parseLicenseKey(String key) throws Exception {
    String expiredMessage = "Evaluation Time Expired. Thanks for using JTURBO. Please contact sales@vendor.example for non-expirable version.";
    try {
      StringTokenizer tokenizer = new StringTokenizer(key, "-");
      String part1 = null;
      String part2 = null;
      String part3 = null;
      String part4 = null;
      String part5 = null;
      // The key must hold a multiple of five hyphen-separated tokens; a shorter key makes
      // nextToken() throw NoSuchElementException. When there are more, only the last five are
      // kept.
      while ( tokenizer.hasMoreTokens() ) {
        part1 = tokenizer.nextToken();
        part2 = tokenizer.nextToken();
        part3 = tokenizer.nextToken();
        part4 = tokenizer.nextToken();
        part5 = tokenizer.nextToken();
      }

      StringBuffer digits = new StringBuffer();
      // A part shorter than the indexed position throws StringIndexOutOfBoundsException, and
      // non-digits make parseLong throw; the constructor turns either into a "corrupted"
      // SQLException.
      digits.append(part1.charAt(4)).append(part2).append(part3.charAt(2)).append(part3.charAt(3))
          .append(part4.charAt(0)).append(part4.charAt(1)).append(part4.charAt(2));
      long encoded = Long.parseLong(digits.toString());
      int scale = Integer.parseInt(String.valueOf(part5.charAt(0)));
      String divisor = "1";

      // Keys ending in 'A' or with '3' before the last character do not expire
      if ( key.charAt(key.length() - 1) != 'A' && key.charAt(key.length() - 2) != '3' ) {
        int expiryYear = Integer.parseInt("" + part1.charAt(0) + part1.charAt(1) + part1.charAt(2));
        int expiryMonth = Integer.parseInt("" + part3.charAt(0) + part3.charAt(1));
        String dayDigits = "";
        for ( int i = 3; i < part4.length(); i++ ) {
          dayDigits = dayDigits + part4.charAt(i);
        }
        // The day digits are shifted right by two, so the stored value is four times the day plus
        // a remainder of up to 3.
        int expiryDay = Integer.parseInt(dayDigits) >> 2;
        Date now = new Date();
        // Date.getYear() counts from 1900 and getMonth() from 0, so the year and month read from
        // the key are compared on those same scales.
        if ( now.getYear() > expiryYear ) {
          throw new SQLException(expiredMessage);
        }
        if ( now.getYear() == expiryYear ) {
          if ( now.getMonth() > expiryMonth ) {
            throw new SQLException(expiredMessage);
          }
          if ( now.getMonth() == expiryMonth && now.getDate() > expiryDay ) {
            throw new SQLException(expiredMessage);
          }
        }
      }

      // The divisor is 10 raised to the first digit of the fifth part. For example, scale 3 gives
      // "1000".
      for ( int i = 0; i < scale; i++ ) {
        divisor = divisor + "0";
      }
      encoded /= Long.parseLong(divisor);
      // The cast binds before the shift, so the long quotient is narrowed to int first and then
      // shifted right by 20 bits.
      return (int) encoded >> 20;
    }
    catch ( Exception e ) {
      throw e;
    }
  }

  /**
   * Returns the index of the last session that is not active, or -1.
   */
  private int lastInactiveSession() {
    int i = sessions.size() - 1;
    // The scan runs from the end of the list and stops at the first session that is not active.
    while ( i >= 0 && ((com.daltevik.jturbo.tds.TdsSession) sessions.elementAt(i)).active ) {
      i--;
    }
    return i;
  }

  public boolean getAutoCommit() throws SQLException {
    return autoCommit;
  }

  public String getCatalog() throws SQLException {
    return catalog;
  }

  /**
   * Serialize String into wire format: two bytes per character, low byte
   * first, for unicode strings, otherwise the connection encoding.
   */
  byte[] toWireBytes(String sql) {
    byte[] bytes = null;

    // In unicode mode each char becomes two bytes, low byte first. For example, 'A' (0x0041)
    // becomes 0x41, 0x00.
    if ( unicodeStrings ) {
      int idx = 0;
      int len = sql.length();
      bytes = new byte[len*2];
      for ( int i = 0; i<len; ++i ) {
        char ch =sql.charAt(i);
        bytes[idx++] = (byte) ( ch & 0xFF );
        bytes[idx++] = (byte) ( (ch>>8) & 0xFF );
      }
    } else {
      try {
        // The named encoding is tried only when the platform encoding is in use. A failure falls
        // through to the deprecated getBytes, which keeps just the low eight bits of each char.
        if ( usePlatformEncoding )
          bytes = sql.getBytes( encoding );
      }
      catch ( Throwable t ) { bytes = null; }

      // Fall back to the default conversion if the encoding could not be used
      if ( bytes==null ) {
        bytes = new byte[ sql.length() ];
        sql.getBytes( 0, bytes.length, bytes, 0 );
      }
    }

    return bytes;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    // The metadata object is created lazily and then shared for the life of the connection.
    if (metaData == null) {
      metaData = new TdsDatabaseMetaData(this);
    }
    return metaData;
  }

  public int getTransactionIsolation() throws SQLException {
    return isolationLevel;
  }

  public Map getTypeMap() throws SQLException {
    throw new SQLException("[JTurbo Driver]: getTypeMap() not supported");
  }

  public String getOptions() {
    return options;
  }

  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public boolean isReadOnly() throws SQLException {
    return readOnly;
  }

  /**
   * Remove a closed statement from the internal usage list.
   *
   * @param statement The Statement to remove.
   * @exception com.daltevik.jturbo.tds.PacketException Thrown if the statement
   * was not previously registered.
   */
  public void unregisterStatement(Statement statement)
      throws com.daltevik.jturbo.tds.PacketException {
    // Removing an unknown or already removed statement throws, so a second unregister fails.
    if (!statements.removeElement(statement))
    {
      throw new com.daltevik.jturbo.tds.PacketException(
          "Statement was not known by the connection");
    }
  }

  /**
   * Convert ODBC style escape sequences into server specific SQL.
   *
   * @param sql The SQL statement to translate.
   * @return The translated SQL statement as a <code>String</code>.
   */
  public String nativeSQL(String sql) throws SQLException {
    // The flag is reset on every call, so it describes only the most recently translated SQL.
    hasParameters = false;

    if (sql.indexOf('{') < 0) {
      return sql;
    }

    char[] c = new char[sql.length()];

    sql.getChars(0, sql.length(), c, 0);

    StringBuffer s = new StringBuffer(sql.length());
    boolean scanForQuotes = false;
    boolean bracketFound = false;
    char quote = '\"';
    for (int i = 0; i < c.length; i++) {
      switch (c[i]) {
        case '\'':
        case '\"':
          // Quote tracking lets braces inside string literals pass through unchanged. A doubled
          // quote closes and reopens the literal, which has the same effect.
          if (!scanForQuotes) {
            scanForQuotes = true;
            quote = c[i];
          }
          else if (quote == c[i]) {
            scanForQuotes = false;
          }
          s.append(c[i]);
          break;
        case '{':
          // Proceed to interpet constructs only if outside of a quoted string.
          if (!scanForQuotes) {
            bracketFound = true;
            // Blanks after the brace are skipped, and everything up to the first ASCII letter
            // becomes the prefix, such as "?=".
            for (i = i + 1; i < c.length && c[i] == ' '; i++) {
            }

            // Text before the keyword, e.g. "?=" in "{?= call ...}"
            StringBuffer prefix = new StringBuffer();
            for (; i < c.length && !('a' <= c[i] && c[i] <= 'z' || 'A' <= c[i] &&
                 c[i] <= 'Z'); i++) {
              prefix.append(c[i]);
            }

            StringBuffer typeB = new StringBuffer();
            for (; i < c.length && ('a' <= c[i] && c[i] <= 'z' || 'A' <= c[i] &&
                 c[i] <= 'Z'); i++) {
              typeB.append(Character.toLowerCase(c[i]));
            }
            String type = new String(typeB);

            // The data runs to the next closing brace. Without one, it runs to the end of the SQL,
            // and the loop's i++ steps past the brace.
            int typeEnd = sql.indexOf('}', i);
            if (typeEnd < 0) {
              typeEnd = sql.length();
            }
            String data = sql.substring(i, typeEnd);
            // The closing brace itself is never copied to the output.
            i += data.length();

            if (type.equals("d") || type.equals("t") || type.equals("ts")) {
              s.append(normalizeTimestamp(data));
            }
            else if (type.equals("call")) {
              for (int j = 0; j < prefix.length(); j++) {
                if (prefix.charAt(j) == '?') {
                  hasParameters = true;
                }
              }

              // The leading 1 or 0 tells the callable statement whether a return-value parameter
              // was present.
              if ( hasParameters )
                s.append("1 execute ");
              else
                s.append("0 execute ");

              s.append(prefix);

              // Parentheses become blanks, so "{call p(?,?)}" turns into "0 execute p ?,? ".
              data = data.replace('(', ' ').replace(')', ' ');
              s.append(data);
              s.append(' ');
            }
            else if (type.equals("escape")) {
              s.append(" escape ");
              s.append(data);
            }
            else if (type.equals("fn")) {
              s.append(EscapeFunctions.translate(data));
            }
            else if (type.length() == 0) {
              s.append(data);
            }
            else {
              // Unknown keywords are rejected rather than passed to the server.
              throw new SQLException(
                  "[TDS Driver]Unknown escape sequence \'{ " + type + data +
                  "}\'");
            }
          } // Copy verbatim if within a quoted string
          else {
            s.append(c[i]);
          }
          break;
        default:
          // Neither a quote nor the start of a bracket. Just copy
          // the next character.
          s.append(c[i]);
      }
    }

    // Check to see if we encountered an escape sequence
    if (bracketFound) {
      return s.toString();
    }
    else {
      return sql;
    }
  }

  /**
   * Return a default CallableStatement instance with the statement set to the passed
   * String
   *
   * @param sql    The SQL statement to prepare
   *
   * @return       The prepared statement as a CallableStatement
   * @exception    SQLException
   */
  public CallableStatement prepareCall(String sql) throws SQLException {
    Parameter[] typeLists = new Parameter[0];
    TdsCallableStatement cs;

    // This is the same reconnect-on-reusable-transport step as in createStatement(); escapes are
    // translated only after the new session exists.
    if (!tds.transport.isReusable()) {
      sql = nativeSQL(sql);

      cs = new TdsCallableStatement(this, tds, sql, typeLists);
    }
    else {
      try {
        tds.transport = null;
        tds = null;
        com.daltevik.jturbo.tds.TdsLogin ln = new com.daltevik.jturbo.tds.TdsLogin(this,
                                                        this.host,
                                                        1, this.port,
                                                        this.catalog,
                                                        this.user,
                                                        this.password,
                                                        this.progName,
                                                        this.workstationId,
                                                        this.encoding,
                                                        this.language,
                                                        this.clientName,
                                                        this.optionFlagsA,
                                                        this.optionFlagsB,
                                                        buildSessionSetup(),
                                                        props);
        tds = new com.daltevik.jturbo.tds.TdsSession(ln);
        JTurboStatement stmt = (JTurboStatement) createStatement();
        stmt.executeUpdate("set textsize 2147483647");
        stmt.close();
      }
      catch (java.net.UnknownHostException ex) {
        throw new SQLException("Unknown host");
      }
      catch (java.io.IOException ex) {
        throw new SQLException("Network error in connection- " + ex.getMessage());
      }
      catch ( com.daltevik.jturbo.tds.PacketException e ) { throw new SQLException("TdsException " + e.getMessage()); }
      String callSql = nativeSQL(sql);
      cs =  new TdsCallableStatement(this, tds, callSql, typeLists);
    }
    return cs;
  }

  /**
   * Return a default CallableStatement instance with the statement set to the passed
   * String
   *
   * @param sql    The SQL statement to prepare
   * @return       The prepared statement as a CallableStatement
   * @exception    SQLException
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws
      SQLException {
    Parameter[] typeLists = new Parameter[0];
    TdsCallableStatement stmt;

    if (!tds.transport.isReusable()) {
      sql = nativeSQL(sql);

      stmt = new TdsCallableStatement(this, tds, sql, typeLists);

      stmt.resultSetType = resultSetType;
      stmt.resultSetConcurrency = resultSetConcurrency;
    }
    else {
      try {
        tds.transport = null;
        tds = null;
        com.daltevik.jturbo.tds.TdsLogin ln = new com.daltevik.jturbo.tds.TdsLogin(this,
                                                        this.host,
                                                        1, this.port,
                                                        this.catalog,
                                                        this.user,
                                                        this.password,
                                                        this.progName,
                                                        this.workstationId,
                                                        this.encoding,
                                                        this.language,
                                                        this.clientName,
                                                        this.optionFlagsA,
                                                        this.optionFlagsB,
                                                        buildSessionSetup(),
                                                        props);
        tds = new com.daltevik.jturbo.tds.TdsSession(ln);
        JTurboStatement stmt1 = (JTurboStatement) createStatement();
        stmt1.executeUpdate("set textsize 2147483647");
        stmt1.close();
      }
      catch (java.net.UnknownHostException ex) {
        throw new SQLException("Unknown host");
      }
      catch (java.io.IOException ex) {
        throw new SQLException("Network error in connection- " + ex.getMessage());
      }
      catch ( com.daltevik.jturbo.tds.PacketException e ) { throw new SQLException("TdsException " + e.getMessage()); }
      String callSql = nativeSQL(sql);
      stmt =  new TdsCallableStatement(this, tds, callSql, typeLists);
      stmt.resultSetType = resultSetType;
      stmt.resultSetConcurrency = resultSetConcurrency;
    }

    return stmt;
  }

  /**
   * Return a default parepared Statement instance with the statement set to the passed
   * String
   *
   * @param sql    The SQL statement to prepare
   *
   * @return       The prepared statement as a PreparedStatement
   * @exception    SQLException
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    // Prepared statements are created on the current session as it stands, without the reconnect
    // check that createStatement() makes.
    return new TdsPreparedStatement(this, tds, sql, useCursor);
  }

  /**
   * Return a default parepared Statement instance with the statement set to the passed
   * String
   *
   * @param sql    The SQL statement to prepare
   * @param resultSetType  A result set type; one of 
   *			 <code>ResultSet.TYPE_FORWARD_ONLY</code>, 
   *                     <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or 
   *                     <code>ResultSet.TYPE_SCROLL_SENSITIVE</code> 
   * @param resultSetConcurrency  A concurrency; one of
    *			 <code>ResultSet.CONCUR_READ_ONLY</code> or <code>ResultSet.CONCUR_UPDATABLE</code>
   *
   * @return       The prepared statement as a PreparedStatement
   * @exception    SQLException
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws
      SQLException {
    JTurboStatement pstmt = new TdsPreparedStatement(this, tds, sql, useCursor);

    pstmt.resultSetType        = resultSetType;
    pstmt.resultSetConcurrency = resultSetConcurrency;

    return (TdsPreparedStatement) pstmt;
  }

  public void onTdsEvent(com.daltevik.jturbo.tds.TdsLogin message)
      throws com.daltevik.jturbo.tds.PacketException {
  }

  public synchronized void rollback() throws SQLException {
    if ( closed )
      throw new SQLException("[JTurbo Driver]: Cannot perform rollback() operation on closed connection!");

    if ( autoCommit )
      return;

    try {
      JTurboStatement stmt = (JTurboStatement) createStatement();
      // Like commit(), the rollback reopens a transaction at once, so manual mode never runs
      // without one.
      String sql = "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN";
      DriverManager.println( sql );
      stmt.execute( sql );
    }
    catch ( Throwable t ) {
      throw Driver.wrap( t );
    }
  }

  public synchronized void setAutoCommit(boolean autoCommit) throws
      SQLException {
    try {

    JTurboStatement stmt = (JTurboStatement) createStatement();
    // A statement is created, and any reconnect happens, even when the mode is unchanged and
    // nothing is sent.
    if ( this.autoCommit==autoCommit )
      return;

    String sql;

    // The flag is set before the SQL runs, so if execute fails, the flag and the server state can
    // disagree.
    this.autoCommit = autoCommit;

    if ( autoCommit ) {
      // Turning autocommit on commits any open transaction. Turning it off opens one, which
      // commit() and rollback() then end and reopen.
      sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
    }
    else
      sql = "BEGIN TRAN";

    stmt.execute( sql );
    DriverManager.println( sql );
    }
    catch ( Throwable t ) {
      throw Driver.wrap( t );
    }

  }

  public void setCatalog(String catalog) throws SQLException {
    JTurboStatement stmt = (JTurboStatement) createStatement();
    // The catalog name is concatenated into the SQL unquoted, and the field is updated only after
    // the server accepts the USE.
    stmt.executeUpdate("use "+catalog);
    this.catalog = catalog;
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    this.readOnly = readOnly;
  }

  public void setTransactionIsolation(int level) throws SQLException {
    // The new level is stored before it is validated, so an unknown level leaves it set even
    // though getIsolationLevelSql() throws.
    isolationLevel = level;

    String sql = getIsolationLevelSql();
    boolean flag = false;
    JTurboStatement stmt;
    // The SET is run through each registered statement. With no statements, nothing is sent and
    // the level only takes effect at the next login.
    for (int i = 0; !flag;) {
      if ( i >= statements.size() ){
        flag = true;
        return;
      } else {
        stmt = (JTurboStatement) statements.elementAt(i);
        stmt.execute(sql);
        ++i;
      }
    }
  }

  public void setTypeMap(Map map) throws SQLException {
    throw new SQLException( "[JTurbo Driver]: setTypeMap() not supported" );
  }

  protected void setOptions(String optString) {
    options = optString;

  }

  // Unsupported JDBC 3 methods

  public Statement createStatement(int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    throw new SQLException("[JTurbo Driver]: createStatement() not supported");
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw new SQLException("[JTurbo Driver]: prepareStatement() not supported");
  }

  public CallableStatement prepareCall(String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw new SQLException("[JTurbo Driver]: prepareCall() not supported");
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws
      SQLException {
    throw new SQLException("[JTurbo Driver]: prepareStatement() not supported");
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws
      SQLException {
    throw new SQLException("[JTurbo Driver]: prepareStatement() not supported");
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws
      SQLException {
    throw new SQLException("[JTurbo Driver]: prepareStatement() not supported");
  }

  public void setHoldability(int holdability) throws SQLException {
    throw new SQLException("[JTurbo Driver]: setHoldability() not supported");
  }

  public int getHoldability() throws SQLException {
    throw new SQLException("[JTurbo Driver]: getHoldability() not supported");
  }

  public Savepoint setSavepoint() throws SQLException {
    throw new SQLException("[JTurbo Driver]: setSavepoint() not supported");
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    throw new SQLException("[JTurbo Driver]: setSavepoint() not supported");
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    throw new SQLException("[JTurbo Driver]: rollback() not supported");
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new SQLException("[JTurbo Driver]: releaseSavepoint() not supported");
  }

  // Unsupported JDBC 4 methods

  public Array createArrayOf(String typeName, Object[] elements) throws
      SQLException {
    throw new SQLException("[JTurbo Driver]: createArrayOf() not supported");
  }

  public Blob createBlob() throws SQLException {
    throw new SQLException("[JTurbo Driver]: createBlob() not supported");
  }

  public Clob createClob() throws SQLException {
    throw new SQLException("[JTurbo Driver]: createClob() not supported");
  }

  public NClob createNClob() throws SQLException {
    throw new SQLException("[JTurbo Driver]: createNClob() not supported");
  }

  public SQLXML createSQLXML() throws SQLException {
    throw new SQLException("[JTurbo Driver]: createSQLXML() not supported");
  }

  public Struct createStruct(String typeName, Object[] attributes) throws
      SQLException {
    throw new SQLException("[JTurbo Driver]: createStruct() not supported");
  }

  public Properties getClientInfo() throws SQLException {
    throw new SQLException("[JTurbo Driver]: getClientInfo() not supported");
  }

  public String getClientInfo(String name) throws SQLException {
    throw new SQLException("[JTurbo Driver]: getClientInfo() not supported");
  }

  public boolean isValid(int timeout) throws SQLException {
    throw new SQLException("[JTurbo Driver]: isValid() not supported");
  }

  public void setClientInfo(Properties properties) throws
      SQLClientInfoException {
    throw new SQLClientInfoException("[JTurbo Driver]: setClientInfo() not supported", null);
  }

  public void setClientInfo(String name, String value) throws
      SQLClientInfoException {
    throw new SQLClientInfoException("[JTurbo Driver]: setClientInfo() not supported", null);
  }

  public boolean isWrapperFor(java.lang.Class<?> iface) throws SQLException {
    return false;
  }

  public <T> T unwrap(java.lang.Class<T> iface) throws SQLException {
    throw new SQLException("[JTurbo Driver]: unwrap() not supported");
  }

  public String getSchema() throws SQLException {
    throw new SQLException("[JTurbo Driver]: getSchema() not supported");
  }

  public void setSchema(String schema) throws SQLException {
    throw new SQLException("[JTurbo Driver]: setSchema() not supported");
  }

  public void abort(java.util.concurrent.Executor executor) throws SQLException {
    throw new SQLException("[JTurbo Driver]: abort() not supported");
  }

  public int getNetworkTimeout() throws SQLException{
    throw new SQLException("[JTurbo Driver]: getNetworkTimeout() not supported");
  }

  /**
   * The call is accepted and does nothing, so callers see no error and no timeout is applied.
   */
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    // Ignored.
  }

  /**
   * This is sent as part of login, so a new session starts with the current isolation level and
   * autocommit mode.
   */
  protected String buildSessionSetup() throws SQLException {

    StringBuffer sb= new StringBuffer();
    sb.append(getSetPrefix()).append(" ");
    sb.append(getIsolationLevelSql()).append(" ");
    sb.append(getImplicitTransactionSql());
    return sb.toString();
  }

  protected String getSetPrefix() {
    return "";
  }

  protected String getImplicitTransactionSql() {
    // Autocommit off maps to implicit transactions on, so the server opens a transaction with the
    // first statement.
    return this.autoCommit?
        "set implicit_transactions off ":
        "set implicit_transactions on ";
  }

  protected String getIsolationLevelSql() throws SQLException {

    String tmp;
    tmp = "set transaction isolation level ";
    // Only the four JDBC levels are accepted; TRANSACTION_NONE and any other value throw.
    switch (isolationLevel) {
      case TRANSACTION_READ_UNCOMMITTED:
        tmp += " read uncommitted ";
        break;
      case TRANSACTION_REPEATABLE_READ:
        tmp += " repeatable read ";
        break;
      case TRANSACTION_READ_COMMITTED:
        tmp += " read committed ";
        break;
      case TRANSACTION_SERIALIZABLE:
        tmp += " serializable ";
        break;
      default:
        throw new SQLException("Bad transaction level");
    }
    return tmp;
  }
}
