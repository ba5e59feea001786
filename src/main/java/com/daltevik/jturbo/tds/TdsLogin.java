package com.daltevik.jturbo.tds;

import com.daltevik.jturbo.driver.ColumnMetaData;
import com.daltevik.jturbo.driver.CursorResultSet;
import com.daltevik.jturbo.driver.JTurboConnection;
import com.daltevik.jturbo.driver.JTurboResultSet;
import com.daltevik.jturbo.driver.JTurboStatement;
import com.daltevik.jturbo.driver.ParamBuffer;
import com.daltevik.jturbo.driver.Parameter;
import com.daltevik.jturbo.driver.RowBuilder;
import com.daltevik.jturbo.driver.ServerMessage;
import com.daltevik.jturbo.packets.AckPacket;
import com.daltevik.jturbo.packets.CursorInfoPacket;
import com.daltevik.jturbo.packets.DonePacket;
import com.daltevik.jturbo.packets.ErrorPacket;
import com.daltevik.jturbo.packets.FinishPacket;
import com.daltevik.jturbo.packets.MessagePacket;
import com.daltevik.jturbo.packets.PacketFlags;
import com.daltevik.jturbo.packets.ParamPacket;
import com.daltevik.jturbo.packets.ReturnStatusPacket;
import com.daltevik.jturbo.packets.SessionPacket;
import com.daltevik.jturbo.packets.SessionRequestPacket;
import com.daltevik.jturbo.packets.StatusPacket;
import com.daltevik.jturbo.packets.TextPacket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * The protocol engine of one session. It logs in over a TdsStream, with a TDS 4.2 login record
 * or, when the connection's property sql70 is true, with a TDS 7.0 LOGIN7 packet; it then sends
 * language batches, RPCs and attentions, and reads the server's tokens into the packet classes
 * that the statements and result sets consume. Strings in tokens are UCS-2 under 7.0 and in the
 * session's charset under 4.2; all integers are little-endian.
 */
public class TdsLogin implements TokenConstants
{
	static final byte PACKET_TYPE_LOGIN7=0x10;
	/** How much longer than a query timeout the socket waits for the attention's answer. */
	static final int ATTENTION_GRACE_MS=5000;

	public Socket socket;
	public TdsStream input;
	public String serverVersion;
	public int serverMajorVersion;
	public int serverMinorVersion;
	public int serverBuild;
	JTurboConnection listener;
	boolean tds70;
	boolean broken=false;
	FlowControl flowControl=new FlowControl();
	/** Attentions sent whose acknowledgement has not been read yet. */
	int attentions=0;
	StatementCanceller canceller=null;
	/** The metadata of the result whose rows readPacket and read(RowBuilder) read. */
	ColumnMetaData current=null;
	String charsetName="ISO-8859-1";

	public TdsLogin(JTurboConnection listener,Socket s,String host,int one,int port,String catalog,
		String user,String password,String workstation,String appName,String charset,String language,
		String serviceName,byte tdsMajor,byte tdsMinor,String initSql,Properties p) throws IOException,TdsException
	{
		this.listener=listener;
		this.socket=s;
		this.tds70=tdsMajor>=7;
		this.input=new TdsStream(s);
		// With no positive packet size on the connection, the login asks for 512.
		int packetSize=listener.packetSize>0 ? listener.packetSize : 512;
		if(tds70)
		{
			send(PACKET_TYPE_LOGIN7,login7(workstation,user,password,appName,serviceName,language,catalog,packetSize));
		}else
		{
			send(TdsStream.PACKET_TYPE_LOGIN,loginRecord(workstation,user,password,appName,serviceName,language,
				charset,tdsMajor,tdsMinor,packetSize));
			// The 4.2 login record carries no database, so a use statement is put in front of the
			// init SQL; a closing bracket is doubled, so a]b becomes [a]]b].
			if(catalog!=null && catalog.length()>0)
				initSql="use ["+catalog.replace("]","]]")+"] "+(initSql==null ? "" : initSql);
		}
		// readPacket reads LOGINACK into serverVersion, so a login without one leaves it null. The
		// init SQL runs once the login succeeded; an error in either ends the session.
		PacketFlags reply=readReply();
		// Init SQL runs only after a login with a LOGINACK and without an error; its reply
		// replaces the login reply.
		if(!(reply instanceof ErrorPacket) && serverVersion!=null && initSql!=null && initSql.trim().length()>0)
			reply=sendRequest(listener.encodeString(initSql));
		if(reply instanceof ErrorPacket || serverVersion==null)
		{
			// Closing before the throw marks the session broken and stops any canceller as well as
			// closing the socket.
			close();
			throw new TdsException(reply instanceof ErrorPacket ? ((ErrorPacket)reply).getMessage().message
				: "Login failed: the server sent no login acknowledgement");
		}
	}

	/**
	 * The form that opens the socket itself.
	 */
	public TdsLogin(JTurboConnection listener,String host,int one,int port,String catalog,
		String user,String password,String progName,String wsid,String charset,String language,
		String clientName,byte tdsMajor,byte tdsMinor,String initSql,Properties p) throws IOException,TdsException
	{
		// wsid and progName swap places here, because the other constructor takes the workstation
		// before the application name.
		this(listener,new Socket(host,port),host,one,port,catalog,user,password,wsid,progName,charset,
			language,clientName,tdsMajor,tdsMinor,initSql,p);
	}

	//
	// Login packets
	//***********************************************************

	/**
	 * The TDS 4.2 login record: fixed-width name fields, each followed by its length byte.
	 */
	private byte[] loginRecord(String host,String user,String password,String appName,String serviceName,
		String language,String charset,byte major,byte minor,int packetSize)
	{
		// 564 bytes; each putField writes its text at the offset and its length byte right after
		// the width, so the host fills 0 to 29 with its length at 30.
		byte[] r=new byte[564];
		putField(r,0,host,30);
		putField(r,31,user,30);
		putField(r,62,password,30);
		putField(r,93,String.valueOf(ProcessHandle.current().pid()),30);
		byte[] byteOrder={3,1,6,10,9,1,1,0,0};
		System.arraycopy(byteOrder,0,r,124,byteOrder.length);
		putField(r,140,appName,30);
		putField(r,171,serviceName,30);
		// remote password: server name (empty) and password, with their lengths
		byte[] pw=latin1(password);
		// Capped at 253 so that r[457], the length plus 2, still fits a byte: a 10-byte password
		// gives 10 and 12. The &0xff undoes the sign, since 200 is stored as -56.
		r[203]=(byte)Math.min(pw.length,253);
		// At most 253 bytes from 204, so the copy ends at 456, just before r[457].
		System.arraycopy(pw,0,r,204,r[203]&0xff);
		r[457]=(byte)((r[203]&0xff)+2);
		r[458]=major;
		r[459]=minor;
		putField(r,462,"JTurbo",10);
		r[473]=2;
		putField(r,480,language,30);
		r[511]=1;
		// A null charset is sent as iso_1.
		putField(r,525,charset==null ? "iso_1" : charset,30);
		r[556]=1;
		// Decimal text of at most six digits; its length byte lands at 563, the last byte of the
		// record.
		putField(r,557,String.valueOf(packetSize),6);
		return r;
	}

	/**
	 * Truncates silently to width and needs offset+width inside r; unused bytes stay zero from the
	 * array allocation.
	 */
	private static void putField(byte[] r,int offset,String value,int width)
	{
		byte[] b=latin1(value);
		int n=Math.min(b.length,width);
		System.arraycopy(b,0,r,offset,n);
		r[offset+width]=(byte)n;
	}

	private static byte[] latin1(String value)
	{
		return value==null ? new byte[0] : value.getBytes(Charset.forName("ISO-8859-1"));
	}

	/**
	 * The TDS 7.0 LOGIN7 packet: a fixed part of 86 bytes with offsets and lengths of the
	 * UCS-2 strings that follow it; the password is scrambled as the protocol requires.
	 */
	private byte[] login7(String host,String user,String password,String appName,String serviceName,
		String language,String catalog,int packetSize)
	{
		// The position in this array picks the offset and length slot at 36+4*i: the host at 36,
		// the password at 44, the catalog at 68.
		String[] values={host,user,password,appName,serviceName,"","JTurbo",language,catalog};
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		byte[] fixed=new byte[86];
		putInt(fixed,4,0x70000000);
		putInt(fixed,8,packetSize);
		putInt(fixed,12,2);
		putInt(fixed,16,(int)ProcessHandle.current().pid());
		putInt(fixed,32,0x0409);
		for(int i=0;i<values.length;i++)
		{
			String v=values[i]==null ? "" : values[i];
			byte[] b=ucs2(v);
			if(i==2)
			{
				for(int k=0;k<b.length;k++)
				{
					int c=b[k]&0xff;
					// Each byte of the password has its nibbles swapped, then XORed with 0xA5:
					// 0x41 becomes 0x14, then 0xB1.
					b[k]=(byte)((((c<<4)|(c>>4))&0xff)^0xA5);
				}
			}
			// Offsets count from the packet start, the 86 fixed bytes plus the strings written so
			// far.
			putShort(fixed,36+4*i,86+data.size());
			// The length is in characters, not bytes: "sa" gives 2 here and 4 bytes of data.
			putShort(fixed,38+4*i,v.length());
			data.write(b,0,b.length);
		}
		// Both slots point at the end of the data and keep a length of zero.
		putShort(fixed,78,86+data.size());
		putShort(fixed,82,86+data.size());
		// Written last, because the total size is known only once every string is in: 86 plus the
		// string bytes.
		putInt(fixed,0,86+data.size());
		ByteArrayOutputStream all=new ByteArrayOutputStream();
		all.write(fixed,0,fixed.length);
		all.write(data.toByteArray(),0,data.size());
		return all.toByteArray();
	}

	/**
	 * Little-endian: 0x1234 is written as 34 12.
	 */
	private static void putShort(byte[] b,int offset,int value)
	{
		b[offset]=(byte)value;
		b[offset+1]=(byte)(value>>8);
	}

	/**
	 * The low half goes first, so 0x70000000 is written as 00 00 00 70.
	 */
	private static void putInt(byte[] b,int offset,int value)
	{
		putShort(b,offset,value);
		putShort(b,offset+2,value>>16);
	}

	private static byte[] ucs2(String value)
	{
		// Two bytes per UTF-16 code unit, low byte first; a surrogate pair goes as two units.
		byte[] b=new byte[value.length()*2];
		for(int i=0;i<value.length();i++)
			putShort(b,2*i,value.charAt(i));
		return b;
	}

	/**
	 * LOGINACK: interface, TDS version, the server's program name and its version.
	 */
	private void readLoginAck() throws TdsException,IOException
	{
		// The token length, the interface byte and the TDS version are read and dropped; the
		// fields are read one by one.
		input.readUnsignedShort();
		input.readByte();
		input.readInt();
		serverVersion=readBVarchar();
		serverMajorVersion=input.readByte()&0xff;
		serverMinorVersion=input.readByte()&0xff;
		// The build is read high byte first, unlike the little-endian integers: 0x07 0xD0 gives
		// 7*256+208 = 2000.
		serverBuild=(input.readByte()&0xff)*256+(input.readByte()&0xff);
	}

	//
	// Session state
	//***********************************************************

	/**
	 * True once the socket is closed or a read or write on it failed.
	 */
	public boolean isBroken()
	{
		return broken || socket==null || socket.isClosed();
	}

	public void close()
	{
		// Set before the socket is closed, so isBroken holds even when close throws.
		broken=true;
		stopCanceller();
		try
		{
			socket.close();
		}catch(IOException e)
		{
		}
	}

	/**
	 * Sends an attention through FlowControl, from any thread. The thread that reads the reply
	 * meets the acknowledging DONE; one that arrives after the reply is read before the next
	 * request goes out.
	 */
	public void cancel() throws TdsException,IOException
	{
		// A broken session is left alone, without sending anything.
		if(isBroken()) return;
		// Holding the flowControl monitor keeps the count, the pending flag and the send together
		// against another cancel; sendAndWait takes the same monitor again.
		synchronized(flowControl)
		{
			// Counted before the attention goes out, so a DONE that comes back at once already
			// finds attentions above 0.
			attentions++;
			flowControl.setPending();
			// Waits up to 300 ms for readDone on the reading thread to release it.
			flowControl.sendAndWait(input);
		}
	}

	private IOException fail(IOException e)
	{
		// Returns the exception so callers can write throw fail(e); later isBroken reports true.
		broken=true;
		stopCanceller();
		return e;
	}

	private void stopCanceller()
	{
		if(canceller!=null)
		{
			canceller.interrupt();
			canceller=null;
		}
	}

	/**
	 * Before a request goes out, the acknowledgement of every attention sent is read, so the
	 * reply that follows starts clean.
	 */
	private void prepareSend() throws IOException
	{
		stopCanceller();
		try
		{
			// Tokens still left from the cancelled reply are read and dropped here until each
			// attention has its DONE.
			while(attentions>0)
				readPacket();
		}catch(TdsException e)
		{
			// A protocol error while draining becomes an IOException and marks the session broken.
			throw fail(new IOException(e.getMessage()));
		}
	}

	/**
	 * A query with a timeout gets a StatementCanceller that sends an attention when the time is
	 * up; the socket then waits a little longer, for the server's answer to it.
	 */
	private void startCanceller(JTurboStatement st,int timeoutMs) throws IOException
	{
		if(timeoutMs<=0 || st==null) return;
		// The socket waits the query timeout plus 5000 ms: 30000 ms gives 35000 ms.
		socket.setSoTimeout(timeoutMs+ATTENTION_GRACE_MS);
		// Milliseconds to seconds, rounded up: 1500 ms gives 2 s and 1 ms gives 1 s.
		canceller=new StatementCanceller(st,(timeoutMs+999)/1000);
		// Daemon, so a pending canceller never keeps the JVM alive.
		canceller.setDaemon(true);
		canceller.start();
	}

	/**
	 * Sends one message; TdsStream reads the first packet of the reply.
	 */
	private void send(int type,byte[] payload) throws IOException
	{
		try
		{
			input.startPacket(type);
			input.writeBytes(payload);
			input.resetPacket();
		}catch(IOException e)
		{
			// Any write failure marks the session broken before it reaches the caller.
			throw fail(e);
		}
	}

	//
	// Requests
	//***********************************************************

	public void sendQuery(byte[] sql,JTurboStatement st,int timeoutMs) throws IOException
	{
		// prepareSend comes first because it stops the current canceller; starting the new one
		// before it would stop that one too.
		prepareSend();
		startCanceller(st,timeoutMs);
		send(TdsStream.PACKET_TYPE_QUERY,sql);
	}

	/**
	 * Sends an RPC request that the caller has built.
	 */
	public void sendPacket(byte type,byte[] buf,int off,int len) throws IOException
	{
		prepareSend();
		// Copies exactly len bytes from off, so send gets only the request.
		byte[] payload=new byte[len];
		System.arraycopy(buf,off,payload,0,len);
		send(type,payload);
	}

	/**
	 * Calls a procedure by RPC. The actual values are SQL literal text, as the prepared
	 * statement's setters store them: each goes as an int, a binary or a string parameter, and
	 * the server converts it to the type of the procedure's formal parameter.
	 */
	public void sendProcedureCall(String proc,Parameter[] formal,Parameter[] actual,JTurboStatement st,int timeoutMs) throws IOException
	{
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		byte[] name=listener.encodeString(proc);
		// The name length counts characters: one byte under 4.2, two little-endian bytes under
		// 7.0.
		b.write(proc.length());
		if(tds70) b.write(proc.length()>>8);
		b.write(name,0,name.length);
		b.write(0);
		b.write(0);
		for(int i=0;i<actual.length;i++)
		{
			// Only the actual values are encoded; each starts with two zero bytes before its type
			// token.
			byte[] p=encodeValue(actual[i].value,st);
			b.write(p,0,p.length);
		}
		// The whole request is encoded before prepareSend, so bad hex throws NumberFormatException
		// without touching the session.
		prepareSend();
		startCanceller(st,timeoutMs);
		send(TdsStream.PACKET_TYPE_RPC,b.toByteArray());
	}

	private byte[] encodeValue(Object value,JTurboStatement st)
	{
		// A null value becomes the text "null", and like the word NULL in any case it is sent as a
		// null parameter.
		String text=value==null ? "null" : value.toString().trim();
		// Int, short and byte go as four little-endian bytes: 5 gives 05 00 00 00 after the type
		// token; a Long goes as text.
		if(value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			int v=((Number)value).intValue();
			return new byte[]{0,0,TOKEN_38,(byte)v,(byte)(v>>8),(byte)(v>>16),(byte)(v>>24)};
		}
		// Only the unquoted word; 'null' in quotes stays a string.
		if(text.equalsIgnoreCase("null"))
			return new byte[]{0,0,TOKEN_27,0,0};
		// Hex digits are taken in pairs: "0x0A1B" gives 0A 1B; with an odd count the last digit is
		// dropped, so "0xABC" gives AB.
		if(text.startsWith("0x") && !(value instanceof Number))
		{
			byte[] data=new byte[(text.length()-2)/2];
			for(int i=0;i<data.length;i++)
				data[i]=(byte)Integer.parseInt(text.substring(2+2*i,4+2*i),16);
			ByteArrayOutputStream b=new ByteArrayOutputStream();
			// Up to 255 bytes use the short form with a one-byte length; longer data gives ff ff
			// ff 7f, the little-endian 0x7FFFFFFF, then a four-byte length.
			b.write(new byte[]{0,0,data.length<=255 ? TOKEN_25 : TOKEN_22},0,3);
			if(data.length<=255)
			{
				b.write(255);
				b.write(data.length);
			}else
			{
				b.write(new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,0x7f},0,4);
				byte[] len=new byte[4];
				putInt(len,0,data.length);
				b.write(len,0,4);
			}
			b.write(data,0,data.length);
			return b.toByteArray();
		}
		// The N prefix is dropped before the quotes: N'it''s' becomes 'it''s', then it's.
		if(text.startsWith("N'")) text=text.substring(1);
		// At least two characters, so a lone quote is not taken as both quotes.
		if(text.length()>=2 && text.startsWith("'") && text.endsWith("'"))
			text=text.substring(1,text.length()-1).replace("''","'");
		return st.encodeBytes(listener.encodeString(text));
	}

	/**
	 * Sends a language batch and reads its whole reply. Returns the first ErrorPacket of the
	 * reply if the server reported an error (also when the link fails), else its last packet.
	 */
	public PacketFlags sendRequest(byte[] sql)
	{
		// Never throws: a failure comes back as an ErrorPacket with SQLState 08S01.
		try
		{
			prepareSend();
			send(TdsStream.PACKET_TYPE_QUERY,sql);
			return readReply();
		}catch(Exception e)
		{
			ServerMessage m=new ServerMessage();
			m.message="[JTurbo Driver]: Communication Link Failure. "+e.getMessage();
			m.sqlState="08S01";
			return new ErrorPacket(TOKEN_AA,m);
		}
	}

	/**
	 * Reads the rest of a reply: its first ErrorPacket if the server reported an error, else its
	 * last packet.
	 */
	private PacketFlags readReply() throws TdsException,IOException
	{
		PacketFlags last=null;
		PacketFlags error=null;
		while(!endOfReply())
		{
			last=readPacket();
			// Only the first error is kept, but reading goes on to the end of the message so the
			// next request starts on a boundary.
			if(last instanceof ErrorPacket && error==null) error=last;
		}
		return error!=null ? error : last;
	}

	private boolean endOfReply()
	{
		return input.isAtEnd() && input.endOfMessage;
	}

	//
	// Tokens
	//***********************************************************

	/**
	 * The next token's type byte, signed, without consuming it.
	 */
	public int peekToken() throws TdsException,IOException
	{
		try
		{
			return input.peekByte();
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * Reads one whole token, its type byte included.
	 */
	public PacketFlags readPacket() throws TdsException,IOException
	{
		try
		{
			// Token types are signed bytes, which is why 0x81, above 127, needs a byte cast in its
			// case.
			byte type=input.readByte();
			switch(type)
			{
				case TOKEN_AA:
				case TOKEN_AB:
					return readMessage(type);
				case TOKEN_AC:
					return readReturnValue();
				case TOKEN_FF:
					{
						// Two bytes of status are read, but the byte cast keeps only the low one.
						int status=input.readUnsignedShort();
						input.readUnsignedShort();
						return new StatusPacket(type,(byte)status,input.readInt());
					}
				case TOKEN_FD:
				case TOKEN_FE:
					return readDone(type);
				case TOKEN_79:
					return readReturnStatus();
				case TOKEN_A4:
					return readTableName();
				case TOKEN_A9:
					input.skipBytes(input.readUnsignedShort());
					return new AckPacket();
				case TOKEN_AE:
					input.skipBytes(input.readUnsignedShort());
					return new FinishPacket();
				case TOKEN_E3:
					readEnvChange();
					return new PacketFlags(type);
				case TOKEN_AD:
					readLoginAck();
					return new PacketFlags(type);
				case (byte)0x81:
					current=readColumnMetaData(new ColumnMetaData((JTurboResultSet)null));
					return new PacketFlags(type);
				case TOKEN_A0:
					// COLNAME replaces current; a COLFMT token before any COLNAME finds current
					// null and throws NullPointerException.
					current=readNames(new ColumnMetaData((JTurboResultSet)null));
					return new SessionRequestPacket(new ParamBuffer(current.columnNames,null,null));
				case TOKEN_A1:
					readFormats(current);
					return new SessionPacket(new ParamBuffer(null,current.columnTypes,current.columnDisplaySizes));
				case TOKEN_D1:
					return readRow(current);
				case TOKEN_7C:
					input.skipBytes(8);
					return new PacketFlags(type);
				case TOKEN_A5:
					input.skipBytes(input.readUnsignedShort());
					return new PacketFlags(type);
			}
			// Unlike an IOException, an unknown token does not mark the session broken.
			throw new TdsProtocolException("Unknown token 0x"+Integer.toHexString(type&0xff));
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * ERROR and INFO: number, state, class, text, server, procedure and line.
	 */
	private MessagePacket readMessage(byte type) throws TdsException,IOException
	{
		// The token length is not used to skip; the fields are read one by one and must add up to
		// it.
		input.readUnsignedShort();
		ServerMessage m=new ServerMessage();
		m.errorNumber=input.readInt();
		m.errorState=input.readByte()&0xff;
		m.errorClass=input.readByte()&0xff;
		m.message=readString(input.readUnsignedShort());
		m.serverName=readBVarchar();
		m.procedureName=readBVarchar();
		m.lineNumber=input.readUnsignedShort();
		if(type==TOKEN_AA) return new ErrorPacket(type,m);
		return new MessagePacket(type,m);
	}

	/**
	 * RETURNVALUE: the value of an OUTPUT parameter, as the raw bytes a row column would have.
	 */
	private ParamPacket readReturnValue() throws TdsException,IOException
	{
		// Length, parameter name, status and user type are dropped; 7.0 has two more bytes of user
		// type.
		input.readUnsignedShort();
		readBVarchar();
		input.readByte();
		input.readUnsignedShort();
		if(tds70) input.readUnsignedShort();
		ColumnMetaData md=newMetaData(1);
		readTypeInfo(md,0);
		return new ParamPacket(TOKEN_AC,readColumnValue(md.columnTypes[0],md.columnDisplaySizes[0]));
	}

	/**
	 * COLMETADATA (TDS 7.0), the token included, into the result set's metadata.
	 */
	public void readColumnMetaData(JTurboResultSet rs) throws TdsException,IOException
	{
		// The token byte is consumed without being checked.
		input.readByte();
		current=readColumnMetaData(rs.metaData);
	}

	public void readColumnMetaData(CursorResultSet rs) throws TdsException,IOException
	{
		input.readByte();
		current=readColumnMetaData(rs.metaData);
	}

	private ColumnMetaData readColumnMetaData(ColumnMetaData md) throws TdsException,IOException
	{
		try
		{
			int count=input.readUnsignedShort();
			// A count of 0xFFFF means no metadata; md keeps the arrays it had before.
			if(count==0xFFFF) return md;
			allocate(md,count);
			for(int i=0;i<count;i++)
			{
				md.columnSubtypes[i]=input.readUnsignedShort();
				md.columnFlags[i]=input.readUnsignedShort();
				readTypeInfo(md,i);
				md.columnNames[i]=readBVarchar();
			}
			return md;
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * COLNAME and the COLFMT that follows it (TDS 4.2), both tokens included.
	 */
	public void readColumnNames(JTurboResultSet rs) throws TdsException,IOException
	{
		current=readColumnNames(rs.metaData);
	}

	public void readColumnNames(CursorResultSet rs) throws TdsException,IOException
	{
		current=readColumnNames(rs.metaData);
	}

	private ColumnMetaData readColumnNames(ColumnMetaData md) throws TdsException,IOException
	{
		input.readByte();
		readNames(md);
		// COLFMT must come right after COLNAME, or the result cannot be read.
		if(input.readByte()!=TOKEN_A1)
			throw new TdsProtocolException("Column names without their formats");
		return readFormats(md);
	}

	/**
	 * The body of COLNAME: the names, each with its length.
	 */
	private ColumnMetaData readNames(ColumnMetaData md) throws TdsException,IOException
	{
		try
		{
			int length=input.readUnsignedShort();
			java.util.Vector names=new java.util.Vector();
			// The length is in bytes, each name costing one length byte and n bytes, or 2n under
			// 7.0: "id" and "name" take 8 under 4.2 and 14 under 7.0.
			while(length>0)
			{
				int n=input.readByte()&0xff;
				names.addElement(readString(n));
				length-=1+(tds70 ? 2*n : n);
			}
			allocate(md,names.size());
			names.copyInto(md.columnNames);
			return md;
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * The body of COLFMT: user type, flags and type info of each column named before.
	 */
	private ColumnMetaData readFormats(ColumnMetaData md) throws TdsException,IOException
	{
		try
		{
			// The COLFMT length is dropped; the column count comes from the names read before.
			input.readUnsignedShort();
			for(int i=0;i<md.columnNames.length;i++)
			{
				md.columnSubtypes[i]=input.readUnsignedShort();
				md.columnFlags[i]=input.readUnsignedShort();
				readTypeInfo(md,i);
			}
			return md;
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	private ColumnMetaData newMetaData(int count)
	{
		ColumnMetaData md=new ColumnMetaData((JTurboResultSet)null);
		allocate(md,count);
		return md;
	}

	private static void allocate(ColumnMetaData md,int count)
	{
		// Every array is replaced, so nothing of an earlier result survives.
		md.columnNames=new String[count];
		md.columnTypes=new int[count];
		md.columnSubtypes=new int[count];
		md.columnFlags=new int[count];
		md.columnDisplaySizes=new int[count];
		md.columnScales=new int[count];
		md.columnPrecisions=new int[count];
	}

	/**
	 * The type byte and its type info: the width for fixed types, the maximum length, precision
	 * and scale for the others, and the table name that follows a text or image type.
	 */
	private void readTypeInfo(ColumnMetaData md,int i) throws TdsException,IOException
	{
		int type=input.readByte()&0xff;
		int width=fixedSize(type);
		md.columnTypes[i]=type;
		if(width<0)
		{
			if(isText(type))
			{
				width=input.readInt();
				// One table name for the whole result; a later text column overwrites an earlier
				// one.
				md.tableName=readString(input.readUnsignedShort());
			}else if(hasShortLength(type))
			{
				width=input.readUnsignedShort();
			}else
			{
				width=input.readByte()&0xff;
				// Only these two types carry a precision byte and a scale byte after the length.
				if(type==0x6A || type==0x6C)
				{
					md.columnPrecisions[i]=input.readByte()&0xff;
					md.columnScales[i]=input.readByte()&0xff;
				}
			}
		}
		md.columnDisplaySizes[i]=width;
		// With no precision given, the width stands in: a 4-byte fixed type gets precision 4.
		if(md.columnPrecisions[i]==0) md.columnPrecisions[i]=width;
	}

	/**
	 * Text, image and ntext: a 4-byte maximum length, and a text pointer before each value.
	 */
	static boolean isText(int type)
	{
		return type==0x22 || type==0x23 || type==0x63;
	}

	/**
	 * The 7.0 types whose lengths take two bytes.
	 */
	static boolean hasShortLength(int type)
	{
		return type==0xA5 || type==0xA7 || type==0xAD || type==0xAF || type==0xE7 || type==0xEF;
	}

	/**
	 * The width of a fixed-length type, or -1 for a type that carries its length.
	 */
	static int fixedSize(int type)
	{
		switch(type)
		{
			case 0x1F: return 0;
			case 0x30:
			case 0x32: return 1;
			case 0x34: return 2;
			case 0x38:
			case 0x3A:
			case 0x3B:
			case 0x7A: return 4;
			case 0x3C:
			case 0x3D:
			case 0x3E:
			case 0x7F: return 8;
		}
		return -1;
	}

	/**
	 * One column value of a row or a returned value: the raw bytes of its data, or null for
	 * SQL NULL.
	 */
	public byte[] readColumnValue(int tdsType,int length) throws TdsException,IOException
	{
		try
		{
			int type=tdsType&0xff;
			int n=fixedSize(type);
			if(isText(type))
			{
				// A text pointer length of 0 marks NULL; otherwise the pointer and 8 more bytes
				// are skipped, so 16 skips 24, then a 4-byte data length follows.
				n=input.readByte()&0xff;
				if(n==0) return null;
				input.skipBytes(n+8);
				n=input.readInt();
			}else if(hasShortLength(type))
			{
				n=input.readUnsignedShort();
				// Only 0xFFFF marks NULL; 0 is an empty value.
				if(n==0xFFFF) return null;
			}else if(n<0)
			{
				n=input.readByte()&0xff;
				// For one-byte lengths 0 marks NULL, so these types cannot hold an empty value.
				if(n==0) return null;
			}
			// Fixed types read their width and are never NULL here.
			return input.readBytes(n);
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * A ROW token's values (the token already consumed), by the given metadata.
	 */
	public CursorInfoPacket readRow(ColumnMetaData md) throws TdsException,IOException
	{
		Object[] values=new Object[md.columnTypes.length];
		for(int i=0;i<values.length;i++)
			values[i]=readColumnValue(md.columnTypes[i],md.columnDisplaySizes[i]);
		return new RowBuilder().build(values);
	}

	public void readComputeMetaData(JTurboResultSet rs) throws TdsException,IOException
	{
		throw new NotSupportedException("compute results (token 0x88)");
	}

	public void readComputeFormat(JTurboResultSet rs) throws TdsException,IOException
	{
		throw new NotSupportedException("compute results (token 0xA8)");
	}

	/**
	 * TABNAME (the token already consumed): the name of the table the result comes from.
	 */
	public TextPacket readTableName() throws TdsException,IOException
	{
		int length=input.readUnsignedShort();
		byte[] b=input.readBytes(length);
		// The name length is two bytes under 7.0, one under 4.2; the decoded span is capped at the
		// bytes present, so 3 characters under 7.0 take 6 bytes from 2.
		int n=tds70 ? (b[0]&0xff)|(b[1]&0xff)<<8 : b[0]&0xff;
		int start=tds70 ? 2 : 1;
		return new TextPacket(decode(b,start,Math.min(tds70 ? 2*n : n,b.length-start)));
	}

	/**
	 * ENVCHANGE (the token already consumed): the database, language, charset or packet size of
	 * the session changed; the connection is told.
	 */
	public void readEnvChange() throws TdsException,IOException
	{
		int length=input.readUnsignedShort();
		byte[] b=input.readBytes(length);
		// Type byte, then the new value's length in characters and the value; the old value after
		// it is ignored.
		int type=b[0]&0xff;
		int n=b[1]&0xff;
		String value=decode(b,2,tds70 ? 2*n : n);
		switch(type)
		{
			case 1:
				listener.catalog=value;
				break;
			case 2:
				listener.language=value;
				break;
			case 3:
				// Under 4.2 the new charset decodes every later string; under 7.0 decode keeps
				// UTF-16LE.
				charsetName=javaCharset(value);
				listener.charset=charsetName;
				break;
			case 4:
				// Non-numeric text throws NumberFormatException here; the stream's packet size
				// follows the connection's.
				listener.packetSize=Integer.parseInt(value.trim());
				input.packetSize=listener.packetSize;
				break;
		}
		// The connection is told after every ENVCHANGE, whatever its type.
		listener.onSessionEvent(this);
	}

	/**
	 * The Java name of a server charset name.
	 */
	static String javaCharset(String name)
	{
		// Names that are not mapped here and not supported by Java fall back to ISO-8859-1.
		String n=name.trim().toLowerCase();
		if(n.equals("iso_1")) return "ISO-8859-1";
		if(n.equals("utf8")) return "UTF-8";
		if(n.equals("cp1252")) return "windows-1252";
		return Charset.isSupported(n) ? Charset.forName(n).name() : "ISO-8859-1";
	}

	/**
	 * DONE, DONEPROC (the token already consumed). A DONE that acknowledges an attention
	 * releases the sender; the last DONE of a reply stops the query's timeout.
	 */
	public DonePacket readDone(byte token) throws TdsException,IOException
	{
		try
		{
			int status=input.readUnsignedShort();
			input.readUnsignedShort();
			int count=input.readInt();
			// Bit 0x20 counts as an acknowledgement only while attentions are outstanding; release
			// clears the pending window and wakes cancel.
			if((status & 0x20)!=0 && attentions>0)
			{
				attentions--;
				flowControl.release(true,false);
			}
			// Bit 0x01 clear marks the last DONE of the reply, which ends the query's timeout.
			if((status & 0x01)==0) stopCanceller();
			return new DonePacket(token,(byte)status,count);
		}catch(IOException e)
		{
			throw fail(e);
		}
	}

	/**
	 * RETURNSTATUS (the token already consumed).
	 */
	public ReturnStatusPacket readReturnStatus() throws TdsException,IOException
	{
		return new ReturnStatusPacket(input.readInt());
	}

	//
	// Strings
	//***********************************************************

	/**
	 * A string of n characters: UCS-2 under TDS 7.0, else n bytes in the session charset.
	 */
	private String readString(int n) throws TdsException,IOException
	{
		byte[] b=input.readBytes(tds70 ? 2*n : n);
		return decode(b,0,b.length);
	}

	private String readBVarchar() throws TdsException,IOException
	{
		// One length byte, in characters, so at most 255 characters.
		return readString(input.readByte()&0xff);
	}

	private String decode(byte[] b,int offset,int length)
	{
		try
		{
			return new String(b,offset,length,tds70 ? "UTF-16LE" : charsetName);
		}catch(UnsupportedEncodingException e)
		{
			// An unknown charset name decodes as ISO-8859-1 rather than failing.
			return new String(b,offset,length,Charset.forName("ISO-8859-1"));
		}
	}

	//
	// The token tests of the cursor result set's reader
	//***********************************************************

	public boolean nextIsDone() throws TdsException,IOException
	{
		int t=peekToken();
		return t==TOKEN_FD || t==TOKEN_FE;
	}

	public boolean nextIsRow() throws TdsException,IOException
	{
		return peekToken()==TOKEN_D1;
	}

	/**
	 * The tokens the cursor result set reads and drops.
	 */
	public boolean nextIsIgnorable() throws TdsException,IOException
	{
		int t=peekToken();
		// These are the tokens readPacket skips or reads without returning data.
		return t==TOKEN_A5 || t==TOKEN_A9 || t==TOKEN_AE || t==TOKEN_7C || t==TOKEN_E3 || t==TOKEN_A4 || t==TOKEN_FF;
	}

	public boolean nextIsReturnStatus() throws TdsException,IOException
	{
		return peekToken()==TOKEN_79;
	}

	public boolean nextIsColumnHeader() throws TdsException,IOException
	{
		return peekToken()==TOKEN_A0;
	}

	public boolean nextIsReturnValue() throws TdsException,IOException
	{
		return peekToken()==TOKEN_AC;
	}

	public boolean nextIsError() throws TdsException,IOException
	{
		return peekToken()==TOKEN_AA;
	}

	public boolean nextIsInfo() throws TdsException,IOException
	{
		return peekToken()==TOKEN_AB;
	}

	public byte peekType() throws TdsException,IOException
	{
		return (byte)peekToken();
	}

	/**
	 * Reads a ROW by the builder's format, or any other token as readPacket does.
	 */
	public PacketFlags read(RowBuilder builder) throws TdsException,IOException
	{
		// A token that is not a row goes through readPacket, which may also replace current.
		if(peekToken()!=TOKEN_D1) return readPacket();
		input.readByte();
		ParamBuffer f=builder.getFormat();
		Object[] values=new Object[f.columnCount()];
		for(int i=0;i<values.length;i++)
			values[i]=readColumnValue(f.columnTypes[i],f.columnLengths[i]);
		return builder.build(values);
	}
}
