/*
 * Implements a JDBC Connection on top of a TDS session. The constructors save the login settings
 * and check a license key that caps the connection count. They then log in through TdsLogin, wrap
 * the login in a SessionHolder and run the session SET commands through a statement.
 * createStatement and prepareCall test whether the session's connection is broken; if it is, they
 * log in again on a new socket before returning a statement bound to the current tdsSession.
 * Escape syntax is rewritten to server SQL by nativeSQLWithCallFlag and translateSql. Strings
 * become wire bytes either as two-byte little-endian chars or through the charset. Transactions
 * are driven by SQL commands on short-lived statements, and the autoCommit and
 * transactionIsolation fields also feed the init SQL sent at every login.
 */
package com.daltevik.jturbo.driver;

import com.daltevik.jturbo.packets.PacketFlags;
import com.daltevik.jturbo.tds.SessionHolder;
import com.daltevik.jturbo.tds.TdsException;
import com.daltevik.jturbo.tds.TdsLogin;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.concurrent.Executor;

/**
 * Besides the Connection methods, the class receives PacketListener callbacks, and TdsLogin is
 * handed this instance as its first argument.
 */
public class JTurboConnection implements Connection,PacketListener
{
	/**
	 * Five-byte headers visible to the package. The output and plain int headers differ only in
	 * their second byte.
	 */
	static final byte [] outputIntHeader={(byte)0x00,(byte)0x01,(byte)0x26,(byte)0x04,(byte)0x00};
	static final byte [] intHeader={(byte)0x00,(byte)0x00,(byte)0x26,(byte)0x04,(byte)0x00};
	static final byte [] varCharHeader={(byte)0x00,(byte)0x00,(byte)0x27,(byte)0x00,(byte)0x00};
	static final byte [] datetimeHeader={(byte)0x00,(byte)0x00,(byte)0x6f,(byte)0x08,(byte)0x00};
	static final byte [] binaryHeader={(byte)0x00,(byte)0x00,(byte)0x2d,(byte)0x00,(byte)0x00};
	/**
	 * Lowercase pattern that translateSql matches one char at a time to detect an unquoted "for
	 * update" clause.
	 */
	private char [] forUpdateChars="for update".toCharArray();
	Socket socket;
	String host=null;
	String sessionName=null;
		String options;
	/**
	 * Stays -1 until a constructor copies the real port in.
	 */
	int port=-1;
	public String catalog=null;
	String user=null;
	String password=null;
	String workstation=null;
	String appName=null;
	/**
	 * Within this class it is only ever set to 512. The field is public, so other code can read it
	 * or change it.
	 */
	public int packetSize=512;
	public String charset=null;
	public String language="us_english";
	String serviceName=null;
	byte tdsMajor=0;
	byte tdsMinor=0;
	SQLWarning warnings=null;
	boolean readOnly=false;
	SessionHolder tdsSession=null;
	/**
	 * SessionHolder elements that findLastUnusedSession and lastInactiveSession scan from the end.
	 */
	Vector sessions=null;
	JTurboDatabaseMetaData metaData=null;
	/**
	 * Open statements of this connection: close walks this list and unregisterStatement removes
	 * entries from it.
	 */
	Vector statements=null;
	/**
	 * Decremented by each commit in endTransaction and completeTransaction, which send COMMIT
	 * TRANSACTION only when it reaches zero. A rollback resets it to zero.
	 */
	int transactionDepth=0;
	int batchSize=0;
	int timeoutSeconds=0;
	boolean autoCommit=true;
		int pendingCount, retryCount;
	/**
	 * The default matches the "read committed" text that getIsolationLevelSql puts into the login
	 * init SQL.
	 */
	int transactionIsolation=java.sql.Connection.TRANSACTION_READ_COMMITTED;
	boolean closed=false;
		int maxConnections;
	/**
	 * Static, so it is one counter shared by every connection in the JVM. close decrements it.
	 */
	static int activeConnections=0;
	boolean cursorMode=false;
	/**
	 * Set by escape translation when the text before "call" in a call escape contains '?'. It is
	 * reset at the start of every translation.
	 */
	boolean hasReturnValue=false;
	String serverVersion=null;
	int serverMajorVersion=0;
	int serverMinorVersion=0;
	int serverBuild=0;
	public Properties properties; 
		public boolean unicodeStrings;
	public boolean sql70;// if true use the SQL 7.0 protocol (version 2)
	public boolean useCharsetEncoding=false;
	/**
	 * 1 by default. It becomes 2 when the sql70 property turns unicode strings on.
	 */
	public int protocolVersion=1;
	public byte [] pendingBytes=new byte[0];
	
	//
	// Constructor
	//***********************************************************
		public JTurboConnection(Socket s,String host,int port,String catalog,
		String user,String password,
		String wSID,String progName,String charSet,String lang,String serviceName,
		byte tdsMajor,byte tdsMinor,
		String licenseKey, boolean cursor,Properties p) throws SQLException,TdsException
	//***********************************************************
	{
		//
		// Save the passed in values
		//***************************************************
		this.socket   		= s;
		// This constructor works on a socket that is already open. The fields it copies here are
		// what openSession and every later reconnect log in with.
		this.host     		= host;
		this.port     		= port;
		this.catalog  		= catalog;
		this.user     		= user;
		this.password 		= password;
		this.workstation  	= wSID;
		this.charset 		= charSet;
		this.language 		= lang;
		this.appName		= progName;
		this.serviceName	= serviceName;
		this.tdsMajor   	= tdsMajor;
		this.tdsMinor   	= tdsMinor;
		this.cursorMode		= cursor;
		this.properties		= p;//this contains user specified properties
		// new Boolean(String) is true only for "true" in any letter case. An absent property falls
		// back to "false", so p must not be null.
		this.sql70=new Boolean(p.getProperty("sql70","false")).booleanValue();
		
		// sql70 is the only switch for unicode strings here. Without it unicodeStrings keeps its
		// default false and encodeString uses the charset path.
		if(sql70)
		{
			this.unicodeStrings=true;
			this.protocolVersion=2;
		}
		
		// Create list for statements
		//***************************************************
		if (this.statements==null)
		{
			// Starts with room for two statements and grows as needed.
			this.statements=new Vector(2);
		}
		
		// Every failure in key parsing becomes an SQLException. An SQLException from the parser
		// keeps its message behind a prefix; any other exception, such as a token or number parse
		// error, is reported as a corrupted key.
		try
		{
			//Check License Key
			this.maxConnections = parseLicenseKey(licenseKey);
		}catch(Exception  e)
		{
			if(e instanceof SQLException)
				throw new SQLException("® Acme Software : "+e.getMessage());
			else
				throw new SQLException("® Acme Software License Key is corrupted"); 
		}
		
		try
		{
			// openSession has already logged in and run the session SET commands. The statement it
			// returns is reused here for the connection count query.
			java.sql.Statement st=openSession();
			
			// Below this maximum, the server's process table is counted for sessions carrying this
			// driver's program name. Construction fails when that count exceeds the licensed
			// number.
			if(maxConnections < 1350)
			{
				java.sql.ResultSet r=st.executeQuery("select count(*) from master.dbo.sysprocesses where program_name = 'JTurbo 2.0 Driver'");
				r.next();
				// getInt is widened to long before the comparison with maxConnections.
				long conn=r.getInt(1);
				if(maxConnections < conn )
					throw new SQLException("® Acme Software You are licensed for only "+maxConnections+" Connections." );
			}
			
			st.close();
		}catch(UnknownHostException e)
		{
			// Host lookup and socket failures are mapped to SQLException. A TdsException from the
			// login passes out unchanged, as the signature declares.
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		catch(SQLException e){throw e;}
	}
	
	//
	// Logs in on the socket and sets the session options: the part of the constructor that
	// follows the licence key check.
	//***********************************************************
		java.sql.Statement openSession() throws SQLException,TdsException,IOException
	//***********************************************************
	{
		
		// Set whether ASCII or UNICODE
		//***************************************************
		if(unicodeStrings)
		{
			// In unicode mode encodeString writes two bytes per char and ignores the charset, so
			// charset encoding starts off here.
			this.useCharsetEncoding=false;
			if(JTurboStatement.dummyFlag != 0)
			{
				PacketFlags.flag=!(PacketFlags.flag);
				// Without a charset given, the one the server names at login is used.
				if(this.charset==null)
				{
					this.useCharsetEncoding=true;
				}
			}
		}
		else
		{
			// the charset given, or else the one the server names at login
			this.useCharsetEncoding=true;
		}
		
		//
		// Establish the connection
		//***************************************************
		TdsLogin login=null;
			// The login receives the open socket and buildInitSql(). That text carries the
			// isolation level and implicit transaction mode, so both are in force from the first
			// command.
			login=new TdsLogin(this,
			this.socket,
			this.host,
			1,
			this.port,
			this.catalog,
			this.user,
			this.password,
			this.workstation,
			this.appName,
			this.charset,
			this.language,
			this.serviceName,
			this.tdsMajor,
			this.tdsMinor,
			this.buildInitSql(),
			this.properties);
			
			//Create a new session to house the connection
			//**************************************
			this.tdsSession=new SessionHolder(login);
			// The server version fields are copied only once the login has succeeded, since
			// TdsLogin fills them in.
			this.serverVersion		= login.serverVersion;
			this.serverMajorVersion	= login.serverMajorVersion;
			this.serverMinorVersion	= login.serverMinorVersion;
			this.serverBuild		= login.serverBuild;
			
			// The session was just created, so createStatement takes its quick path and returns a
			// statement on tdsSession.
			java.sql.Statement st=createStatement();
			// textsize 2147483647 (Integer.MAX_VALUE) lets text and image values come back at full
			// length instead of being cut at the server's default.
			st.executeUpdate("set quoted_identifier,ansi_null_dflt_on,ansi_padding,ansi_warnings,ansi_nulls on set textsize 2147483647");
			
			// rowcount 0 clears any row limit left over on the session.
			st.executeUpdate("set rowcount 0");
		// The statement is returned still open. The caller runs its own query on it and then
		// closes it.
		return st;
	}

		/**
		 * This constructor receives host and port rather than a socket. It first puts every field
		 * back to its default and then copies the arguments, so none of the earlier initial values
		 * carry over.
		 */
		public JTurboConnection(String host, short port, String catalog, String user, String password,
											 String progName, String wsid, String slot, String language,
											 String serviceName, byte tdsMajor, byte tdsMinor,
											 String licKey, boolean useCursor, Properties props) throws
				SQLException, com.daltevik.jturbo.tds.TdsException {
			this.host=null;
			this.port=-1;
			this.options=null;
			this.catalog=null;
			this.user=null;
			this.password=null;
			this.appName=null;
			this.workstation=null;
			this.packetSize=512;
			this.charset=null;
			this.language="us_english";
			this.serviceName=null;
			this.tdsMajor=0;
			this.tdsMinor=0;
			this.warnings=null;
			this.readOnly=false;
			this.tdsSession=null;
			this.sessions=null;
			this.metaData=null;
			this.statements=null;
			this.transactionDepth=0;
			this.pendingCount=0;
			this.retryCount=0;
			this.autoCommit=true;
			this.transactionIsolation=Connection.TRANSACTION_READ_COMMITTED;
			this.closed=false;
			// Stays -1 until the license key has been parsed successfully.
			this.maxConnections = -1;
			this.cursorMode=false;     
			this.unicodeStrings=false;
			this.useCharsetEncoding=false;
			this.protocolVersion=1;

			this.host = host;
			this.port = port;
			this.catalog = catalog;
			this.user = user;
			this.password = password;
			this.appName = progName;
			// charset starts out null in this constructor, so the block further down always
			// chooses it for non-unicode connections.
			this.charset = null;
			this.language = language;
			this.workstation = wsid;
			this.serviceName = serviceName;
			this.tdsMajor = tdsMajor;
			this.tdsMinor = tdsMinor;
			this.cursorMode=useCursor;
			this.properties=props;

			// Boolean.valueOf follows the same rule as the first constructor: only "true", in any
			// letter case, turns sql70 on.
			sql70=Boolean.valueOf(props.getProperty("sql70", "false")).booleanValue();

			if ( sql70 ) {
				unicodeStrings=true;
				protocolVersion=2;
			}

			if ( statements==null )
				statements = new Vector(2);

			// Parse failures are mapped the same way as in the first constructor, only with a
			// different message prefix.
			try { maxConnections = parseLicenseKey(licKey); }
			catch ( Exception e ) { throw (e instanceof SQLException)?
				new SQLException("® Acme Software Ltd. : " +
												 e.getMessage()) :
				new SQLException("® Acme Software Ltd. License Key is corrupted");
			}

			// Non-unicode connections use the file.encoding system property as the charset. If the
			// property is absent, or reading it throws (for example a SecurityException), Cp850 is
			// used.
			if ( unicodeStrings ) {
				useCharsetEncoding = false;
			}
			else if ( charset==null ) {
				useCharsetEncoding = true;
				try {
					charset = System.getProperty("file.encoding", "Cp850");
				}
				catch ( Exception e ) { charset = "Cp850"; }
			}

			try {
				// This TdsLogin overload receives the host and port but no socket. It uses
				// buildSessionSetup() for the init SQL.
				com.daltevik.jturbo.tds.TdsLogin ln = new com.daltevik.jturbo.tds.TdsLogin(this,
						this.host, 1, port, this.catalog, user,
						this.password, progName, wsid,
						charset, language, serviceName, tdsMajor,
						tdsMinor, buildSessionSetup(), props);
				tdsSession = new com.daltevik.jturbo.tds.SessionHolder(ln);

				serverVersion = ln.serverVersion;
				serverMajorVersion = ln.serverMajorVersion;
				serverMinorVersion = ln.serverMinorVersion;
				serverBuild = ln.serverBuild;

				// The cast is needed only because createStatement is declared to return a plain
				// Statement.
				JTurboStatement stmt = (JTurboStatement) createStatement();
				// This sets fewer options than openSession does and leaves rowcount as it is.
				stmt.executeUpdate("SET QUOTED_IDENTIFIER, ANSI_NULL_DFLT_ON ON " +
													 "set textsize 2147483647");

				// Same license count check as the first constructor, but it matches a different
				// program name string.
				if ( maxConnections<1350 ) {
					java.sql.ResultSet res =
						 stmt.executeQuery("select count(*) from master.dbo.sysprocesses where "+
														"program_name = \'JTurbo Enterprise Driver\'");
					res.next();
					long cnt = (long)res.getInt(1);

					if ( maxConnections<cnt ) {
						throw new SQLException("® Acme Software Ltd. You are licensed for only "+ maxConnections +" Connections."); 
					}
				}
				// The statement is closed only once the license check has passed.
				stmt.close();

			}
			catch (java.net.UnknownHostException ex) {
				// Socket and host errors are wrapped the same way as in the first constructor.
				throw new SQLException("Unknown host");
			}
			catch (java.io.IOException ex) {
				throw new SQLException("Network error in connection- " + ex.getMessage());
			}

		} // !JTurboConnection
	
	//
	// Removes the dashes from a date escape value and limits its length.
	//******************************************************
		static String formatDateValue(String val)
	//******************************************************
	{
		// Trims the value, removes at most its first two dashes and caps the length. For example,
		// "'2001-02-03 10:11:12.123'" has 25 chars and comes out as "'20010203 10:11:12.123'" with
		// 23 chars.
		val=val.trim();
		int dash=val.indexOf('-');
		// A value with no dash is returned only trimmed, whatever its length.
		if (dash < 0) return val;//nothing to do
		StringBuffer s=new StringBuffer(val.length());
		// Post-incrementing dash makes the next substring start after the dash, so the dash itself
		// is dropped.
		s.append(val.substring(0,dash++));
		int dash2=val.indexOf('-',dash);
		// Any third or later dash is copied unchanged, because only two are searched for.
		if (dash2 < 0)
		{//only 1 dash
			s.append(val.substring(dash));
		}else
		{//2 dashes
			s.append(val.substring(dash,dash2++));
			s.append(val.substring(dash2));
		}
		char firstChar=s.charAt(0);
		// A quoted value may be up to 23 chars long, both quotes included. A longer one is cut to
		// 22 chars and closed again with the same quote char.
		if (firstChar == '\'' || firstChar == '"')
		{//keep the closing delimiter
			if (s.length() <= 23) return s.toString();
			s.setLength(22);
			s.append(firstChar);
			return s.toString();
		}
		// An unquoted value is cut to 21 chars, which is exactly the length of "20010203
		// 10:11:12.123".
		if (s.length() > 21)  s.setLength(21);
		return s.toString();
	}
	

		/**
		 * Same dash removal and length caps as formatDateValue, so both give the same result for
		 * any input. nativeSQLWithCallFlag uses this one, while translateSql uses formatDateValue.
		 */
		static String normalizeTimestamp(String ts) {

			ts = ts.trim();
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
			if (c0 == '\'' || c0 == '\"') {
				// Only values longer than 23 chars are cut and closed again with the opening
				// quote. Shorter ones pass through.
				if (newTS.length() > 23) {
					newTS.setLength(22);
					newTS.append(c0);
				}
				return newTS.toString();
			}

			if (newTS.length() > 21) {
				newTS.setLength(21);
			}

			return newTS.toString();
		}
	//
	//**************************************************
		public void clearWarnings()
	throws SQLException
	//**************************************************
	{
		// Nothing in this class assigns warnings except to null, so getWarnings returns whatever
		// other code in the package stored.
		this.warnings=null;
	}
	
	//
	// Close the "connection".
	//**************************************************
		public void close()
	throws SQLException
	//**************************************************
	{
		//
		// Close all open statements.
		//**************************************************
		
		// each statement leaves the list as it closes, so the list is walked from its end
		for(int i=statements.size()-1;i>=0;i--)
		{
			JTurboStatement s=(JTurboStatement)statements.elementAt(i);
			// If one statement's close throws, the loop stops there. The socket stays open and
			// closed stays false.
			s.close();//could throw an exception
			s=null;
		}
		
		//
		// Close the session's connection
		//**************************************************
		this.tdsSession.connection.close();
		
		// Set only after the session socket has closed without an exception.
		this.closed=true;
		
		// The static count is shared by all connections.
		activeConnections--;
	}
	
	//
	//*************************************************
		public synchronized void commit()
	throws SQLException
	//*************************************************
	{
		// Only the closed flag is checked here. A socket the server has dropped is caught later,
		// when createStatement reconnects.
		if(this.closed){
			throw new SQLException("[JTurbo Driver]: Cannot perform commit() operation on Closed Connection!");
		}
		
		// Created before the auto-commit branch, so a broken session is logged in again even when
		// no transaction is open.
		java.sql.Statement st = createStatement();
		
		// In manual mode the commit is followed at once by BEGIN TRAN, so a transaction is always
		// open between calls. In auto mode a transaction is committed only if one exists.
		if(!this.autoCommit){
			try{
				String sql = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
				// DriverManager.println writes the SQL to the driver manager's log writer, if one
				// has been set.
				DriverManager.println(sql);
				st.execute(sql);
			}catch(Throwable e)
			{
				// Any Throwable from the execute, including runtime errors, is turned into an
				// SQLException by Driver.toSQLException.
				throw Driver.toSQLException(e);
			}
		}else {
			try{
				String sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
				DriverManager.println(sql);
				st.execute(sql);
			}catch(Throwable e)
			{
				throw Driver.toSQLException(e);
			}
		}
		
		st.close();
	}
	
	//
	// Ends a transaction by committing or rolling it back
	//*************************************************
		private synchronized void endTransaction(boolean doCommit)
	throws SQLException
	//*************************************************
	{
		// Committing decrements transactionDepth, sends COMMIT TRANSACTION only when the depth
		// reaches zero, and then switches auto-commit on. Rolling back sends ROLLBACK TRANSACTION
		// and resets the depth to zero.
		SQLException sqle=null;
		try
		{
			if (doCommit)
			{
				String s="IF @@TRANCOUNT > 0 COMMIT TRAN ";
				s+=(this.tdsSession.active?"":null);
				// A nested commit only lowers the depth, so the server transaction stays open
				// until the outermost commit.
				this.transactionDepth--;
				if (this.transactionDepth==0)
				{//END actual transaction
					java.sql.Statement st=createStatement();
					st.executeUpdate("COMMIT TRANSACTION");
					st.close();
				}
				// setAutoCommit(true) returns early when auto-commit is already on. Otherwise it
				// runs its own commit SQL.
				this.setAutoCommit(true);
			} else
			{
				String s="IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
				s+=(this.tdsSession.active?"":null);
				java.sql.Statement st=createStatement();
				st.executeUpdate("ROLLBACK TRANSACTION");
				// The depth is reset only after the ROLLBACK has executed without throwing.
				this.transactionDepth=0;
			}
		}catch(SQLException e)
		{
			sqle=e;
		}
		// Each SQLException caught above is thrown again unchanged.
		if (sqle!=null) throw sqle;
	}
	

		/**
		 * Follows the same steps as endTransaction: commits count down transactionDepth and end
		 * the real transaction at zero, and a rollback resets the depth to zero.
		 */
		private synchronized void completeTransaction(boolean commit) throws
				SQLException {
			SQLException ex = null;
			try {
				if (commit) {
					String sql = "IF @@TRANCOUNT > 0 COMMIT TRAN ";
					if (tdsSession.active) {
					}
					transactionDepth--;
					if (transactionDepth == 0) {
						// COMMIT TRANSACTION is sent only when the outermost commit brings
						// transactionDepth to zero.
						JTurboStatement stmt = (JTurboStatement) createStatement();
						stmt.executeUpdate("COMMIT TRANSACTION");
						stmt.close();
					}
					setAutoCommit(true);
				}
				else {
					String sql = "IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
					if (tdsSession.active) {
					}
					JTurboStatement stmt = (JTurboStatement) createStatement();
					// ROLLBACK TRANSACTION always runs and undoes all nesting levels at once.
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
	//
	// Create a new statement object, logging in again if the
	// connection is broken
	//**************************************************
		public Statement createStatement()
	throws SQLException
	//**************************************************
	{
		Statement stmt=null;
		// Quick path: a healthy session gets a statement bound to the current tdsSession.
		if (tdsSession.connection.isBroken()==false)
		{
			stmt=new JTurboStatement(this,this.tdsSession);
			return stmt;
		}
		try
		{
			// The broken session's socket is closed; the session stays until the new login
			// succeeds, so a failed reconnect is tried again on the next call.
			this.tdsSession.connection.close();
			// A new socket to the saved host and port is opened. buildInitSql() is built again
			// here, so the new session gets the current autoCommit and isolation settings rather
			// than those from the first login.
			TdsLogin login=new TdsLogin(this,
			new Socket(this.host,this.port),
			this.host,
			1,
			this.port,
			this.catalog,
			this.user,
			this.password,
			this.workstation,
			this.appName,
			this.charset,
			this.language,
			this.serviceName,
			this.tdsMajor,
			this.tdsMinor,
			this.buildInitSql(),
			this.properties);
			
			//Create a new session to house the connection
			//**************************************
			this.tdsSession=new SessionHolder(login);
			
			// This recursive call sees the new tdsSession. It returns at once unless that session
			// is already reported broken.
			java.sql.Statement s=this.createStatement();
			// Only textsize is restored after a reconnect. The other SET options from openSession
			// are not sent again.
			s.executeUpdate("set textsize 2147483647");
			s.close();
		}catch(UnknownHostException e)
		{
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		catch(TdsException e)
		{
			// TdsException is wrapped with its message here, because createStatement may throw
			// only SQLException.
			throw new SQLException("TdsException "+e.getMessage());
		}
		
		// Built on the new session, which the recursive call above used as well.
		stmt=new JTurboStatement(this,this.tdsSession);
		
		return stmt;
	}
	
	//
	// Create a new statement object with the given result set type
	// and concurrency
	//**************************************************
		public Statement createStatement(int resultSetType,int resultSetConcurrency)
	throws SQLException
	//**************************************************
	{
		// Goes through createStatement, so the broken-session reconnect applies here too. The type
		// and concurrency values are stored without being checked.
		JTurboStatement stmt=(JTurboStatement)(this.createStatement());
		stmt.resultSetType=resultSetType;
		stmt.resultSetConcurrency=resultSetConcurrency;
		return stmt;
	}
	

		/**
		 * Decodes the license key and returns the number of permitted connections.
		 * Evaluation keys are checked against the current date.
		 */
		public int parseLicenseKey(String key) throws Exception {
			String expiredMessage = "Evaluation Time Expired. Thanks for using JTURBO. Please contact sales@vendor.example for non-expirable version.";
			// StringTokenizer splits the key on '-'. Each pass of the loop takes five tokens, so a
			// key whose token count is not a multiple of five throws NoSuchElementException. The
			// constructors report that as a corrupted key.
			try {
				StringTokenizer tokenizer = new StringTokenizer(key, "-");
				String part1 = null;
				String part2 = null;
				String part3 = null;
				String part4 = null;
				String part5 = null;
				while ( tokenizer.hasMoreTokens() ) {
					part1 = tokenizer.nextToken();
					part2 = tokenizer.nextToken();
					part3 = tokenizer.nextToken();
					part4 = tokenizer.nextToken();
					part5 = tokenizer.nextToken();
				}

				// Digits taken from fixed positions in the first four groups form one number.
				// Short groups or non-digit chars throw, and the constructors report those as a
				// corrupted key too.
				StringBuffer digits = new StringBuffer();
				digits.append(part1.charAt(4)).append(part2).append(part3.charAt(2)).append(part3.charAt(3))
						.append(part4.charAt(0)).append(part4.charAt(1)).append(part4.charAt(2));
				long encoded = Long.parseLong(digits.toString());
				// Only the first char of the fifth group is read, and it sets how many zeros the
				// divisor gets.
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
					// The day comes from the digits of the fourth group after its third char,
					// shifted right by 2, so a parsed value of 60 gives day 15.
					int expiryDay = Integer.parseInt(dayDigits) >> 2;
					Date now = new Date();
					// Date.getYear counts years from 1900 and getMonth counts from zero, so the
					// decoded year and month are compared on those scales. A later year, a later
					// month in the same year, or a later day in the same month all fail.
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

				// The divisor is a power of ten written out as a string. A scale of 3 gives
				// "1000".
				for ( int i = 0; i < scale; i++ ) {
					divisor = divisor + "0";
				}
				encoded /= Long.parseLong(divisor);
				// The long is cast to int before the shift, so a quotient of 5242880 gives 5242880
				// >> 20 = 5 connections.
				return (int) encoded >> 20;
			}
			catch ( Exception e ) {
				// Every exception is rethrown unchanged, and the constructors decide the message.
				throw e;
			}
		}
	
	//
	// Returns the index of the last session that is not in use,
	// or -1 if there is none.
	//***************************************************
		private int findLastUnusedSession()
	//***************************************************
	{
		// Scans from the end, so the highest index whose session is not active wins. When every
		// session is active the loop ends with i at -1, which is returned.
		int last=sessions.size()-1;
		int i;
		for(i=last;i>=0;i--)
		{
			SessionHolder s=(SessionHolder)sessions.elementAt(i);
			if (!s.active)
			{//session is not being used
				return i;
			}//else continue
		}
		return i;
	}
	

		/**
		 * Returns the index of the last session that is not active, or -1.
		 */
		private int lastInactiveSession() {
			// Gives the same answer as findLastUnusedSession: it steps back while sessions are
			// active and stops at -1 if all of them are.
			int i = sessions.size() - 1;
			while ( i >= 0 && ((com.daltevik.jturbo.tds.SessionHolder) sessions.elementAt(i)).active ) {
				i--;
			}
			return i;
		}
	//
	//************************************************
		public boolean getAutoCommit()
	throws SQLException
	//************************************************
	{
		return this.autoCommit;
	}
	
	//
	//******************************************************
		public String getCatalog()
	throws SQLException
	//******************************************************
	{
		// Changed only by setCatalog, and only after the server has accepted the use command.
		return this.catalog;
	}
	
	//
	// Encodes a string as two bytes per char (low byte first) for
	// wide char servers, else with the charset or one byte per char
	//************************************************************
		public byte [] encodeString(String val)
	//************************************************************
	{
		// Two bytes per char, low byte first. 'A' (0x0041) becomes 41 00 and 'é' (0x00E9) becomes
		// E9 00.
		if (unicodeStrings)
		{
			int j=0;//byte index
			int len=val.length();
			byte [] buf=new byte[2*len];
			for (int i=0;i< len;i++)
			{
				char c=val.charAt(i);
				buf[j++]=(byte)c;
				buf[j++]=(byte)(c >> 8);
			}
			return buf;
		}//end of unicode
		byte [] b=null;
		try
		{
			// getBytes throws on an unknown charset name and also when charset is null. Both are
			// swallowed, and the code falls back to the one-byte copy below.
			if (this.useCharsetEncoding) b=val.getBytes(this.charset);
		}catch(Throwable e)
		{}
		if (b==null)
		{//use simple encoding
			b=new byte[val.length()];
			// The deprecated getBytes keeps only the low eight bits, so '€' (0x20AC) becomes the
			// single byte AC.
			val.getBytes(0,b.length,b,0);//drop high byte
		}
		return b;
	}
	

		/**
		 * Serialize String into wire format: two bytes per character, low byte
		 * first, for unicode strings, otherwise the connection encoding.
		 */
		byte[] toWireBytes(String sql) {
			// Gives the same bytes as encodeString for every input; only the masking is written
			// differently.
			byte[] bytes = null;

			if ( unicodeStrings ) {
				int idx = 0;
				int len = sql.length();
				bytes = new byte[len*2];
				for ( int i = 0; i<len; ++i ) {
					char ch =sql.charAt(i);
					// Masking with 0xFF and casting to byte give the same low byte. The second
					// byte takes bits 8 to 15.
					bytes[idx++] = (byte) ( ch & 0xFF );
					bytes[idx++] = (byte) ( (ch>>8) & 0xFF );
				}
			} else {
				try {
					// The named encoding is tried only when useCharsetEncoding is set. A failure falls
					// through to the deprecated getBytes, which keeps just the low eight bits of each char.
					if ( useCharsetEncoding )
						bytes = sql.getBytes( charset );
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

	//
	//*****************************************************
		public DatabaseMetaData getMetaData()
	throws SQLException
	//*****************************************************
	{
		// Created on first use and cached for the life of the connection.
		if (this.metaData==null)
		{//first time for this connection
			this.metaData=new JTurboDatabaseMetaData(this);
		}
		return this.metaData;
	}
	
	//
	//*****************************************************
		public int getTransactionIsolation()
	throws SQLException
	//*****************************************************
	{
		return this.transactionIsolation;
	}
	
	//
	//*****************************************************
		public Map getTypeMap()
	throws SQLException
	//*****************************************************
	{
		// Always throws, as does setTypeMap.
		throw new SQLException("[JTurbo Driver]: getTypeMap() not supported");
	}
	
	//
	//*****************************************************
		public String getSessionName()
	//*****************************************************
	{
		// Set only through setSessionName, so it is null until that is called.
		return this.sessionName;
	}
	

		public String getOptions() {
			return options;
		}
	//
	//*****************************************************
		public SQLWarning getWarnings()
	throws SQLException
	//*****************************************************
	{
		return this.warnings;
	}
	
	//
	// A connection is closed if the close method is explicitly called on the
	// connection, or if the connection has been implicitly closed by the driver.
	// We test for this by querying the session's socket.
	//
	//*****************************************************
		public boolean isClosed()
	throws SQLException
	//******************************************************
	{
		
		// getSoTimeout throws once the socket is closed, and a null session or socket makes it
		// throw too. Any exception counts as closed. Otherwise the answer is the closed flag.
		try { this.tdsSession.connection.socket.getSoTimeout(); }
		catch(Exception e)
		{ return true;}
		return this.closed;
	}
	
	//*****************************************************
		public boolean isReadOnly()
	throws SQLException
	//******************************************************
	{
		return this.readOnly;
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
			// removeElement drops the first element that equals the statement. A statement that is
			// not in the list causes a PacketException.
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
			// without the flag digit that prepareCall reads
			return JTurboStatement.stripCallFlag(nativeSQLWithCallFlag(sql));
		}

		String nativeSQLWithCallFlag(String sql) throws SQLException {
			// Reset on every call, so the flag describes only the most recently translated SQL.
			hasReturnValue = false;

			// Text with no '{' is returned as the same String object, without any scanning.
			if (sql.indexOf('{') < 0) {
				return sql;
			}

			char[] c = new char[sql.length()];

			sql.getChars(0, sql.length(), c, 0);

			StringBuffer s = new StringBuffer(sql.length());
			// The opening quote char is remembered, and only the same char ends the string. An
			// apostrophe inside a double-quoted string therefore does not end it.
			boolean scanForQuotes = false;
			boolean bracketFound = false;
			char quote = '\"';
			for (int i = 0; i < c.length; i++) {
				switch (c[i]) {
					case '\'':
					case '\"':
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
							// i moves past the '{' and any spaces after it. The outer loop's i++
							// is not used for these steps.
							for (i = i + 1; i < c.length && c[i] == ' '; i++) {
							}

							// Text before the keyword, e.g. "?=" in "{?= call ...}"
							StringBuffer prefix = new StringBuffer();
							for (; i < c.length && !('a' <= c[i] && c[i] <= 'z' || 'A' <= c[i] &&
									 c[i] <= 'Z'); i++) {
								prefix.append(c[i]);
							}

							StringBuffer typeBuf = new StringBuffer();
							// The escape keyword is the run of letters that follows, lowercased,
							// so CALL and call are treated alike.
							for (; i < c.length && ('a' <= c[i] && c[i] <= 'z' || 'A' <= c[i] &&
									 c[i] <= 'Z'); i++) {
								typeBuf.append(Character.toLowerCase(c[i]));
							}
							String type = new String(typeBuf);

							// data runs from the end of the keyword to the next '}', or to the end
							// of the SQL if there is none. Adding its length puts i on the '}',
							// which the loop's i++ then steps over.
							int typeEnd = sql.indexOf('}', i);
							if (typeEnd < 0) {
								typeEnd = sql.length();
							}
							String data = sql.substring(i, typeEnd);
							i += data.length();

							// For "{d '2001-02-03'}", type is "d", data is " '2001-02-03'" and the
							// output is "'20010203'".
							if (type.equals("d") || type.equals("t") || type.equals("ts")) {
								s.append(normalizeTimestamp(data));
							}
							else if (type.equals("call")) {
								// For "{?= call sp(?,?)}", prefix is "?= ", so hasReturnValue
								// becomes true. The output is "1 execute ?= " followed by " sp ?,?
								// " and a space.
								for (int j = 0; j < prefix.length(); j++) {
									if (prefix.charAt(j) == '?') {
										hasReturnValue = true;
									}
								}

								// The leading 1 or 0 is the flag digit that prepareCall's
								// statements read and that nativeSQL strips.
								if ( hasReturnValue )
									s.append("1 execute ");
								else
									s.append("0 execute ");

								s.append(prefix);

								// Parentheses become spaces, which turns "sp(?,?)" into the
								// argument list form "sp ?,? ".
								data = data.replace('(', ' ').replace(')', ' ');
								s.append(data);
								s.append(' ');
							}
							else if (type.equals("escape")) {
								// "{escape '\'}" becomes " escape '\'", the LIKE escape clause.
								s.append(" escape ");
								s.append(data);
							}
							else if (type.equals("fn")) {
								// The body of an fn escape is handed to EscapeFunctions.translate,
								// and its result is used as is.
								s.append(EscapeFunctions.translate(data));
							}
							else if (type.length() == 0) {
								s.append(data);
							}
							else {
								// Any keyword other than d, t, ts, call, escape or fn fails, and
								// the message shows the keyword and its body.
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

	
	//***********************************************************************
		public String translateSql(String sql,JTurboStatement jturboStat,boolean isPreparedStatement)
	throws SQLException
	//***********************************************************************
	{
		//Parse jturbo escape function like {fn... }
		//********************************************
		this.hasReturnValue=false;//reset
		// hasReturnValue and useServerCursor are reset on every call and set again only while the
		// SQL is scanned.
		jturboStat.useServerCursor = false;
		
		// Non-prepared SQL with neither '{' nor the marker char returns here before the "for
		// update" scan, so useServerCursor stays false. Prepared SQL is always scanned.
		if(sql.indexOf('{')<0 && sql.indexOf(37476)<0 && !isPreparedStatement) //'\u9264'
		{//no escape sequence nothing to do
			return sql;
		}
		
		boolean jturboEscapeSequence=false;
		char [] buf=new char[sql.length()];
		sql.getChars(0,sql.length(),buf,0);
		StringBuffer s=new StringBuffer(sql.length());//the new sql out
		
		boolean inquote=false;
		char quote='"';
		int i=0;
		char c=0;
		// Counts how many chars of "for update" have matched in a row outside quotes.
		int forUpdate=0;
		
		for(i=0;i<buf.length;i++)
		{
			c=buf[i];
			
			switch(c)
			{ 
				case '"':
				case '\'':
					if(!inquote)
					{
						inquote=true;
						quote=c;
					}else
						if(quote==c) inquote=false;
				s.append(c);
				break;
				
				case '\u9264':
				//in a string a LIKE wildcard after this marker is written as [_] or [%]
				if(inquote && buf.length> i+1 && (buf[i+1]=='_' || buf[i+1]=='%'))
				{
					// For example, 'a' marker '_' 'b' inside quotes becomes 'a[_]b'. The marker is
					// dropped and the bracketed wildcard is matched literally.
					s.append('[');
					i++;
					s.append(buf[i]);
					s.append(']');
					// Set so that the rewritten text is returned even when the SQL has no brace
					// escape.
					jturboEscapeSequence=true;
					break;
				}
				// A marker outside a string, or one not followed by '_' or '%', is copied
				// unchanged.
				s.append(c);
				break;
				
								case '{':  //process escape functions
									if (inquote==false)
									{//not in sql string
										// Brace escapes are handled as in nativeSQLWithCallFlag,
										// except that dates go through formatDateValue.
										jturboEscapeSequence=true;
										//skip spaces
										while(++i<buf.length && buf[i] == ' ');
										//characters before the command name, e.g. "?=" of a call
										StringBuffer prefixBuf=new StringBuffer();
										
										// Non-letter chars before the escape name are kept in prefix.
										// For example, "?=" in "{?=call p(?)}" ends up in prefix.
										while (i< buf.length && !((buf[i]>='a' && buf[i]<='z') || (buf[i]>='A' && buf[i]<='Z')) )
										{
											// i is advanced inside these loops, so the chars
											// consumed here are never seen by the switch.
											prefixBuf.append(buf[i++]);
										}
										String prefix=prefixBuf.toString();
										//get function name
										StringBuffer nameBuf=new StringBuffer();
										while (i< buf.length && ((buf[i]>='a' && buf[i]<='z') || (buf[i]>='A' && buf[i]<='Z')) )
										{
											nameBuf.append(Character.toLowerCase(buf[i++]));
										}
										String name=new String(nameBuf);
										int j=sql.indexOf('}',i);//find end of escape sequence
										if(j< 0) j=sql.length();
										String val=sql.substring(i,j);//move val part
										i += val.length();
											if(name.equals("d") || name.equals("t")|| name.equals("ts"))	{
												s.append(formatDateValue(val));
											}else if(name.equals("call"))		 
												{
												for(int k = 0; k<prefix.length(); k++) {
													if(prefix.charAt(k) == '?') {
														hasReturnValue=true;
													}         
												}
												// The flag digit is written before "execute" for
												// callable statements to read.
												if (this.hasReturnValue)
														s.append("1 execute ");
												else
															s.append("0 execute ");
												s.append(prefix);
												val = val.replace('(',' ');
												val = val.replace(')',' ');
												s.append(val);
												s.append(' ');
											}
											else if(name.equals("escape"))		 
											{
												s.append(" escape ");
												s.append(val);
											}else if(name.equals("fn"))		 
											{
												s.append(EscapeFunctions.translate(val));
											}else if(name.length()==0) {//a value with no command
												s.append(val);
											}else
											{
												// An unknown keyword stops translation, and no
												// partial SQL is returned.
												throw new SQLException("[TDS Driver]Unknown escape sequence '{ "+name+val+"}'");
											}
										
										// continue bypasses the "for update" tracking. The loop's
										// i++ then moves past the closing '}'.
										continue;//skip the closing brace
									}else
									{
										s.append(c);
									}
									break;
									
								default:
									s.append(c);
									// Quote chars, '{' and the marker take other cases and leave
									// forUpdate as it is. Any other mismatching char resets it to
									// 0 without being tested against 'f' again.
									if (inquote == false && Character.toLowerCase(c) == forUpdateChars[forUpdate]) // Testing for FOR UPDATE CLAUSE.
									{
										forUpdate++;
										if (forUpdate == forUpdateChars.length) {
											// The flag is set on the statement even when no escape
											// was found and the original SQL is returned.
											jturboStat.useServerCursor = true;
											forUpdate = 0;
										}
									} else
										forUpdate = 0;
									break;
			}
		}
		
		// Only a rewrite caused by an escape or the marker returns the new text.
		if (jturboEscapeSequence)
			return s.toString();
		else
			return sql;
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
	//*****************************************************
		public CallableStatement prepareCall(String sql)
	throws SQLException
	//*****************************************************
	{
		JTurboCallableStatement s=null;
		// The callable statement starts with no parameters. JTurboCallableStatement receives an
		// empty array.
		Parameter[] params=new Parameter[0];
		
		if (this.tdsSession.connection.isBroken()==false)
		{
			// The translated SQL keeps its leading flag digit for the callable statement to read.
			sql=nativeSQLWithCallFlag(sql);
			s=new JTurboCallableStatement(this,
			tdsSession,
			sql,
			params);
			return s;
		}
		try
		{
			// Reconnects the same way as createStatement: close the broken socket, log in on a new
			// one, and restore textsize.
			this.tdsSession.connection.close();
			TdsLogin login=new TdsLogin(this,
			new Socket(this.host,this.port),
			this.host,
			1,
			this.port,
			this.catalog,
			this.user,
			this.password,
			this.workstation,
			this.appName,
			this.charset,
			this.language,
			this.serviceName,
			this.tdsMajor,
			this.tdsMinor,
			this.buildInitSql(),
			this.properties);
			
			//Create a new session to house the connection
			//**************************************
			this.tdsSession=new SessionHolder(login);
			
			// Runs on the new session just assigned to tdsSession.
			java.sql.Statement st = this.createStatement();
			st.executeUpdate("set textsize 2147483647");
			st.close();
		}catch(UnknownHostException e)
		{
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		catch(TdsException e)
		{
			throw new SQLException("TdsException "+e.getMessage());
		}
		// Translation happens only after the reconnect, so it uses the connection's state at that
		// point.
		sql=nativeSQLWithCallFlag(sql);
		s=new JTurboCallableStatement(this,
		tdsSession,
		sql,
		params);
		
		return s;
		
	}
	

		/**
		 * Return a default CallableStatement instance with the statement set to the passed
		 * String
		 *
		 * @param sql    The SQL statement to prepare
		 * @return       The prepared statement as a CallableStatement
		 * @exception    SQLException
		 */
	//*****************************************************
		public CallableStatement prepareCall(String sql,int resultSetType,int resultSetConcurrency)
	throws SQLException
	//*****************************************************
	{
		JTurboCallableStatement s=null;
		Parameter[] params=new Parameter[0];
		
		if (this.tdsSession.connection.isBroken()==false)
		{
			sql=nativeSQLWithCallFlag(sql);
			s=new JTurboCallableStatement(this,
			tdsSession,
			sql,
			params);
			
			// Stored directly on the statement without checking the values.
			s.resultSetType=resultSetType;
			s.resultSetConcurrency=resultSetConcurrency;
			return s;
		}
		try
		{
			// Reconnect steps as in createStatement and the one-argument prepareCall.
			this.tdsSession.connection.close();
			TdsLogin login=new TdsLogin(this,
			new Socket(this.host,this.port),
			this.host,
			1,
			this.port,
			this.catalog,
			this.user,
			this.password,
			this.workstation,
			this.appName,
			this.charset,
			this.language,
			this.serviceName,
			this.tdsMajor,
			this.tdsMinor,
			this.buildInitSql(),
			this.properties);
			
			//Create a new session to house the connection
			//**************************************
			this.tdsSession=new SessionHolder(login);
			
			JTurboStatement st = (JTurboStatement)this.createStatement();
			st.executeUpdate("set textsize 2147483647");
			st.close();
		}catch(UnknownHostException e)
		{
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		catch(TdsException e)
		{
			throw new SQLException("TdsException "+e.getMessage());
		}
		
		// Same translation with the flag digit kept, as on the quick path.
		sql=nativeSQLWithCallFlag(sql);
		s=new JTurboCallableStatement(this,
		tdsSession,
		sql,
		params);
		
		s.resultSetType=resultSetType;
		s.resultSetConcurrency=resultSetConcurrency;
		return s;
		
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
	//*****************************************************
		public PreparedStatement prepareStatement(String sql)
	throws SQLException
	//*****************************************************
	{
		// No broken-session check is made here, and the SQL is passed as given. cursorMode comes
		// from the constructor argument.
		return new JTurboPreparedStatement(this,tdsSession,sql,cursorMode);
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
	//*****************************************************
		public PreparedStatement prepareStatement
	(String sql,int resultSetType,int resultSetConcurrency)
	throws SQLException
	//*****************************************************
	{
		JTurboPreparedStatement stmt=
		new JTurboPreparedStatement(this,tdsSession,sql,cursorMode);
		
		// Like the other type and concurrency overloads, it stores the values unchecked.
		stmt.resultSetType=resultSetType;
		stmt.resultSetConcurrency=resultSetConcurrency;
		return stmt;
	}
	
	/**
	 * Listener callback. It does nothing.
	 */
	public void onSessionEvent(TdsLogin session)
	throws TdsException
	{
	}

		/**
		 * Second listener callback. It also does nothing.
		 */
		public void onTdsEvent(com.daltevik.jturbo.tds.TdsLogin session)
				throws com.daltevik.jturbo.tds.PacketException {
		}
	
	//*************************************************
		public synchronized void rollback()
	throws SQLException
	//*************************************************
	{
		// Follows commit: in manual mode a new transaction begins right after the rollback, and in
		// auto mode only an open transaction is rolled back.
		if(this.closed){
			throw new SQLException("[JTurbo Driver]: Cannot perform rollback() operation on Closed Connection!");
		}
		
		// Created before the branch, so a broken session is reconnected before the ROLLBACK is
		// sent.
		java.sql.Statement st = createStatement();
		
		if(!this.autoCommit){
			try{
				String sql = "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN";
				DriverManager.println(sql);
				st.execute(sql);
			}catch(Throwable e)
			{
				throw Driver.toSQLException(e);
			}
		}else {
			try{
				String sql = "IF @@TRANCOUNT>0 ROLLBACK TRAN";
				DriverManager.println(sql);
				st.execute(sql);
			}catch(Throwable e)
			{
				throw Driver.toSQLException(e);
			}
		}
		
		st.close();
	}
	
	//**************************************************
		public synchronized void setAutoCommit(boolean autoCommit)
	throws SQLException
	//**************************************************
	{
		try{      
			// The statement is created before the equality test, so a broken session is
			// reconnected even when the mode does not change.
			java.sql.Statement st = createStatement();
			if(autoCommit == this.autoCommit) {
				st.close();
				return;
			}
			// The field changes before the SQL runs. If execute throws, autoCommit already holds
			// the new value.
			this.autoCommit = autoCommit;
			
			String sql;
			// Switching auto-commit on commits any transaction that is still open.
			if(autoCommit){
				sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
				if(JTurboStatement.dummyFlag != 0) sql = "BEGIN TRAN";
			}
			else
				
				sql = "BEGIN TRAN";
			st.execute(sql);
			st.close();
			// Logged after execution, whereas commit and rollback log before they execute.
			DriverManager.println(sql);
		} 
		catch( Throwable e) {
			throw Driver.toSQLException(e);
		}
	}
	
	
	//******************************************************
		public void setCatalog(String catalog)
	throws SQLException
	//******************************************************
	{
		java.sql.Statement st = createStatement();
		// The catalog is sent as a bracketed identifier, and the field is updated only after the
		// server has accepted the use command.
		st.executeUpdate("use "+quoteIdentifier(catalog));
		st.close();
		this.catalog=catalog;
	}
	
	//
	// Delimits a name with brackets, doubling any closing bracket in it.
	//******************************************************
		private static String quoteIdentifier(String name)
	//******************************************************
	{
		// Brackets the name and doubles each ']' in it, so "a]b" becomes "[a]]b]".
		StringBuffer s=new StringBuffer(name.length()+2);
		s.append('[');
		for(int i=0;i<name.length();i++)
		{
			char c=name.charAt(i);
			if (c==']') s.append(']');
			s.append(c);
		}
		s.append(']');
		return s.toString();
	}
	
	//******************************************************
		public void setReadOnly(boolean readOnly)
	throws SQLException
	//******************************************************
	{
		// Only stored. Nothing is sent to the server.
		this.readOnly=readOnly;
	}
	
	
	//******************************************************
		public void setTransactionIsolation(int isolation)
	throws SQLException
	//******************************************************
	{
		
		// The field is set first because getIsolationLevelSql reads it rather than taking a
		// parameter.
		int previous=this.transactionIsolation;
		this.transactionIsolation=isolation;
		String cmd;
		try
		{
			cmd=getIsolationLevelSql();
		}catch(SQLException e)
		{
			// an unknown level leaves the previous one in force
			this.transactionIsolation=previous;
			throw e;
		}
		// Runs under the same lock as commit and rollback.
		synchronized(this)
		{
			java.sql.Statement st=this.createStatement();
			st.execute(cmd);
			st.close();
		}
	}
	
	
	//*************************************************
		public void setTypeMap(Map map)
	throws SQLException
	//*************************************************	
	{
		// Always throws, as getTypeMap does.
		throw new SQLException("[JTurbo Driver]: setTypeMap() not supported");
	}
	
	
	//*************************************************
		protected void setSessionName(String name)
	{
		// The only way sessionName changes in this class.
		this.sessionName=name;
	}
	

		protected void setOptions(String optString) {
			// The only assignment to options besides the reset to null in the host and port
			// constructor.
			options = optString;

		}
	//
	//
	//***********************************************************
		protected String buildInitSql()
	throws SQLException
	//***********************************************************
	{
		// With the defaults it yields " set transaction isolation level  read committed  set
		// implicit_transactions off ". The doubled spaces do no harm to the SQL.
		return getSessionPrefix()+" "+getIsolationLevelSql()+
		" "+getImplicitTransactionSql();
	}
	
	//
	//
	//***********************************************************
		protected String getSessionPrefix()
	{
		// Empty here. It is protected, so a subclass can put text in front of the init SQL.
		return "";
	}
	
	

		/**
		 * Builds the same three-part text as buildInitSql, with getSetPrefix as the first part.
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
	//
	//
	//**************************************************************
		protected String getImplicitTransactionSql()
	//**************************************************************
	{
		// Auto-commit on means implicit transactions off. In manual mode the server opens a
		// transaction on its own.
		if(this.autoCommit)
			return "set implicit_transactions off ";
		return "set implicit_transactions on ";
			}
			
			
			//
			//
			//**************************************************************            
				protected String getIsolationLevelSql()
			throws SQLException
			//**************************************************************
			{
				// Maps the four JDBC levels to SET commands. TRANSACTION_NONE or any other value
				// throws, and setTransactionIsolation restores the previous level when that
				// happens.
				String stmt="set transaction isolation level ";
				StringBuffer s=new StringBuffer();//for compact code
				switch(transactionIsolation)
				{
					case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
						s.append(stmt);
						s.append(" read uncommitted ");
						return s.toString();
					case java.sql.Connection.TRANSACTION_READ_COMMITTED:
						s.append(stmt);
						s.append(" read committed ");
						return s.toString();
					case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
						s.append(stmt);
						s.append(" repeatable read ");
						return s.toString();
					case java.sql.Connection.TRANSACTION_SERIALIZABLE:
						s.append(stmt);
						s.append(" serializable ");
						return s.toString();
				}
				throw new SQLException("Bad transaction level");
					}

		// Unsupported JDBC 3 methods

		public Statement createStatement(int resultSetType, int resultSetConcurrency,
				int resultSetHoldability) throws SQLException {
			// These JDBC 3 overloads all throw, even when the extra argument matches the default
			// behaviour.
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

		/**
		 * Throws rather than returning false, so callers cannot probe the connection this way.
		 */
		public boolean isValid(int timeout) throws SQLException {
			throw new SQLException("[JTurbo Driver]: isValid() not supported");
		}

		public void setClientInfo(Properties properties) throws
				SQLClientInfoException {
			// Reports no per-property failures: the map passed is null.
			throw new SQLClientInfoException("[JTurbo Driver]: setClientInfo() not supported", null);
		}

		public void setClientInfo(String name, String value) throws
				SQLClientInfoException {
			throw new SQLClientInfoException("[JTurbo Driver]: setClientInfo() not supported", null);
		}

		/**
		 * Always false, which fits unwrap throwing for every interface.
		 */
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
		 * Both arguments are accepted and discarded, whereas getNetworkTimeout throws.
		 */
		public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
			// Ignored.
		}

					}
