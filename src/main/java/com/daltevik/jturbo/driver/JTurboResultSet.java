/*
 * Serves the rows of one query result over JDBC in two modes chosen by cursorId. With cursorId
 * zero every row sits in the flat rows vector, and moves only change rowIndex. With a non-zero
 * cursorId, moves send sp_cursorfetch requests that replace rows with a window of the server
 * cursor. Each value is kept as raw bytes: getObject decodes them by column type, and the typed
 * getters convert its result. The updateXxx methods encode values into updateValues, and updateRow
 * or insertRow send them in an sp_cursor request built on the shared requestBuffer and then
 * refetch. Requests and their responses run while the connection's monitor is held.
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
import java.math.BigInteger;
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

public class JTurboResultSet implements ResultSet {
    /**
     * Session whose active flag close() clears; this class assigns it only in the constructor, so
     * that clear happens even after a failed close.
     */
    com.daltevik.jturbo.tds.SessionHolder tds = null;
    /**
     * Holds the type and concurrency settings that the navigation methods check and the encoders
     * the updaters use. close() sets it to null after closing the cursor, which is why the closed
     * flag is tested before it is dereferenced.
     */
    JTurboStatement statement = null;
    ParamBuffer parser = null;
    /**
     * Column names, types and scales. columnNames.length is the row width used to index rows and
     * to count them, and fetchAt replaces this with the metadata of each fetched window.
     */
    public ColumnMetaData metaData = null;
    SQLWarning warnings = null;
    com.daltevik.jturbo.packets.CursorInfoPacket packet = null;
    /**
     * Set by getObject, getBytes and getTimestamp on each read and returned by wasNull, so it
     * reflects only the most recent column read.
     */
    boolean lastWasNull = false;
    /**
     * Set by close(); most public methods test it first and throw "ResultSet is closed".
     */
    boolean closed = false;
    boolean endReached = false;
    /**
     * Set when the done token that ends this result has been read (JTurboStatement.processResponse).
     */
    boolean complete = false;
    /**
     * Same numbers as the ResultSet constants TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE,
     * TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY and CONCUR_UPDATABLE; the checks in this class use
     * the inherited ResultSet names.
     */
    public static final int TYPE_FORWARD_ONLY_CODE    = 1003;
    public static final int TYPE_SCROLL_INSENSITIVE_CODE = 1004;
    public static final int TYPE_SCROLL_SENSITIVE_CODE = 1005;
    public static final int CONCUR_READ_ONLY_CODE     = 1007;
    public static final int CONCUR_UPDATABLE_CODE = 1008;
    public static final int CURSOR_NONE = 0;
    public static final int CURSOR_FORWARD = 1;
    public static final int CURSOR_KEYSET = 2;
    /**
     * Returned unchanged by getCursorName; this class itself never assigns it.
     */
    public String cursorName;
    /**
     * Zero-based index of the current row within rows. In cache mode -1 means before the first row
     * and rowCount() means after the last; after each cursor fetch it is currentRow - fetchStart,
     * the offset inside the fetched window.
     */
    int rowIndex = 0;
    int rowTotal = 0;
    boolean flag = false;
    Vector buffer = new Vector();
    String tableName;
    String label;
    JTurboConnection connection;
    int pending = 0;
    /**
     * Absolute number of the first row in the current cursor window, read from the fetch response;
     * rowIndex is derived from it.
     */
    int fetchStart;
    /**
     * One-based absolute position that getRow reports: 0 before the first row, and after the last
     * row the row count + 1 (cache mode) or lastRow + 1 (cursor mode).
     */
    int currentRow;
    /**
     * Rows asked for per sp_cursorfetch, and the distance fetchAt steps back when a backward move
     * leaves the window.
     */
    int fetchSize = 100;
    /**
     * Last row number of the server cursor, read from the fetch response; isLast, isAfterLast and
     * getRow use it in cursor mode.
     */
    int lastRow;
    /**
     * Zero selects cache mode; any other value is the server cursor handle that beginRequest
     * writes into each request.
     */
    int cursorId = 0;
    /**
     * Column values of all held rows, row after row, one byte[] per value; a null element is SQL
     * NULL. A row of n columns occupies n consecutive elements.
     */
    Vector rows;
    /**
     * Parallel per-column arrays filled by setUpdateValue: a true flag means updateValues holds
     * the encoded bytes to send for that column. A null updatedFlags means nothing is pending.
     */
    boolean[] updatedFlags;
    byte[][] updateValues;
    /**
     * Written unchanged after the row-number parameter of every insert and update request; it is
     * static and shared by all instances.
     */
    final static byte[] insertHeader;
    /**
     * The one buffer beginRequest hands out. Each beginRequest call resets it, so a request must
     * be sent before the next one is begun.
     */
    ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream(256);
    /**
     * Upper-case digits for bytesToHex, indexed by a nibble value from 0 to 15.
     */
    static final byte[] HEX_DIGITS = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
        (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'A', (byte)'B',
        (byte)'C', (byte)'D', (byte)'E', (byte)'F' };

    static {
        // Indexes 0 and 1 keep their default zero; only indexes 2 to 5 are set here.
        insertHeader = new byte[6];
        insertHeader[3] = 1;
        insertHeader[4] = 1;
        insertHeader[5] = 32;
        insertHeader[2] = 39;
    }

    /**
     * A new result set is positioned before its first row: rowIndex starts at
     * -1 so that the first next() lands on row 0.
     */
    public JTurboResultSet(com.daltevik.jturbo.tds.SessionHolder tds, JTurboStatement statement, JTurboConnection connection, Vector resultData, ColumnMetaData inMetaData)
        throws SQLException
    {
        this.tds = tds;
        this.statement = statement;
        // rows starts empty, so rowCount() is 0 and next() returns false until values are added to
        // it.
        rows = new Vector();
        // Copied once here; insertRow uses it to build the INSERT ... DEFAULT VALUES text.
        tableName = statement.tableName;
        endReached = false;
        // rowIndex -1 pairs with currentRow's default 0, the before-first position that
        // isBeforeFirst checks in each mode.
        rowIndex = -1;
        metaData = new ColumnMetaData(this);
        this.connection = connection;
    }

    /**
     * In cursor mode this asks the server for the row. In cache mode rowIndex becomes row - 1,
     * or count + row for a negative row, and is clamped.
     */
    public boolean absolute(int row)
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0) {
                    // The server does the positioning; fetchAt handles a negative row through its
                    // end-relative branch. Type 16 is the ABSOLUTE fetch.
                    return fetchAt(row, 16);
                }
                else {
                    // Clamping: below 0 becomes before-first (-1), at or past the end after-last
                    // (size). Both cases return false.
                    int size = rowCount();
                    // With 5 cached rows, absolute(2) gives rowIndex 1 and currentRow 2, and
                    // absolute(-1) gives rowIndex 4, the last row. absolute(0) gives -1,
                    // before-first, and absolute(7) gives 6, which becomes after-last with
                    // rowIndex 5 and currentRow 6.
                    rowIndex = row < 0 ? size + row : row - 1;
                    if (rowIndex < 0) {
                        rowIndex = -1;
                        currentRow = 0;
                        return (false);
                    }
                    else if (rowIndex >= size) {
                        rowIndex = size;
                        currentRow = size + 1;
                        return (false);
                    }
                    currentRow = rowIndex + 1;
                    return (true);
                }
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public void afterLast()
        throws SQLException
    {
        int cachedRowCount;
        // JTurboStatement.dummyFlag is read once; when it is zero, each branch below returns as
        // soon as it has set its position.
        int localDummyFlag = JTurboStatement.dummyFlag;
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0) {
                    // last() followed by next() moves past the last row, leaving currentRow at
                    // lastRow + 1, which isAfterLast() and getRow() treat as after-last.
                    last();
                    next();
                    if (localDummyFlag == 0)
                        return;
                }
                // rowIndex equals the row count and currentRow is one more, the same after-last
                // state that next() reaches when it runs off the end.
                if ((cachedRowCount = rowCount()) > 0) {
                    rowIndex = cachedRowCount;
                    currentRow = cachedRowCount + 1;
                    if (localDummyFlag == 0)
                        return;
                }
                // Reached with an empty cache; rowIndex 0 is not below the row count 0, so
                // isAfterLast() reports true.
                rowIndex = 0;
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public void beforeFirst()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0) {
                    // Fetching the first block keeps a following next() cheap: it asks for row 1,
                    // which lies in the window just fetched, so fetchAt answers from the cache
                    // without another round trip.
                    fetchAt(1, 1);
                    currentRow = 0;
                }
                // Set in both modes; in cursor mode the next fetchAt recomputes rowIndex from
                // currentRow and fetchStart.
                rowIndex = -1;
                currentRow = 0;
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    static String bytesToHex(byte[] data)
    {
        // Two characters per byte, high nibble first, so the bytes 0x0A and 0xFF give "0AFF".
        StringBuffer hexBuf = new StringBuffer(2 * data.length);
        byte b;
        char loNibble;
        char hiNibble;
        for (int i = 0; i < data.length; i++) {
            b = data[i];
            loNibble = (char)HEX_DIGITS[b & 0xF];
            // The byte is widened with its sign, so for 0xA7 (-89) the unsigned shift gives
            // 0x0FFFFFFA; the cast back to byte and the mask leave 0xA, the high nibble.
            hiNibble = (char)HEX_DIGITS[(byte)(b >>> 4) & 0xF];
            hexBuf.append(hiNibble);
            hexBuf.append(loNibble);
        }
        return new String(hexBuf);
    }

    public void cancelRowUpdates()
        throws SQLException
    {
        // Clearing the flags is enough: updateRow and insertRow send no column values while
        // updatedFlags is null, and setUpdateValue allocates both arrays afresh on the next
        // update.
        updatedFlags = null;
    }

    public void clearWarnings()
        throws SQLException
    {
        warnings = null;
    }

    /**
     * Resources are released even if closing the server cursor fails. The saved exception is
     * rethrown only after the fields are cleared and the session is marked inactive.
     */
    public void close()
        throws SQLException
    {
        Exception exception = null;

        try {
            if (endReached != true)
                endReached = true;

            if (cursorId != 0) {
                // The close request must go out before statement is cleared below, since
                // beginRequest and sendRequest both use it.
                sendRequest(beginRequest("sp_cursorclose", 0));
                // Stays non-zero if the request failed, because the exception skips this line.
                cursorId = 0;
            }
        }
        catch (Exception e) {
            exception = e;
        }
        closed = true;
        packet = null;
        rows = null;
        metaData = null;
        parser = null;
        statement = null;
        // Clears the session's active flag even when closing the cursor failed.
        tds.active = false;
        if (exception != null) {
            // Only the message of the saved exception survives; its type and stack are dropped.
            throw (new SQLException(exception.getMessage()));
        }
    }

    public void deleteRow()
        throws SQLException
    {
        if (closed != true) {
            try {
                if (cursorId != 0) {
                    // The delete request carries rowIndex + 1, the one-based position within the
                    // fetched window, not the absolute row number held in currentRow.
                    ByteArrayOutputStream deleteBuffer = beginRequest("sp_cursor", 0);
                    deleteBuffer.write(statement.encodeInt(34));
                    deleteBuffer.write(statement.encodeInt(rowIndex + 1));
                    sendRequest(deleteBuffer);
                }
                else {
                    // Thrown inside the try, so the catch below rewraps it, and the message
                    // callers see starts with "java.sql.SQLException: ".
                    throw (new SQLException("[JTurbo Driver]: ResultSet is read only."));
                }
            }
            catch (Exception e) {
                throw (new SQLException(e.toString()));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    /**
     * Holds the connection monitor across send and response, so no other statement can interleave
     * traffic on the same connection between the two. Any failure is rewrapped as SQLException
     * with the original's toString() text.
     */
    void sendRequest(ByteArrayOutputStream messageBuffer)
        throws SQLException
    {
        try {
            synchronized (connection) {
                statement.pending = true;
                statement.sendStream(messageBuffer);
                statement.processResponse(this, true, true);
            }
        }
        catch (Exception e) {
            throw (new SQLException(e.toString()));
        }
    }

    /**
     * Same locking rule as sendRequest. The text is encoded with the connection's string encoder
     * before sending.
     */
    void sendQuery(String queryText)
        throws SQLException
    {
        try {
            synchronized (connection) {
                statement.pending = true;
                // The query goes through the statement's session connection with the statement's
                // query timeout, not through the buffer path that sendRequest uses.
                statement.tds.connection.sendQuery(connection.encodeString(queryText), statement, statement.queryTimeoutMs);
                statement.processResponse(this, true, true);
            }
        }
        catch (Exception e) {
            throw (new SQLException(e.toString()));
        }
    }

    public int findColumn(String columnName)
        throws SQLException
    {
        // Names compare ignoring case and the first match wins, so with duplicate names the
        // leftmost column is returned. For columns ID and Name, findColumn("name") gives 2.
        for (int i = 0; i < metaData.columnNames.length; i++) {
            if (metaData.columnNames[i].equalsIgnoreCase(columnName))
                return (i + 1);
        }
        // Every String-named getter and updater goes through here, so an unknown name fails with
        // this message before the index-based method runs.
        throw (new SQLException(new StringBuffer("No such column ").append(columnName).toString()));
    }

    public boolean first()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                // Fetch type 1 at row 1 loads the first window and, when it holds rows, sets
                // currentRow to 1.
                if (cursorId != 0)
                    return (fetchAt(1, 1));
                else {
                    // The position is set even for an empty set, so first() on zero rows returns
                    // false yet leaves currentRow at 1.
                    rowIndex = 0;
                    currentRow = 1;
                    return (rowCount() > 0);
                }
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public Array getArray(int i)
        throws SQLException
    {
        // Always throws; the String overload resolves the name first, so an unknown name reports
        // "No such column" instead.
        throw (new SQLException("[JTurbo Driver]: getArray() not supported"));
    }

    public Array getArray(String colName)
        throws SQLException
    {
        return (getArray(findColumn(colName)));
    }

    public InputStream getAsciiStream(int columnIndex)
        throws SQLException
    {
        // String and TdsText values become their characters in the platform default charset; every
        // other value type, such as numbers or byte arrays, yields null.
        Object rawValue = getObject(columnIndex);
        if (rawValue != null) {
            if (rawValue instanceof com.daltevik.jturbo.tds.TdsText) {
                return (new ByteArrayInputStream(rawValue.toString().getBytes()));
            }
            else if (rawValue instanceof String) {
                return (new ByteArrayInputStream(((String)rawValue).getBytes()));
            }
        }
        return (null);
    }

    public InputStream getAsciiStream(String columnName)
        throws SQLException
    {
        return (getAsciiStream(findColumn(columnName)));
    }

    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        // A floating value keeps its digits rather than being rounded to scale 0.
        Object rawValue = getObject(columnIndex);
        if (rawValue instanceof Double || rawValue instanceof Float)
            return (new BigDecimal(rawValue.toString()));
        // Integer values get scale 0 here; BigDecimal and String values come back with their own
        // scale, because those branches ignore the scale argument.
        return (getBigDecimal(columnIndex, 0));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws SQLException
    {
        BigDecimal result = null;
        Object rawValue = getObject(columnIndex);
        // SQL NULL gives null when JTurboStatement.dummyFlag is zero.
        if (rawValue == null)
            if (JTurboStatement.dummyFlag == 0)
                return null;
        if (rawValue instanceof Double) {
            // new BigDecimal(double) takes the exact binary value before rounding, so 2.675 at
            // scale 2 becomes 2.67, because that double lies just below 2.675.
            result = new BigDecimal(((Double)rawValue).doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        else if (rawValue instanceof Float) {
            result = new BigDecimal(((Float)rawValue).doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        else if (rawValue instanceof BigDecimal) {
            // Returned with its own scale; the scale argument has no effect on this branch.
            result = (BigDecimal)rawValue;
        }
        else if (rawValue instanceof Number) {
            // The value is kept and only its scale set, so 1234 at scale 2 becomes 1234.00.
            result = BigDecimal.valueOf(((Number)rawValue).longValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        else if (rawValue instanceof String) {
            try {
                // Parsed as written, with the scale taken from the text; text that is not a number
                // fails with the NumberFormatException's message.
                result = new BigDecimal((String)rawValue);
            }
            catch (NumberFormatException nfe) {
                throw (new SQLException(nfe.getMessage()));
            }
        }
        // Values of other classes, such as Boolean, Timestamp or byte[], leave result null.
        return (result);
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        return (getBigDecimal(findColumn(columnName)));
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
        throws SQLException
    {
        return (getBigDecimal(findColumn(columnName), scale));
    }

    public InputStream getBinaryStream(int columnIndex)
        throws SQLException
    {
        Object rawValue = getObject(columnIndex);

        if (rawValue == null)
            return (null);

        if (rawValue instanceof String) {
            return (new ByteArrayInputStream(((String)rawValue).getBytes()));
        }
        else {
            return (new ByteArrayInputStream((byte[])rawValue));
        }
    }

    public InputStream getBinaryStream(String columnName)
        throws SQLException
    {
        return (getBinaryStream(findColumn(columnName)));
    }

    public Blob getBlob(int i)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getBlob() not supported"));
    }

    public Blob getBlob(String colName)
        throws SQLException
    {
        return (getBlob(findColumn(colName)));
    }

    public boolean getBoolean(int columnIndex)
        throws SQLException
    {
        boolean resultBool;
        int localDummyFlag = JTurboStatement.dummyFlag;
        String convStr;
        Object rawValue = getObject(columnIndex);
        if (rawValue == null)
            if (localDummyFlag == 0)
                return false;

        // The cases are java.sql.Types codes: -7 is BIT; the next nine are TINYINT, BIGINT,
        // NUMERIC, DECIMAL, INTEGER, SMALLINT, FLOAT, REAL and DOUBLE; and -1, 1 and 12 are
        // LONGVARCHAR, CHAR and VARCHAR.
        switch (getMetaData().getColumnType(columnIndex)) {
            case -7:
                if (!(rawValue instanceof Boolean))
                    throw (new SQLException("Internal error"));
                resultBool = ((Boolean)rawValue).booleanValue();
                return (resultBool);
            case -6:
            case -5:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (!(rawValue instanceof Number))
                    throw (new SQLException("Internal error"));
                // intValue truncates, so 0.5 in a floating column reads as false and 1.5 as true;
                // any non-zero integer is true.
                resultBool = ((Number)rawValue).intValue() != 0;
                return (resultBool);
            case -1:
            case 1:
            case 12:
                if (!(rawValue instanceof String))
                    throw (new SQLException("Internal error"));
                /* the appended "n" makes an empty string read as false */
                convStr = new StringBuffer(String.valueOf(rawValue)).append("n").toString();
                char c = convStr.charAt(0);
                // Only the first character counts: "yes" and "True" give true, while "1", "on" and
                // "" (read as "n") give false.
                resultBool = c == 'Y' || c == 'y' || c == 't' || c == 'T';
                return (resultBool);
            default:
                break;
        }
        // Columns of any other type, such as dates or binaries, end here.
        throw (new SQLException(new StringBuffer("Can't convert column ").append(columnIndex).append(" from ").append(rawValue.getClass().getName()).append(" to boolean").toString()));
    }

    public boolean getBoolean(String columnName)
        throws SQLException
    {
        return (getBoolean(findColumn(columnName)));
    }

    public byte getByte(int columnIndex)
        throws SQLException
    {
        // Narrowing from long keeps the low eight bits, so 300 reads as 44 and 255 as -1.
        return ((byte)getLong(columnIndex));
    }

    public byte getByte(String columnName)
        throws SQLException
    {
        return (getByte(findColumn(columnName)));
    }

    public byte[] getBytes(int columnIndex)
        throws SQLException
    {
        int localDummyFlag = JTurboStatement.dummyFlag;
        try {
            Object rawValue;
            byte[] result;
            rawValue = getObject(columnIndex);
            lastWasNull = false;
            if (rawValue == null) {
                lastWasNull = true;
                result = null;
                if (localDummyFlag == 0)
                    return (result);
            }
            // The array returned is the element held in rows, not a copy, so changing it changes
            // what later reads of the same row return.
            if (rawValue instanceof byte[]) {
                result = (byte[])rawValue;
                if (localDummyFlag == 0)
                    return (result);
            }
            if (rawValue instanceof com.daltevik.jturbo.tds.TdsText) {
                // Converted with the platform default charset.
                result = rawValue.toString().getBytes();
                if (localDummyFlag == 0)
                    return (result);
            }
            // Reached by every other value class, such as String or Integer.
            throw (new SQLException(new StringBuffer("Can't convert column ").append(columnIndex).append(" from ").append(rawValue.getClass().getName()).append(" to byte[]").toString()));
        }
        catch (Exception e) {
            // The stack trace goes to standard error, and the rethrown exception keeps only the
            // message, so the "Can't convert" text reaches the caller unchanged.
            e.printStackTrace();
            throw (new SQLException(e.getMessage()));
        }
    }

    public byte[] getBytes(String colName)
        throws SQLException
    {
        return (getBytes(findColumn(colName)));
    }

    public Reader getReader(int columnIndex)
        throws SQLException
    {
        Object rawValue = getObject(columnIndex);
        if (rawValue == null)
            return (null);
        // The value must be a byte[]; its bytes are read as characters in the platform default
        // charset.
        return (new InputStreamReader(new ByteArrayInputStream((byte[])rawValue)));
    }

    public Reader getCharacterStream(int columnIndex)
        throws SQLException
    {
        // Goes through getString, so binary values come back as hex text and booleans as "1" or
        // "0".
        String strVal = getString(columnIndex);
        if (strVal == null)
            return (null);
        return (new StringReader(strVal));
    }

    public Reader getCharacterStream(String columnName)
        throws SQLException
    {
        return (getCharacterStream(findColumn(columnName)));
    }

    public Clob getClob(int i)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getClob() not supported"));
    }

    public Clob getClob(String colName)
        throws SQLException
    {
        return (getClob(findColumn(colName)));
    }

    public int getConcurrency()
        throws SQLException
    {
        return (statement.resultSetConcurrency);
    }

    public String getCursorName()
        throws SQLException
    {
        return (cursorName);
    }

    public Date getDate(int columnIndex)
        throws SQLException
    {
        // Built from the timestamp's milliseconds, so the java.sql.Date keeps the time of day
        // instead of being cut to midnight.
        java.util.Date tsVal = getTimestamp(columnIndex);
        if (tsVal != null)
            return (new Date(tsVal.getTime()));
        return (null);
    }

    public Date getDate(int i, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getDate(int i, Calendar cal) not supported"));
    }

    public Date getDate(String columnName)
        throws SQLException
    {
        return (getDate(findColumn(columnName)));
    }

    public Date getDate(String columnName, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getDate(String columnName, Calendar cal) not supported"));
    }

    public double getDouble(int columnIndex)
        throws SQLException
    {
        double doubleVal;
        int localDummyFlag = JTurboStatement.dummyFlag;
        Object rawValue = getObject(columnIndex);
        if (rawValue == null)
            if (localDummyFlag == 0)
                return 0.0D;
        try {
            // The cases are java.sql.Types codes. Each branch casts to one class, and a value of
            // another class lands in the ClassCastException handler below.
            switch (getMetaData().getColumnType(columnIndex)) {
                case -7:
                case -6:
                case 4:
                case 5:
                    // BIT, TINYINT, INTEGER and SMALLINT go through getLong, which reads and
                    // decodes the column a second time.
                    doubleVal = getLong(columnIndex);
                    return (doubleVal);
                case -5:
                    doubleVal = ((Long)rawValue).doubleValue();
                    return (doubleVal);
                case 2:
                case 3:
                    // getObject yields a BigDecimal for both the money and the decimal encodings;
                    // doubleValue may lose digits beyond double precision.
                    doubleVal = ((BigDecimal)rawValue).doubleValue();
                    return (doubleVal);
                case 7:
                    doubleVal = ((Float)rawValue).doubleValue();
                    return (doubleVal);
                case 6:
                case 8:
                    doubleVal = (Double)rawValue;
                    return (doubleVal);
                case -1:
                case 1:
                case 12:
                    try {
                        // Text is parsed with Java's floating-point syntax, so "1e3" gives 1000.0
                        // and "abc" fails with SQLException.
                        doubleVal = (new Double((String)rawValue)).doubleValue();
                        return (doubleVal);
                    }
                    catch (NumberFormatException nfe) {
                        throw (new SQLException(nfe.getMessage()));
                    }
                default:
                    throw (new SQLException(new StringBuffer("Internal error. Don't know how to convert from java.sql.Types.").append(getMetaData().getColumnType(columnIndex)).append(" to an Dboule").toString()));
            }
        }
        catch (ClassCastException cce) {
            // Reached when the decoded class does not match the cast for the column's type code.
            throw (new SQLException(new StringBuffer("Couldn't convert column ").append(columnIndex).append(" to an ").append("long").append(".  ").append(cce.getMessage()).toString()));
        }
    }

    public double getDouble(String columnName)
        throws SQLException
    {
        return (getDouble(findColumn(columnName)));
    }

    public int getFetchDirection()
        throws SQLException
    {
        // Always FETCH_UNKNOWN, whatever fetch types the cursor requests use.
        return (ResultSet.FETCH_UNKNOWN);
    }

    public int getFetchSize()
        throws SQLException
    {
        // 100 unless setFetchSize changed it.
        return (fetchSize);
    }

    public float getFloat(int columnIndex)
        throws SQLException
    {
        // Narrowed from double, so values beyond float range become infinity and extra digits are
        // rounded away.
        return ((float)getDouble(columnIndex));
    }

    public float getFloat(String columnName)
        throws SQLException
    {
        return (getFloat(findColumn(columnName)));
    }

    public int getInt(int columnIndex)
        throws SQLException
    {
        // Narrowing keeps the low 32 bits, so a BIGINT of 4294967301 (2^32 + 5) reads as 5.
        return ((int)getLong(columnIndex));
    }

    public int getInt(String columnName)
        throws SQLException
    {
        return (getInt(findColumn(columnName)));
    }

    public long getLong(int columnIndex)
        throws SQLException
    {
        long result;
        int localDummyFlag = JTurboStatement.dummyFlag;
        Object rawValue = getObject(columnIndex);
        if (rawValue == null)
            if (localDummyFlag == 0)
                return 0L;
        try {
            switch (getMetaData().getColumnType(columnIndex)) {
                case -7:
                    // BIT becomes 1 or 0.
                    result = ((Boolean)rawValue).booleanValue() ? 1L : 0L;
                    return (result);
                case -6:
                case 4:
                    // getObject builds an Integer for both TINYINT and INTEGER columns.
                    result = ((Integer)rawValue).longValue();
                    return (result);
                case -5:
                    result = (Long)rawValue;
                    return (result);
                case 2:
                case 3:
                    // BigDecimal values drop their fraction toward zero, so 12.99 reads as 12 and
                    // -12.99 as -12.
                    if (rawValue instanceof Number)
                        result = ((Number)rawValue).longValue();
                    else
                        result = Long.parseLong(rawValue.toString());
                    return (result);
                case 5:
                    result = ((Short)rawValue).shortValue();
                    return (result);
                case 6:
                case 7:
                case 8:
                    // Floating values truncate toward zero: -2.7 reads as -2, and NaN reads as 0.
                    result = ((Number)rawValue).longValue();
                    return (result);
                case -1:
                case 1:
                case 12:
                    try {
                        // Only whole-number text parses: "42" gives 42, while "4.2" or " 42" fail
                        // with SQLException.
                        return ((new Long((String)rawValue)).longValue());
                    }
                    catch (NumberFormatException nfe) {
                        throw (new SQLException(nfe.getMessage()));
                    }
                default:
                    throw (new SQLException(new StringBuffer("Internal error. Don't know how to convert from java.sql.Types.").append(getMetaData().getColumnType(columnIndex)).append(" to an ").append("long").toString()));
            }
        }
        catch (ClassCastException cce) {
            throw (new SQLException(new StringBuffer("Couldn't convert column ").append(columnIndex).append(" to an ").append("long").append(".  ").append(cce.getMessage()).toString()));
        }
    }

    public long getLong(String columnName)
        throws SQLException
    {
        return (getLong(findColumn(columnName)));
    }

    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        // A null metaData on an open set is rebuilt; a closed set throws, even though close() also
        // cleared metaData.
        if (closed != true) {
            if (metaData == null)
                metaData = new ColumnMetaData(this);
            return (metaData);
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public Object getObject(int columnIndex)
        throws SQLException
    {
        Object rawValue = null;
        byte[] column = null;
        int localDummyFlag = JTurboStatement.dummyFlag;

        if (closed == true)
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        try {
            // Row-major flat index: with 3 columns, rowIndex 2 and column 1, the element is 3*2 +
            // 1 - 1 = 6. Before the first row (rowIndex -1) the index is negative, so elementAt
            // throws and the handler below reports "Cursor not in ResultSet Proximity".
            column = (byte[])rows.elementAt((metaData.columnNames.length * rowIndex + columnIndex) - 1);
            lastWasNull = false;
            // A null element is SQL NULL; with JTurboStatement.dummyFlag zero it returns null at
            // once, before the type switch.
            if (column == null) {
                lastWasNull = true;
                rawValue = null;
                if (localDummyFlag == 0)
                    return (rawValue);
            }
            switch (metaData.getColumnType(columnIndex)) {
                /* National character types */
                case Types.LONGNVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                    if (column.length != 0) {
                        // Two bytes per character, so the character count passed is half the byte
                        // count.
                        rawValue = decodeString(column, 0, column.length / 2);
                        break;
                    }
                    // An empty national string is reported as NULL, not as "".
                    lastWasNull = true;
                    return (null);
                case Types.BIT:
                case 104:
                    if (column.length != 0) {
                        // Any non-zero first byte is true.
                        if (column[0] != 0) {
                            rawValue = Boolean.TRUE;
                        } else {
                            rawValue = Boolean.FALSE;
                        }
                        break;
                    }
                    lastWasNull = true;
                    // An empty BIT value sets wasNull() yet returns Boolean.FALSE rather than
                    // null; the TINYINT and SMALLINT cases below do the same with 0.
                    return (new Boolean(false));
                case Types.TINYINT:
                    if (column.length != 0) {
                        // Masked to the unsigned range 0 to 255.
                        rawValue = new Integer(column[0] & 0xFF);
                        break;
                    }
                    lastWasNull = true;
                    return (new Integer(0));
                case Types.BIGINT:
                    /* eight bytes, little-endian */
                    rawValue = new Long(readLong(column));
                    break;
                /* Binary types */
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    if (column.length != 0) {
                        // The cached array itself, not a copy.
                        rawValue = column;
                        break;
                    }
                    lastWasNull = true;
                    return (null);
                case Types.LONGVARCHAR:
                    // An empty value sets wasNull() but still returns "" rather than null.
                    if (column.length == 0)
                        lastWasNull = true;

                    if (connection.useCharsetEncoding == true) {
                        rawValue = new String(column, connection.charset);
                        break;
                    }

                    // The String(byte[], int hibyte) constructor with hibyte 0 turns each byte
                    // into the character of the same value from 0 to 255, so byte 0xE9 becomes
                    // U+00E9.
                    rawValue = new String(column, 0);
                    break;
                case Types.NULL:
                    throw (new SQLException("Not implemented"));
                case Types.CHAR:
                case Types.VARCHAR:
                    if (connection.useCharsetEncoding == true) {
                        rawValue = new String(column, connection.charset);
                        break;
                    }

                    rawValue = new String(column, 0);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // Type codes 106 and 108 take the decimal path below; any other NUMERIC or
                    // DECIMAL column is read as money.
                    if (metaData.columnTypes[columnIndex - 1] != 108 && metaData.columnTypes[columnIndex - 1] != 106) {
                        /* Money: a 4- or 8-byte integer reduced to two decimals */
                        BigInteger bigInt = null;
                        if (column.length == 4) {
                            bigInt = BigInteger.valueOf(readInt(column, 0));
                        }
                        else if (column.length == 8) {
                            bigInt = BigInteger.valueOf(readLongAt(column, 0));
                        }
                        // Integer division drops the last two digits before scale 2 is applied: a
                        // raw value of 1234567 becomes 12345 and then 123.45, so the result is the
                        // raw value over 10000, cut to two decimals.
                        bigInt = bigInt.divide(BigInteger.valueOf(100L));
                        rawValue = new BigDecimal(bigInt, 2);
                        break;
                    }

                    /* Decimal: sign byte followed by the magnitude in little-endian order */
                    byte[] decimalRaw = new byte[column.length - 1];
                    for (int j = 0; j < decimalRaw.length; j++) {
                        decimalRaw[j] = column[column.length - j - 1];
                    }
                    byte sign = column[0];
                    // Sign byte 0 means negative and 1 means positive.
                    if (sign == 0)
                        sign = -1;
                    BigInteger bi = new BigInteger(sign, decimalRaw);
                    rawValue = new BigDecimal(bi, metaData.columnScales[columnIndex - 1]);
                    break;
                case Types.INTEGER:
                    // Four bytes, lowest first; bytes 01 00 00 80 give 0x80000001, the int
                    // -2147483647.
                    int intVal = column[0] & 0xFF;
                    intVal |= (column[1] & 0xFF) << 8;
                    intVal |= (column[2] & 0xFF) << 16;
                    intVal |= (column[3] & 0xFF) << 24;
                    rawValue = new Integer(intVal);
                    // Returns directly; the shared return at the end would give the same value.
                    return (rawValue);
                case Types.SMALLINT:
                    if (column.length != 0) {
                        // Two bytes, lowest first, cast to short, so FF FF reads as -1.
                        int shortInt = column[0] & 0xFF;
                        shortInt |= (column[1] & 0xFF) << 8;
                        rawValue = new Short((short)shortInt);
                        break;
                    }
                    lastWasNull = true;
                    return (new Short((short)0));
                /* Floating types */
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    switch (column.length) {
                        case 0:
                            // An empty floating value is NULL.
                            rawValue = null;
                            lastWasNull = true;
                            break;
                        case 4:
                            // Four bytes are a REAL and eight bytes a FLOAT, whatever the declared
                            // code among 6, 7 and 8. getLong and getDouble take a Float as well as a
                            // Double.
                            rawValue = new Float(Float.intBitsToFloat(readInt(column, 0)));
                            break;
                        case 8:
                            rawValue = new Double(Double.longBitsToDouble(readLong(column)));
                            break;
                        default:
                            throw (new SQLException("Unexpected data received from database."));
                    }
                    break;
                case -11:
                    // Values shorter than 8 bytes return null without setting wasNull().
                    if (column.length < 8) {
                        return (null);
                    }
                    /* GUID: the first three groups are stored little-endian */
                    StringBuffer uuidBuf = new StringBuffer(40);
                    // Bytes 0 to 3 are written in reverse, so 01 02 03 04 becomes "04030201"; the
                    // digits are lower-case, from Integer.toHexString.
                    for (int k = 3; k >= 0; k--) {
                        uuidBuf.append(Integer.toHexString(column[k] >> 4 & 0xF));
                        uuidBuf.append(Integer.toHexString(column[k] & 0xF));
                    }
                    uuidBuf.append('-');
                    for (int n = 5; n >= 4; n--) {
                        uuidBuf.append(Integer.toHexString(column[n] >> 4 & 0xF));
                        uuidBuf.append(Integer.toHexString(column[n] & 0xF));
                    }
                    uuidBuf.append('-');
                    for (int s = 7; s >= 6; s--) {
                        uuidBuf.append(Integer.toHexString(column[s] >> 4 & 0xF));
                        uuidBuf.append(Integer.toHexString(column[s] & 0xF));
                    }
                    // Bytes from index 8 on keep their order, with a dash before bytes 8 and 10,
                    // so 16 bytes give the 8-4-4-4-12 layout.
                    for (int i = 8; i < column.length; i++) {
                        if (i == 8 || i == 10)
                            uuidBuf.append('-');

                        uuidBuf.append(Integer.toHexString(column[i] >> 4 & 0xF));
                        uuidBuf.append(Integer.toHexString(column[i] & 0xF));
                    }
                    rawValue = uuidBuf.toString();
                    break;
                case Types.OTHER:
                    throw (new SQLException("Not implemented"));
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    java.util.Date timeObj = null;
                    // The JVM's default zone, read on each call, so changing it changes the times
                    // that later reads produce.
                    TimeZone tz = TimeZone.getDefault();
                    long millis;

                    /* day count shifted to the Unix epoch, plus the time of day */
                    switch (column.length) {
                        case 0:
                            lastWasNull = true;
                            break;
                        case 4:
                            // Four bytes: an unsigned day count in bytes 0-1 and minutes after
                            // midnight in bytes 2-3. A day count of 25568 with 90 minutes gives
                            // 86400000 + 5400000 = 91800000 ms before the zone shift.
                            millis = (readShort(column, 0) - 25567L) * 86400000L + readShort(column, 2) * 60000L;
                            // Subtracting the raw offset reads the stored clock time as local time
                            // in the default zone: in a zone one hour ahead, outside daylight
                            // time, 91800000 becomes 88200000.
                            timeObj = new Timestamp(millis - tz.getRawOffset());
                            if (tz.inDaylightTime(timeObj)) {
                                // In daylight time one hour is taken off after the raw-offset shift.
                                timeObj.setTime(millis - tz.getRawOffset() - 3600000L);
                            }
                            break;
                        case 8:
                            // Eight bytes: day count, then time in 1/300-second ticks. The *10/3
                            // turns ticks into milliseconds, rounded to the nearest, so 300 ticks
                            // give 1000 ms and 299 ticks 997 ms.
                            millis = (readInt(column, 0) - 25567L) * 86400000L + (readInt(column, 4) * 10L + 1) / 3;
                            // Same zone and daylight handling as the four-byte form.
                            timeObj = new Timestamp(millis - tz.getRawOffset());
                            if (tz.inDaylightTime(timeObj)) {
                                timeObj.setTime(millis - tz.getRawOffset() - 3600000L);
                            }
                            break;
                        default:
                            throw (new SQLException("Unexpected data received from database."));
                    }
                    // Stays null for an empty value.
                    rawValue = timeObj;
                    break;
                default:
                    throw (new SQLException(new StringBuffer("Unknown datatype ").append(getMetaData().getColumnType(columnIndex)).toString()));
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Raised when rowIndex lies outside the held rows, such as before the first row, after
            // the last or in an empty window.
            throw (new SQLException("Cursor not in ResultSet Proximity"));
        }
        catch (Exception e) {
            // Any other decoding failure is printed to standard error and rethrown with only its
            // message.
            e.printStackTrace();
            throw (new SQLException(e.getMessage()));
        }
        return (rawValue);
    }

    public Object getObject(int i, Map map)
        throws SQLException
    {
        // Always throws, so the String and Map overload also ends here after resolving the name.
        throw (new SQLException("[JTurbo Driver]: getObject(int i, Map map) not supported"));
    }

    public Object getObject(String colName)
        throws SQLException
    {
        return (getObject(findColumn(colName)));
    }

    public Object getObject(String colName, Map map)
        throws SQLException
    {
        return (getObject(findColumn(colName), map));
    }

    public Ref getRef(int i)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getRef() not supported"));
    }

    public Ref getRef(String colName)
        throws SQLException
    {
        return (getRef(findColumn(colName)));
    }

    public int getRow()
        throws SQLException
    {
        // There is no current row after the last one (currentRow lastRow + 1 in cursor mode, the
        // row count + 1 in cache mode).
        if (cursorId != 0 && currentRow > lastRow)
            return (0);
        // The closed test keeps rowCount() away from rows, which close() sets to null; a closed
        // set returns currentRow as it was.
        if (cursorId == 0 && !closed && currentRow > rowCount())
            return (0);
        return (currentRow);
    }

    public int rowCount()
        throws SQLException
    {
        // Integer division of the value count by the column count: 12 values in 3 columns are 4
        // rows. In cursor mode this counts only the fetched window.
        return rows.size() / metaData.columnNames.length;
    }

    public short getShort(int columnIndex)
        throws SQLException
    {
        return ((short)getLong(columnIndex));
    }

    public short getShort(String columnName)
        throws SQLException
    {
        return (getShort(findColumn(columnName)));
    }

    public ByteArrayOutputStream beginRequest(String spName, int type)
        throws SQLException
    {
        try {
            // Reset drops whatever the previous request left. The procedure name, the type byte, a
            // zero byte and the cursor handle follow, and callers append their own parameters
            // after these.
            requestBuffer.reset();
            requestBuffer.write(statement.encodeUnicodeString(spName));
            requestBuffer.write(type);
            requestBuffer.write(0);
            requestBuffer.write(statement.encodeInt(cursorId));
            return (requestBuffer);
        }
        catch (Exception e) {
            throw (new SQLException(e.toString()));
        }
    }

    public Statement getStatement()
        throws SQLException
    {
        // null after close().
        return (statement);
    }

    public String getString(int columnIndex)
        throws SQLException
    {
        Object rawValue = getObject(columnIndex);

        if (rawValue == null)
            return (null);

        // The checks run in this order, so a String is returned before the single-space rule below
        // can apply to it.
        if (rawValue instanceof String) {
            return (String)rawValue;
        }

        if (rawValue instanceof byte[]) {
            // Binary values become upper-case hex, two characters per byte, through bytesToHex.
            return (bytesToHex((byte[])rawValue));
        }

        if (rawValue instanceof Boolean) {
            if (((Boolean)rawValue).booleanValue() == true)
                return "1";
            else
                return "0";
        }

        // Only non-String values whose text is a single space reach this test, since Strings have
        // already returned above.
        if (rawValue.toString().equals(" ")) {
            return "";
        }

        // Numbers, BigDecimal and Timestamp use their toString form; a Timestamp prints in its
        // yyyy-mm-dd hh:mm:ss.f pattern.
        return (rawValue.toString());
    }

    public String getString(String columnName)
        throws SQLException
    {
        return (getString(findColumn(columnName)));
    }

    public int readInt(byte[] buffer, int offset)
        throws com.daltevik.jturbo.tds.TdsException, IOException
    {
        // Four bytes, lowest first. The terms never overlap, so + works like |, and the top byte
        // gives the sign: FF FF FF FF reads as -1.
        return ((buffer[offset] & 255) + ((buffer[offset + 1] & 255) << 8) + ((buffer[offset + 2] & 255) << 16) + ((buffer[offset + 3] & 255) << 24));
    }

    public long readLong(byte[] buffer)
        throws com.daltevik.jturbo.tds.TdsException, IOException
    {
        // Always bytes 0 to 7, lowest first; a buffer shorter than 8 bytes throws
        // ArrayIndexOutOfBoundsException.
        return (
            (long)buffer[0] & 255L |
            ((long)buffer[1] & 255L) << 8 |
            ((long)buffer[2] & 255L) << 16 |
            ((long)buffer[3] & 255L) << 24 |
            ((long)buffer[4] & 255L) << 32 |
            ((long)buffer[5] & 255L) << 40 |
            ((long)buffer[6] & 255L) << 48 |
            ((long)buffer[7] & 255L) << 56);
    }

    /* high half in bytes 0-3, low half in bytes 4-7; always reads from the start of the buffer */
    public long readLongAt(byte[] buffer, int offset)
        throws com.daltevik.jturbo.tds.TdsException, IOException
    {
        return (
            ((long)buffer[0] & 255L) << 32 |
            ((long)buffer[1] & 255L) << 40 |
            ((long)buffer[2] & 255L) << 48 |
            ((long)buffer[3] & 255L) << 56 |
            ((long)buffer[4] & 255L) |
            ((long)buffer[5] & 255L) << 8 |
            ((long)buffer[6] & 255L) << 16 |
            ((long)buffer[7] & 255L) << 24);
    }

    public int readShort(byte[] buffer, int pos)
        throws com.daltevik.jturbo.tds.TdsException, IOException
    {
        // Two bytes, lowest first, unsigned from 0 to 65535; the pos++ changes only the local
        // copy.
        return (buffer[pos++] & 255 | (buffer[pos++] & 255) << 8);
    }

    public Time getTime(int columnIndex)
        throws SQLException
    {
        // The Time keeps all the milliseconds, the date part included, because nothing is cut off.
        java.util.Date tsVal = getTimestamp(columnIndex);
        if (tsVal != null)
            return (new Time(tsVal.getTime()));
        return (null);
    }

    public Time getTime(int i, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getTime(int i, Calendar cal) not supported"));
    }

    public Time getTime(String columnName)
        throws SQLException
    {
        return (getTime(findColumn(columnName)));
    }

    public Time getTime(String columnName, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getTime(String columnName, Calendar cal) not supported"));
    }

    public Timestamp getTimestamp(int columnIndex)
        throws SQLException
    {
        Timestamp result;
        int localDummyFlag = JTurboStatement.dummyFlag;

        try {
            Object rawValue = getObject(columnIndex);
            // Set again after getObject, which has already set it for this column.
            lastWasNull = false;
            if (rawValue == null) {
                lastWasNull = true;
                result = null;
                if (localDummyFlag == 0)
                    return (result);
            }
            // Only Timestamp values convert, so character and numeric columns fail with "Can't
            // convert"; getDate and getTime inherit this rule.
            if (rawValue instanceof Timestamp) {
                result = (Timestamp)rawValue;
                if (localDummyFlag == 0)
                    return (result);
            }
            throw (new SQLException(new StringBuffer("Can't convert column ").append(columnIndex).append(" from ").append(rawValue.getClass().getName()).append(" to Timestamp").toString()));
        }
        catch (Exception e) {
            // The SQLException thrown above is caught here too and rewrapped with its message.
            throw (new SQLException(e.getMessage()));
        }
    }

    public Timestamp getTimestamp(int i, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getTimestamp(int i, Calendar cal) not supported"));
    }

    public Timestamp getTimestamp(String columnName)
        throws SQLException
    {
        return (getTimestamp(findColumn(columnName)));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: getTimestamp(String columnName, Calendar cal) not supported"));
    }

    public int getType()
        throws SQLException
    {
        // Read from the statement on each call.
        return (statement.resultSetType);
    }

    public InputStream getUnicodeStream(int columnIndex)
        throws SQLException
    {
        String strVal = getString(columnIndex);
        if (strVal == null) {
            return (null);
        }
        // Each char becomes two bytes, high byte first, so "A" gives 00 41; a surrogate pair stays
        // as two separate units.
        int len = strVal.length();
        byte[] unicodeBytes = new byte[len * 2];

        for (int i = 0; i < len; i++) {
            char ch = strVal.charAt(i);
            unicodeBytes[2 * i] = (byte)(ch >> 8);
            unicodeBytes[2 * i + 1] = (byte)ch;
        }

        return (new ByteArrayInputStream(unicodeBytes));
    }

    public InputStream getUnicodeStream(String columnName)
        throws SQLException
    {
        return (getUnicodeStream(findColumn(columnName)));
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        // Whatever warnings holds; clearWarnings sets it to null.
        return (warnings);
    }

    public void insertRow()
        throws SQLException
    {
        int localDummyFlag = JTurboStatement.dummyFlag;

        if (closed == true)
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        try {
            if (cursorId != 0) {
                // An sp_cursor request whose first parameters are 4 and row 1, followed by
                // insertHeader; cache mode has no cursor and throws below.
                ByteArrayOutputStream insertBuffer = beginRequest("sp_cursor", 0);
                insertBuffer.write(statement.encodeInt(4));
                insertBuffer.write(statement.encodeInt(1));
                insertBuffer.write(insertHeader);
                if (updatedFlags != null) {
                    // Each set column adds a one-byte name length (name length + 1), the byte 64,
                    // an extra zero when unicodeStrings is set, the encoded column name and the
                    // encoded value; unset columns are left out.
                    for (int i = 0; i < updatedFlags.length; i++) {
                        if (updatedFlags[i]) {
                            byte[] dataValue = updateValues[i];

                            String label = metaData.getColumnName(i + 1);
                            insertBuffer.write(label.length() + 1);
                            insertBuffer.write(64);
                            if (connection.unicodeStrings) {
                                insertBuffer.write(0);
                            }
                            insertBuffer.write(connection.encodeString(label));

                            // The first byte of each encoded value is skipped, and the rest
                            // follows the column name.
                            insertBuffer.write(dataValue, 1, dataValue.length - 1);
                        }
                    }
                    // The flags are cleared before sending, so a failed send also discards the
                    // pending values.
                    updatedFlags = null;
                    // With columns set and JTurboStatement.dummyFlag zero, only the column values
                    // are sent and the method returns; otherwise the INSERT text below is added as
                    // well.
                    if (localDummyFlag == 0) {
                        sendRequest(insertBuffer);
                        // Emptying the window first defeats fetchAt's in-window test, so
                        // fetchFrom(0) really asks the server.
                        rows.removeAllElements();
                        fetchFrom(0);
                        return;
                    }
                }
                // With no column set, the request carries an INSERT of DEFAULT VALUES into
                // tableName instead.
                insertBuffer.write(statement.encodeString(new StringBuffer("INSERT ").append(tableName).append(" DEFAULT VALUES").toString()));
                sendRequest(insertBuffer);
                rows.removeAllElements();
                fetchFrom(0);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: in insertRow(): ResultSet is read only."));
            }
        }
        catch (Exception e) {
            // The message is the cause's toString, so it begins with the exception's class name.
            throw (new SQLException(e.toString()));
        }
    }

    public boolean isAfterLast()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                // In cursor mode, after-last is exactly lastRow + 1.
                if (cursorId != 0)
                    return (currentRow == lastRow + 1);
                int cachedRowCount = rowCount();
                // An empty cache counts as after-last in every position, so isBeforeFirst() can be
                // true at the same time.
                return (rowIndex >= cachedRowCount || cachedRowCount == 0);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public boolean isBeforeFirst()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                // Cursor mode tests currentRow and cache mode tests rowIndex, matching the field
                // that each mode's moves set to mark before-first.
                if (cursorId != 0)
                    return (currentRow == 0);
                else
                    return (rowIndex < 0);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public boolean isFirst()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                // Uses currentRow in both modes; every cache-mode move keeps it at rowIndex + 1.
                if (currentRow != 1)
                    return (false);
                return (true);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public boolean isLast()
        throws SQLException
    {
        boolean result = false;

        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0) {
                    if (currentRow == lastRow)
                        result = true;
                }
                else {
                    int cachedRowCount = rowCount();
                    // An empty set is never on its last row.
                    if (cachedRowCount > 0 && currentRow == cachedRowCount)
                        result = true;
                }
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
        return (result);
    }

    public boolean last()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0) {
                    // A negative target makes fetchAt put currentRow on the last row of the
                    // returned window.
                    return (fetchAt(-1, 8));
                }
                else {
                    int cachedRowCount = rowCount();
                    // On zero rows this gives rowIndex -1 and currentRow 0, the before-first
                    // state, and returns false.
                    rowIndex = cachedRowCount - 1;
                    currentRow = cachedRowCount;
                    return (cachedRowCount > 0);
                }
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    private boolean fetchFrom(int startRow)
        throws SQLException
    {
        // Fetch type 16, the ABSOLUTE fetch.
        return (fetchAt(startRow, 16));
    }

    private boolean fetchAt(int targetRow, int fetchType)
        throws SQLException
    {
        boolean result;
        try {
            // Rows already in the window are served without a request: with fetchStart 101 and 100
            // cached rows, target 150 gives diff 49. This shortcut applies whatever the fetch
            // type, and a negative target misses it whenever fetchStart is positive.
            int diff = targetRow - fetchStart;
            if (diff >= 0 && diff < rowCount()) {
                currentRow = targetRow;
                rowIndex = diff;
                return (true);
            }
            int fetchRow = targetRow;
            // A backward miss asks for the block that ends at the target: with fetchStart 101 and
            // fetchSize 100, target 100 fetches from row 1, and target 50 would start at -49,
            // which is raised to 1.
            if (fetchRow < fetchStart && fetchRow > 0) {
                fetchRow += -fetchSize + 1;
                if (fetchRow <= 0)
                    fetchRow = 1;
            }
            // RELATIVE (32) counts from the first row of the current block (from the position when
            // no block is held: 0 before the first row, lastRow + 1 after the last), not from row 1.
            if (fetchType == 32)
                fetchRow -= fetchStart > 0 ? fetchStart : currentRow;
            // After the fetch type, fetch row and fetch size, the buffer gets the byte 128, the
            // sp_cursorfetch name again, two zero bytes, the cursor handle, the value 256 and two
            // output parameters.
            ByteArrayOutputStream fetchBuffer = beginRequest("sp_cursorfetch", 2);
            // encodeInt here is this class's seven-byte form, not the statement's.
            fetchBuffer.write(encodeInt(fetchType));
            fetchBuffer.write(encodeInt(fetchRow));
            fetchBuffer.write(encodeInt(fetchSize));
            fetchBuffer.write(128);
            fetchBuffer.write(encodeName("sp_cursorfetch"));
            fetchBuffer.write(0);
            fetchBuffer.write(0);
            fetchBuffer.write(encodeInt(cursorId));
            fetchBuffer.write(encodeInt(256));
            fetchBuffer.write(outputParam());
            fetchBuffer.write(outputParam());
            // The old window is gone before the response arrives, so nothing from it remains if
            // the fetch fails.
            rows.removeAllElements();
            // A helper statement from the connection carries the request and is closed at the end.
            JTurboStatement fetchStmt = (JTurboStatement) connection.createStatement();
            fetchStmt.pending = true;
            // Send and response happen while the connection's monitor is held, as in sendRequest.
            synchronized (connection) {
                fetchStmt.sendStream(fetchBuffer);
                fetchStmt.processResponse(this, true, false);
            }
            JTurboResultSet fetchedSet = (JTurboResultSet) fetchStmt.results.elementAt(0);
            metaData = fetchedSet.metaData;
            rows = fetchedSet.rows;
            // fetchedSet is this set: the helper lets go of it, or its finalizer would close the cursor.
            fetchStmt.results.removeAllElements();
            // Output value 2 is taken as the absolute number of the window's first row; rowIndex =
            // currentRow - fetchStart below relies on it.
            fetchStart = (Integer) fetchStmt.outputParams.elementAt(2);
            if (targetRow < 0) {
                // A negative target lands on the last row of the window: fetchStart 901 with 100
                // rows gives currentRow 1000.
                currentRow = fetchStart + rows.size() / metaData.columnNames.length - 1;
                if (JTurboStatement.dummyFlag != 0)
                    currentRow = targetRow;
            }
            else {
                currentRow = targetRow;
            }
            // ABSOLUTE from the end (absolute(-n)) starts the returned window at the target row.
            if (targetRow < 0 && fetchType == 16)
                currentRow = fetchStart;
            // For example, next() from row 100 with window 1-100 asks for 101; if the new window
            // starts at 101, rowIndex is 0.
            rowIndex = currentRow - fetchStart;
            // A target outside the returned window snaps to the window's first row.
            if (rowIndex < 0 || rowIndex >= rowCount()) {
                currentRow = fetchStart;
                rowIndex = 0;
            }
            // Output value 3 is kept as lastRow for isLast, isAfterLast and getRow.
            lastRow = (Integer)fetchStmt.outputParams.elementAt(3);
            // An empty window past the end is the after-last position (lastRow + 1) that afterLast()
            // sets and isAfterLast() tests, not the before-first position 0.
            if (fetchStart <= 0 && targetRow > lastRow)
                currentRow = lastRow + 1;
            // Success needs a positive fetchStart and a status of 0 or 2 in output value 0; any
            // other status gives false even when rows came back.
            result = fetchStart > 0
                    && (((Integer) fetchStmt.outputParams.elementAt(0)).intValue() == 0
                    ||  ((Integer) fetchStmt.outputParams.elementAt(0)).intValue() == 2);
            // Closed after its results were cleared, so closing it cannot reach this set.
            fetchStmt.close();

            return (result);
        }
        catch (SQLException e) {
            // SQLExceptions pass through unchanged; other failures are wrapped with their toString
            // text.
            throw e;
        }
        catch (Exception e) {
            throw (new SQLException(e.toString()));
        }
    }

    /**
     * Does nothing: updateXxx values go into the same pending arrays whether an insert or an
     * update follows, and insertRow or updateRow decides which request carries them.
     */
    public void moveToCurrentRow()
        throws SQLException
    {
    }

    /**
     * No separate insert row exists; values set after this call are the pending ones that
     * insertRow sends.
     */
    public void moveToInsertRow()
        throws SQLException
    {
    }

    public boolean next()
        throws SQLException
    {
        if (closed != true) {
            if (cursorId != 0) {
                // Fetch type 2 toward the row after currentRow; a false result marks the end.
                if (fetchAt(currentRow + 1, 2))
                    return (true);
                endReached = true;
                return (false);
            }
            else {
                // rowIndex keeps growing on calls past the end; isAfterLast tests >= and getRow
                // tests >, so both still report after-last.
                rowIndex++;
                currentRow = rowIndex + 1;
                if (rowIndex < rowCount())
                    return (true);
                endReached = true;
                return (false);
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public boolean previous()
        throws SQLException
    {
        if (closed != true) {
            if (cursorId != 0) {
                // Fetch type 4 toward currentRow - 1; moves within the window are answered from
                // the cache.
                return (fetchAt(currentRow - 1, 4));
            }
            else {
                rowIndex--;
                // Stepping back from the first row leaves the set on row 1, not before-first, and
                // returns false; from after-last (rowIndex equal to the count) it lands on the
                // last row and returns true.
                if (rowIndex < 0) {
                    rowIndex = 0;
                    currentRow = 1;
                    return (false);
                }
                else {
                    currentRow = rowIndex + 1;
                    return (true);
                }
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    String decodeString(byte[] buf, int offset, int rlen)
    {
        if (connection.protocolVersion == 2) {
            /* two bytes per character, low byte first */
            StringBuffer result = new StringBuffer(rlen);

            // Reads 2 * rlen bytes starting at offset, so bytes 41 00 give "A". The sign-extended
            // high byte does not matter, because the char cast keeps only the low 16 bits.
            int iLimit = 2 * rlen + offset;

            for (int i = offset; i < iLimit; ) {
                int ch = buf[i++] & 255 | buf[i++] << 8;
                result.append((char)ch);
            }

            return result.toString();
        }

        // Any failure of the charset decoding falls through to the byte-per-character form below.
        try {
            if (connection.useCharsetEncoding == true)
                return (new String(buf, offset, rlen, connection.charset));
        }
        catch (Throwable t) {
            /* fall back to the plain byte decoding below */
        }
        // hibyte 0 turns each of the rlen bytes from offset on into the character of the same
        // value.
        return (new String(buf, 0, offset, rlen));
    }

    public void refreshRow()
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetConcurrency != CONCUR_READ_ONLY) {
                // The window is emptied so that fetchAt cannot answer from the cache, and the row
                // is read again from the server with fetch type 128.
                rows.removeAllElements();
                fetchAt(currentRow, 128);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on updatable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    /**
     * Cache mode clamps like absolute(): results below 0 become before-first (-1) and results at
     * or past the end after-last (size), and both return false.
     */
    public boolean relative(int rel)
        throws SQLException
    {
        if (closed != true) {
            if (statement.resultSetType != TYPE_FORWARD_ONLY) {
                if (cursorId != 0)
                    return (fetchAt(currentRow + rel, 32));

                int cacheSize = rowCount();
                // With 5 rows on row 2 (rowIndex 1), relative(3) gives rowIndex 4, row 5, true.
                // relative(4) gives 5, which becomes after-last, false, and relative(-3) gives -2,
                // which becomes before-first, false.
                rowIndex += rel;
                if (rowIndex < 0) {
                    rowIndex = -1;
                    currentRow = 0;
                    return (false);
                }
                else if (rowIndex >= cacheSize) {
                    rowIndex = cacheSize;
                    currentRow = cacheSize + 1;
                    return (false);
                }
                currentRow = rowIndex + 1;
                return (true);
            }
            else {
                throw (new SQLException("[JTurbo Driver]: Method is supported only on scrollable ResultSet."));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public boolean rowDeleted()
        throws SQLException
    {
        // These three always return false; deleteRow, insertRow and updateRow record nothing they
        // could report.
        return (false);
    }

    public boolean rowInserted()
        throws SQLException
    {
        return (false);
    }

    public boolean rowUpdated()
        throws SQLException
    {
        return (false);
    }

    public void setFetchDirection(int dir)
        throws SQLException
    {
        throw (new SQLException("[JTurbo Driver]: setFetchDirection() not supported"));
    }

    public void setFetchSize(int rows)
    {
        // Stored without checks; it takes effect at the next sp_cursorfetch and in fetchAt's
        // backward step.
        fetchSize = rows;
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        // The column's type code from metaData.columnTypes is passed so the statement can pick the
        // encoding; setUpdateValue then checks the index range.
        byte[] strBytes = statement.encodeBinaryStream(x, length, metaData.columnTypes[metaData.validateColumnIndex(columnIndex)]);
        setUpdateValue(columnIndex, strBytes);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length)
        throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException
    {
        // The value is only encoded and stored here; nothing is sent until updateRow or insertRow.
        byte[] bdBytes = statement.encodeDecimal(x);
        setUpdateValue(columnIndex, bdBytes);
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
        throws SQLException
    {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        byte[] bsBytes = statement.encodeLongStream(x, length, metaData.columnTypes[metaData.validateColumnIndex(columnIndex)]);
        setUpdateValue(columnIndex, bsBytes);
    }

    public void updateBinaryStream(String columnName, InputStream x, int length)
        throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        byte[] bVal = statement.encodeBoolean(x);
        setUpdateValue(columnIndex, bVal);
    }

    public void updateBoolean(String columnName, boolean x)
        throws SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        // The byte widens with its sign, so -1 is encoded as the int -1.
        byte[] bVal = statement.encodeInt(x);
        setUpdateValue(columnIndex, bVal);
    }

    public void updateByte(String columnName, byte x)
        throws SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x)
        throws SQLException
    {
        // Uses the same large-binary wrapping that updateObject uses for binary columns.
        byte[] bVal = statement.wrapLargeBinary(x);
        setUpdateValue(columnIndex, bVal);
    }

    public void updateBytes(String columnName, byte[] x)
        throws SQLException
    {
        updateBytes(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
        throws SQLException
    {
        byte csBytes[] = statement.encodeCharStream(x, length);
        setUpdateValue(columnIndex, csBytes);
    }

    public void updateCharacterStream(String columnName, Reader reader, int length)
        throws SQLException
    {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex, Date x)
        throws SQLException
    {
        // Dates, times and timestamps all share encodeDate, here and in updateTime and
        // updateTimestamp.
        byte dateBytes[] = statement.encodeDate(x);
        setUpdateValue(columnIndex, dateBytes);
    }

    public void updateDate(String columnName, Date x)
        throws SQLException
    {
        updateDate(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        byte dblBytes[] = statement.encodeDouble(x);
        setUpdateValue(columnIndex, dblBytes);
    }

    public void updateDouble(String columnName, double x)
        throws SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        byte fltBytes[] = statement.encodeFloat(x);
        setUpdateValue(columnIndex, fltBytes);
    }

    public void updateFloat(String columnName, float x)
        throws SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        byte intBytes[] = statement.encodeInt(x);
        setUpdateValue(columnIndex, intBytes);
    }

    public void updateInt(String columnName, int x)
        throws SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        byte longBytes[] = statement.encodeLong(x);
        setUpdateValue(columnIndex, longBytes);
    }

    public void updateLong(String columnName, long x)
        throws SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    /**
     * Chooses a NULL marker by the column's TDS type. When the static flag is non-zero, every type
     * falls through to intHeader.
     */
    public void updateNull(int columnIndex)
        throws SQLException
    {
        int localDummyFlag = JTurboStatement.dummyFlag;
        byte nullValue[];

        // The case labels are TDS type codes from metaData.columnTypes, not java.sql.Types codes.
        switch (metaData.columnTypes[metaData.validateColumnIndex(columnIndex)]) {
            case 34:
            case 45:
                nullValue = JTurboConnection.binaryHeader;
                if (localDummyFlag != 0) {
                    nullValue = JTurboConnection.intHeader;
                    break;
                }
                // Stores the marker and returns; the break in the non-zero flag case instead
                // reaches the shared intHeader line below.
                setUpdateValue(columnIndex, nullValue);
                return;
            case 35:
            case 39:
            case 47:
                nullValue = JTurboConnection.varCharHeader;
                if (localDummyFlag != 0) {
                    nullValue = JTurboConnection.intHeader;
                    break;
                }
                setUpdateValue(columnIndex, nullValue);
                return;
            case 58:
            case 61:
            case 111:
                nullValue = JTurboConnection.datetimeHeader;
                if (localDummyFlag != 0) {
                    nullValue = JTurboConnection.intHeader;
                    break;
                }
                setUpdateValue(columnIndex, nullValue);
                return;
            default:
                break;
        }

        // Every other column type gets intHeader.
        nullValue = JTurboConnection.intHeader;
        setUpdateValue(columnIndex, nullValue);

    }

    public void updateNull(String columnName)
        throws SQLException
    {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object objValue)
        throws SQLException
    {
        try {
            // A null value records nothing, so the column keeps any earlier pending value;
            // updateNull is the way to send NULL.
            if (objValue == null)
                return;

            // The switch is on the column's TDS type code, so the Java class of the value only
            // chooses between encoders within a case.
            int type = metaData.columnTypes[metaData.validateColumnIndex(columnIndex)];
            byte binBytes[] = null;

            switch(type) {
                case 34:
                case 37:
                case 45:
                case 165:
                case 173:
                    if (objValue instanceof InputStream) {
                        // Reads available() bytes, over as many read() calls as it takes. The
                        // length sent is whatever was buffered at that moment.
                        byte inputBytes[] = new byte[((InputStream)objValue).available()];
                        ((InputStream)objValue).readNBytes(inputBytes, 0, inputBytes.length);
                        binBytes = statement.wrapLargeBinary(inputBytes);
                        break;
                    }
                    if ((objValue instanceof byte[]) || objValue == null) {
                        binBytes = statement.wrapLargeBinary((byte[])objValue);
                        break;
                    }
                    // Any other object goes as the bytes of its toString in the platform default
                    // charset.
                    binBytes = statement.wrapLargeBinary(objValue.toString().getBytes());
                    break;
                case 35:
                case 39:
                case 47:
                case 99:
                case 167:
                case 175:
                case 231:
                case 239:
                    binBytes = statement.encodeString(String.valueOf(objValue));
                    break;
                case 38:
                case 48:
                case 52:
                case 56:
                    if (objValue instanceof Number) {
                        // intValue truncates: 3.9 is sent as 3, and a long 4294967296 as 0.
                        binBytes = statement.encodeInt(((Number)objValue).intValue());
                        break;
                    }
                    binBytes = statement.encodeString(String.valueOf(objValue));
                    break;
                case 50:
                case 104:
                    if (objValue instanceof Boolean) {
                        // Booleans use encodeBoolean; numbers go as ints and anything else as
                        // text.
                        binBytes = statement.encodeBoolean(((Boolean)objValue).booleanValue());
                        break;
                    }
                    if (objValue instanceof Number) {
                        binBytes = statement.encodeInt(((Number)objValue).intValue());
                        break;
                    }
                    binBytes = statement.encodeString(String.valueOf(objValue));
                    break;
                case 58:
                case 61:
                case 111:
                    // Expects a java.util.Date (also a Timestamp or Time). Other classes fail on the
                    // cast, and the error is reported as SQLException.
                    binBytes = statement.encodeDate((java.util.Date)objValue);
                    break;
                case 59:
                case 62:
                case 109:
                    if (objValue == null) {
                        binBytes = JTurboConnection.intHeader;
                        break;
                    }
                    if (objValue instanceof Float) {
                        binBytes = statement.encodeFloat(((Float)objValue).floatValue());
                        break;
                    }
                    // Any other Number goes as FLT8.
                    if (objValue instanceof Number)
                        binBytes = statement.encodeDouble(((Number)objValue).doubleValue());
                    break;
                case 60:
                case 110:
                case 122:
                    // Any Number, also the BigDecimal that getObject gives for a money column.
                    binBytes = statement.encodeMoney(((Number)objValue).doubleValue());
                    break;
                // DECIMAL and NUMERIC values go as DECIMALN.
                case 106:
                case 108:
                    // Parses the value's text, so a Double 1.5 and the String "1.5" both give 1.5;
                    // text that is not a number fails and becomes SQLException.
                    binBytes = statement.encodeDecimal(new BigDecimal(objValue.toString()));
                    break;
                default:
                    binBytes = statement.encodeString(String.valueOf(objValue));
                    break;
            }
            setUpdateValue(columnIndex, binBytes);
        }
        catch(Exception e) {
            // Any failure is rewrapped with its toString text.
            throw (new SQLException(e.toString()));
        }
    }

    public void updateObject(int columnIndex, Object objValue, int length)
        throws SQLException
    {
        // length is ignored.
        updateObject(columnIndex, objValue);
    }

    public void updateObject(String columnName, Object x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object objValue, int length)
        throws SQLException
    {
        updateObject(findColumn(columnName), objValue, length);
    }

    public void updateRow()
        throws SQLException
    {
        if (closed != true) {
            try {
                if (cursorId != 0) {
                    rowCount();
                    ByteArrayOutputStream updateBuffer = beginRequest("sp_cursor", 0);
                    // An sp_cursor request with 33 and rowIndex + 1, the one-based row inside the
                    // fetched window, followed by insertHeader and the changed columns in the same
                    // layout that insertRow uses.
                    updateBuffer.write(statement.encodeInt(33));
                    updateBuffer.write(statement.encodeInt(rowIndex + 1));
                    updateBuffer.write(insertHeader);
                    // With no column set nothing is sent, so updateRow does nothing.
                    if (updatedFlags != null) {
                        for (int i = 0; i < updatedFlags.length; i++) {
                            if (updatedFlags[i]) {
                                byte[] dataVal = updateValues[i];
                                String label = metaData.getColumnName(i + 1);
                                updateBuffer.write(label.length() + 1);
                                updateBuffer.write(64);
                                if (connection.unicodeStrings)
                                    updateBuffer.write(0);
                                updateBuffer.write(connection.encodeString(label));
                                updateBuffer.write(dataVal, 1, dataVal.length - 1);
                            }
                        }
                        // Cleared before sending, as in insertRow, so a failed send discards the
                        // pending values.
                        updatedFlags = null;
                        sendRequest(updateBuffer);
                        // The cached window is dropped, or fetchFrom would find the row in it and
                        // not refetch.
                        rows.removeAllElements();
                        // Refetches at currentRow, so the set stays on the row just updated.
                        fetchFrom(currentRow);
                    }
                }
                else {
                    throw (new SQLException("[JTurbo Driver]: ResultSet is read only."));
                }
            }
            catch (Exception e) {
                throw (new SQLException(e.toString()));
            }
        }
        else {
            throw (new SQLException("[JTurbo Driver]: ResultSet is closed"));
        }
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        // A short widens to int with its sign before encoding.
        byte shortBytes[] = statement.encodeInt(x);
        setUpdateValue(columnIndex, shortBytes);
    }

    public void updateShort(String columnName, short x)
        throws SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        byte stringBytes[] = statement.encodeString(x);
        setUpdateValue(columnIndex, stringBytes);
    }

    public void updateString(String columnName, String x)
        throws SQLException
    {
        updateString(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time x)
        throws SQLException
    {
        byte timeBytes[] = statement.encodeDate(x);
        setUpdateValue(columnIndex, timeBytes);
    }

    public void updateTime(String columnName, Time x)
        throws SQLException
    {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
        throws SQLException
    {
        byte tsBytes[] = statement.encodeDate(x);
        setUpdateValue(columnIndex, tsBytes);
    }

    public void updateTimestamp(String columnName, Timestamp x)
        throws SQLException
    {
        updateTimestamp(findColumn(columnName), x);
    }

    private void setUpdateValue(int columnIndex, byte upd[])
        throws SQLException
    {
        // Accepts 1 to the column count. The arrays are sized on first use from the column count
        // at that moment, and setting a column twice keeps only the last value.
        if (columnIndex > 0 && columnIndex <= metaData.getColumnCount()) {
            columnIndex--;
            try {
                if (updatedFlags == null) {
                    updatedFlags = new boolean[metaData.getColumnCount()];
                    updateValues = new byte[updatedFlags.length][];
                }
                updatedFlags[columnIndex] = true;
                updateValues[columnIndex] = upd;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw (new SQLException("[JTurbo Driver]: No Current row"));
            }
        }
        else {
            // columnIndex is still the caller's one-based number here, because only the valid
            // branch decrements it.
            throw (new SQLException(new StringBuffer("[JTurbo Driver]: Invalid column number (").append(columnIndex).append("). A number between 1 and ").append(metaData.getColumnCount()).append(" is valid.").toString()));
        }
    }

    public boolean wasNull()
        throws SQLException
    {
        return (lastWasNull);
    }

    /* int RPC parameter: three header bytes, then the value in little-endian order */
    byte[] encodeInt(int val) {
        byte result[];
        result = new byte[7];
        // Bytes 0 and 1 stay zero and byte 2 is 56; the four value bytes follow, lowest first. 300
        // (0x012C) gives 2C 01 00 00, and -1 gives FF FF FF FF because the shift is unsigned.
        result[2] = 56;

        for (int i = 3; i < 7; i++) {
            result[i] = (byte)val;
            val >>>= 8;
        }
        return result;
    }

    byte[] outputParam() {
        // Returns the shared static array itself on each call.
        return (JTurboConnection.outputIntHeader);
    }

    /**
     * The length prefix counts characters, not encoded bytes. It is two bytes little-endian when
     * unicodeStrings is set, otherwise one byte.
     */
    byte[] encodeName(String name) {
        byte nameBytes[] = connection.encodeString(name);
        // The prefix counts characters: "sp_cursorfetch" has 14, so the prefix is 0E 00 with
        // unicodeStrings set and 0E alone otherwise.
        int len = name.length();
        byte result[];
        if (connection.unicodeStrings) {
            result = new byte[2 + nameBytes.length];
            result[0] = (byte)len;
            result[1] = (byte)(len >>> 8);
            System.arraycopy(nameBytes, 0, result, 2, nameBytes.length);
            // When JTurboStatement.dummyFlag is non-zero, the two-byte form is built and then
            // replaced by the one-byte form.
            if (JTurboStatement.dummyFlag == 0)
                return result;
        }
        result = new byte[1 + nameBytes.length];
        result[0] = (byte)len;
        System.arraycopy(nameBytes, 0, result, 1, nameBytes.length);
        return result;
    }

    // Unsupported JDBC 3/4 methods

    /** The rest of x in memory (null stays null), for the stream updaters that take no length. */
    static ByteArrayInputStream readAll(InputStream x) throws SQLException {
        try {
            // The whole rest of the stream is read into memory before any encoding.
            return x == null ? null : new ByteArrayInputStream(x.readAllBytes());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /** The rest of x as a String (null stays null), for updateCharacterStream without a length. */
    static String readAll(Reader x) throws SQLException {
        if (x == null) {
            return null;
        }
        java.io.StringWriter w = new java.io.StringWriter();
        try {
            // Copies until the reader is exhausted; transferTo does not close the reader.
            x.transferTo(w);
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
        return w.toString();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException("[JTurbo Driver]: unwrap() not supported"); }
    public boolean isClosed() throws SQLException { return closed; }
    /**
     * Always HOLD_CURSORS_OVER_COMMIT.
     */
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * The decoded value is cast, not converted: asking for Integer.class on a SMALLINT column,
     * which decodes to Short, throws ClassCastException.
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
     * Same as getString; getObject already decodes national columns as text.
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
     * Math.toIntExact throws ArithmeticException for lengths beyond int range instead of
     * truncating them.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { updateAsciiStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }
    /**
     * The stream is read fully first, so the ByteArrayInputStream's available() is its whole
     * length, and that becomes the length argument; a null stream gives length 0.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { ByteArrayInputStream in = readAll(x); updateAsciiStream(columnIndex, in, in == null ? 0 : in.available()); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { updateAsciiStream(findColumn(columnLabel), x); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { updateBinaryStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { ByteArrayInputStream in = readAll(x); updateBinaryStream(columnIndex, in, in == null ? 0 : in.available()); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { updateBinaryStream(findColumn(columnLabel), x); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { updateCharacterStream(columnIndex, x, Math.toIntExact(length)); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }
    /**
     * The length passed is the character count of the text read.
     */
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { String s = readAll(x); updateCharacterStream(columnIndex, s == null ? null : new StringReader(s), s == null ? 0 : s.length()); }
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
