package com.daltevik.jturbo.driver;

import com.daltevik.jturbo.packets.CursorInfoPacket;
import com.daltevik.jturbo.packets.DonePacket;
import com.daltevik.jturbo.packets.ErrorPacket;
import com.daltevik.jturbo.packets.MessagePacket;
import com.daltevik.jturbo.packets.OutputParamPacket;
import com.daltevik.jturbo.packets.Packet;
import com.daltevik.jturbo.packets.ReturnStatusPacket;
import com.daltevik.jturbo.packets.ReturnValuePacket;
import com.daltevik.jturbo.tds.PacketException;
import com.daltevik.jturbo.tds.TdsLogin;
import com.daltevik.jturbo.tds.TdsProtocolException;
import com.daltevik.jturbo.tds.TdsSession;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * TDS implementation of java.sql.Statement
 */
public class JTurboStatement implements Statement {

    private JTurboConnection connection;
    protected int queryTimeout = 0;
    protected int fetchSize = 100;
    protected TdsSession tdsSession = null;
    protected boolean escapeProcessing = true;
    protected int updateCount = 0;
    private int maxFieldSize = Integer.MAX_VALUE;
    private int maxRows = 0;
    String cursorName;
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    String cursorLabel = "";
    String readOnlyMode = "READ ONLY";
    String staticMode = "STATIC";
    String serverMessage;
    CursorInfoPacket lastPacket = null;
    ParamBuffer paramBuffer = new ParamBuffer();
    int paramIndex = 0;
    boolean readyFlag = true;
    Vector resultSets = new Vector();
    Vector batchedStatements = new Vector();
    boolean cursorOpened = false;
    Vector returnValues = new Vector();
    SQLWarning warnings;
    Parameter[] parameters = new Parameter[0];
    boolean hasResults = false;
    int resultIndex = -1;
    static final byte[] nullBytes;
    static final byte[] cursorPrefix;
    static final byte[] nullStream;
    static final byte[] varCharHeader;
    static final byte[] datetimeHeader;
    static final byte[] unicodeHeader;

    static {
        byte[] buf = new byte[5];
        //prefix
        buf[2] = (byte) 38;
        buf[3] = (byte) 4;
        nullBytes = buf;

        buf = new byte[5];
        buf[1] = (byte) 1;
        buf[2] = (byte) 38;
        buf[3] = (byte) 4;
        cursorPrefix = buf;

        buf = new byte[5];
        //prefix
        buf[2] = 38;
        buf[3] = 4;
        nullStream = buf;

        buf = new byte[5];
        buf[2] = 39;

        varCharHeader = buf;

        buf = new byte[5];
        buf[2] = 111;
        buf[3] = 8;
        datetimeHeader = buf;

        buf = new byte[5];
        buf[2] = 45;
        unicodeHeader = buf;
    }

    protected int[] updateCounts;

    public JTurboStatement(JTurboConnection connection, TdsSession tdsSession) throws SQLException {
        this.tdsSession = tdsSession;
        this.connection = connection;

    }

    public JTurboStatement(JTurboConnection connection, TdsSession tdsSession, Parameter[] parameters) throws SQLException {
        this.tdsSession = tdsSession;
        this.connection = connection;
        this.parameters = parameters;
    }

    public synchronized void addBatch(String SqlStr) {

        batchedStatements.addElement(SqlStr);
    }

    public void cancel() throws SQLException {
        try {
            tdsSession.protocol.cancel();
        } catch (PacketException pe) {
            throw new SQLException(pe.getMessage());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }

    }

    public void clearBatch() {
        batchedStatements.removeAllElements();
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * Marks the session as no longer in use and resets parameter output assignment for the next
     * execution.
     */
    public void close() throws SQLException {
        clearResults();
        paramIndex = 0;
        tdsSession.inUse = false;
    }

    protected void clearResults() throws SQLException {
        CursorResultSet r = null;
        resultIndex = 0;
        if (resultSets.size() > 0) {
            resultSets.removeAllElements();
            returnValues.removeAllElements();
        }
    }

    public void commit() throws SQLException, java.io.IOException, TdsProtocolException, PacketException {
        executeQuery("IF @@TRANCOUNT > 0 COMMIT TRAN ");
        drainResponses();
    }

    public boolean execute(String SqlStr) throws SQLException {
        boolean flag = true;
        tdsSession.inUse = true;
        clearResults();
        updateCount = -1;
        executeSql(SqlStr);
        if (!hasResults) {
            flag = false;
        }
        return flag;
    }

    /**
     * All batched statements are joined with ';' into a single query. The result is the
     * per-done-token count array, which can be null if no done token was ever seen.
     */
    public synchronized int[] executeBatch() throws SQLException {
        String sql = "";
        Vector back = new Vector();


        if (batchedStatements.size() > 0) {
            for (int i = 0; i < batchedStatements.size(); i++) {
                sql += batchedStatements.elementAt(i) + ";";
            }
        }
        CursorResultSet crs = null;

        tdsSession.inUse = true;
        clearResults();
        updateCount = 0;

        try {
            if (escapeProcessing) {
                sql = TdsLogin.processEscapes(sql, 1);
            }
            tdsSession.protocol.sendQuery(connection.toWireBytes(sql), this, queryTimeout);
            processResponses(null, false);
            return this.updateCounts;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new SQLException("Network error in Statement Execute- " + ioe.getMessage());
        } catch (PacketException pe) {
            throw new SQLException("TDS error- " + pe.getMessage());
        } catch (Exception ignored) {
            return null;
        }
    }

    protected void executeSql(String sql) throws SQLException {

        try {
            if (DriverManager.getLogStream() != null) {
                DriverManager.println(sql);
            }
        }
        catch (Exception ignored) {
        }

        // The socket timeout is updated only when it differs. Sending and reading the response
        // happen while holding the connection lock, so responses from other statements cannot
        // interleave.
        try {
            synchronized (connection) {
                if (tdsSession.protocol.socket != null) {
                    if (tdsSession.protocol.socket.getSoTimeout() != queryTimeout) {
                        tdsSession.protocol.socket.setSoTimeout(queryTimeout);
                    }
                }
                if (escapeProcessing) {
                    connection.nativeSQL(sql);
                }
                tdsSession.protocol.sendQuery(connection.toWireBytes(sql), this, queryTimeout);

                processResponses(null, cursorOpened);
            }
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }

    /**
     * A non-default type or concurrency, or any cursor name, switches execution to a server cursor
     * instead of a plain batch.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        resultSets = new Vector();
        returnValues = new Vector();
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            return openCursor(connection.toWireBytes(sql));
        }

        if (cursorName != null) {
            return openCursor(connection.toWireBytes(sql));
        }

        executeSql(sql);
        ResultSet resultSet = getResultSet();
        return resultSet;
    }

    /**
     * Builds the sp_cursoropen request: the SQL text, the scroll option, the concurrency option
     * and the cursor header. The cursor handle is then taken from the second collected return
     * value.
     */
    CursorResultSet openCursor(byte[] sql) throws SQLException {
        cursorOpened = true;
        ByteArrayOutputStream packetData = new ByteArrayOutputStream(256);
        try {
            packetData.write(13);
            if (connection.unicodeStrings) {
                packetData.write(0);
            }
            packetData.write(connection.toWireBytes("sp_cursoropen"));
            packetData.write(0);					//param status
            packetData.write(0);

            packetData.write(getCursorHeader());
            packetData.write(encodeBytes(sql));
            // Maps the scroll constants 1003..1006 to the option values 4, 8, 1 and 2 in that
            // order. Any other type is rejected before anything is sent.
            switch (resultSetType) {
                case 1003:
                    packetData.write(encodeIntParam(4));
                    break;
                case 1004:
                    packetData.write(encodeIntParam(8));
                    break;
                case 1005:
                    packetData.write(encodeIntParam(1));
                    break;
                case 1006:
                    packetData.write(encodeIntParam(2));
                    break;
                default:
                    throw new SQLException("Not a valid Scroll Type: " + resultSetType);
            }

            // Maps the concurrency constants 1007..1010 to 1, 4, 2 and 8.
            switch (resultSetConcurrency) {
                case 1007:
                    packetData.write(encodeIntParam(1));
                    break;
                case 1008:
                    packetData.write(encodeIntParam(4));
                    break;
                case 1009:
                    packetData.write(encodeIntParam(2));
                    break;
                case 1010:
                    packetData.write(encodeIntParam(8));
                    break;
                default:
                    throw new SQLException("Not a valid Concurrency Type: " + resultSetConcurrency);
            }
            packetData.write(getCursorHeader());

            byte[] b = packetData.toByteArray();

            synchronized (connection) {
                tdsSession.protocol.sendPacket((byte) 3, b, 0, b.length);
                processResponses(null, cursorOpened);
            }
            CursorResultSet r = (CursorResultSet) getResultSet();
            int handle = ((Number) returnValues.elementAt(1)).intValue();
            r.cursorHandle = handle;
            r.fetchSize = this.fetchSize;
            // A named cursor is given its name through a second RPC after it has been opened.
            if (cursorName != null) {
                ByteArrayOutputStream out = r.startRpc("sp_cursoroption", 2);
                out.write(encodeInt(2));
                out.write(encodeVarchar(cursorName));
                r.sendRpc(out);
                r.cursorName = cursorName;
            }
            return r;
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    void sendPacket(ByteArrayOutputStream packetData) throws SQLException {
        byte[] b = packetData.toByteArray();
        try {
            tdsSession.protocol.sendPacket((byte) 3, b, 0, b.length);
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }

    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        return this.updateCount;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_UNKNOWN;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        if (resultSets.size() > 0) {
            return (ResultSetMetaData) ((CursorResultSet) resultSets.elementAt(resultIndex)).getMetaData();
        }
        return null;
    }

    /**
     * Reports whether more collected result sets remain; it does not read from the server.
     */
    public boolean getMoreResults() throws SQLException {
        if (resultSets.size() <= resultIndex) {
            hasResults = false;
            return false;
        }

        hasResults = true;
        return true;
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    /**
     * Results already collected are handed out in order, advancing resultIndex. The server is read
     * only when none have been collected yet.
     */
    public synchronized ResultSet getResultSet() throws SQLException {

        if (!hasResults) {
            return null;
        }

        if (resultSets.size() > 0) {
            if (resultSets.size() > resultIndex) {
                return (CursorResultSet) resultSets.elementAt(resultIndex++);
            }
            return null;
        }

        processResponses(null, cursorOpened);

        if ( (resultSets.size() > 0) && (resultSets.size() > resultIndex) )
            return (CursorResultSet) resultSets.elementAt(resultIndex++);
        throw new SQLException("[JTurbo Driver]: No ResultSet Found");
    }

    public int getResultSetConcurrency() {
        return resultSetConcurrency;
    }

    public int getResultSetType() {
        return resultSetType;
    }

    /**
     * Reads 4 bytes little-endian. Bytes 01 00 00 00 give 1.
     */
    public int readInt(byte[] buf, int offset) throws com.daltevik.jturbo.tds.PacketException, java.io.IOException {
        int b4 = buf[offset++] & 0xff;
        int b3 = (buf[offset++] & 0xff) << 8;
        int b2 = (buf[offset++] & 0xff) << 16;
        int b1 = (buf[offset++] & 0xff) << 24;
        return b1 | b2 | b3 | b4;
    }

    /**
     * Reads 8 bytes little-endian starting at index 0.
     */
    public long readLong(byte[] buf) throws com.daltevik.jturbo.tds.PacketException, java.io.IOException {
        long b = buf[0] & 0xffL;
        b |= (buf[1] & 0xffL) << 8;
        b |= (buf[2] & 0xffL) << 16;
        b |= (buf[3] & 0xffL) << 24;
        b |= (buf[4] & 0xffL) << 32;
        b |= (buf[5] & 0xffL) << 40;
        b |= (buf[6] & 0xffL) << 48;
        b |= (buf[7] & 0xffL) << 56;
        return b;
    }

    public int readShort(byte[] buf, int offset) throws com.daltevik.jturbo.tds.PacketException, java.io.IOException {
        int b4 = buf[offset++] & 0xff;
        int b2 = (buf[offset++] & 0xff) << 8;
        return b2 | b4;
    }

    /**
     * A non-negative count is returned once and then reset to -1, so a second call returns -1.
     */
    public int getUpdateCount() throws SQLException {
        if ( updateCount >= 0) {
            int back = updateCount;
            updateCount = -1;
            return back;
        }
        return updateCount;
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void rollback() throws SQLException, java.io.IOException, TdsProtocolException, PacketException {
        executeQuery("IF @@TRANCOUNT > 0 ROLLBACK TRAN ");
        drainResponses();
    }

    public void setCursorName(String name) throws SQLException {
        cursorName = name;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        escapeProcessing = enable;
    }

    public void setFetchDirection(int direction) {
    }

    public void setFetchSize(int rows) {
        this.fetchSize = rows;
    }

    /**
     * Sends SET TEXTSIZE immediately on this statement, which clears any pending results.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        maxFieldSize = max;
        execute("SET TEXTSIZE " + maxFieldSize);
    }

    public void setMaxRows(int max) throws SQLException {
        // The check is made on the current maxRows before assignment, so a negative argument is
        // accepted.
        if (maxRows < 0) {
            throw new SQLException("Negative row count");
        }
        maxRows = max;
        executeUpdate("set rowcount " + maxRows);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        queryTimeout = seconds;
    }

    /**
     * Reads and discards packets until a done packet reports that no more follow.
     */
    private void drainResponses() throws SQLException, java.io.IOException, TdsProtocolException, PacketException {
        boolean done = false;
        Packet responsePacket;
        do {
            responsePacket = tdsSession.protocol.readPacket();

            // if this is the last done, no more responses
            done = (responsePacket instanceof DonePacket) && (!((DonePacket) responsePacket).hasMore());
        } while (!done);
    }

    /**
     * Every single quote is doubled. For example, O'Neil becomes O''Neil: the first chunk ends
     * with the quote, and the next chunk starts at that same quote.
     */
    String escapeQuotes(Object obj) {
        String s = String.valueOf(obj);
        int pos = s.indexOf('\'');
        if (pos < 0) {
            return s;
        }
        int lastPos = 0;
        char[] raw = new char[s.length()];
        s.getChars(0, s.length(), raw, 0);
        StringBuffer sb = new StringBuffer(raw.length + 16);
        for (; ;) {
            // the quote is appended here and again at the start of the next chunk, doubling it
            sb.append(raw, lastPos, pos - lastPos + 1);
            lastPos = pos;
            pos = s.indexOf('\'', lastPos + 1);
            if (pos < 0) {
                if (lastPos < raw.length) {
                    sb.append(raw, lastPos, raw.length - lastPos);
                }
                return sb.toString();
            }
        }
    }

    /**
     * The loop reads tokens until the input reports the end of the response. Server errors are
     * chained and thrown only after the whole response has been consumed, so the stream stays
     * aligned for the next call.
     */
    protected void processResponses(CursorResultSet trs, boolean cursor) throws SQLException {
        SQLException e = null;
        Vector runningResultSets = new Vector();
        Vector updateCounts = new Vector();
        try {
            while (true) {
                if (tdsSession.protocol.input.isOpen() && tdsSession.protocol.input.endOfResponse) {
                    break;
                }
                int packetType = tdsSession.protocol.peekToken();
                switch (packetType) {
                    // Column metadata and column names both create the pending result set on first
                    // sight. Rows then append to it, and a done token moves it to resultSets.
                    case -127:
                        if (trs == null) {
                            trs = new CursorResultSet(tdsSession, this, paramBuffer, connection, null, null);
                        }
                        hasResults = true;
                        tdsSession.protocol.readColumnMetadata(trs);
                        break;

                    case -96:
                        if (trs == null) {
                            trs = new CursorResultSet(tdsSession, this, paramBuffer, connection, null, null);
                        }
                        hasResults = true;
                        tdsSession.protocol.readColumnNames(trs);
                        break;

                    case -95:
                        break;

                    case -92:
                        tdsSession.protocol.input.readByte();
                        serverMessage = tdsSession.protocol.readTableName().getName();
                        break;

                    case -91:
                    case -87:
                    case -82:
                        tdsSession.protocol.readPacket();
                        break;

                    case -86:
                    case -85: {
                        MessagePacket mp = (MessagePacket) tdsSession.protocol.readPacket();
                        if (mp instanceof ErrorPacket) {
                            SQLException se1 = mp.getInfo().toSQLException();
                            if (e == null) {
                                e = se1;
                            } else {
                                e.setNextException(se1);
                            }
                            break;
                        }
                        SQLWarning se = mp.getInfo().toSQLWarning();
                        // The first warning either starts the connection chain or is appended to
                        // it. Later warnings are appended to this statement's chain, which is
                        // linked into the connection's chain.
                        if (warnings == null) {
                            if (connection.warnings == null) {
                                connection.warnings = se;
                                warnings = se;
                            } else {
                                warnings = se;
                                connection.warnings.setNextWarning(warnings);
                            }
                        } else {
                            // warnings is already part of the connection's chain
                            warnings.setNextWarning(se);
                        }
                        break;
                    }

                    case -84: {
                        OutputParamPacket outParam = (OutputParamPacket) tdsSession.protocol.readPacket();
                        // In cursor mode, output values go to returnValues. openCursor reads
                        // element 1 as the cursor handle, so the order in which they arrive
                        // matters.
                        if (cursor) {
                            returnValues.addElement(new Integer(readInt(outParam.data, 0)));
                            break;
                        }
                        // hand the value to the next output parameter
                        while (paramIndex < parameters.length) {
                            if (parameters[paramIndex].direction == ParamDirection.OUTPUT
                                    || parameters[paramIndex].direction == ParamDirection.INPUT_OUTPUT) {
                                parameters[paramIndex].value = outParam.data;
                                paramIndex++;
                                break;
                            }
                            paramIndex++;
                        }
                        break;
                    }

                    case -47: {
                        tdsSession.protocol.input.readByte();
                        // Rows assume metadata has already created trs. A row token arriving
                        // before any metadata would dereference null.
                        CursorInfoPacket cp = tdsSession.protocol.readRow(trs.metaData.columns, trs.metaData.columnCount);
                        trs.rows.addElement(cp);
                        hasResults = true;
                        break;
                    }

                    case -3:
                    case -2: {
                        DonePacket donePacket = tdsSession.protocol.readDone(tdsSession.protocol.input.readByte());

                        if (trs != null) {
                            trs.complete = true;
                            // Each finished result set resets resultIndex to 0, so getResultSet
                            // starts again from the first set.
                            resultIndex = 0;
                            resultSets.addElement(trs);
                            trs = null;
                        }
                        // updateCount ends up as the count from the last done token. Every done
                        // token adds an entry to updateCounts.
                        updateCount = donePacket.getRowCount();
                        updateCounts.addElement(new Integer(updateCount));
                        break;
                    }

                    case -1: {
                        ReturnStatusPacket rsp = (ReturnStatusPacket) tdsSession.protocol.readPacket();
                        if (rsp.hasValue()) {
                            if (cursor) {
                                returnValues.addElement(new Integer(rsp.getValue()));
                            } else if (parameters.length > 0 && parameters[0].isReturnValue) {
                                int returnStatus = rsp.getValue();
                                byte[] data = new byte[4];
                                data[0] = (byte) (returnStatus & 0xFF);
                                data[1] = (byte) ((returnStatus >> 8) & 0xFF);
                                data[2] = (byte) ((returnStatus >> 16) & 0xFF);
                                data[3] = (byte) ((returnStatus >> 24) & 0xFF);
                                parameters[0].value = data;
                                paramIndex = 1;
                            }
                        }
                        if (trs != null) {
                            resultIndex = 0;
                            resultSets.addElement(trs);
                            trs = null;
                        }
                        break;
                    }

                    case 121: {
                        tdsSession.protocol.input.readByte();
                        ReturnValuePacket returnValuePacket = tdsSession.protocol.readReturnValue();
                        if (cursor) {
                            returnValues.addElement(new Integer(returnValuePacket.getValue()));
                            break;
                        }
                        if (parameters.length > 0 && parameters[0].isReturnValue) {
                            int returnValue = returnValuePacket.getValue();
                            byte[] data = new byte[4];
                            data[0] = (byte) (returnValue & 0xFF);
                            data[1] = (byte) ((returnValue >> 8) & 0xFF);
                            data[2] = (byte) ((returnValue >> 16) & 0xFF);
                            data[3] = (byte) ((returnValue >> 24) & 0xFF);
                            parameters[0].value = data;
                            paramIndex = 1;
                        }
                        break;
                    }

                    // This token's packet is read first; then the same byte-and-environment-change
                    // read as token -29 follows.
                    case 124:
                        tdsSession.protocol.readPacket();
                        // falls through
                    case -29:
                        tdsSession.protocol.input.readByte();
                        tdsSession.protocol.readEnvChange();
                        break;

                    default:
                        throw new SQLException("Protocol confusion.  Got a " + packetType +
                                " or 0x" + Integer.toHexString(tdsSession.protocol.peekToken() & 0xff) + " packet");
                }
            }
        } catch (PacketException e1) {
            throw new SQLException(e1.getMessage());
        } catch (IOException ee) {
            throw new SQLException(ee.getMessage());
        } catch (Exception eee) {
            throw new SQLException(eee.getMessage());
        }
        if (e != null) {
            throw e;
        }

        // this.updateCounts is replaced only when at least one done token arrived; otherwise the
        // previous array is kept.
        if (updateCounts.size() > 0) {
            this.updateCounts = new int[updateCounts.size()];
            for (int i = 0; i < updateCounts.size(); i++) {
                this.updateCounts[i] = ((Integer) updateCounts.elementAt(i)).intValue();
            }
        }
    }

    public void setParameters(Parameter[] parameters) {
        this.parameters = parameters;
    }

    /**
     * The buffer length is stored twice as a single byte, so buffers longer than 255 bytes have
     * their length truncated.
     */
    byte[] prependHeader(byte[] buf) {
        byte[] b = new byte[buf.length + 5];
        b[2] = 45;
        b[3] = (byte) buf.length;
        b[4] = (byte) buf.length;
        System.arraycopy(buf, 0, b, 5, buf.length);
        return b;
    }

    byte[] encodeBoolean(boolean val) {
        byte[] data = new byte[4];
        data[2] = 50;
        if (val) {
            data[3] = 1;
        }
        return data;
    }

    byte[] encodeDate(Date date) {
        if (date == null) {
            return nullBytes;
        }
        // date is never null past the early return, so the array is always 13 bytes and byte 4 is
        // always 8.
        byte[] data = date != null ? new byte[13] : new byte[5];
        data[2] = 111;
        data[3] = 8;
        data[4] = date != null ? (byte) 8 : 0; //length of datetime
        if (date == null) {
            return data;
        }
        // The raw offset and the one-hour daylight shift are added so that the wire value carries
        // local wall-clock time rather than UTC.
        TimeZone calendar = TimeZone.getDefault();
        long timeInMillis = date.getTime() + calendar.getRawOffset();
        // Only whole milliseconds of the nanos are added, and they are added on top of getTime().
        if (date instanceof Timestamp) {
            timeInMillis += ((Timestamp) date).getNanos() / 1000000;
        }
        if (calendar.inDaylightTime(date)) {
            timeInMillis = timeInMillis + 3600 * 1000;
        }
        // Day count since the epoch plus 25567 gives days since 1900-01-01. For example,
        // 1970-01-02 becomes 1 + 25567 = 25568, written little-endian into bytes 5..8.
        long timeInDays = timeInMillis / 1000 / 60 / 60 / 24;
        long leftOverDays = timeInDays + 25567; //number of days between january 01 1900 and january 01 1970
        for (int i = 5; i < 9; i++) {
            data[i] = (byte) leftOverDays;
            leftOverDays >>>= 8;
        }

        // Milliseconds into the day are converted to 1/300-second ticks. 1000 ms becomes 3*1000/10
        // = 300 ticks, written little-endian into bytes 9..12.
        long leftOverMillis = timeInMillis % (24 * 60 * 60 * 1000);
        //convert back to seconds/300
        leftOverMillis = 3L * leftOverMillis / 10L;

        for (int i = 9; i < 13; i++) {
            data[i] = (byte) leftOverMillis;
            leftOverMillis = leftOverMillis >>> 8;
        }
        return data;
    }

    byte[] encodeDecimal(BigDecimal decimal) {
        if (decimal == null) {
            return nullBytes;
        }
        // A negative signum is mapped to 0; 0 and 1 pass through unchanged. Only the absolute
        // integer part is encoded: toBigInteger drops the fraction even though the scale is still
        // written to bytes 4 and 5.
        int sign = decimal.signum();
        if (sign < 0) {
            sign = 0;
        }
        int prec = decimal.scale();
        byte[] intData = decimal.toBigInteger().abs().toByteArray();

        byte[] decimalData = new byte[8 + intData.length];
        decimalData[2] = 106;
        // Both length bytes count the sign byte plus the magnitude bytes, e.g. a 2-byte magnitude
        // gives 3.
        decimalData[3] = (byte) (1 + intData.length);
        decimalData[4] = (byte) prec;
        decimalData[5] = (byte) prec;
        decimalData[6] = (byte) (1 + intData.length);
        decimalData[7] = (byte) sign;
        // toByteArray is big-endian, so the magnitude is reversed into little-endian order. For
        // example, 258 = {0x01,0x02} is stored as 0x02,0x01 at offsets 8..9.
        for (int i = 0; i < intData.length; i++) {
            decimalData[8 + i] = intData[intData.length - i - 1];
        }

        return decimalData;
    }

    byte[] encodeDouble(double d) {
        byte[] data = new byte[11];
        data[2] = 62;
        long val = Double.doubleToLongBits(d);
        for (int i = 3; i < 11; i++) {
            data[i] = (byte) val;
            val >>>= 8;
        }
        return data;
    }

    byte[] encodeFloat(float f) {
        byte[] data = new byte[7];
        data[2] = 59;
        int val = Float.floatToIntBits(f);
        for (int i = 3; i < 7; i++) {
            data[i] = (byte) val;
            val >>>= 8;
        }
        return data;
    }

    /**
     * encodeInt and encodeIntParam differ only in byte 1, which is 1 for encodeIntParam, the same
     * flag cursorPrefix sets. The value is stored little-endian, e.g. 4 is written as 04 00 00 00
     * in bytes 3..6.
     */
    byte[] encodeInt(int i) {
        byte[] data = new byte[7];

        data[2] = 56;
        int val = i;
        for (int index = 3; index < 7; index++) {
            data[index] = (byte) val;
            val >>>= 8;
        }
        return data;
    }

    byte[] getCursorHeader() {
        return cursorPrefix;
    }

    byte[] encodeIntParam(int i) {
        byte[] data = new byte[7];
        data[1] = 1;
        data[2] = 56;
        int val = i;
        for (int ii = 3; ii < 7; ii++) {
            data[ii] = (byte) val;
            val >>>= 8;
        }
        return data;
    }

    /**
     * Longs that fit in an int keep the 4-byte int form. Larger values go through a double, which
     * is exact only up to 2^53.
     */
    byte[] encodeLong(long l) {
        int intVal = (int) l;
        if (intVal == l) {
            return encodeInt(intVal);
        }
        return encodeDecimal(new BigDecimal((double) l));
    }

    byte[] encodeBoxedDouble(Double obj) {
        if (obj == null) {
            return nullBytes;
        }
        // obj is non-null here, so the array is always 13 bytes.
        byte[] data = obj != null ? new byte[13] : new byte[4];
        data[2] = 110;
        data[3] = (byte) 8;
        if (obj == null) {
            return data;
        }
        data[4] = (byte) 8;
        // value in units of 1/10000: low four bytes go to 9..12, high four bytes to 5..8

        long val = (long) ((double) obj * 10000.0);
        for (int index = 9; index < 13; index++) {
            data[index] = (byte) val;
            val >>>= 8;
        }
        for (int index = 5; index < 9; index++) {
            data[index] = (byte) val;
            val >>>= 8;
        }
        return data;
    }

    /**
     * The stream header carries the length as four little-endian bytes written twice (3..6 and
     * 7..10). The payload starts at 11 and comes from a single read call, so a short read leaves
     * trailing zero bytes.
     */
    byte[] encodeStream(InputStream is, int length, int type) throws SQLException {

        try {
            if (is == null) {
                return nullStream;
            }
            byte[] data = new byte[length + 11];

            // Types 165, 45, 173 and 34 are tagged 0x22; everything else is tagged 0x23.
            switch (type) {
                case 165:
                case 45:
                case 173:
                case 34:
                    data[2] = (byte) 0x22;
                    break;
                default:
                    data[2] = (byte) 0x23; // using text
            }
            data[3] = data[7] = (byte) length;
            data[4] = data[8] = (byte) (length >>> 8);
            data[5] = data[9] = (byte) (length >>> 16);
            data[6] = data[10] = (byte) (length >>> 24);
            is.read(data, 11, length);
            return data;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Byte lengths come from the wire encoding, not from the character count. In non-unicode mode
     * the length is a single byte, so strings longer than 255 wire bytes cannot be described
     * correctly.
     */
    byte[] encodeVarchar(String str) {
        byte[] tds = connection.toWireBytes(str);

        int strlen = tds.length;
        if (connection.unicodeStrings) {
            byte[] b = new byte[strlen + 7];
            b[2] = (byte) 0xE7;
            b[3] = (byte) strlen;
            b[4] = (byte) (strlen >>> 8);
            b[5] = (byte) strlen;
            b[6] = (byte) (strlen >>> 8);
            System.arraycopy(tds, 0, b, 7, strlen);
            return b;
        }
        byte[] data = new byte[strlen + 5];
        data[2] = (byte) 39;
        data[3] = (byte) strlen;
        data[4] = (byte) strlen;
        System.arraycopy(tds, 0, data, 5, strlen);
        return data;
    }

    public byte[] encodeBytes(byte[] buf) {
        int blen = buf.length;
        // In unicode mode every value, whatever its length, takes the 0xE7 form with a two-byte
        // length written twice, so lengths above 65535 lose their high bits.
        if (connection.unicodeStrings) {
            byte[] b = new byte[blen + 7];
            b[2] = (byte) 0xE7;
            b[3] = (byte) blen;
            b[4] = (byte) (blen >>> 8);
            b[5] = (byte) blen;
            b[6] = (byte) (blen >>> 8);
            System.arraycopy(buf, 0, b, 7, blen);

            return b;
        }
        if (blen <= 255) {
            byte[] b = new byte[blen + 5];
            b[2] = (byte) 0x27;
            b[3] = b[4] = (byte) blen;
            System.arraycopy(buf, 0, b, 5, blen);
            return b;
        }
        // Longer values use the 0x23 form with the four-byte little-endian length written twice.
        // For 300 bytes that gives 0x2C,0x01,0,0 at 3..6 and again at 7..10, followed by the data
        // from offset 11.
        byte[] b = new byte[blen + 11];
        b[2] = (byte) 0x23;
        b[3] = b[7] = (byte) blen;
        b[4] = b[8] = (byte) (blen >>> 8);
        b[5] = b[9] = (byte) (blen >>> 16);
        b[6] = b[10] = (byte) (blen >>> 24);
        System.arraycopy(buf, 0, b, 11, blen);
        return b;
    }

    /**
     * The length prefix counts characters, not wire bytes: one byte without unicode, two
     * little-endian bytes with it.
     */
    byte[] encodeShortString(String str) {
        byte[] buf = connection.toWireBytes(str);
        int len = str.length();
        if (connection.unicodeStrings) {
            byte[] b = new byte[2 + buf.length];
            b[0] = (byte) len;
            b[1] = (byte) (len >>> 8);

            System.arraycopy(buf, 0, b, 2, buf.length);
            return b;
        }
        byte[] b = new byte[1 + buf.length];
        b[0] = (byte) len;

        System.arraycopy(buf, 0, b, 1, buf.length);
        return b;
    }
}
