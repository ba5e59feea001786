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

public class JTurboConnection implements Connection,PacketListener
{
	static final byte [] headerTemplateA={(byte)0x00,(byte)0x00,(byte)0x26,(byte)0x04,(byte)0x00};
	static final byte [] headerTemplateB={(byte)0x00,(byte)0x01,(byte)0x26,(byte)0x04,(byte)0x00};
	static final byte [] headerTemplateC={(byte)0x00,(byte)0x00,(byte)0x26,(byte)0x04,(byte)0x00};
	static final byte [] headerTemplateD={(byte)0x00,(byte)0x00,(byte)0x27,(byte)0x00,(byte)0x00};
	static final byte [] headerTemplateE={(byte)0x00,(byte)0x00,(byte)0x6f,(byte)0x08,(byte)0x00};
	static final byte [] headerTemplateF={(byte)0x00,(byte)0x00,(byte)0x2d,(byte)0x00,(byte)0x00};
	private char [] forUpdateChars="for update".toCharArray();
	Socket socket;
	String host=null;
	String sessionName=null;
	int port=-1;
	public String catalog=null;
	String user=null;
	String password=null;
	String workstation=null;
	String appName=null;
	public int packetSize=512;
	public String charset=null;
	public String language="us_english";
	String serviceName=null;
	byte tdsMajor=0;
	byte tdsMinor=0;
	SQLWarning warnings=null;
	boolean readOnly=false;
	SessionHolder tdsSession=null;
	Vector sessions=null;
	JTurboDatabaseMetaData metaData=null;
	Vector statements=null;
	int transactionDepth=0;
	int batchSize=0;
	int timeoutSeconds=0;
	boolean autoCommit=true;
	int transactionIsolation=java.sql.Connection.TRANSACTION_READ_COMMITTED;
	boolean closed=false;
	int licensedConnections=-1;
	static int activeConnections=0;
	boolean cursorMode=false;
	boolean hasOutParams=false;
	String serverVersion=null;
	int serverMajorVersion=0;
	int serverMinorVersion=0;
	int serverBuild=0;
	public Properties properties; 
	public boolean wideChars=false;
	public boolean sql70;// if true use the SQL 7.0 protocol (version 2)
	public boolean useCharsetEncoding=false;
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
		this.host     		= host;
		this.port     		= port;
		this.catalog  		= catalog;
		this.user     		= user;
		this.password 		= password;
		this.workstation  	= wSID;
		this.charset 		= null;
		this.language 		= lang;
		this.appName		= progName;
		this.serviceName	= serviceName;
		this.tdsMajor   	= tdsMajor;
		this.tdsMinor   	= tdsMinor;
		this.cursorMode		= cursor;
		this.properties		= p;//this contains user specified properties
		// The sql70 property is read as a boolean, and anything other than "true" counts as false.
		// When it is set, strings are sent two bytes per char and protocol version 2 is used.
		this.sql70=new Boolean(p.getProperty("sql70","false")).booleanValue();
		
		if(sql70)
		{
			this.wideChars=true;
			this.protocolVersion=2;
		}
		
		// Create list for statements
		//***************************************************
		if (this.statements==null)
		{
			this.statements=new Vector(2);
		}
		
		try
		{
			//Check License Key
			this.licensedConnections = parseLicenseKey(licenseKey);
		}catch(Exception  e)
		{
			if(e instanceof SQLException)
				throw new SQLException("® Acme Software : "+e.getMessage());
			else
				throw new SQLException("® Acme Software License Key is corrupted"); 
		}
		
		// Set whether ASCII or UNICODE
		//***************************************************
		if(wideChars)
		{
			this.useCharsetEncoding=false;
			if(JTurboStatement.dummyFlag != 0)
			{
				PacketFlags.flag=!(PacketFlags.flag);
				// charset is always null at this point because the constructor never copies
				// charSet into it. So this branch and the one below always turn useCharsetEncoding
				// on.
				if(this.charset==null)
				{
					this.useCharsetEncoding=true;
				}
			}
		}
		else
		{
			if(this.charset==null)
			{
				this.useCharsetEncoding=true;
			}
		}
		
		//
		// Establish the connection
		//***************************************************
		TdsLogin login=null;
		try
		{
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
			// The server version fields are copied before any statement runs, so statements
			// created below can already see them.
			this.serverVersion		= login.serverVersion;
			this.serverMajorVersion	= login.serverMajorVersion;
			this.serverMinorVersion	= login.serverMinorVersion;
			this.serverBuild		= login.serverBuild;
			
			java.sql.Statement st=createStatement();
			// These session options are sent once after login. A reconnect in createStatement or
			// prepareCall resends only the textsize.
			st.executeUpdate("set quoted_identifier,ansi_null_dflt_on,ansi_padding,ansi_warnings,ansi_nulls on set textsize 2147483647");
			
			st.executeUpdate("set rowcount 0");
			
			// The running-process count is checked only below this threshold. Any count above the
			// parsed limit refuses the connection after login has already succeeded.
			if(licensedConnections < 1350)
			{
				java.sql.ResultSet r=st.executeQuery("select count(*) from master.dbo.sysprocesses where program_name = 'JTurbo 2.0 Driver'");
				r.next();
				long conn=r.getInt(1);
				if(licensedConnections < conn )
					throw new SQLException("® Acme Software You are licensed for only "+licensedConnections+" Connections." );
			}
			
			// The statement is not closed if the license check throws.
			st.close();
		}catch(UnknownHostException e)
		{
			throw new SQLException("Unknown host");
		}catch(IOException e)
		{
			throw new SQLException("Network error in connection- "+e.getMessage());
		}
		catch(SQLException e){throw e;}
	}
	
	//
	// Removes the dashes from a date escape value and limits its length.
	//******************************************************
		static String formatDateValue(String val)
	//******************************************************
	{
		// Turns a date escape value into a dashless literal. For example, '2001-02-03' becomes
		// '20010203'. Only the first two dashes are removed.
		val=val.trim();
		int slash=val.indexOf('-');
		if (slash < 0) return val;//nothing to do
		StringBuffer s=new StringBuffer(val.length());
		s.append(val.substring(0,slash++));
		int slash2=val.indexOf('-',slash);
		if (slash2 < 0)
		{//only 1 dash
			s.append(val.substring(slash));
		}else
		{//2 dashes
			s.append(val.substring(slash,slash2++));
			s.append(val.substring(slash2));
		}
		char firstChar=s.charAt(0);
		// A quoted value is limited to 23 chars, including both delimiters. Longer values are cut
		// to 22 chars and the opening delimiter is appended again so the literal stays closed.
		if (firstChar == '\'' || firstChar == '"')
		{//keep the closing delimiter
			if (s.length() <= 23) return s.toString();
			s.setLength(22);
			s.append(firstChar);
			return s.toString();
		}
		// An unquoted value is cut to 21 chars.
		if (s.length() > 21)  s.setLength(21);
		return s.toString();
	}
	
	//
	//**************************************************
		public void clearWarnings()
	throws SQLException
	//**************************************************
	{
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
		
		for(int i=0;i<statements.size();i++)
		{
			JTurboStatement s=(JTurboStatement)statements.elementAt(i);
			s.close();//could throw an exception
			s=null;
		}
		
		//
		// Close the session's connection
		//**************************************************
		this.tdsSession.connection.close();
		
		this.closed=true;
		
		// activeConnections is static and shared by every connection in the class loader. It is
		// decremented here without synchronization.
		activeConnections--;
	}
	
	//
	//*************************************************
		public synchronized void commit()
	throws SQLException
	//*************************************************
	{
		if(this.closed){
			throw new SQLException("[JTurbo Driver]: Cannot perform commit() operation on Closed Connection!");
		}
		
		java.sql.Statement st = createStatement();
		
		// With auto-commit off, a new transaction is started right after the commit, so the
		// connection stays inside a transaction.
		if(!this.autoCommit){
			try{
				String sql = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
				DriverManager.println(sql);
				st.execute(sql);
			}catch(Throwable e)
			{
				// The statement is not closed when execute throws.
				throw Driver.toSQLException(e);
			}
		}else {
			try{
				// With auto-commit on, a commit is issued only if the server still reports an open
				// transaction.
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
		SQLException sqle=null;
		try
		{
			// On commit, the server transaction ends only when the nesting depth returns to zero.
			// Auto-commit is switched back on in either case.
			if (doCommit)
			{
				String s="IF @@TRANCOUNT > 0 COMMIT TRAN ";
				s+=(this.tdsSession.active?"":null);
				this.transactionDepth--;
				if (this.transactionDepth==0)
				{//END actual transaction
					java.sql.Statement st=createStatement();
					st.executeUpdate("COMMIT TRANSACTION");
					st.close();
				}
				this.setAutoCommit(true);
			} else
			{
				String s="IF @@TRANCOUNT > 0 ROLLBACK TRAN ";
				s+=(this.tdsSession.active?"":null);
				java.sql.Statement st=createStatement();
				// A rollback always ends the whole transaction, so the nesting depth is reset to
				// zero rather than decremented.
				st.executeUpdate("ROLLBACK TRANSACTION");
				this.transactionDepth=0;
			}
		}catch(SQLException e)
		{
			sqle=e;
		}
		if (sqle!=null) throw sqle;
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
		// A healthy session is reused. Otherwise the old session is dropped and a fresh login is
		// made on a new socket to the same host and port.
		if (tdsSession.connection.isBroken()==false)
		{
			stmt=new JTurboStatement(this,this.tdsSession);
			return stmt;
		}
		try
		{
			// After these two assignments, tdsSession stays null until the new login succeeds. A
			// failed reconnect leaves the connection without a session.
			this.tdsSession.connection=null;
			this.tdsSession=null;		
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
			
			// This recursive call returns on the first branch because the new session is not
			// broken.
			java.sql.Statement s=this.createStatement();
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
			throw new SQLException("TdsException "+e.getMessage());
		}
		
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
		// The cast holds because createStatement always returns a JTurboStatement. Type and
		// concurrency are stored without being checked.
		JTurboStatement stmt=(JTurboStatement)(this.createStatement());
		stmt.resultSetType=resultSetType;
		stmt.resultSetConcurrency=resultSetConcurrency;
		return stmt;
	}
	
	// Decode license key.
	//*************************************************************
		public int parseLicenseKey(String licenseKey) throws Exception
	{
		String errorMessage = "Evaluation Time Expired. Thanks for using JTURBO. Please contact sales@vendor.example for non-expirable version.";
		String part1 = null, part2=null, part3 = null, part4=null, part5=null,temp=null;
		try{
			// The key is split on '-', and five tokens are read per pass. A key with fewer tokens
			// throws from nextToken.
			StringTokenizer st=new StringTokenizer(licenseKey,"-");
			while(st.hasMoreTokens()) {
				part1 = st.nextToken();
				part2 = st.nextToken();
				part3 = st.nextToken();
				part4 = st.nextToken();
				part5 = st.nextToken();
			}
			// The number is assembled from fixed character positions. Too short a token throws
			// StringIndexOutOfBoundsException.
			temp = part1.charAt(4) + part2 + part3.charAt(2) + part3.charAt(3) + part4.charAt(0) + part4.charAt(1) + part4.charAt(2);
			long l = new Long(temp).longValue();
			// The first char of the fifth part gives the count of zeros in the divisor. For
			// example, 3 makes the divisor 1000.
			int tens = Integer.parseInt(new Character(part5.charAt(0)).toString());
			String increments ="1";
			
			// Keys of this kind carry an expiry date that is checked first.
			if(licenseKey.charAt(licenseKey.length()-1) != 'A' && licenseKey.charAt(licenseKey.length()-2) != '3') {
				
				int eyear = Integer.parseInt(new String("" + part1.charAt(0) + "" +part1.charAt(1) +""+part1.charAt(2)));
				int emonth = Integer.parseInt(new String("" + part3.charAt(0) + "" +part3.charAt(1)));
				String strDate = "";
				for(int i = 3; i < part4.length() ; i++) {
					strDate = strDate + part4.charAt(i);
				}
				int eDay = Integer.parseInt(strDate);
				eDay = eDay>>2;
				
				Date d = new Date();
				
				// Check if current date is later than expiry date of the jturbo driver
				if(d.getYear() > eyear)
					throw new SQLException(errorMessage);
				else if(d.getYear() == eyear && d.getMonth() > emonth)
					throw new SQLException(errorMessage);
				else if(d.getYear() == eyear && d.getMonth() == emonth && d.getDate() > eDay) {
					throw new SQLException(errorMessage);
				}
				for(int i = 0; i<tens ; i++)
				{
					increments = increments + "0";
				}
				l = l / Long.parseLong(increments);
				
				return (int)l>>20;
			}
			
			// Key without an expiry date.
			for(int i = 0; i<tens ; i++)
			{
				increments = increments + "0";
			}
			
			l = l / Long.parseLong(increments);
			
			return (int)l>>20;
		}catch(Exception e)
		{
			throw e;
		}
	}
	
	//
	// Returns the index of the last session that is not in use,
	// or -1 if there is none.
	//***************************************************
		private int findLastActiveSession()
	//***************************************************
	{
		// Scans from the end and returns the highest index whose session is not active. When all
		// are active, the loop exits with i at -1, which is returned.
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
		return this.catalog;
	}
	
	//
	// Encodes a string as two bytes per char (low byte first) for
	// wide char servers, else with the charset or one byte per char
	//************************************************************
		public byte [] encodeString(String val)
	//************************************************************
	{
		// Each char is written low byte first. For example, "AB" becomes 41 00 42 00.
		if (wideChars)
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
			// Any failure with the named charset, including a null charset, is swallowed, and the
			// one-byte fallback below is used instead.
			if (this.useCharsetEncoding) b=val.getBytes(this.charset);
		}catch(Throwable e)
		{}
		if (b==null)
		{//use simple encoding
			b=new byte[val.length()];
			// The deprecated getBytes keeps only the low 8 bits of each char, so chars above 255
			// lose their high byte.
			val.getBytes(0,b.length,b,0);//drop high byte
		}
		return b;
	}
	
	//
	//*****************************************************
		public DatabaseMetaData getMetaData()
	throws SQLException
	//*****************************************************
	{
		// One metadata object is created lazily and kept for the life of the connection.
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
		throw new SQLException("[JTurbo Driver]: getTypeMap() not supported");
	}
	
	//
	//*****************************************************
		public String getSessionName()
	//*****************************************************
	{
		return this.sessionName;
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
		
		// Any exception while reading the socket timeout, including a null session or socket, is
		// reported as closed.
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
	
	//
	// Removes a statement from the statements known by this connection.
	//****************************************************************
		public void unregisterStatement(java.sql.Statement s)
	throws TdsException
	//****************************************************************
	{
		// Removing a statement that was never registered, or was already removed, throws.
		if (!this.statements.removeElement(s))
		{
			throw new TdsException("Statement was not known by the connection");
		}
	}
	
	
	//*****************************************************
		public String nativeSQL(String s)
	throws SQLException
	//******************************************************
	{
		// A throwaway statement receives the useServerCursor flag that translateSql sets.
		return translateSql(s,new JTurboStatement(this,this.tdsSession),false);
	}
	
	//***********************************************************************
		public String translateSql(String sql,JTurboStatement jturboStat,boolean isPreparedStatement)
	throws SQLException
	//***********************************************************************
	{
		//Parse jturbo escape function like {fn... }
		//********************************************
		this.hasOutParams=false;//reset
		// hasOutParams and useServerCursor are reset on every call and set again only while the
		// SQL is scanned.
		jturboStat.useServerCursor = false;
		
		// SQL with no '{', no marker char and no prepared flag is returned unchanged without being
		// scanned.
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
		int forUpdate=0;
		
		for(i=0;i<buf.length;i++)
		{
			c=buf[i];
			
			switch(c)
			{ 
				case '"':
				case '\'':
					// Quote state tracks only the char that opened the quote, so the other quote
					// char inside a string is plain text. A doubled quote closes and reopens the
					// string.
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
					s.append('[');
					i++;
					s.append(buf[i]);
					s.append(']');
					jturboEscapeSequence=true;
					break;
				}
				s.append(c);
				break;
				
								case '{':  //process escape functions
									if (inquote==false)
									{//not in sql string
										jturboEscapeSequence=true;
										//skip spaces
										while(++i<buf.length && buf[i] == ' ');
										//characters before the command name, e.g. "?=" of a call
										StringBuffer cmdname=new StringBuffer();
										
										// Non-letter chars before the escape name are kept in cmd.
										// For example, "?=" in "{?=call p(?)}" ends up in cmd.
										while (i< buf.length && !((buf[i]>='a' && buf[i]<='z') || (buf[i]>='A' && buf[i]<='Z')) )
										{
											cmdname.append(buf[i++]);
										}
										String cmd=cmdname.toString();
										//get function name
										StringBuffer cmdlc=new StringBuffer();
										while (i< buf.length && ((buf[i]>='a' && buf[i]<='z') || (buf[i]>='A' && buf[i]<='Z')) )
										{
											cmdlc.append(Character.toLowerCase(buf[i++]));
										}
										String cmdlow=new String(cmdlc);
										// The escape value runs to the next '}' after the name, or
										// to the end when none is found. Braces are not nested.
										int j=sql.indexOf('}',i);//find end of escape sequence
										if(j< 0) j=sql.length();
										String val=sql.substring(i,j);//move val part
										// i now points at the closing brace, and the loop
										// increment steps past it, so the brace is never copied.
										i += val.length();
											if(cmdlow.equals("d") || cmdlow.equals("t")|| cmdlow.equals("ts"))	{
												s.append(formatDateValue(val));
											}else if(cmdlow.equals("call"))		 
												{
												// A '?' before "call" marks a return parameter. For
												// example, "{?=call p(?)}" becomes "1 execute ?= p ?
												// ".
												for(int k = 0; k<cmd.length(); k++) {
													if(cmd.charAt(k) == '?') {
														hasOutParams=true;
													}         
												}
												if (this.hasOutParams)
														s.append("1 execute ");
												else
															s.append("0 execute ");
												s.append(cmd);
												// Parentheses around call arguments become spaces,
												// so the arguments follow the procedure name in
												// execute syntax.
												val = val.replace('(',' ');
												val = val.replace(')',' ');
												s.append(val);
												s.append(' ');
											}
											else if(cmdlow.equals("escape"))		 
											{
												s.append(" escape ");
												s.append(val);
											}else if(cmdlow.equals("fn"))		 
											{
												s.append(EscapeFunctions.translate(val));
											}else if(cmdlow.length()==0) {//a value with no command
												s.append(val);
											}else
											{
												// Any escape name other than d, t, ts, call, escape
												// or fn is rejected.
												throw new SQLException("[TDS Driver]Unknown escape sequence '{ "+cmdlow+val+"}'");
											}
										
										continue;//skip the closing brace
									}else
									{
										s.append(c);
									}
									break;
									
								default:
									s.append(c);
									// This counts consecutive matching chars of "for update"
									// outside strings. A mismatch resets the count, and a full
									// match sets useServerCursor on the statement.
									if (inquote == false && Character.toLowerCase(c) == forUpdateChars[forUpdate]) // Testing for FOR UPDATE CLAUSE.
									{
										forUpdate++;
										if (forUpdate == forUpdateChars.length) {
											jturboStat.useServerCursor = true;
											forUpdate = 0;
										}
									} else
										forUpdate = 0;
									break;
			}
		}
		
		// If no escape or marker was rewritten, the original string is returned even though it was
		// copied into the buffer.
		if (jturboEscapeSequence)
			return s.toString();
		else
			return sql;
	}
	
	//*****************************************************
		public CallableStatement prepareCall(String sql)
	throws SQLException
	//*****************************************************
	{
		JTurboCallableStatement s=null;
		Parameter[] params=new Parameter[0];
		
		// This reconnect mirrors the one in createStatement, and the SQL is translated only after
		// a live session exists.
		if (this.tdsSession.connection.isBroken()==false)
		{
			sql=nativeSQL(sql);
			s=new JTurboCallableStatement(this,
			tdsSession,
			sql,
			params);
			return s;
		}
		try
		{
			this.tdsSession.connection=null;
			this.tdsSession=null;		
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
		sql=nativeSQL(sql);
		s=new JTurboCallableStatement(this,
		tdsSession,
		sql,
		params);
		
		return s;
		
	}
	
	//*****************************************************
		public CallableStatement prepareCall(String sql,int resultSetType,int resultSetConcurrency)
	throws SQLException
	//*****************************************************
	{
		JTurboCallableStatement s=null;
		Parameter[] params=new Parameter[0];
		
		if (this.tdsSession.connection.isBroken()==false)
		{
			sql=nativeSQL(sql);
			s=new JTurboCallableStatement(this,
			tdsSession,
			sql,
			params);
			
			s.resultSetType=resultSetType;
			s.resultSetConcurrency=resultSetConcurrency;
			return s;
		}
		try
		{
			this.tdsSession.connection=null;
			this.tdsSession=null;		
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
		
		sql=nativeSQL(sql);
		s=new JTurboCallableStatement(this,
		tdsSession,
		sql,
		params);
		
		s.resultSetType=resultSetType;
		s.resultSetConcurrency=resultSetConcurrency;
		return s;
		
	}
	
	//*****************************************************
		public PreparedStatement prepareStatement(String sql)
	throws SQLException
	//*****************************************************
	{
		// Prepared statements reuse the current session without checking whether it is broken.
		PreparedStatement stmt=new JTurboPreparedStatement(this,tdsSession,sql,cursorMode);
		
		return stmt;
	}
	
	//*****************************************************
		public PreparedStatement prepareStatement
	(String sql,int resultSetType,int resultSetConcurrency)
	throws SQLException
	//*****************************************************
	{
		JTurboPreparedStatement stmt=
		(JTurboPreparedStatement)new JTurboPreparedStatement(this,tdsSession,sql,cursorMode);
		
		stmt.resultSetType=resultSetType;
		stmt.resultSetConcurrency=resultSetConcurrency;
		return stmt;
	}
	
	public void onSessionEvent(TdsLogin session)
	throws TdsException
	{
	}
	
	//*************************************************
		public synchronized void rollback()
	throws SQLException
	//*************************************************
	{
		if(this.closed){
			throw new SQLException("[JTurbo Driver]: Cannot perform commit() operation on Closed Connection!");
		}
		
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
			// A statement is created, which may trigger a reconnect, even when the mode does not
			// change.
			java.sql.Statement st = createStatement();
			// Setting the same mode again sends nothing to the server.
			if(autoCommit == this.autoCommit)
				return;         
			this.autoCommit = autoCommit;
			
			String sql;
			if(autoCommit){
				sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
				if(JTurboStatement.dummyFlag != 0) sql = "BEGIN TRAN";
			}
			else
				
				sql = "BEGIN TRAN";
			st.execute(sql);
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
		// The catalog name is bracket-quoted so that spaces or brackets in it cannot end the use
		// command. The field is updated only after the server accepts the switch.
		st.executeUpdate("use "+quoteIdentifier(catalog));
		this.catalog=catalog;
	}
	
	//
	// Delimits a name with brackets, doubling any closing bracket in it.
	//******************************************************
		private static String quoteIdentifier(String name)
	//******************************************************
	{
		StringBuffer s=new StringBuffer(name.length()+2);
		s.append('[');
		for(int i=0;i<name.length();i++)
		{
			char c=name.charAt(i);
			// A closing bracket is doubled. For example, a]b becomes [a]]b].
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
		this.readOnly=readOnly;
	}
	
	
	//******************************************************
		public void setTransactionIsolation(int isolation)
	throws SQLException
	//******************************************************
	{
		
		// The field is set before building the SQL because getIsolationLevelSql reads it.
		this.transactionIsolation=isolation;
		String cmd=getIsolationLevelSql();
		synchronized(this)
		{
			java.sql.Statement st=this.createStatement();
			st.execute(cmd);
			st.close();
			// After the isolation level is set, auto-commit is turned off and a transaction is
			// opened.
			setAutoCommit(false);
		}
	}
	
	
	//*************************************************
		public void setTypeMap(Map map)
	throws SQLException
	//*************************************************	
	{
		throw new SQLException("[JTurbo Driver]: setTypeMap() not supported");
	}
	
	
	//*************************************************
		protected void setSessionName(String name_)
	{
		this.sessionName=name_;
	}
	
	//
	//
	//***********************************************************
		protected String buildInitSql()
	throws SQLException
	//***********************************************************
	{
		// This SQL is sent at login. It is built from the current isolation level and auto-commit
		// mode, so a reconnect replays the session's latest settings.
		String stmt=getSessionPrefix()+" "+getIsolationLevelSql()+
		" "+getImplicitTransactionSql();
		return stmt;
	}
	
	//
	//
	//***********************************************************
		protected String getSessionPrefix()
	{
		return "";
	}
	
	
	//
	//
	//**************************************************************
		protected String getImplicitTransactionSql()
	//**************************************************************
	{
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
				// Only the four standard JDBC levels are accepted. TRANSACTION_NONE or any other
				// value throws.
				throw new SQLException("Bad transaction level");
					}
					}
