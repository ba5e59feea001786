/*
 * Serves the rows of a query result through java.sql.ResultSet in two modes, chosen by cursorId.
 * readResponse consumes session packets up to the next row or done packet and appends each row to
 * rows. With cursorId 0, navigation moves rowIndex over that list while rowNumber keeps the
 * 1-based position. With a nonzero cursorId, navigation calls fetchAt, which runs sp_cursorfetch
 * through a helper statement, replaces rows with the returned block and records the block's first
 * row number and the total row count. getObject decodes raw column bytes by JDBC type for the
 * typed getters, and update calls stage encoded values that updateRow or insertRow sends.
 */
package com.daltevik.jturbo.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import com.daltevik.jturbo.tds.SessionHolder;
import com.daltevik.jturbo.tds.StringInputStream;
import com.daltevik.jturbo.tds.PacketException;
import com.daltevik.jturbo.packets.CursorInfoPacket;
import com.daltevik.jturbo.packets.PacketFlags;
import com.daltevik.jturbo.packets.ParamPacket;
import com.daltevik.jturbo.packets.SessionRequestPacket;
import com.daltevik.jturbo.packets.ReturnStatusPacket;
import com.daltevik.jturbo.packets.DonePacket;
import com.daltevik.jturbo.packets.MessagePacket;
import com.daltevik.jturbo.packets.ErrorPacket;
import com.daltevik.jturbo.packets.SessionPacket;


/**
 * rowIndex points into rows and rowNumber is the matching 1-based position. Client-mode moves set
 * rowNumber to rowIndex + 1; afterLast on an empty set leaves rowNumber unchanged. In cursor mode,
 * for a row inside the cached block, fetchAt sets rowIndex to rowNumber - fetchOffset.
 */
public class CursorResultSet
    implements ResultSet
{

    /**
     * Session whose connection readResponse peeks at and reads packets from; close clears its
     * active flag.
     */
    SessionHolder tdsSession;
    /**
     * Owning statement. readResponse stores the return status and output values in its parameters,
     * and getType and getConcurrency read its settings, so those calls need a set that close has
     * not cleared.
     */
    JTurboStatement statement;
    /**
     * Row format given to each RowBuilder in readResponse; it is replaced when a complete column
     * header pair arrives.
     */
    ParamBuffer rowBuffer;
    public ColumnMetaData metaData;
    /**
     * Most recent server message converted to a warning; each new message replaces the previous
     * one instead of chaining to it.
     */
    SQLWarning warning;
    /**
     * Last row packet read by readResponse, or null after the done packet or after close.
     */
    CursorInfoPacket currentPacket;
    /**
     * Set by getObject, getBytes and getTimestamp for the value just read; wasNull returns it.
     */
    boolean lastWasNull;
    /**
     * Set when the done packet is read, when next runs past the end, or by close.
     */
    boolean atEnd;
    public static final int MODE_NONE = 0;
    public static final int MODE_READ = 1;
    public static final int MODE_SCROLL = 2;
    public String cursorName;
    /**
     * Index into rows of the current row, with -1 meaning before the first row. In cursor mode it
     * counts from the start of the cached block, not from the start of the whole result.
     */
    int rowIndex;
    int rowCount;
    boolean isClosed;
    Vector pendingRows;
    String tableName;
    String sqlText;
    JTurboConnection connection;
    /**
     * Next entry of statement.parameters to receive a returned output value. readResponse sets it
     * to 1 when parameter 0 took the return status, so later output values skip that slot.
     */
    int outputIndex;
    /**
     * Row number of rows.elementAt(0) in cursor mode, taken from the output value at index 2 of
     * each fetch.
     */
    int fetchOffset;
    /**
     * 1-based position reported by getRow: 0 before the first row, and one past the last row after
     * it.
     */
    int rowNumber;
    /**
     * Number of rows requested per sp_cursorfetch call; it starts at 100 and setFetchSize replaces
     * it.
     */
    int fetchSize;
    /**
     * Row count of the whole cursor, from the output value at index 3 of each fetch; isLast,
     * isAfterLast and getRow compare rowNumber with it.
     */
    int totalRows;
    /**
     * Cursor handle sent as the first parameter of every cursor procedure call. 0 selects the
     * in-memory path in each navigation method, and close resets it to 0 after sp_cursorclose
     * succeeds.
     */
    int cursorId;
    /**
     * Row packets of the whole set in client mode, or of the current fetched block in cursor mode;
     * getObject reads rows.elementAt(rowIndex).
     */
    Vector rows;
    /**
     * Per-column flags, indexed by column number minus 1, that mark values staged by update calls;
     * null means nothing is staged. cancelRowUpdates, updateRow and insertRow reset it to null.
     */
    boolean updatedColumns[];
    /**
     * Encoded value for each flagged column, with the same indexing as updatedColumns; only
     * entries whose flag is set are ever sent.
     */
    byte updatedValues[][];
    /**
     * Fixed bytes written after the row number in every updateRow and insertRow request, before
     * the column values.
     */
    static final byte PARAM_TAIL[];
    /**
     * Set when the done token that ends this result has been read.
     */
    boolean complete;

    /**
     * Builds the set positioned before the first row with an empty rows list, which readResponse
     * or fetchAt fill later. cursorId starts at 0, so navigation takes the in-memory path until
     * cursorId holds a handle.
     */
    public CursorResultSet(SessionHolder tdsSession, JTurboStatement statement, ParamBuffer rowBuffer, JTurboConnection connection, Vector returnValues, ColumnMetaData metaData)
        throws SQLException
    {
        this.tdsSession = null;
        this.statement = null;
        this.rowBuffer = null;
        this.metaData = null;
        warning = null;
        currentPacket = null;
        lastWasNull = false;
        atEnd = false;
        rowIndex = 0;
        rowCount = 0;
        isClosed = false;
        pendingRows = new Vector();
        outputIndex = 0;
        fetchSize = 100;
        cursorId = 0;
        rows = new Vector();
        this.tdsSession = tdsSession;
        this.statement = statement;
        rows = new Vector();
        this.rowBuffer = rowBuffer;
        // The statement's table name is kept for insertRow's DEFAULT VALUES statement.
        tableName = statement.tableName;
        atEnd = false;
        // Creating the set turns off escape processing on the statement that owns it.
        this.statement.escapeProcessing = false;
        rowIndex = -1;
        // metaData is always a new ColumnMetaData built over this set; the metaData and
        // returnValues arguments are not stored.
        this.metaData = new ColumnMetaData(this);
        this.connection = connection;
    }

    /**
     * In cursor mode the target goes to fetchAt with fetch type 16. Otherwise it is mapped onto
     * the in-memory list and clamped to before-first or after-last when it falls outside. Example
     * with 5 rows: absolute(-1) gives rowIndex 4, rowNumber 5 and true; absolute(0) gives rowIndex
     * -1 and false; absolute(7) gives rowIndex 5, rowNumber 6 and false.
     */
    public boolean absolute(int row)
        throws SQLException
    {
        if(cursorId != 0)
            return fetchAt(row, 16);
        int rowCount = getRowCount();
        // Row n is index n - 1; a negative row counts back from the end (-1 is the last row).
        rowIndex = row < 0 ? rowCount + row : row - 1;
        if(rowIndex < 0)
        {
            rowIndex = -1;
            rowNumber = 0;
            return false;
        }
        if(rowIndex >= rowCount)
        {
            rowIndex = rowCount;
            rowNumber = rowCount + 1;
            return false;
        } else
        {
            rowNumber = rowIndex + 1;
            return true;
        }
    }

    public void afterLast()
        throws SQLException
    {
        if(cursorId != 0)
        {
            // Fetching row -1 sets rowNumber to fetchOffset plus the block size minus 1, the last
            // row of the returned block; the increment below then makes it one past that row.
            fetchAt(-1, 8);
            rowIndex = rowNumber - 1;
            rowNumber++;
            return;
        }
        int rowCount = getRowCount();
        if(rowCount > 0)
        {
            rowIndex = rowCount;
            rowNumber = rowCount + 1;
            return;
        }
        // With no rows, rowNumber is left as it was. rowIndex 0 still reads as after-last, because
        // isAfterLast also checks for an empty list.
        rowIndex = 0;
    }

    public void beforeFirst()
        throws SQLException
    {
        if(cursorId != 0)
        {
            // The first block is fetched so that a following next() finds row 1 in the cache
            // without another request; the position is then reset to before the first row.
            fetchAt(1, 1);
            rowNumber = 0;
        }
        rowIndex = -1;
        rowNumber = 0;
    }

    public void cancelRowUpdates()
        throws SQLException
    {
        // Dropping the flags is enough. setColumnBytes reallocates updatedValues together with the
        // flags on the next update, and only flagged entries are sent.
        updatedColumns = null;
    }

    public void clearWarnings()
        throws SQLException
    {
        warning = null;
    }

    public void close()
        throws SQLException
    {
        // A failure of the close request is kept and rethrown only after the local state below is
        // cleared, so the set ends closed even when the request fails.
        Exception failure = null;
        try{
            if(!atEnd)
                atEnd = true;
            if(cursorId != 0)
            {
                // The server cursor is closed with sp_cursorclose before cursorId is cleared; if
                // the send throws, cursorId keeps its value.
                sendRequest(newCursorRequest("sp_cursorclose", 0));
                cursorId = 0;
            }
        }catch(Exception e){
            failure = e;
        }

        currentPacket = null;
        rows = null;
        metaData = null;
        rowBuffer = null;
        statement = null;
        tdsSession.active = false;
        isClosed = true;
        // Only the message of the failure survives; its type and stack trace are dropped.
        if(failure != null)
            throw new SQLException(failure.getMessage());
        else
            return;
    }

    public void deleteRow()
        throws SQLException
    {
        try
        {
            // This read-only SQLException is caught below and rewrapped with toString, so its
            // message gains the exception class name.
            if(cursorId == 0)
                throw new SQLException("[JTurbo Driver]: ResultSet is read only.");
            // The request carries option 34 and the row's 1-based position within the cached block
            // (rowIndex + 1); the cached rows are not refetched afterwards.
            ByteArrayOutputStream request = newCursorRequest("sp_cursor", 0);
            request.write(ParamBuffer.encode(34));
            request.write(ParamBuffer.encode(rowIndex + 1));
            sendRequest(request);
        }
        catch(Exception exception)
        {
            throw new SQLException(exception.toString());
        }
    }

    void sendRequest(ByteArrayOutputStream request)
        throws SQLException
    {
        try
        {
            // Holding the connection lock across the send and processResponses keeps other code
            // that locks the connection, such as fetchAt, from sending between this request and
            // the reading of its response.
            synchronized(connection)
            {
                statement.pending = true;
                statement.sendPacket(request);
                statement.processResponses(this, true);
            }
        }
        catch (Exception exception)
        {
            throw new SQLException(exception.toString());
        }
    }

    /**
     * Reads packets up to the next row or done packet. It returns true with the row appended to
     * rows and held in currentPacket, or false at the done packet, which also sets atEnd and
     * copies the row count into statement.updateCount. Return status, column headers, return
     * values and messages met on the way are absorbed. An error message is thrown after the loop
     * stops but before the row or done packet is read, and a cancelled done packet becomes an
     * exception.
     */
    public boolean readResponse()
        throws SQLException
    {
        boolean cancelled = false;
        boolean gotRow;
        SQLWarning error = null;
        try{
            clearWarnings();
            RowBuilder builder = new RowBuilder();
            builder.setFormat(rowBuffer);
            // consume packets until a row or the done packet is next
            while(!tdsSession.connection.nextIsDone() && !tdsSession.connection.nextIsRow())
            {
                // Packets the session reports as ignorable are read and dropped.
                if(tdsSession.connection.nextIsIgnorable())
                {
                    tdsSession.connection.readPacket();
                    continue;
                }
                if(tdsSession.connection.nextIsReturnStatus())
                {
                    ReturnStatusPacket returnstatuspacket = (ReturnStatusPacket)tdsSession.connection.readPacket();
                    // The status is stored only when the statement's first parameter was declared
                    // as the return status. Example: status 0x01020304 is stored as bytes 04 03 02
                    // 01.
                    if(returnstatuspacket.hasStatus() && statement.parameters.length > 0 && statement.parameters[0].isReturnStatus)
                    {
                        // The status is stored as a 4-byte little-endian value.
                        byte statusBytes[] = new byte[4];
                        statusBytes[0] = (byte)returnstatuspacket.getStatus();
                        statusBytes[3] = (byte)(returnstatuspacket.getStatus() >> 24);
                        statusBytes[2] = (byte)(returnstatuspacket.getStatus() >> 16);
                        statusBytes[1] = (byte)(returnstatuspacket.getStatus() >> 8);
                        statement.parameters[0].value = statusBytes;
                        // Output values that follow start at parameter 1, past the slot the return
                        // status used.
                        outputIndex = 1;
                    }
                    continue;
                }
                if(tdsSession.connection.nextIsColumnHeader())
                {
                    // A column header arrives as two packets, names first and then formats. Both
                    // are read before either is checked, and if either half is null the previous
                    // row format stays in use.
                    ParamBuffer nameHalf = ((SessionRequestPacket)tdsSession.connection.readPacket()).getFormat();
                    ParamBuffer formatHalf = ((SessionPacket)tdsSession.connection.readPacket()).getFormat();
                    if(nameHalf != null && formatHalf != null)
                    {
                        // The format half is merged into the name half, which becomes the format
                        // for this row and for later calls.
                        nameHalf.merge(formatHalf);
                        rowBuffer = nameHalf;
                        builder.setFormat(nameHalf);
                    }
                    continue;
                }
                if(tdsSession.connection.nextIsReturnValue())
                {
                    ParamPacket returnValuePacket = (ParamPacket)tdsSession.connection.readPacket();
                    // Each value goes to the next OUTPUT or INPUT_OUTPUT parameter at or after
                    // outputIndex. Input parameters in between are skipped, and values beyond the
                    // last parameter are dropped.
                    if(statement instanceof JTurboPreparedStatement)
                    {
                        // hand the value to the next output parameter
                        while(outputIndex < statement.parameters.length)
                        {
                            if(statement.parameters[outputIndex].direction == ParameterMode.OUTPUT || statement.parameters[outputIndex].direction == ParameterMode.INPUT_OUTPUT)
                            {
                                statement.parameters[outputIndex].value = returnValuePacket.data;
                                outputIndex++;
                                break;
                            }
                            outputIndex++;
                        }
                    }
                    continue;
                }
                // Anything other than an error or info message at this point is an unknown packet
                // type and stops the read.
                if(!tdsSession.connection.nextIsError() && !tdsSession.connection.nextIsInfo())
                    throw new SQLException("Protocol confusion.  Got a 0x" + Integer.toHexString(tdsSession.connection.peekType() & 0xff) + " packet");
                MessagePacket messagepacket = (MessagePacket)tdsSession.connection.readPacket();
                // Every message replaces warning; an ErrorPacket is also remembered so that it can
                // be thrown once the loop ends.
                warning = messagepacket.getMessage().toSQLWarning();
                if(messagepacket instanceof ErrorPacket)
                    error = warning;
            }
            if(error != null)
                throw error;
            if(tdsSession.connection.nextIsRow())
            {
                // The row packet is built with the current format and added to rows, so in client
                // mode rows grows by one on each call.
                currentPacket = (CursorInfoPacket)tdsSession.connection.read(builder);
                rows.addElement(currentPacket);
                gotRow = true;
            } else
            if(tdsSession.connection.nextIsDone())
            {
                PacketFlags packet = tdsSession.connection.read(builder);
                currentPacket = null;
                gotRow = false;
                atEnd = true;
                // The done packet's row count becomes the statement's update count, and the
                // statement's readyFlag is cleared.
                statement.updateCount = ((DonePacket)packet).getRowCount();
                statement.readyFlag = false;
                // A cancelled done packet is thrown only after the catch blocks, so atEnd and the
                // update count are already set when the exception surfaces.
                cancelled = ((DonePacket)packet).isCancelled();
            } else
            {
                throw new SQLException("Protocol confusion.  Got a 0x" + Integer.toHexString(tdsSession.connection.peekType() & 0xff) + " packet");
            }
            if(error != null)
                throw error;
        }
        catch (IOException ioexception)
        {
            throw new SQLException(ioexception.getMessage());
        }
        catch (PacketException packetexception)
        {
            // The three I/O-level exception types become SQLExceptions carrying only their
            // message; PacketException also prints its stack trace.
            packetexception.printStackTrace();
            throw new SQLException(packetexception.getMessage());
        }
        catch (com.daltevik.jturbo.tds.TdsException tdsexception)
        {
            throw new SQLException(tdsexception.getMessage());
        }
        if(cancelled)
            throw new SQLException("Query was canceled or timed out.");
        else
            return gotRow;
    }

    /**
     * Scans metaData.columnNames in order, ignoring case, and returns the 1-based position of the
     * first match. Example: for names id, Name and name, the argument NAME returns 2.
     */
    public int findColumn(String columnName)
        throws SQLException
    {
        for(int i = 0; i < metaData.columnNames.length; i++)
            if(metaData.columnNames[i].equalsIgnoreCase(columnName))
                return i + 1;

        throw new SQLException("No such column " + columnName);
    }

    public boolean first()
        throws SQLException
    {
        if(cursorId != 0)
            return fetchAt(1, 1);
        // Client mode moves to index 0 even when the list is empty and reports the empty set only
        // through the return value.
        rowIndex = 0;
        rowNumber = 1;
        return getRowCount() > 0;
    }

    public Array getArray(int columnIndex)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getArray() not supported");
    }

    public Array getArray(String columnName)
        throws SQLException
    {
        return getArray(findColumn(columnName));
    }

    public InputStream getAsciiStream(int columnIndex)
        throws SQLException
    {
        Object obj = getObject(columnIndex);
        if(obj == null)
            return null;
        // Strings are turned into bytes with the platform default charset. Values of any other
        // type, such as numbers or byte arrays, give null rather than an error.
        if(obj instanceof StringInputStream)
            return new ByteArrayInputStream(obj.toString().getBytes());
        if(obj instanceof String)
            return new ByteArrayInputStream(((String)obj).getBytes());
        else
            return null;
    }

    public InputStream getAsciiStream(String columnName)
        throws SQLException
    {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        // Without a scale a floating value keeps its digits instead of being rounded to scale 0.
        Object val = getObject(columnIndex);
        // Example: Double 2.5 gives 2.5 here, while the scale-0 overload would round it half up to
        // 3.
        if(val instanceof Double || val instanceof Float)
            return new BigDecimal(val.toString());
        return getBigDecimal(columnIndex, 0);
    }

    /**
     * Converts by the value's type. Double and Float go through the exact binary value of the
     * double and are then rounded half up to scale, so 0.125 with scale 2 gives 0.13. A BigDecimal
     * is returned as it is, without applying scale. Other Numbers pass through longValue, so scale
     * only adds zeros: 7 with scale 2 is 7.00. A String is parsed without applying scale. Any
     * other type, such as Boolean or Timestamp, yields null.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws SQLException
    {
        Object val = getObject(columnIndex);
        BigDecimal ret = null;

        if(val == null)
            ret = null;
        else
        {
            if(val instanceof Double)
                ret = new BigDecimal(((Double)val).doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
            else if(val instanceof Float)
                ret = new BigDecimal(((Float)val).doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
            else if(val instanceof BigDecimal)
                ret = (BigDecimal)val;
            else if(val instanceof Number)
                ret = BigDecimal.valueOf(((Number)val).longValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
            else if(val instanceof String)
                try{
                    ret = new BigDecimal((String)val);
                }catch(NumberFormatException nfe) {
                    throw new SQLException(nfe.getMessage());
                }
        }

        return ret;
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
        throws SQLException
    {
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * The value is cast to byte[]; binary columns decode to byte[] in getObject, while values of
     * other types fail the cast.
     */
    public InputStream getBinaryStream(int columnIndex)
        throws SQLException
    {
        Object obj = getObject(columnIndex);
        if(obj == null)
            return null;
        else
            return new ByteArrayInputStream((byte[])obj);
    }

    public InputStream getBinaryStream(String columnName)
        throws SQLException
    {
        return getBinaryStream(findColumn(columnName));
    }

    public Blob getBlob(int columnIndex)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getBlob() not supported");
    }

    public Blob getBlob(String columnName)
        throws SQLException
    {
        return getBlob(findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex)
        throws SQLException
    {
        Object obj = getObject(columnIndex);
        if(obj == null)
            return false;
        // Branches on the column's java.sql.Types code and checks that getObject produced the
        // matching Java class; a mismatch is reported as an internal error.
        switch(getMetaData().getColumnType(columnIndex))
        {
        case -7:
            if(obj instanceof Boolean)
                return ((Boolean)obj).booleanValue();
            else
                throw new SQLException("Internal error");

        // For integer, floating and decimal codes the result is true when intValue is nonzero, so
        // 0.5 truncates to 0 and gives false.
        case -6:
        case -5:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if(obj instanceof Number)
                return ((Number)obj).intValue() != 0;
            else
                throw new SQLException("Internal error");

        case -1:
        case 1:
        case 12:
            if(obj instanceof String)
            {
                // The appended n makes an empty string read as false instead of failing at
                // charAt(0). Only a first letter of Y, y, T or t gives true, so true and yes give
                // true while 1 gives false.
                String s = (String)obj + "n";
                char c = s.charAt(0);
                return c == 'Y' || c == 'y' || c == 't' || c == 'T';
            } else
            {
                throw new SQLException("Internal error");
            }

        default:
            throw new SQLException("Can't convert column " + columnIndex + " from " + obj.getClass().getName() + " to boolean");
        }
    }

    public boolean getBoolean(String columnName)
        throws SQLException
    {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex)
        throws SQLException
    {
        // Narrows the long from getLong, keeping its low 8 bits: 300 becomes 44 and 255 becomes
        // -1.
        return (byte)(int)getLong(columnIndex);
    }

    public byte getByte(String columnName)
        throws SQLException
    {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex)
        throws SQLException
    {
        try{
            Object val = getObject(columnIndex);

            // getObject has already set lastWasNull; it is recomputed here from the returned
            // value.
            lastWasNull = false;

            if(val == null){
                lastWasNull = true;
                return null;
            }

            if(val instanceof byte[])
            {
                return (byte[])val;
            }

            // Character-stream values become the bytes of their toString, using the platform
            // default charset.
            if(val instanceof StringInputStream)
                return val.toString().getBytes();

            throw new SQLException("Can't convert column " + columnIndex + " from " + val.getClass().getName() + " to byte[]");
        }catch(Exception e){
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }

    public byte[] getBytes(String columnName)
        throws SQLException
    {
        return getBytes(findColumn(columnName));
    }

    public Reader getBytesAsReader(int columnIndex)
        throws SQLException
    {
        // Decodes a binary column with the platform default charset through an InputStreamReader.
        Object obj = getObject(columnIndex);
        if(obj == null)
            return null;
        else
            return new InputStreamReader(new ByteArrayInputStream((byte[])obj));
    }

    public Reader getCharacterStream(int columnIndex)
        throws SQLException
    {
        // Goes through getString, so a single-space value reads as an empty stream.
        String s = getString(columnIndex);
        if(s == null)
            return null;
        else
            return new StringReader(s);
    }

    public Reader getCharacterStream(String columnName)
        throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public Clob getClob(int columnIndex)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getClob() not supported");
    }

    public Clob getClob(String columnName)
        throws SQLException
    {
        return getClob(findColumn(columnName));
    }

    public int getConcurrency()
        throws SQLException
    {
        return statement.resultSetConcurrency;
    }

    public String getCursorName()
        throws SQLException
    {
        return cursorName;
    }

    public Date getDate(int columnIndex)
        throws SQLException
    {
        // Built from getTimestamp's millisecond value, so the time of day stays inside the Date,
        // and columns that are not dates raise the Timestamp conversion error.
        java.util.Date date = getTimestamp(columnIndex);
        if(date != null)
            return new Date(date.getTime());
        else
            return null;
    }

    public Date getDate(int columnIndex, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getDate(int i, Calendar cal) not supported");
    }

    public Date getDate(String columnName)
        throws SQLException
    {
        return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getDate(String columnName, Calendar cal) not supported");
    }

    public double getDouble(int columnIndex)
        throws SQLException
    {
        Object num = getObject(columnIndex);
        if(num == null)
            return 0.0;

        try
        {
            // Casts the getObject result according to the column's java.sql.Types code. A value of
            // an unexpected class raises ClassCastException, which is reported as a conversion
            // error below.
            switch(getMetaData().getColumnType(columnIndex))
            {
            case -7:
            case -6:
            case 4:
            case 5:
                return ((Number)num).doubleValue();
            case -5:
                return ((Long)num).doubleValue();
            case -1:
            case 1:
            case 12:
                // Character columns are parsed as a double, so "1e3" gives 1000.0 and a malformed
                // number becomes an SQLException.
                try{
                    return Double.parseDouble((String)num);
                }catch(NumberFormatException e){
                    throw new SQLException(e.getMessage());
                }
            case 2:
            case 3:
                return ((BigDecimal)num).doubleValue();
            case 6:
            case 8:
                return ((Double)num).doubleValue();
            case 7:
                return ((Float)num).doubleValue();
            default:
                throw new SQLException("Internal error. Don't know how to convert from java.sql.Types." + getMetaData().getColumnType(columnIndex) + " to an Dboule");
            }
        }catch(ClassCastException e){
            throw new SQLException("Couldn't convert column " + columnIndex + " to an long.  " + e.getMessage());
        }
    }

    public double getDouble(String columnName)
        throws SQLException
    {
        return getDouble(findColumn(columnName));
    }

    public int getFetchDirection()
        throws SQLException
    {
        return ResultSet.FETCH_UNKNOWN;
    }

    public int getFetchSize()
        throws SQLException
    {
        return fetchSize;
    }

    public float getFloat(int columnIndex)
        throws SQLException
    {
        // Narrows getDouble's result, so precision beyond a float is rounded away.
        return (float)getDouble(columnIndex);
    }

    public float getFloat(String columnName)
        throws SQLException
    {
        return getFloat(findColumn(columnName));
    }

    public int getInt(int columnIndex)
        throws SQLException
    {
        // Truncates getLong's result to its low 32 bits: 4294967297 becomes 1.
        return (int)getLong(columnIndex);
    }

    public int getInt(String columnName)
        throws SQLException
    {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex)
        throws SQLException
    {
        Object num = getObject(columnIndex);
        if(num == null)
            return 0L;

        try
        {
            switch(getMetaData().getColumnType(columnIndex))
            {
            case -7:
                return ((Boolean)num).booleanValue() ? 1 : 0;
            case -6:
            case 4:
                return ((Integer)num).longValue();
            case -5:
                return ((Long)num).longValue();
            case -1:
            case 1:
            case 12:
                try{
                    // Character columns must hold a whole number; "12.5" fails parseLong and
                    // becomes an SQLException.
                    return Long.parseLong((String)num);
                }catch(NumberFormatException e){
                    throw new SQLException(e.getMessage());
                }
            case 2:
            case 3:
                // Decimal values truncate toward zero through longValue, so 12.9 gives 12 and
                // -12.9 gives -12; a value that is not a Number is parsed from its text.
                if(num instanceof Number)
                    return ((Number)num).longValue();
                return Long.parseLong(num.toString());
            case 5:
                return ((Short)num).shortValue();
            case 6:
            case 7:
            case 8:
                // Floating values also truncate through longValue: NaN gives 0, and values beyond
                // the long range saturate at Long.MAX_VALUE or Long.MIN_VALUE.
                return ((Number)num).longValue();
            default:
                throw new SQLException("Internal error. Don't know how to convert from java.sql.Types." + getMetaData().getColumnType(columnIndex) + " to an long");
            }
        }
        catch(ClassCastException e)
        {
            throw new SQLException("Couldn't convert column " + columnIndex + " to an long.  " + e.getMessage());
        }
    }

    public long getLong(String columnName)
        throws SQLException
    {
        return getLong(findColumn(columnName));
    }

    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        // Recreates the metadata on demand, for example after close has set it to null.
        if(metaData == null)
            metaData = new ColumnMetaData(this);
        return metaData;
    }

    /**
     * Decodes column columnIndex of rows.elementAt(rowIndex) into a Java value, chosen by the
     * column's java.sql.Types code. An empty byte array marks SQL NULL: most types return null,
     * but BIT, TINYINT, INTEGER and SMALLINT return false or zero with lastWasNull set, and
     * LONGVARCHAR returns an empty string. Any exception is printed and rethrown as an
     * SQLException with its message. An index out of range, as when positioned before the first
     * row, becomes the proximity error.
     */
    public Object getObject(int columnIndex)
        throws SQLException
    {
        Object obj = null;

        try{

            Object val = ((CursorInfoPacket)rows.elementAt(rowIndex)).getItem(columnIndex);
            lastWasNull = false;

            if(val == null){
                lastWasNull = true;
                return null;
            }
            switch(getMetaData().getColumnType(columnIndex))
            {
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            {
                byte[] data = (byte[])val;
                if(data.length == 0)
                {
                    lastWasNull = true;
                    return null;
                }
                // The byte count is halved to give a character count, so 6 bytes give 3
                // characters; decodeString decodes them according to the connection settings.
                obj = decodeString(data, 0, data.length / 2);
                break;
            }

            case Types.BIT:
            case 104:
            {
                byte[] val_byte = (byte[])val;
                if(val_byte.length == 0)
                {
                    lastWasNull = true;
                    return new Boolean(false);
                }
                // Any nonzero first byte counts as true.
                obj = new Boolean(val_byte[0] != 0);
                break;
            }

            case Types.TINYINT:
            {
                byte[] data = (byte[])val;
                if(data.length == 0)
                {
                    lastWasNull = true;
                    return new Integer(0);
                }
                // Masked to unsigned, so byte 0xFF reads as 255.
                obj = new Integer(data[0] & 0xff);
                break;
            }

            case Types.BIGINT:
                // BIGINT values arrive already as a Long; any other form is reported as an
                // internal error.
                if(!(val instanceof Long))
                    throw new SQLException("Internal error");
                obj = val;
                break;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            {
                byte[] bytes = (byte[])val;
                if(bytes.length == 0)
                {
                    lastWasNull = true;
                    return null;
                }
                obj = val;
                break;
            }

            case Types.LONGVARCHAR:
            {
                byte wireBytes[] = (byte[])val;
                // Unlike CHAR and VARCHAR, an empty value here still returns an empty string, with
                // lastWasNull set.
                if(wireBytes.length == 0)
                    lastWasNull = true;
                if(connection.useCharsetEncoding)
                    obj = new String(wireBytes, connection.charset);
                else
                    obj = new String(wireBytes, 0);
                break;
            }

            case Types.NULL:
                throw new SQLException("Not implemented");

            case Types.CHAR:
            case Types.VARCHAR:
            {
                byte wireBytes[] = (byte[])val;
                if(wireBytes.length == 0)
                {
                    lastWasNull = true;
                    return null;
                }
                if(connection.useCharsetEncoding)
                {
                    obj = new String(wireBytes, connection.charset);
                } else
                {
                    obj = new String(wireBytes, 0);
                }
                break;
            }

            case Types.NUMERIC:
            case Types.DECIMAL:
                obj = val;
                break;

            case Types.INTEGER:
            {
                byte data[] = (byte[])val;
                if(data.length == 0)
                {
                    lastWasNull = true;
                    return new Integer(0);
                }

                // Four bytes, little-endian: 2C 01 00 00 gives 300 and FF FF FF FF gives -1.
                int int_val = data[0] & 0xff;

                int_val |= (data[1] & 0xff) << 8;
                int_val |= (data[2] & 0xff) << 16;
                int_val |= (data[3] & 0xff) << 24;
                obj = new Integer(int_val);
                break;
            }

            case Types.SMALLINT:
            {
                byte bytes[] = (byte[])val;
                if(bytes.length == 0)
                {
                    lastWasNull = true;
                    return new Short((short)0);
                }

                int short_val = bytes[0] & 0xff;
                // The cast to short sign-extends the 16-bit value, so FF FF gives -1 and 00 80
                // gives -32768.
                short_val = (short)(short_val | (bytes[1] & 0xff) << 8);

                obj = new Short((short)short_val);
                break;
            }

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            {
                byte[] floatval = (byte[])val;
                Number number;
                // The width of the value picks the Java type: 4 bytes give a Float and 8 bytes a
                // Double, whichever of FLOAT, REAL or DOUBLE is declared. An empty value gives
                // null.
                switch(floatval.length){
                case 0:
                    number = null;
                    lastWasNull = true;
                    break;
                case 4:
                    number = new Float(Float.intBitsToFloat(readIntLE(floatval, 0)));
                    break;
                case 8:
                    number = new Double(Double.longBitsToDouble(readLongLE(floatval)));
                    break;
                default:
                    throw new SQLException("Unexpected data received from database.");
                }
                obj = number;
                break;
            }

            case -11:
            {
                // unique identifier: first three groups are stored little-endian
                byte rowguid[] = (byte[])val;
                // Values shorter than 8 bytes give null without setting lastWasNull.
                if(rowguid.length < 8)
                    return null;

                StringBuffer rowguidstr = new StringBuffer(40);
                // Example: bytes 00 to 0F give 03020100-0504-0706-0809-0a0b0c0d0e0f in lowercase
                // hex. The string is returned directly rather than through obj.
                for(int i = 3; i >= 0; i--)
                {
                    rowguidstr.append(Integer.toHexString(rowguid[i] >> 4 & 0xf));
                    rowguidstr.append(Integer.toHexString(rowguid[i] & 0xf));
                }

                rowguidstr.append('-');
                for(int i = 5; i >= 4; i--)
                {
                    rowguidstr.append(Integer.toHexString(rowguid[i] >> 4 & 0xf));
                    rowguidstr.append(Integer.toHexString(rowguid[i] & 0xf));
                }

                rowguidstr.append('-');
                for(int i = 7; i >= 6; i--)
                {
                    rowguidstr.append(Integer.toHexString(rowguid[i] >> 4 & 0xf));
                    rowguidstr.append(Integer.toHexString(rowguid[i] & 0xf));
                }

                for(int i = 8; i < rowguid.length; i++)
                {
                    if(i == 8 || i == 10)
                        rowguidstr.append('-');
                    rowguidstr.append(Integer.toHexString(rowguid[i] >> 4 & 0xf));
                    rowguidstr.append(Integer.toHexString(rowguid[i] & 0xf));
                }

                return rowguidstr.toString();
            }

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            {
                // days since 1900-01-01; 25567 is the day count to 1970-01-01
                TimeZone tz = TimeZone.getDefault();
                byte bytes[] = (byte[])val;
                long ms;
                java.sql.Timestamp timestamp;
                switch(bytes.length){
                case 0:
                    lastWasNull = true;
                    return null;

                case 4:
                {
                    // Two unsigned 16-bit fields, days then minutes. Example in a UTC zone: days
                    // 25567 and minutes 90 give 5400000 ms, which is 01:30 on 1970-01-01.
                    int days = readShortLE(bytes, 0);
                    int minutes = readShortLE(bytes, 2);
                    ms = -tz.getRawOffset() + ((days - 25567L) * 86400000L + minutes * 60000L);
                    timestamp = new java.sql.Timestamp(ms);
                    if(tz.inDaylightTime(timestamp))
                    {
                        // d is the same object as timestamp, so setTime changes the returned
                        // value; this variant also truncates it to whole seconds.
                        java.util.Date d = timestamp;
                        d.setTime((ms / 1000L) * 1000L - 3600000L);
                    }
                    return timestamp;
                }

                case 8:
                {
                    // time part is in 1/300 second ticks
                    int dateval = readIntLE(bytes, 0);
                    int tickval = readIntLE(bytes, 4);
                    // Example: 300 ticks give 1000 ms, 1 tick gives 3 ms and 299 ticks 997 ms,
                    // rounded to the nearest.
                    ms = -tz.getRawOffset() + ((dateval - 25567L) * 86400000L + (tickval * 10L + 1) / 3);
                    timestamp = new java.sql.Timestamp(ms);
                    if(tz.inDaylightTime(timestamp))
                    {
                        java.util.Date d = timestamp;
                        // Here the hour is subtracted without truncating to whole seconds.
                        d.setTime(ms - 3600000L);
                    }
                    return timestamp;
                }

                default:
                    throw new SQLException("Unexpected data received from database.");
                }
            }

            case Types.OTHER:
                throw new SQLException("Not implemented");

            default:
                throw new SQLException("Unknown datatype " + getMetaData().getColumnType(columnIndex));
            }

        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // Raised by elementAt when rowIndex lies outside the cached rows, and also by data
            // arrays too short for the reads in the cases above.
            throw new SQLException("Cursor not in ResultSet Proximity");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
        return obj;
    }

    public Object getObject(int columnIndex, Map map)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getObject(int i, Map map) not supported");
    }

    public Object getObject(String columnName)
        throws SQLException
    {
        return getObject(findColumn(columnName));
    }

    public Object getObject(String columnName, Map map)
        throws SQLException
    {
        return getObject(findColumn(columnName), map);
    }

    public Ref getRef(int columnIndex)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getRef() not supported");
    }

    public Ref getRef(String columnName)
        throws SQLException
    {
        return getRef(findColumn(columnName));
    }

    public int getRow()
    {
        // There is no current row after the last one (rowNumber totalRows + 1 in cursor mode).
        if(cursorId != 0 && rowNumber > totalRows)
            return 0;
        return rowNumber;
    }

    public int getRowCount()
        throws SQLException
    {
        // Size of rows: in client mode all rows read so far, in cursor mode only the cached block,
        // not the whole result.
        return rows.size();
    }

    public short getShort(int columnIndex)
        throws SQLException
    {
        // Keeps the low 16 bits of getLong's result: 70000 becomes 4464.
        return (short)(int)getLong(columnIndex);
    }

    public short getShort(String columnName)
        throws SQLException
    {
        return getShort(findColumn(columnName));
    }

    /**
     * Starts an RPC request for procedure procName: its encoded name, the options byte, a zero byte, then the
     * cursorId parameter. Callers append further parameters. fetchAt passes 2; every other caller
     * passes 0.
     */
    public ByteArrayOutputStream newCursorRequest(String procName, int options)
        throws SQLException
    {
        try
        {
            ByteArrayOutputStream request = new ByteArrayOutputStream(256);
            request.write(ParamBuffer.encodeProcName(procName));
            request.write(options);
            request.write(0);
            request.write(ParamBuffer.encode(cursorId));
            return request;
        }
        catch(Exception exception)
        {
            throw new SQLException(exception.toString());
        }
    }

    public Statement getStatement()
        throws SQLException
    {
        return statement;
    }

    public String getString(int columnIndex)
        throws SQLException
    {
        Object obj = getObject(columnIndex);

        if(obj == null)
            return null;
        // A value of exactly one space reads as an empty string, so a blank CHAR(1) gives "".
        // Other values use toString; for example Integer 5 gives "5".
        if(obj.toString().equals(" "))
            return "";
        else
            return obj.toString();
    }

    public String getString(String columnName)
        throws SQLException
    {
        return getString(findColumn(columnName));
    }

    /**
     * Reads a 32-bit little-endian signed int starting at offset.
     */
    public int readIntLE(byte bytes[], int offset)
        throws PacketException, IOException
    {
        int value = 0;

        value = bytes[offset++] & 0xff;
        value |= (bytes[offset++] & 0xff) << 8;
        value |= (bytes[offset++] & 0xff) << 16;
        value |= (bytes[offset++] & 0xff) << 24;
        return value;
    }

    /**
     * Reads bytes 0 to 7 of the array, with byte 0 least significant; getObject passes it only
     * 8-byte arrays.
     */
    public long readLongLE(byte bytes[])
        throws PacketException, IOException
    {
        long value = 0L;

        value = bytes[0] & 255L;
        value |= (bytes[1] & 255L) << 8;
        value |= (bytes[2] & 255L) << 16;
        value |= (bytes[3] & 255L) << 24;
        value |= (bytes[4] & 255L) << 32;
        value |= (bytes[5] & 255L) << 40;
        value |= (bytes[6] & 255L) << 48;
        value |= (bytes[7] & 255L) << 56;
        return value;
    }

    /**
     * Returns the value unsigned, 0 to 65535: FF FF gives 65535, unlike the sign-extended SMALLINT
     * decoding in getObject.
     */
    public int readShortLE(byte bytes[], int offset)
        throws PacketException, IOException
    {
        int val = 0;

        val = bytes[offset++] & 0xff;
        val |= (bytes[offset++] & 0xff) << 8;
        return val;
    }

    public Time getTime(int columnIndex)
        throws SQLException
    {
        // Keeps the full millisecond value from getTimestamp, date part included.
        java.util.Date ts = getTimestamp(columnIndex);
        if(ts != null)
            return new Time(ts.getTime());
        else
            return null;
    }

    public Time getTime(int columnIndex, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getTime(int i, Calendar cal) not supported");
    }

    public Time getTime(String columnName)
        throws SQLException
    {
        return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getTime(String columnName, Calendar cal) not supported");
    }

    public Timestamp getTimestamp(int columnIndex)
        throws SQLException
    {
        try{
            Object val = getObject(columnIndex);
            lastWasNull = false;

            if(val == null)
            {
                lastWasNull = true;
                return null;
            }
            // Only date and time columns decode to a Timestamp. Any other column, character
            // columns included, raises the conversion error, which is rewrapped below with just
            // its message.
            if(val instanceof java.sql.Timestamp)
                return (java.sql.Timestamp)val;
            throw new SQLException("Can't convert column " + columnIndex + " from " + val.getClass().getName() + " to Timestamp");
        }
        catch(Exception e)
        {
            throw new SQLException(e.getMessage());
        }
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getTimestamp(int i, Calendar cal) not supported");
    }

    public Timestamp getTimestamp(String columnName)
        throws SQLException
    {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: getTimestamp(String columnName, Calendar cal) not supported");
    }

    public int getType()
        throws SQLException
    {
        return statement.resultSetType;
    }

    public InputStream getUnicodeStream(int columnIndex)
        throws SQLException
    {
        String s = getString(columnIndex);
        byte bytes[];
        if(s == null)
            return null;
        int length = s.length();
        // Two bytes per char, high byte first: "Ab" becomes 00 41 00 62.
        bytes = new byte[length * 2];

        // big-endian UTF-16
        for(int i = 0; i < length; i++)
        {
            char c = s.charAt(i);
            bytes[i * 2] = (byte)(c >> 8);
            bytes[i * 2 + 1] = (byte)c;
        }
        return new ByteArrayInputStream(bytes);
    }

    public InputStream getUnicodeStream(String columnName)
        throws SQLException
    {
        return getUnicodeStream(findColumn(columnName));
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        return warning;
    }

    /**
     * Needs a server cursor. Sends sp_cursor with the values 4 and 1 and PARAM_TAIL, then either
     * one named parameter per staged column or, when nothing is staged, the string INSERT <table>
     * DEFAULT VALUES. Afterwards the cached block is dropped and rows are refetched from position
     * 0 with fetch type 16.
     */
    public void insertRow()
        throws SQLException
    {
        ByteArrayOutputStream request = null;
        try{
            if(cursorId == 0)
                throw new SQLException("[JTurbo Driver] in insertRow(): ResultSet is read only.");
            request = newCursorRequest("sp_cursor", 0);
            request.write(ParamBuffer.encode(4));
            request.write(ParamBuffer.encode(1));
            request.write(PARAM_TAIL);
            // Each staged column is written as a length byte (name length plus 1), the byte 64, a
            // 0 byte when the connection sends unicode strings, the name bytes, and the encoded
            // value without its first byte; each value therefore needs at least one byte.
            if(updatedColumns != null)
            {
                for(int i = 0; i < updatedColumns.length; i++)
                {
                    if(updatedColumns[i])
                    {
                        String columnName = metaData.getColumnName(i + 1);
                        request.write(columnName.length() + 1);
                        request.write(64);
                        if(connection.unicodeStrings)
                            request.write(0);
                        request.write(connection.toWireBytes(columnName));
                        byte value[] = updatedValues[i];
                        request.write(value, 1, value.length - 1);
                    }
                }
                // The staged values are cleared before the send, so they are gone even if the
                // request fails.
                updatedColumns = null;
                sendRequest(request);
                rows.removeAllElements();
                fetchByPosition(0);
                return;
            }
            request.write(ParamBuffer.encodeString("INSERT " + tableName + " DEFAULT VALUES"));
            sendRequest(request);
            rows.removeAllElements();
            fetchByPosition(0);
        }
        catch(Exception e)
        {
            throw new SQLException(e.toString());
        }
    }

    public boolean isAfterLast()
        throws SQLException
    {
        if(cursorId != 0)
            return rowNumber == totalRows + 1;
        int rowCount = getRowCount();
        // An empty set counts as after-last at any rowIndex. Otherwise any index at or past the
        // end does, including one reached by repeated next() calls that kept counting up.
        return rowIndex >= rowCount || rowCount == 0;
    }

    public boolean isBeforeFirst()
        throws SQLException
    {
        if(cursorId != 0)
            return rowNumber == 0;
        else
            return rowIndex < 0;
    }

    public boolean isFirst()
        throws SQLException
    {
        // Uses rowNumber in both modes, so it is true on row 1 whether that row came from the list
        // or from a fetched block.
        return rowNumber == 1;
    }

    public boolean isLast()
        throws SQLException
    {
        if(cursorId != 0)
            return rowNumber == totalRows ? true : false;
        int rowCount = getRowCount();
        // rowNumber must equal the list size; an empty set is never on its last row.
        return rowCount > 0 && rowNumber == rowCount;
    }

    public boolean last()
        throws SQLException
    {
        if(cursorId != 0)
            return fetchAt(-1, 8);
        int rowCount = getRowCount();
        // With no rows this leaves rowIndex -1 and rowNumber 0, the before-first position, and
        // returns false.
        rowIndex = rowCount - 1;
        rowNumber = rowCount;
        return rowCount > 0;
    }

    /**
     * Fetches with type 16, the type absolute uses, so rowNumber is an absolute target. insertRow
     * passes 0 and updateRow passes the current rowNumber.
     */
    private boolean fetchByPosition(int rowNumber)
        throws SQLException
    {
        return fetchAt(rowNumber, 16);
    }

    /**
     * Moves to rowNumber in cursor mode. A row inside the cached block is reached without a
     * request. Otherwise a block of fetchSize rows is fetched through a new statement, rows and
     * metaData are taken from its result, and fetchOffset, totalRows and the position are set from
     * the output values. Returns true only when the block's first row number is positive and the
     * output value at index 0 is 0 or 2.
     */
    private boolean fetchAt(int rowNumber, int fetchType)
        throws SQLException
    {
        try{
            // In this method the rowNumber parameter shadows the field of the same name, so the
            // field is reached only through "this.". Example: with fetchOffset 101 and 100
            // cached rows, row 150 gives blockIndex 49 and is served from rows.elementAt(49).
            int blockIndex = rowNumber - this.fetchOffset;
            if(blockIndex >= 0 && blockIndex < getRowCount())
            {
                this.rowNumber = rowNumber;
                rowIndex = blockIndex;
                return true;
            }
            int startRow = rowNumber;
            // A backward miss moves the start back fetchSize - 1 rows, so the target ends the new
            // block. Example with fetchOffset 101 and fetchSize 100: target 100 starts at 1, and
            // target 50 computes -49, which is clamped to 1.
            if(startRow < this.fetchOffset && startRow > 0)
            {
                startRow += -fetchSize + 1;
                if(startRow <= 0)
                    startRow = 1;
            }
            // RELATIVE (32) counts from the first row of the cached block (from the position
            // when no block is held: 0 before the first row, totalRows + 1 after the last).
            if(fetchType == 32)
                startRow -= this.fetchOffset > 0 ? this.fetchOffset : this.rowNumber;

            // Two procedure calls go out in one request. The first fetches rows with fetchType,
            // the start row and fetchSize. The second, after the separator byte, asks for cursor
            // information into two output parameters; their values are later read from
            // outputParams.
            ByteArrayOutputStream request = newCursorRequest("sp_cursorfetch", 2);
            request.write(ParamBuffer.encode(fetchType));
            request.write(ParamBuffer.encode(startRow));
            request.write(ParamBuffer.encode(fetchSize));
            request.write(128);
            request.write(ParamBuffer.encodeProcName("sp_cursorfetch"));
            request.write(0);
            request.write(0);
            request.write(ParamBuffer.encode(cursorId));
            request.write(ParamBuffer.encode(256));
            request.write(ParamBuffer.outputParam());
            request.write(ParamBuffer.outputParam());
            // The old block is dropped before the request, so if the request fails the set holds
            // no cached rows.
            rows.removeAllElements();
            // A new statement from the connection sends the request under the connection lock,
            // with this set passed to processResponses.
            JTurboStatement jturboStatement = (JTurboStatement)connection.createStatement();
            jturboStatement.pending = true;
            synchronized(connection)
            {
                jturboStatement.sendPacket(request);
                jturboStatement.processResponses(this, true);
            }
            String s = "declare @P3 int\ndeclare @P4 int\nexec sp_cursorfetch " + cursorId + ", 256, @P3 output, @p4 output\n";
            CursorResultSet resultSet = (CursorResultSet)jturboStatement.results.elementAt(0);
            metaData = resultSet.metaData;
            rows = resultSet.rows;
            // resultSet is this set: the helper lets go of it, so closing the helper below leaves
            // the cursor open.
            jturboStatement.results.removeAllElements();
            // The output value at index 2 is the row number of the first row in the returned
            // block.
            this.fetchOffset = (Integer)jturboStatement.outputParams.elementAt(2);
            if(rowNumber < 0)
            {
                // A negative target, as from last(), selects the last row of the block. Example:
                // fetchOffset 951 with 50 rows gives rowNumber 1000.
                this.rowNumber = (this.fetchOffset + rows.size()) - 1;
            } else
            {
                this.rowNumber = rowNumber;
            }
            // ABSOLUTE from the end (absolute(-n)) starts the returned block at the target row.
            if(rowNumber < 0 && fetchType == 16)
                this.rowNumber = this.fetchOffset;
            rowIndex = this.rowNumber - this.fetchOffset;
            // A target outside the returned block falls back to the block's first row.
            if(rowIndex < 0 || rowIndex >= getRowCount())
            {
                this.rowNumber = this.fetchOffset;
                rowIndex = 0;
            }
            totalRows = (Integer)jturboStatement.outputParams.elementAt(3);
            // An empty block past the end is the after-last position (totalRows + 1) that
            // isAfterLast() tests, not the before-first position 0.
            if(this.fetchOffset <= 0 && rowNumber > totalRows)
                this.rowNumber = totalRows + 1;

            // The conditional groups as (fetchOffset <= 0 || (value != 0 && value != 2)) ? false :
            // true.
            boolean fetched = this.fetchOffset <= 0 || (Integer)jturboStatement.outputParams.elementAt(0) != 0 && (Integer)jturboStatement.outputParams.elementAt(0) != 2?false:true;
            jturboStatement.close();
            return fetched;
        }catch(Exception e){
            throw new SQLException(e.toString());
        }
    }

    /**
     * Does nothing in either mode. moveToInsertRow changes nothing either, so the current row
     * stays where it was and insertRow works only from the staged values.
     */
    public void moveToCurrentRow()
        throws SQLException
    {
    }

    public void moveToInsertRow()
        throws SQLException
    {
    }

    public boolean next()
        throws SQLException
    {
        if(cursorId != 0)
        {
            // Asks for rowNumber + 1 with fetch type 2; a row already in the cached block is
            // served without a request.
            if(fetchAt(rowNumber + 1, 2))
                return true;
            atEnd = true;
            return false;
        }
        // Client mode reads no more packets here; it walks the rows already collected. Example
        // with 3 rows: the fourth call leaves rowIndex 3 and rowNumber 4 and returns false, and
        // later calls keep counting up.
        rowIndex++;
        rowNumber = rowIndex + 1;
        if(rowIndex < rows.size())
        {
            return true;
        } else
        {
            atEnd = true;
            return false;
        }
    }

    public boolean previous()
        throws SQLException
    {
        if(cursorId != 0)
            return fetchAt(rowNumber - 1, 4);
        rowIndex--;
        // Stepping back from the first row clamps to it instead of moving before it: rowIndex
        // stays 0, rowNumber is 1, and false is returned.
        if(rowIndex < 0)
        {
            rowIndex = 0;
            rowNumber = 1;
            return false;
        } else
        {
            rowNumber = rowIndex + 1;
            return true;
        }
    }

    /**
     * For protocol version 2, length counts UTF-16 characters: bytes 41 00 E9 00 with length 2
     * give "Aé". Otherwise length counts bytes, decoded with the connection charset when
     * useCharsetEncoding is set. Any error there is swallowed, and the bytes then go through the
     * high-byte-0 constructor, which maps each byte to the character with the same value.
     */
    String decodeString(byte wireBytes[], int offset, int length)
    {
        if(connection.protocolVersion == 2)
        {
            // little-endian UTF-16
            StringBuffer ubuf = new StringBuffer(length);
            int end = offset + length * 2;
            for(int i = offset; i < end; )
                ubuf.append((char)(wireBytes[i++] & 0xff | wireBytes[i++] << 8));
            return ubuf.toString();
        }
        try{
            if(connection.useCharsetEncoding)
                return new String(wireBytes, offset, length, connection.charset);
        }catch(Throwable t){}
        return new String(wireBytes, 0, offset, length);
    }

    public void refreshRow()
        throws SQLException
    {
        // Drops the cached block and refetches at the current rowNumber with fetch type 128.
        rows.removeAllElements();
        fetchAt(rowNumber, 128);
    }

    public boolean relative(int offset)
        throws SQLException
    {
        // The absolute target goes to fetchAt, whose RELATIVE adjustment turns it back into an
        // offset from the cached block.
        if(cursorId != 0)
            return fetchAt(this.rowNumber + offset, 32);
        int rowCount = getRowCount();
        // Example with 5 rows at rowIndex 2: relative(-5) moves before the first row (rowIndex -1,
        // rowNumber 0) and returns false; relative(2) gives rowIndex 4, rowNumber 5 and true.
        rowIndex += offset;
        if(rowIndex < 0)
        {
            rowIndex = -1;
            this.rowNumber = 0;
            return false;
        }
        if(rowIndex >= rowCount)
        {
            rowIndex = rowCount;
            this.rowNumber = rowCount + 1;
            return false;
        } else
        {
            this.rowNumber = rowIndex + 1;
            return true;
        }
    }

    public boolean rowDeleted()
        throws SQLException
    {
        // Always false; deleteRow, updateRow and insertRow keep no record of the changes they
        // send.
        return false;
    }

    public boolean rowInserted()
        throws SQLException
    {
        return false;
    }

    public boolean rowUpdated()
        throws SQLException
    {
        return false;
    }

    public void setFetchDirection(int direction)
        throws SQLException
    {
        throw new SQLException("[JTurbo Driver]: setFetchDirection() not supported");
    }

    public void setFetchSize(int rows)
    {
        // Stored without checks. The value goes unchanged into later sp_cursorfetch requests and
        // also sets how far fetchAt steps back on a backward miss.
        fetchSize = rows;
    }

    public void updateAsciiStream(int columnIndex, InputStream inputStream, int length)
        throws SQLException
    {
        // The stream is encoded by ParamBuffer for the column's type code from
        // metaData.columnTypes. Like every update method, this only stages bytes through
        // setColumnBytes until updateRow or insertRow sends them.
        setColumnBytes(columnIndex, ParamBuffer.encode(inputStream, length, metaData.columnTypes[metaData.validateColumnIndex(columnIndex)]));
    }

    public void updateAsciiStream(String columnName, InputStream inputStream, int length)
        throws SQLException
    {
        updateAsciiStream(findColumn(columnName), inputStream, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal decimal)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(decimal));
    }

    public void updateBigDecimal(String columnName, BigDecimal decimal)
        throws SQLException
    {
        updateBigDecimal(findColumn(columnName), decimal);
    }

    public void updateBinaryStream(int columnIndex, InputStream inputStream, int length)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(inputStream, length, metaData.columnTypes[metaData.validateColumnIndex(columnIndex)]));
    }

    public void updateBinaryStream(String columnName, InputStream inputStream, int length)
        throws SQLException
    {
        updateBinaryStream(findColumn(columnName), inputStream, length);
    }

    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateBoolean(String columnName, boolean x)
        throws SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateByte(String columnName, byte x)
        throws SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte x[])
        throws SQLException
    {
        // Uses the binary encoding whatever the column's type.
        setColumnBytes(columnIndex, ParamBuffer.encodeBinary(x));
    }

    public void updateBytes(String columnName, byte x[])
        throws SQLException
    {
        updateBytes(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader reader, int length)
        throws SQLException
    {
        // Reader-based updates are unsupported; the updateCharacterStream and
        // updateNCharacterStream overloads all reach this throw.
        throw new SQLException("[JTurbo Driver]: updateCharacterStream() not supported");
    }

    public void updateCharacterStream(String columnName, Reader reader, int length)
        throws SQLException
    {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex, Date date)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(date));
    }

    public void updateDate(String columnName, Date date)
        throws SQLException
    {
        updateDate(findColumn(columnName), date);
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateDouble(String columnName, double x)
        throws SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateFloat(String columnName, float x)
        throws SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateInt(String columnName, int x)
        throws SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateLong(String columnName, long x)
        throws SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    public void updateNull(int columnIndex)
        throws SQLException
    {
        // Picks a typed null encoding by the column's type code. Three groups of codes use
        // binaryHeader, varCharHeader or datetimeHeader from JTurboStatement, and every other code
        // uses nullStream.
        switch(metaData.columnTypes[metaData.validateColumnIndex(columnIndex)])
        {
        case 34:
        case 45:
            setColumnBytes(columnIndex, JTurboStatement.binaryHeader);
            break;

        case 35:
        case 39:
        case 47:
            setColumnBytes(columnIndex, JTurboStatement.varCharHeader);
            break;

        case 58:
        case 61:
        case 111:
            setColumnBytes(columnIndex, JTurboStatement.datetimeHeader);
            break;

        default:
            setColumnBytes(columnIndex, JTurboStatement.nullStream);
            break;
        }
    }

    public void updateNull(String columnName)
        throws SQLException
    {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object val)
        throws SQLException
    {
        try{
            // A null value returns without staging anything, so the column keeps its current
            // value; updateNull stages a null.
            if(val == null)
                return;

            // The encoding follows the column's type code in metaData.columnTypes, not the Java
            // type of val, with a string encoding as the fallback.
            int sqlType = metaData.columnTypes[metaData.validateColumnIndex(columnIndex)];
            byte[] byVal = null;

            switch(sqlType){
            case 239:
            case 231:
            case 175:
            case 167:
            case 99:
            case 47:
            case 39:
            case 35:
                byVal = ParamBuffer.encodeString(String.valueOf(val));
                break;
            case 173:
            case 165:
            case 45:
            case 37:
            case 34:
                if(val instanceof InputStream){
                    // An InputStream is read only up to available() bytes, so only what the stream
                    // reports as available is staged.
                    byte[] barr = new byte[((InputStream)val).available()];
                    ((InputStream)val).readNBytes(barr, 0, barr.length);
                    byVal = ParamBuffer.encodeBinary(barr);
                    break;
                }
                // Other objects go as the default-charset bytes of their toString.
                if(!(val instanceof byte[]) && val != null){
                    byVal = ParamBuffer.encodeBinary(val.toString().getBytes());
                    break;
                }
                byVal = ParamBuffer.encodeBinary((byte[])val);
                break;

            case 50:
            case 104:
                if(val instanceof Boolean){
                    byVal = ParamBuffer.encode(((Boolean)val).booleanValue());
                    break;
                }
                if(val instanceof Number){
                    // Numbers are staged through intValue, so 2.7 becomes 2 and a long beyond the
                    // int range wraps.
                    byVal = ParamBuffer.encode(((Number)val).intValue());
                    break;
                }
                byVal = ParamBuffer.encodeString(String.valueOf(val));
                break;

            case 38:
            case 48:
            case 56:
            case 52:
                if(val instanceof Number){
                    byVal = ParamBuffer.encode(((Number)val).intValue());
                    break;
                }
                byVal = ParamBuffer.encodeString(String.valueOf(val));
                break;

            case 59:
            case 62:
            case 109:
                if(val == null) {
                    byVal = JTurboStatement.nullStream;
                    break;
                }

                if(val instanceof Float)
                    byVal = ParamBuffer.encode(((Float)val).floatValue());
                // Any other Number goes as FLT8, once.
                else if(val instanceof Number)
                    byVal = ParamBuffer.encode(((Number)val).doubleValue());
                break;

            case 60:
            case 110:
            case 122:
                // val must be a Double here; any other class fails the cast, and the failure is
                // rethrown as an SQLException.
                byVal = ParamBuffer.encode((Double)val);
                break;

            case 58:
            case 61:
            case 111:
                // java.sql.Date, Time and Timestamp all qualify as java.util.Date here.
                byVal = ParamBuffer.encode((java.util.Date)val);
                break;

            // DECIMAL and NUMERIC values go as DECIMALN.
            case 106:
            case 108:
                // Going through toString keeps the decimal digits as written: Double 0.1 becomes
                // 0.1, not the long binary expansion that new BigDecimal(0.1) would give.
                byVal = ParamBuffer.encode(new BigDecimal(val.toString()));
                break;

            default:
                byVal = ParamBuffer.encodeString(String.valueOf(val));
            }

            setColumnBytes(columnIndex, byVal);
        }
        catch(Exception exception)
        {
            throw new SQLException(exception.toString());
        }
    }

    public void updateObject(int columnIndex, Object val, int scale)
        throws SQLException
    {
        // scale is ignored; the value is encoded exactly as in the two-argument form.
        updateObject(columnIndex, val);
    }

    public void updateObject(String columnName, Object val)
        throws SQLException
    {
        updateObject(findColumn(columnName), val);
    }

    public void updateObject(String columnName, Object val, int scale)
        throws SQLException
    {
        updateObject(findColumn(columnName), val, scale);
    }

    /**
     * Sends sp_cursor with the value 33, the current row's 1-based position in the cached block
     * (rowIndex + 1) and PARAM_TAIL, followed by the staged columns in the layout insertRow uses.
     */
    public void updateRow()
        throws SQLException
    {
        try{
            if(cursorId == 0)
                throw new SQLException("[JTurbo Driver]: ResultSet is read only.");
            getRowCount();
            ByteArrayOutputStream request = newCursorRequest("sp_cursor", 0);
            request.write(ParamBuffer.encode(33));
            request.write(ParamBuffer.encode(rowIndex + 1));
            request.write(PARAM_TAIL);
            // With nothing staged the method returns before sending, so no request reaches the
            // server.
            if(updatedColumns == null)
                return;
            for(int i = 0; i < updatedColumns.length; i++)
            {
                if(updatedColumns[i])
                {
                    String columnName = metaData.getColumnName(i + 1);
                    request.write(columnName.length() + 1);
                    request.write(64);
                    if(connection.unicodeStrings)
                        request.write(0);
                    request.write(connection.toWireBytes(columnName));
                    byte value[] = updatedValues[i];
                    request.write(value, 1, value.length - 1);
                }
            }
            // Staged values are cleared before the send and are lost if it fails.
            updatedColumns = null;
            sendRequest(request);
            // The cached block is dropped and the current row refetched, so getters see the update.
            rows.removeAllElements();
            fetchByPosition(rowNumber);
        }
        catch(Exception exception)
        {
            throw new SQLException(exception.toString());
        }
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(x));
    }

    public void updateShort(String columnName, short x)
        throws SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encodeString(x));
    }

    public void updateString(String columnName, String x)
        throws SQLException
    {
        updateString(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time time)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(time));
    }

    public void updateTime(String columnName, Time time)
        throws SQLException
    {
        updateTime(findColumn(columnName), time);
    }

    public void updateTimestamp(int columnIndex, Timestamp timestamp)
        throws SQLException
    {
        setColumnBytes(columnIndex, ParamBuffer.encode(timestamp));
    }

    public void updateTimestamp(String columnName, Timestamp timestamp)
        throws SQLException
    {
        updateTimestamp(findColumn(columnName), timestamp);
    }


    /**
     * Stages value for the 1-based columnIndex in slot columnIndex - 1, allocating both arrays at
     * the column count on first use; a later update of the same column overwrites the slot.
     * Example: updateInt(3, 7) then updateInt(3, 8) leaves only the encoding of 8 in slot 2.
     */
    private void setColumnBytes(int columnIndex, byte value[])
        throws SQLException
    {
        if(columnIndex <= 0 || columnIndex > metaData.getColumnCount())
            throw new SQLException("Invalid column number (" + columnIndex + "). A number between 1 and " + rowBuffer.columnCount() + " is valid.");
        int i = columnIndex - 1;
        try
        {
            if(updatedColumns == null)
            {
                updatedColumns = new boolean[metaData.getColumnCount()];
                updatedValues = new byte[updatedColumns.length][];
            }
            updatedColumns[i] = true;
            updatedValues[i] = value;
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            throw new SQLException("[JTurbo Driver]: No Current row");
        }
    }

    /**
     * Reflects the last getObject, getBytes or getTimestamp call, and so every getter built on
     * them. It is the only way to tell a NULL INTEGER or SMALLINT from a stored 0.
     */
    public boolean wasNull()
        throws SQLException
    {
        return lastWasNull;
    }

    static
    {
        PARAM_TAIL = (new byte[] {
            0, 0, '\'', 1, 1, 32
        });
    }

    // Unsupported JDBC 3/4 methods

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException("[JTurbo Driver]: unwrap() not supported"); }
    public boolean isClosed() throws SQLException { return isClosed; }
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Converts with Class.cast, so the type must be the class of getObject's result or a supertype
     * of it: Short.class suits a SMALLINT column, while Integer.class throws ClassCastException.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return type.cast(getObject(columnIndex)); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    public java.net.URL getURL(int columnIndex) throws SQLException { throw new SQLException("[JTurbo Driver]: getURL() not supported"); }
    public java.net.URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { throw new SQLException("[JTurbo Driver]: getRowId() not supported"); }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException { throw new SQLException("[JTurbo Driver]: getNClob() not supported"); }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLException("[JTurbo Driver]: getSQLXML() not supported"); }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    /**
     * The N variants share the plain getters, since getObject already decodes NCHAR, NVARCHAR and
     * LONGNVARCHAR columns through decodeString.
     */
    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateRef() not supported"); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { updateRef(findColumn(columnLabel), x); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateBlob() not supported"); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateClob() not supported"); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { updateClob(findColumn(columnLabel), x); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateArray() not supported"); }
    public void updateArray(String columnLabel, Array x) throws SQLException { updateArray(findColumn(columnLabel), x); }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateRowId() not supported"); }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { updateRowId(findColumn(columnLabel), x); }
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateNClob() not supported"); }
    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateSQLXML() not supported"); }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException { updateSQLXML(findColumn(columnLabel), x); }
    public void updateNString(int columnIndex, String x) throws SQLException { updateString(columnIndex, x); }
    public void updateNString(String columnLabel, String x) throws SQLException { updateNString(findColumn(columnLabel), x); }
    /**
     * Math.toIntExact throws ArithmeticException for lengths beyond the int range, before anything
     * is staged.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { updateAsciiStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }
    /**
     * JTurboResultSet.readAll first reads the whole stream into memory; a null result is passed on
     * with length 0.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { ByteArrayInputStream in = JTurboResultSet.readAll(x); updateAsciiStream(columnIndex, in, in == null ? 0 : in.available()); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { updateAsciiStream(findColumn(columnLabel), x); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { updateBinaryStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { ByteArrayInputStream in = JTurboResultSet.readAll(x); updateBinaryStream(columnIndex, in, in == null ? 0 : in.available()); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { updateBinaryStream(findColumn(columnLabel), x); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { updateCharacterStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { updateCharacterStream(columnIndex, x, 0); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { updateCharacterStream(findColumn(columnLabel), x); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { updateCharacterStream(columnIndex, x, length); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x, length); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { updateCharacterStream(columnIndex, x); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLException("[JTurbo Driver]: updateBlob() not supported"); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { updateBlob(findColumn(columnLabel), x, length); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateBlob() not supported"); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("[JTurbo Driver]: updateClob() not supported"); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { updateClob(findColumn(columnLabel), x, length); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateClob() not supported"); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { updateClob(findColumn(columnLabel), x); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLException("[JTurbo Driver]: updateNClob() not supported"); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { updateNClob(findColumn(columnLabel), x, length); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new SQLException("[JTurbo Driver]: updateNClob() not supported"); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
}
