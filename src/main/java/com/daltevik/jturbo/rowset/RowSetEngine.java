package com.daltevik.jturbo.rowset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;
import javax.sql.RowSetMetaData;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * The disconnected, cached rowset behind {@link JTurboRowSet}.
 * <p>
 * The rows are {@link CachedRow}s held in memory: their original values, their changed values and
 * their inserted, deleted and modified marks. The insert row is a {@link TrackedRowBuffer}, the
 * metadata a {@link RowSetMetaDataImpl}. The rows come from {@link #populate(ResultSet)} or from
 * {@link #execute()}, which runs the command with the stored parameters, or lets the
 * {@link RowSetReader} do the reading. They are then read and changed offline, and
 * {@link #acceptChanges()} writes the changes back, through the {@link RowSetWriter} if one is set,
 * else with parameterised statements in one transaction.
 * <p>
 * Column updates stay pending in the engine until updateRow, cancelRowUpdates or a cursor move.
 * Deleted rows stay in the row list, hidden unless showDeleted is set, until acceptChanges.
 * Parameters are kept as the JDBC reference implementation keeps them: the value itself, or an array
 * of the value and what its setter gave besides (SQL type, type name, scale or Calendar). Stream
 * parameters and stream updates are read at once, so the engine never holds a stream. The
 * connection, the reader, the writer and the listeners are not serialized.
 */
public class RowSetEngine implements Serializable, Cloneable {

    /**
     * These choose which RowSetListener method fire calls.
     */
    private static final int CURSOR_MOVED = 0, ROW_CHANGED = 1, ROWSET_CHANGED = 2;

    /**
     * The row set this engine serves. JTurboRowSet sets it when it is created; it is the source of
     * the RowSetEvents and the RowSetInternal handed to the reader and the writer.
     */
    JTurboRowSet rowSet;

    /**
     * Transient fields are null after deserialization. listeners stays null until the first
     * listener is added.
     */
    private transient Vector<RowSetListener> listeners;
    private transient Connection connection;
    private transient RowSetReader reader;
    private transient RowSetWriter writer;

    private RowSetMetaData metaData;
    /** Every row, deleted ones included; shared with the row sets made by createShared. */
    private Vector<CachedRow> rows = new Vector<>();
    /** Index into rows: -1 before the first row, rows.size() after the last. */
    private int pos = -1;
    /** Updates to the current row not yet applied by updateRow, by column number. */
    private HashMap<Integer, Object> pending = new HashMap<>();
    /**
     * This is null until moveToInsertRow and again after populate.
     */
    private TrackedRowBuffer insertRow;
    private boolean onInsertRow;
    private boolean lastWasNull;

    /**
     * Parameter i is at index i - 1. Indexes never set hold null.
     */
    private Vector<Object> params = new Vector<>();
    private String command, url, username, password, dataSourceName, tableName;
    /**
     * null or empty means no key columns are set, and isKey then uses every comparable column.
     */
    private int[] keyColumns;
    private Map typeMap;
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    private int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
    private int concurrency = ResultSet.CONCUR_UPDATABLE;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Zero means no limit: execute sends each of these only when it is above zero.
     */
    private int fetchSize, maxRows, maxFieldSize, queryTimeout;
    private boolean readOnly, showDeleted, escapeProcessing = true;

    /**
     * An empty row set: no metadata, no rows, the cursor before the first row.
     */
    public RowSetEngine() {
    }

    // ---------------------------------------------------------------- properties

    public String getCommand() { return command; }
    public void setCommand(String command) throws SQLException { this.command = command; }
    public String getUrl() throws SQLException { return url; }
    public void setUrl(String url) throws SQLException { this.url = url; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getDataSourceName() { return dataSourceName; }
    public void setDataSourceName(String name) { dataSourceName = name; }
    public int getTransactionIsolation() { return transactionIsolation; }
    public void setTransactionIsolation(int level) { transactionIsolation = level; }
    public Map getTypeMap() { return typeMap; }
    public void setTypeMap(Map map) { typeMap = map; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean flag) { readOnly = flag; }
    public int getType() throws SQLException { return type; }
    public void setType(int type) { this.type = type; }
    public int getConcurrency() throws SQLException { return concurrency; }
    public void setConcurrency(int concurrency) { this.concurrency = concurrency; }
    public int getMaxRows() throws SQLException { return maxRows; }
    public void setMaxRows(int max) throws SQLException { maxRows = max; }
    public int getMaxFieldSize() throws SQLException { return maxFieldSize; }
    public void setMaxFieldSize(int max) throws SQLException { maxFieldSize = max; }
    public int getQueryTimeout() throws SQLException { return queryTimeout; }
    public void setQueryTimeout(int seconds) throws SQLException { queryTimeout = seconds; }
    public boolean getEscapeProcessing() throws SQLException { return escapeProcessing; }
    public void setEscapeProcessing(boolean flag) throws SQLException { escapeProcessing = flag; }
    public int getFetchSize() throws SQLException { return fetchSize; }
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    public int getFetchDirection() throws SQLException { return fetchDirection; }
    public void setFetchDirection(int direction) throws SQLException { fetchDirection = direction; }
    public Connection getConnection() throws SQLException { return connection; }
    public void setConnection(Connection con) throws SQLException { connection = con; }
    public RowSetReader getReader() throws SQLException { return reader; }
    public void setReader(RowSetReader reader) throws SQLException { this.reader = reader; }
    public RowSetWriter getWriter() throws SQLException { return writer; }
    public void setWriter(RowSetWriter writer) throws SQLException { this.writer = writer; }
    public String getTableName() throws SQLException { return tableName; }
    public void setTableName(String name) throws SQLException { tableName = name; }
    public boolean getShowDeleted() throws SQLException { return showDeleted; }
    public void setShowDeleted(boolean flag) throws SQLException { showDeleted = flag; }
    public ResultSetMetaData getMetaData() throws SQLException { return metaData; }
    public void setMetaData(RowSetMetaData md) throws SQLException { metaData = md; }

    /**
     * Returns a copy of the key column numbers, or an empty array if none are set.
     */
    public int[] getKeyColumns() throws SQLException {
        return keyColumns == null ? new int[0] : keyColumns.clone();
    }

    /**
     * The columns (1-based) that find a row in the table when acceptChanges updates or deletes it.
     * Without them every comparable original value is used.
     */
    public void setKeyColumns(int[] keys) throws SQLException {
        // Columns are checked against the column count only while metadata is set. null clears the
        // keys.
        for (int i = 0; keys != null && i < keys.length; i++)
            if (keys[i] < 1 || metaData != null && keys[i] > metaData.getColumnCount())
                throw new SQLException("Invalid key column " + keys[i]);
        // The array is copied, so later changes to the caller's array do not reach the engine.
        keyColumns = keys == null ? null : keys.clone();
    }

    // ---------------------------------------------------------------- parameters

    public void setNull(int i, int sqlType) throws SQLException { param(i, new Object[] {null, sqlType}); }
    public void setNull(int i, int sqlType, String typeName) throws SQLException {
        param(i, new Object[] {null, sqlType, typeName});
    }
    public void setBoolean(int i, boolean x) throws SQLException { param(i, x); }
    public void setByte(int i, byte x) throws SQLException { param(i, x); }
    public void setShort(int i, short x) throws SQLException { param(i, x); }
    public void setInt(int i, int x) throws SQLException { param(i, x); }
    public void setLong(int i, long x) throws SQLException { param(i, x); }
    public void setFloat(int i, float x) throws SQLException { param(i, x); }
    public void setDouble(int i, double x) throws SQLException { param(i, x); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { param(i, x); }
    public void setString(int i, String x) throws SQLException { param(i, x); }
    public void setBytes(int i, byte[] x) throws SQLException { param(i, x); }
    public void setDate(int i, Date x) throws SQLException { param(i, x); }
    public void setDate(int i, Date x, Calendar cal) throws SQLException { param(i, new Object[] {x, cal}); }
    public void setTime(int i, Time x) throws SQLException { param(i, x); }
    public void setTime(int i, Time x, Calendar cal) throws SQLException { param(i, new Object[] {x, cal}); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { param(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { param(i, new Object[] {x, cal}); }
    public void setArray(int i, Array x) throws SQLException { param(i, x); }
    public void setRef(int i, Ref x) throws SQLException { param(i, x); }
    public void setBlob(int i, Blob x) throws SQLException { param(i, offline(x)); }
    public void setClob(int i, Clob x) throws SQLException { param(i, offline(x)); }

    public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
        byte[] b = read(x, length);
        param(i, b == null ? null : new String(b, StandardCharsets.US_ASCII));
    }

    public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
        param(i, read(x, length));
    }

    /**
     * The stream holds UTF-8, as PreparedStatement.setUnicodeStream says.
     */
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        byte[] b = read(x, length);
        param(i, b == null ? null : new String(b, StandardCharsets.UTF_8));
    }

    public void setCharacterStream(int i, Reader x, int length) throws SQLException {
        param(i, read(x, length));
    }

    /**
     * A SQLData value is kept as the Vector of its attributes.
     */
    public void setObject(int i, Object x) throws SQLException {
        param(i, arg(offline(x)));
    }

    public void setObject(int i, Object x, int targetSqlType) throws SQLException {
        param(i, new Object[] {offline(x), targetSqlType});
    }

    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
        param(i, new Object[] {offline(x), targetSqlType, scale});
    }

    public void clearParameters() throws SQLException {
        params.clear();
    }

    public Object[] getParams() throws SQLException {
        return params.toArray();
    }

    private void param(int i, Object value) throws SQLException {
        if (i < 1)
            throw new SQLException("Invalid parameter index " + i);
        // setSize pads with nulls. Example: setInt(3, x) on no parameters gives three entries, the
        // first two null.
        if (params.size() < i)
            params.setSize(i);
        params.set(i - 1, value);
    }

    /**
     * Wraps a value that is itself an Object[], so that bind does not take it for the array of a
     * value and its extras.
     */
    private static Object arg(Object v) {
        // Example: a value {1, 2} is stored as {{1, 2}}, so bind sees a one-element array whose
        // first element is the value.
        return v instanceof Object[] ? new Object[] {v} : v;
    }

    /**
     * Sets one parameter stored in the form above.
     */
    private static void bind(PreparedStatement ps, int i, Object p) throws SQLException {
        // A stored parameter is either the bare value or {value, extras}. The Calendar cases come
        // first and go Timestamp, then Time, then Date, so any other value with a Calendar is cast
        // to Date. With a null value, a String third element means setNull with a type name, and
        // an Integer third element (a scale) is dropped for plain setNull.
        Object[] a = p instanceof Object[] ? (Object[]) p : new Object[] {p};
        Object v = a[0];
        // Indexes left unset by param are null and reach setObject(i, null).
        if (a.length == 1)
            ps.setObject(i, v);
        else if (a[1] instanceof Calendar && v instanceof Timestamp)
            ps.setTimestamp(i, (Timestamp) v, (Calendar) a[1]);
        else if (a[1] instanceof Calendar && v instanceof Time)
            ps.setTime(i, (Time) v, (Calendar) a[1]);
        else if (a[1] instanceof Calendar)
            ps.setDate(i, (Date) v, (Calendar) a[1]);
        else if (v == null && a.length == 3 && a[2] instanceof String)
            ps.setNull(i, (Integer) a[1], (String) a[2]);
        else if (v == null)
            ps.setNull(i, (Integer) a[1]);
        else if (a.length == 3)
            ps.setObject(i, v, (Integer) a[1], (Integer) a[2]);
        else
            ps.setObject(i, v, (Integer) a[1]);
    }

    // ---------------------------------------------------------------- filling

    /**
     * Reads the whole result set (at most maxRows rows) into new rows and copies its metadata. A
     * metadata property that the result set cannot give keeps its default, so a driver whose
     * getter throws does not stop the copy.
     */
    public void populate(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        RowSetMetaDataImpl m = new RowSetMetaDataImpl();
        m.setColumnCount(n);
        for (int i = 1; i <= n; i++) {
            // The default is set before the property loop, so a failing isNullable leaves
            // columnNullableUnknown.
            m.setNullable(i, ResultSetMetaData.columnNullableUnknown);
            // Each of the nine properties has its own try, so one failing getter skips only that
            // property.
            for (int p = 0; p < 9; p++) {
                try {
                    switch (p) {
                    case 0: m.setColumnName(i, md.getColumnName(i)); break;
                    case 1: m.setColumnLabel(i, md.getColumnLabel(i)); break;
                    case 2: m.setColumnType(i, md.getColumnType(i)); break;
                    case 3: m.setColumnTypeName(i, md.getColumnTypeName(i)); break;
                    case 4: m.setPrecision(i, md.getPrecision(i)); break;
                    case 5: m.setScale(i, md.getScale(i)); break;
                    case 6: m.setNullable(i, md.isNullable(i)); break;
                    case 7: m.setTableName(i, md.getTableName(i)); break;
                    default: m.setColumnDisplaySize(i, md.getColumnDisplaySize(i));
                    }
                } catch (SQLException | RuntimeException e) {
                    // this property keeps its default
                }
            }
        }
        Vector<CachedRow> v = new Vector<>();
        // The size is tested before next(), so no row past maxRows is taken from the result set.
        // maxRows of 0 or less means no limit.
        while ((maxRows <= 0 || v.size() < maxRows) && rs.next()) {
            Object[] values = new Object[n];
            for (int i = 1; i <= n; i++)
                values[i - 1] = offline(rs.getObject(i));
            v.add(new CachedRow(n, values));
        }
        // State is replaced only after every row is read, so an exception while reading leaves the
        // earlier rows and metadata in place.
        metaData = m;
        rows = v;
        pos = -1;
        pending.clear();
        onInsertRow = false;
        insertRow = null;
        fire(ROWSET_CHANGED);
    }

    /**
     * Fills the row set: through the reader if one is set, else by running the command with the
     * parameters on the connection given by setConnection, or on one opened from the url (or the
     * data source name) and closed again after reading.
     */
    public void execute() throws SQLException {
        // The reader fills the row set through rowSet. The command, parameters and limits here are
        // not used on this path.
        if (reader != null) {
            reader.readData(rowSet);
            return;
        }
        if (command == null)
            throw new SQLException("No command set");
        // Only a connection opened here is closed at the end. One given by setConnection stays
        // open.
        Connection con = connection != null ? connection : open();
        try (PreparedStatement ps = con.prepareStatement(command)) {
            if (maxRows > 0)
                ps.setMaxRows(maxRows);
            if (queryTimeout > 0)
                ps.setQueryTimeout(queryTimeout);
            if (maxFieldSize > 0)
                ps.setMaxFieldSize(maxFieldSize);
            if (fetchSize > 0)
                ps.setFetchSize(fetchSize);
            if (!escapeProcessing)
                ps.setEscapeProcessing(false);
            for (int i = 0; i < params.size(); i++)
                bind(ps, i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                populate(rs);
            } finally {
                // the limits were sent for the session: a given connection gets its own back
                if (con == connection && maxRows > 0)
                    ps.setMaxRows(0);
                if (con == connection && maxFieldSize > 0)
                    ps.setMaxFieldSize(Integer.MAX_VALUE);
            }
        } finally {
            if (con != connection)
                con.close();
        }
    }

    private Connection open() throws SQLException {
        // The url wins over the data source name when both are set.
        if (url != null)
            return DriverManager.getConnection(url, username, password);
        if (dataSourceName == null)
            throw new SQLException("No connection, url or data source name set");
        try {
            DataSource ds = (DataSource) new InitialContext().lookup(dataSourceName);
            // Without a username the data source is asked for a connection with no credentials.
            return username == null ? ds.getConnection() : ds.getConnection(username, password);
        } catch (NamingException e) {
            throw new SQLException("Cannot find the data source " + dataSourceName + ": " + e, e);
        }
    }

    /**
     * Empties the row set; metadata, command and parameters stay.
     */
    public void release() throws SQLException {
        // A new Vector instead of clear() leaves alone the rows of the row sets made by
        // createShared, which hold the old Vector.
        rows = new Vector<>();
        pos = -1;
        pending.clear();
        onInsertRow = false;
        fire(ROWSET_CHANGED);
    }

    /**
     * Empties the row set and forgets its metadata and connection. The connection is not closed:
     * it belongs to whoever set it.
     */
    public void close() throws SQLException {
        release();
        metaData = null;
        connection = null;
    }

    // ---------------------------------------------------------------- cursor

    private boolean visible(int i) {
        return showDeleted || !rows.get(i).isDeleted();
    }

    /**
     * The index of the next visible row from i in direction dir, or -1 / rows.size() past the ends.
     */
    private int step(int i, int dir) {
        // The loop always moves at least once: step(-1, 1) is the first visible index and
        // step(rows.size(), -1) the last.
        do
            i += dir;
        while (i >= 0 && i < rows.size() && !visible(i));
        return i;
    }

    /**
     * Moves count visible rows from i (backwards if negative), stopping past either end.
     */
    private int walk(int i, int count) {
        // A count of 0 leaves i as it is, so relative(0) stays put but still clears pending
        // updates and fires a cursor event.
        for (int k = Math.abs(count); k > 0; k--) {
            i = step(i, count > 0 ? 1 : -1);
            if (i < 0 || i >= rows.size())
                break;
        }
        return i;
    }

    /**
     * Puts the cursor on index i (clamped to before first / after last), which leaves the insert
     * row and drops pending updates, and tells the listeners.
     */
    private boolean moveTo(int i) {
        // Clamping keeps pos within -1..rows.size(). The row it lands on may be a hidden deleted
        // one when deleteRow left the cursor there.
        pos = Math.max(-1, Math.min(i, rows.size()));
        onInsertRow = false;
        pending.clear();
        fire(CURSOR_MOVED);
        return onRow();
    }

    private boolean onRow() {
        return pos >= 0 && pos < rows.size();
    }

    public boolean next() throws SQLException { return moveTo(walk(pos, 1)); }
    public boolean previous() throws SQLException { return moveTo(walk(pos, -1)); }
    public boolean first() throws SQLException { return absolute(1); }
    public boolean last() throws SQLException { return absolute(-1); }
    public void beforeFirst() throws SQLException { moveTo(-1); }
    public void afterLast() throws SQLException { moveTo(rows.size()); }
    public boolean relative(int count) throws SQLException { return moveTo(walk(pos, count)); }

    public boolean absolute(int row) throws SQLException {
        // A positive row is counted forward from before the first row, a negative one backward
        // from after the last. Example: with 3 visible rows, absolute(2) lands on the second,
        // absolute(-1) on the third, and absolute(5) goes after the last and returns false.
        return moveTo(row == 0 ? -1 : walk(row > 0 ? -1 : rows.size(), row));
    }

    /**
     * On an empty row set this gives false even with pos at -1.
     */
    public boolean isBeforeFirst() throws SQLException { return pos < 0 && size() > 0; }
    public boolean isAfterLast() throws SQLException { return pos >= rows.size() && size() > 0; }
    public boolean isFirst() throws SQLException { return onRow() && pos == step(-1, 1); }
    public boolean isLast() throws SQLException { return onRow() && pos == step(rows.size(), -1); }

    /**
     * The number of the current row among the visible rows, 0 if the cursor is not on a row.
     */
    public int getRow() throws SQLException {
        int n = 0;
        for (int i = 0; onRow() && i <= pos; i++)
            if (visible(i))
                n++;
        return n;
    }

    /**
     * The number of visible rows: deleted rows count only while showDeleted is set.
     */
    public int size() {
        int n = 0;
        for (int i = 0; i < rows.size(); i++)
            if (visible(i))
                n++;
        return n;
    }

    public void moveToInsertRow() throws SQLException {
        checkWritable();
        if (metaData == null)
            throw new SQLException("No metadata: populate the row set or set its metadata first");
        // Each call starts a new buffer, so values set on an earlier insert row and not inserted
        // are lost.
        insertRow = new TrackedRowBuffer(metaData.getColumnCount());
        onInsertRow = true;
        pending.clear();
    }

    public void moveToCurrentRow() throws SQLException {
        // pos is unchanged and the insert buffer is kept until the next moveToInsertRow.
        onInsertRow = false;
    }

    /**
     * The insert row while the cursor is on it, else the current row, else null.
     */
    public RowBuffer getCurrentRow() {
        return onInsertRow ? insertRow : onRow() ? rows.get(pos) : null;
    }

    private CachedRow row() throws SQLException {
        if (onInsertRow)
            throw new SQLException("Not allowed on the insert row");
        if (!onRow())
            throw new SQLException("The cursor is not on a row");
        return rows.get(pos);
    }

    // ---------------------------------------------------------------- reading

    private void checkColumn(int col) throws SQLException {
        if (metaData == null || col < 1 || col > metaData.getColumnCount())
            throw new SQLException("Invalid column index " + col);
    }

    /**
     * The current value of a column: a pending update, else the row's value.
     */
    private Object value(int col) throws SQLException {
        checkColumn(col);
        // Pending updates belong to the current row only. On the insert row, reads go straight to
        // its buffer.
        Object v = !onInsertRow && pending.containsKey(col) ? pending.get(col) : current().getValue(col);
        // This is set before any conversion, so wasNull reflects the last column read even when
        // its conversion then throws.
        lastWasNull = v == null;
        return v;
    }

    private RowBuffer current() throws SQLException {
        return onInsertRow ? insertRow : row();
    }

    public boolean wasNull() throws SQLException {
        return lastWasNull;
    }

    public int findColumn(String name) throws SQLException {
        // For each column the label is tried before the name, ignoring case, and the first
        // matching column wins.
        for (int i = 1; metaData != null && i <= metaData.getColumnCount(); i++)
            if (name.equalsIgnoreCase(metaData.getColumnLabel(i)) || name.equalsIgnoreCase(metaData.getColumnName(i)))
                return i;
        throw new SQLException("No column named " + name);
    }

    private <T> T typed(int col, Class<T> type) throws SQLException {
        Object v = value(col);
        if (v == null || type.isInstance(v))
            return type.cast(v);
        throw new SQLException("Column " + col + " holds a " + v.getClass().getName() + ", not a "
            + type.getSimpleName());
    }

    private Number number(int col) throws SQLException {
        Object v = value(col);
        if (v == null || v instanceof Number)
            return (Number) v;
        // true reads as 1 and false as 0.
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        try {
            // A string is trimmed and parsed. Example: " 12.5 " gives 12.5, and getInt then gives
            // 12.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Cannot convert '" + v + "' to a number");
        }
    }

    /**
     * Reads a date, time or timestamp (kind is Types.DATE, TIME or TIMESTAMP) from any stored date
     * or time value or its string form; with a Calendar the value is taken as local time in the
     * Calendar's time zone.
     */
    private java.util.Date temporal(int col, Calendar cal, int kind) throws SQLException {
        Object v = value(col);
        LocalDateTime t;
        // Timestamp is tested before java.util.Date so its nanoseconds are kept. Date and Time go
        // through their epoch milliseconds, read in the system zone.
        if (v == null)
            return null;
        else if (v instanceof Timestamp)
            t = ((Timestamp) v).toLocalDateTime();
        else if (v instanceof java.util.Date)
            t = new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
        else if (v instanceof LocalDateTime)
            t = (LocalDateTime) v;
        else if (v instanceof LocalDate)
            t = ((LocalDate) v).atStartOfDay();
        else if (v instanceof LocalTime)
            t = ((LocalTime) v).atDate(LocalDate.EPOCH);
        else {
            String s = v.toString().trim();
            try {
                // A 10-character string is taken as yyyy-mm-dd and an 8-character one as hh:mm:ss.
                // Anything else must be in the Timestamp.valueOf form.
                t = s.length() == 10 ? LocalDate.parse(s).atStartOfDay()
                    : s.length() == 8 ? LocalTime.parse(s).atDate(LocalDate.EPOCH)
                    : Timestamp.valueOf(s).toLocalDateTime();
            } catch (RuntimeException e) {
                throw new SQLException("Cannot convert '" + s + "' to a date or time");
            }
        }
        // DATE drops the time of day and TIME moves the time to 1970-01-01, so each result carries
        // only its own part.
        if (kind == Types.DATE)
            t = t.toLocalDate().atStartOfDay();
        else if (kind == Types.TIME)
            t = t.toLocalTime().atDate(LocalDate.EPOCH);
        // The local date-time is placed in the Calendar's zone, or the system zone without one.
        // Example: 12:00 in a zone at UTC+2 gives 10:00 UTC.
        Instant at = t.atZone(cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId()).toInstant();
        return kind == Types.DATE ? new Date(at.toEpochMilli())
            : kind == Types.TIME ? new Time(at.toEpochMilli()) : Timestamp.from(at);
    }

    /**
     * Binary values read as hexadecimal digits, everything else as its toString.
     */
    public String getString(int col) throws SQLException {
        Object v = value(col);
        // Example: the bytes 0x0A and 0xFF read as "0AFF".
        if (v instanceof byte[])
            return HexFormat.of().withUpperCase().formatHex((byte[]) v);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(int col) throws SQLException {
        Object v = value(col);
        if (v == null || v instanceof Boolean)
            return v != null && (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        // Only "true" in any case and "1" read as true. Any non-zero number does too, 0.5
        // included.
        return v.toString().trim().equalsIgnoreCase("true") || v.toString().trim().equals("1");
    }

    /**
     * The narrowing conversions of Number apply. Example: 300 read as a byte gives 44.
     */
    public byte getByte(int col) throws SQLException { Number n = number(col); return n == null ? 0 : n.byteValue(); }
    public short getShort(int col) throws SQLException {
        Number n = number(col);
        return n == null ? 0 : n.shortValue();
    }
    public int getInt(int col) throws SQLException { Number n = number(col); return n == null ? 0 : n.intValue(); }
    public long getLong(int col) throws SQLException { Number n = number(col); return n == null ? 0 : n.longValue(); }
    public float getFloat(int col) throws SQLException {
        Number n = number(col);
        return n == null ? 0 : n.floatValue();
    }
    public double getDouble(int col) throws SQLException {
        Number n = number(col);
        return n == null ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int col) throws SQLException {
        Number n = number(col);
        // Going through toString keeps the printed value. Example: a Double 0.1 gives 0.1, not the
        // binary expansion.
        return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public BigDecimal getBigDecimal(int col, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(col);
        // Example: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public Date getDate(int col) throws SQLException { return (Date) temporal(col, null, Types.DATE); }
    public Date getDate(int col, Calendar cal) throws SQLException { return (Date) temporal(col, cal, Types.DATE); }
    public Time getTime(int col) throws SQLException { return (Time) temporal(col, null, Types.TIME); }
    public Time getTime(int col, Calendar cal) throws SQLException { return (Time) temporal(col, cal, Types.TIME); }
    public Timestamp getTimestamp(int col) throws SQLException {
        return (Timestamp) temporal(col, null, Types.TIMESTAMP);
    }
    public Timestamp getTimestamp(int col, Calendar cal) throws SQLException {
        return (Timestamp) temporal(col, cal, Types.TIMESTAMP);
    }
    public byte[] getBytes(int col) throws SQLException { return typed(col, byte[].class); }
    public Array getArray(int col) throws SQLException { return typed(col, Array.class); }
    public Ref getRef(int col) throws SQLException { return typed(col, Ref.class); }
    public Object getObject(int col) throws SQLException { return value(col); }
    public Object getObject(int col, Map map) throws SQLException { return value(col); }

    public Blob getBlob(int col) throws SQLException {
        byte[] b = getBytes(col);
        return b == null ? null : new SerialBlob(b);
    }

    public Clob getClob(int col) throws SQLException {
        String s = getString(col);
        return s == null ? null : new SerialClob(s.toCharArray());
    }

    public InputStream getBinaryStream(int col) throws SQLException {
        byte[] b = getBytes(col);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int col) throws SQLException {
        String s = getString(col);
        return s == null ? null : new StringReader(s);
    }

    /**
     * Two bytes a character, high byte first, as ResultSet.getUnicodeStream says.
     */
    public InputStream getUnicodeStream(int col) throws SQLException {
        String s = getString(col);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public String getString(String name) throws SQLException { return getString(findColumn(name)); }
    public boolean getBoolean(String name) throws SQLException { return getBoolean(findColumn(name)); }
    public byte getByte(String name) throws SQLException { return getByte(findColumn(name)); }
    public short getShort(String name) throws SQLException { return getShort(findColumn(name)); }
    public int getInt(String name) throws SQLException { return getInt(findColumn(name)); }
    public long getLong(String name) throws SQLException { return getLong(findColumn(name)); }
    public float getFloat(String name) throws SQLException { return getFloat(findColumn(name)); }
    public double getDouble(String name) throws SQLException { return getDouble(findColumn(name)); }
    public BigDecimal getBigDecimal(String name) throws SQLException { return getBigDecimal(findColumn(name)); }
    public BigDecimal getBigDecimal(String name, int scale) throws SQLException {
        return getBigDecimal(findColumn(name), scale);
    }
    public Date getDate(String name) throws SQLException { return getDate(findColumn(name)); }
    public Date getDate(String name, Calendar cal) throws SQLException { return getDate(findColumn(name), cal); }
    public Time getTime(String name) throws SQLException { return getTime(findColumn(name)); }
    public Time getTime(String name, Calendar cal) throws SQLException { return getTime(findColumn(name), cal); }
    public Timestamp getTimestamp(String name) throws SQLException { return getTimestamp(findColumn(name)); }
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(name), cal);
    }
    public byte[] getBytes(String name) throws SQLException { return getBytes(findColumn(name)); }
    public Array getArray(String name) throws SQLException { return getArray(findColumn(name)); }
    public Ref getRef(String name) throws SQLException { return getRef(findColumn(name)); }
    public Blob getBlob(String name) throws SQLException { return getBlob(findColumn(name)); }
    public Clob getClob(String name) throws SQLException { return getClob(findColumn(name)); }
    public Object getObject(String name) throws SQLException { return getObject(findColumn(name)); }
    public Object getObject(String name, Map map) throws SQLException { return getObject(findColumn(name), map); }
    public InputStream getBinaryStream(String name) throws SQLException { return getBinaryStream(findColumn(name)); }
    public Reader getCharacterStream(String name) throws SQLException { return getCharacterStream(findColumn(name)); }
    public InputStream getUnicodeStream(String name) throws SQLException { return getUnicodeStream(findColumn(name)); }

    /**
     * The current values of the visible rows, each row a Vector.
     */
    public Collection toCollection() throws SQLException {
        Vector<Vector<Object>> all = new Vector<>();
        for (int i = 0; i < rows.size(); i++) {
            if (!visible(i))
                continue;
            Vector<Object> row = new Vector<>();
            for (int c = 1; c <= metaData.getColumnCount(); c++)
                row.add(rows.get(i).getValue(c));
            all.add(row);
        }
        return all;
    }

    /**
     * The current values of one column (1-based) of the visible rows.
     */
    public Collection toCollection(int col) throws SQLException {
        checkColumn(col);
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < rows.size(); i++)
            if (visible(i))
                all.add(rows.get(i).getValue(col));
        return all;
    }

    // ---------------------------------------------------------------- changing

    private void checkWritable() throws SQLException {
        if (readOnly)
            throw new SQLException("The row set is read-only");
    }

    /**
     * Sets a column of the insert row, or records a pending update of the current row.
     */
    private void update(int col, Object v) throws SQLException {
        checkColumn(col);
        checkWritable();
        // On the insert row the value is set at once. Elsewhere it waits in pending for updateRow.
        if (onInsertRow)
            insertRow.setValue(col, v, true);
        else {
            // This is called only for its checks: off a row it throws before anything is recorded.
            row();
            pending.put(col, v);
        }
    }

    public void updateNull(int col) throws SQLException { update(col, null); }
    public void updateBoolean(int col, boolean x) throws SQLException { update(col, x); }
    public void updateByte(int col, byte x) throws SQLException { update(col, x); }
    public void updateShort(int col, short x) throws SQLException { update(col, x); }
    public void updateInt(int col, int x) throws SQLException { update(col, x); }
    public void updateLong(int col, long x) throws SQLException { update(col, x); }
    public void updateFloat(int col, float x) throws SQLException { update(col, x); }
    public void updateDouble(int col, double x) throws SQLException { update(col, x); }
    public void updateBigDecimal(int col, BigDecimal x) throws SQLException { update(col, x); }
    public void updateString(int col, String x) throws SQLException { update(col, x); }
    public void updateBytes(int col, byte[] x) throws SQLException { update(col, x); }
    public void updateDate(int col, Date x) throws SQLException { update(col, x); }
    public void updateTime(int col, Time x) throws SQLException { update(col, x); }
    public void updateTimestamp(int col, Timestamp x) throws SQLException { update(col, x); }
    public void updateObject(int col, Object x) throws SQLException { update(col, offline(x)); }
    public void updateBinaryStream(int col, InputStream x, int length) throws SQLException {
        update(col, read(x, length));
    }
    public void updateCharacterStream(int col, Reader x, int length) throws SQLException {
        update(col, read(x, length));
    }

    /**
     * A BigDecimal value is rounded to the scale; other values are stored as given.
     */
    public void updateObject(int col, Object x, int scale) throws SQLException {
        // Example: 1.005 at scale 2 is stored as 1.01.
        update(col, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, RoundingMode.HALF_UP) : offline(x));
    }

    public void updateNull(String name) throws SQLException { updateNull(findColumn(name)); }
    public void updateBoolean(String name, boolean x) throws SQLException { updateBoolean(findColumn(name), x); }
    public void updateByte(String name, byte x) throws SQLException { updateByte(findColumn(name), x); }
    public void updateShort(String name, short x) throws SQLException { updateShort(findColumn(name), x); }
    public void updateInt(String name, int x) throws SQLException { updateInt(findColumn(name), x); }
    public void updateLong(String name, long x) throws SQLException { updateLong(findColumn(name), x); }
    public void updateFloat(String name, float x) throws SQLException { updateFloat(findColumn(name), x); }
    public void updateDouble(String name, double x) throws SQLException { updateDouble(findColumn(name), x); }
    public void updateBigDecimal(String name, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(name), x);
    }
    public void updateString(String name, String x) throws SQLException { updateString(findColumn(name), x); }
    public void updateBytes(String name, byte[] x) throws SQLException { updateBytes(findColumn(name), x); }
    public void updateDate(String name, Date x) throws SQLException { updateDate(findColumn(name), x); }
    public void updateTime(String name, Time x) throws SQLException { updateTime(findColumn(name), x); }
    public void updateTimestamp(String name, Timestamp x) throws SQLException { updateTimestamp(findColumn(name), x); }
    public void updateObject(String name, Object x) throws SQLException { updateObject(findColumn(name), x); }
    public void updateObject(String name, Object x, int scale) throws SQLException {
        updateObject(findColumn(name), x, scale);
    }
    public void updateBinaryStream(String name, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(name), x, length);
    }
    public void updateCharacterStream(String name, Reader x, int length) throws SQLException {
        updateCharacterStream(findColumn(name), x, length);
    }

    /**
     * Applies the pending updates to the current row and marks it modified.
     */
    public void updateRow() throws SQLException {
        CachedRow r = row();
        for (Map.Entry<Integer, Object> e : pending.entrySet())
            r.setValue(e.getKey(), e.getValue(), false);
        pending.clear();
        r.markModified();
        fire(ROW_CHANGED);
    }

    /**
     * Drops the pending updates and undoes those updateRow applied, so the row shows its original
     * values again.
     */
    public void cancelRowUpdates() throws SQLException {
        row().clearValues();
        pending.clear();
        fire(ROW_CHANGED);
    }

    /**
     * Offline there is no newer value than the row's own, so this only drops pending updates.
     */
    public void refreshRow() throws SQLException {
        row();
        pending.clear();
    }

    /**
     * Adds the insert row as a new row marked inserted, after the last row, and clears the insert
     * row. It refuses while a column that allows no nulls is unset.
     */
    public void insertRow() throws SQLException {
        if (!onInsertRow)
            throw new SQLException("The cursor is not on the insert row");
        if (!insertRow.hasRequiredValues(metaData))
            throw new SQLException("A column that allows no nulls has no value");
        int n = metaData.getColumnCount();
        CachedRow r = new CachedRow(n, insertRow.getValues());
        r.markInserted();
        rows.add(r);
        // After add, the new row's index is the old size. So pos equal to it means the cursor was
        // after the last row, and it is moved on to stay there instead of landing on the new row.
        // Example: 3 rows, pos 3; the new row is index 3, pos becomes 4.
        if (pos == rows.size() - 1)
            pos++;
        // A fresh buffer lets the next insert start empty while the cursor stays on the insert
        // row.
        insertRow = new TrackedRowBuffer(n);
        fire(ROW_CHANGED);
    }

    /**
     * Marks the current row deleted; the cursor stays on it.
     */
    public void deleteRow() throws SQLException {
        checkWritable();
        row().markDeleted();
        // Pending updates to a row just deleted are dropped, not applied.
        pending.clear();
        fire(ROW_CHANGED);
    }

    public void cancelRowDelete() throws SQLException {
        CachedRow r = row();
        if (!r.isDeleted())
            throw new SQLException("The current row is not deleted");
        // copyRow with false keeps the values and the inserted and modified marks, but not the
        // deleted one.
        rows.set(pos, copyRow(r, false));
        fire(ROW_CHANGED);
    }

    /**
     * Removes the current row if it was inserted; the cursor is then on the row that followed it.
     */
    public void cancelRowInsert() throws SQLException {
        if (!row().isInserted())
            throw new SQLException("The current row was not inserted");
        // No cursor event is fired. pos now indexes the following row, or rows.size() if the
        // removed row was last.
        rows.remove(pos);
        fire(ROW_CHANGED);
    }

    public boolean rowUpdated() throws SQLException { return row().isModified(); }
    public boolean rowInserted() throws SQLException { return row().isInserted(); }
    public boolean rowDeleted() throws SQLException { return row().isDeleted(); }

    /**
     * Undoes every change since the rows were read or last accepted: inserted rows go, the others
     * get back their original values and lose their marks. The cursor goes before the first row.
     */
    public void restoreOriginal() throws SQLException {
        // This goes backwards so that removing an inserted row does not skip the next one. The
        // others are rebuilt from their originals with no marks.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object[] orig = rows.get(i).getValues();
            if (rows.get(i).isInserted())
                rows.remove(i);
            else
                rows.set(i, new CachedRow(orig.length, orig));
        }
        pos = -1;
        pending.clear();
        onInsertRow = false;
        fire(ROWSET_CHANGED);
    }

    /**
     * The original values of all rows read or accepted (deleted ones included, inserted ones not),
     * as a row set of their own.
     */
    public ResultSet getOriginal() throws SQLException {
        return original(rows);
    }

    /**
     * The original values of the current row, as a row set of one row (none if it was inserted).
     */
    public ResultSet getOriginalRow() throws SQLException {
        Vector<CachedRow> one = new Vector<>();
        one.add(row());
        return original(one);
    }

    private ResultSet original(Vector<CachedRow> from) throws SQLException {
        JTurboRowSet rs = new JTurboRowSet();
        // The metadata object is shared. Inserted rows are left out and the rest are rebuilt from
        // their original values.
        rs.engine.metaData = metaData;
        for (CachedRow r : from)
            if (!r.isInserted())
                rs.engine.rows.add(new CachedRow(r.getValues().length, r.getValues()));
        return rs;
    }

    // ---------------------------------------------------------------- writing back

    /**
     * Writes the inserted, updated and deleted rows back: through the writer if one is set, else
     * through the connection (the one given, or one opened from the url and closed after). After
     * success the current values become the original ones and deleted rows are dropped.
     */
    public void acceptChanges() throws SQLException {
        // The writer path skips the built-in statements but still gets the same cleanup below once
        // writeData returns true.
        if (writer != null) {
            if (!writer.writeData(rowSet))
                throw new SQLException("The RowSetWriter did not write the changes");
        } else {
            boolean changed = false;
            // Nothing is marked, so no connection is opened and no transaction is started. The
            // cleanup below still runs.
            for (CachedRow r : rows)
                changed |= r.isInserted() || r.isDeleted() || r.isModified();
            if (changed) {
                Connection con = connection != null ? connection : open();
                try {
                    write(con);
                } finally {
                    if (con != connection)
                        con.close();
                }
            }
        }
        // This goes backwards so that removing row i does not shift the rows not yet visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            CachedRow r = rows.get(i);
            if (r.isDeleted()) {
                rows.remove(i);
                // A removed row before the cursor moves the cursor down one, so it stays on the
                // same row. Example: cursor at 3, row 1 removed, cursor 2. A cursor on the removed
                // row ends on the row that followed it.
                if (pos > i)
                    pos--;
                continue;
            }
            // The current values are copied into the original ones before the changed values are
            // cleared. Clearing first would lose every accepted change.
            for (int c = 1; c <= r.getValues().length; c++)
                r.setValue(c, r.getValue(c), true);
            r.clearValues();
            r.clearInserted();
        }
        fire(ROWSET_CHANGED);
    }

    /**
     * Keeps the connection for this and later calls, then accepts the changes.
     */
    public void acceptChanges(Connection con) throws SQLException {
        // The connection stays set: later execute and acceptChanges calls use it and never close
        // it.
        setConnection(con);
        acceptChanges();
    }

    /**
     * Writes all changes in one transaction: commit on success, rollback and rethrow on failure, the
     * autocommit mode restored either way.
     */
    private void write(Connection con) throws SQLException {
        String table = tableName;
        // Without a table name, column 1's table from the metadata is used. The check below still
        // fails if that is empty too.
        if ((table == null || table.length() == 0) && metaData.getColumnCount() > 0)
            table = metaData.getTableName(1);
        if (table == null || table.length() == 0)
            throw new SQLException("No table name: set one with setTableName");
        // The caller's autocommit mode is read first so the finally below can put it back, whether
        // the writes commit or roll back.
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            // A row both inserted and deleted never reached the table, so it gets no statement.
            for (CachedRow r : rows)
                if (!(r.isInserted() && r.isDeleted()))
                    writeRow(con, table, r);
            con.commit();
        } catch (SQLException | RuntimeException e) {
            // A RuntimeException while binding or building also rolls back, so no partial set of
            // rows is committed.
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(autoCommit);
        }
    }

    /**
     * Writes one row, if it is changed, with a statement whose values are all parameters. An
     * inserted row gives its non-null columns; an updated row the columns whose value changed; an
     * update or delete finds the row by the key columns' original values.
     */
    private void writeRow(Connection con, String table, CachedRow r) throws SQLException {
        int n = metaData.getColumnCount();
        Object[] orig = r.getValues();
        StringBuilder sql = new StringBuilder();
        Vector<Object> args = new Vector<>();
        if (r.isInserted()) {
            StringBuilder marks = new StringBuilder();
            for (int i = 1; i <= n; i++)
                if (r.getValue(i) != null) {
                    sql.append(args.isEmpty() ? "" : ", ").append(metaData.getColumnName(i));
                    marks.append(args.isEmpty() ? "?" : ", ?");
                    // arg wraps an Object[] value, so bind does not read it as a value with
                    // extras.
                    args.add(arg(r.getValue(i)));
                }
            // With no non-null column there is nothing to list, so the row is inserted with
            // DEFAULT VALUES and no parameters. Otherwise the column list opened here is closed
            // just below.
            sql.insert(0, "INSERT INTO " + table + (args.isEmpty() ? " DEFAULT VALUES" : " ("));
            if (!args.isEmpty())
                sql.append(") VALUES (").append(marks).append(')');
        } else if (r.isDeleted() || r.isModified()) {
            sql.append(r.isDeleted() ? "DELETE FROM " : "UPDATE ").append(table);
            // A column counts as changed when its current value is not the very object it was read
            // with, so a value set again as a new but equal object is still written in the SET
            // list.
            for (int i = 1; i <= n && !r.isDeleted(); i++)
                if (r.getValue(i) != orig[i - 1]) {
                    sql.append(args.isEmpty() ? " SET " : ", ").append(metaData.getColumnName(i)).append(" = ?");
                    Object v = r.getValue(i);
                    // A null goes out as an array with the column's SQL type, so bind calls
                    // setNull with that type and not setObject with no type at all.
                    args.add(v == null ? new Object[] {null, metaData.getColumnType(i)} : arg(v));
                }
            // An update that changed nothing sends no statement and is not counted as a failure.
            if (!r.isDeleted() && args.isEmpty())
                return; // updated only with the values it was read with
            // found marks where the WHERE clause would start. If the length is still the same
            // after the loop, no key column was appended.
            int found = sql.length();
            for (int i = 1; i <= n; i++)
                if (isKey(i)) {
                    sql.append(sql.length() == found ? " WHERE " : " AND ").append(metaData.getColumnName(i));
                    // A null original cannot match "= ?", so it is tested with IS NULL and adds no
                    // argument, which keeps args in step with the question marks. Example: keys 1
                    // and 2 with originals 7 and null give "WHERE A = ? AND B IS NULL" with one
                    // argument, 7.
                    sql.append(orig[i - 1] == null ? " IS NULL" : " = ?");
                    if (orig[i - 1] != null)
                        args.add(arg(orig[i - 1]));
                }
            if (sql.length() == found)
                throw new SQLException("No key column to find the row in " + table);
        } else
            return;
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; i < args.size(); i++)
                bind(ps, i + 1, args.get(i));
            // If no row is touched, the key values no longer match the table. The exception makes
            // write roll back every row already written in this call.
            if (ps.executeUpdate() < 1)
                throw new SQLException("The row is no longer in " + table + " as it was read: " + sql);
        }
    }

    /**
     * A key column is one of setKeyColumns, or without them any column but the long and LOB ones,
     * which SQL Server cannot compare.
     */
    private boolean isKey(int col) throws SQLException {
        // Once key columns are set, only they find the row, whatever their type.
        if (keyColumns != null && keyColumns.length > 0) {
            for (int k : keyColumns)
                if (k == col)
                    return true;
            return false;
        }
        switch (metaData.getColumnType(col)) {
        case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.LONGVARBINARY:
        case Types.CLOB: case Types.NCLOB: case Types.BLOB:
            return false;
        default:
            return true;
        }
    }

    // ---------------------------------------------------------------- copies

    /**
     * A deep enough copy: its own rows, parameters and key columns (the metadata is shared), its
     * own JTurboRowSet wrapper, no listeners, the cursor where it was.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            return twin(true);
        } catch (SQLException e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /**
     * An independent JTurboRowSet holding the same data.
     */
    public RowSet createCopy() throws SQLException {
        return twin(true).rowSet;
    }

    /**
     * A JTurboRowSet on the same rows, with a cursor of its own.
     */
    public RowSet createShared() throws SQLException {
        return twin(false).rowSet;
    }

    private RowSetEngine twin(boolean deep) throws SQLException {
        RowSetEngine c;
        try {
            // super.clone shares every field; the ones that must not be shared are replaced below.
            c = (RowSetEngine) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new SQLException(e.toString());
        }
        // The new wrapper is linked both ways, so the copy's events and reader and writer calls
        // use it as their source.
        c.rowSet = new JTurboRowSet();
        c.rowSet.engine = c;
        c.listeners = null;
        // The Vector is new but its parameter values are the same objects.
        c.params = new Vector<>(params);
        // The copy starts with no pending updates and off the insert row, while keeping the cursor
        // position.
        c.pending = new HashMap<>();
        c.insertRow = null;
        c.onInsertRow = false;
        // A shallow twin keeps the same rows Vector, so a row change shows in both. The keyColumns
        // array is shared too, which holds because setKeyColumns replaces it and never changes it
        // in place.
        if (deep) {
            c.rows = new Vector<>();
            for (CachedRow r : rows)
                c.rows.add(copyRow(r, true));
            c.keyColumns = keyColumns == null ? null : keyColumns.clone();
        }
        return c;
    }

    /**
     * Copies a row's original values, changed values and marks (the deleted mark only if asked).
     */
    private static CachedRow copyRow(CachedRow r, boolean deleted) throws SQLException {
        Object[] orig = r.getValues();
        CachedRow c = new CachedRow(orig.length, orig);
        // Only values that differ from the original object are set as changes, matching what
        // writeRow will treat as changed.
        for (int i = 1; i <= orig.length; i++)
            if (r.getValue(i) != orig[i - 1])
                c.setValue(i, r.getValue(i), false);
        if (r.isInserted())
            c.markInserted();
        if (r.isModified())
            c.markModified();
        if (deleted && r.isDeleted())
            c.markDeleted();
        return c;
    }

    // ---------------------------------------------------------------- listeners and helpers

    public void addRowSetListener(RowSetListener listener) {
        if (listeners == null)
            listeners = new Vector<>();
        listeners.add(listener);
    }

    public void removeRowSetListener(RowSetListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    private void fire(int what) {
        // Until the wrapper is linked there is no event source, so nothing is fired.
        if (listeners == null || rowSet == null)
            return;
        RowSetEvent e = new RowSetEvent(rowSet);
        // Dispatch runs over a copy, so a listener may add or remove listeners while it is called.
        for (RowSetListener l : new Vector<>(listeners))
            if (what == CURSOR_MOVED)
                l.cursorMoved(e);
            else if (what == ROW_CHANGED)
                l.rowChanged(e);
            else
                l.rowSetChanged(e);
    }

    /**
     * Makes a value fit to keep offline: a Clob becomes its String, a Blob its bytes, a SQLData the
     * Vector of its attributes in writeSQL order.
     */
    private Object offline(Object v) throws SQLException {
        // Positions are 1-based, so this reads the whole value from the first character or byte.
        if (v instanceof Clob)
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        if (v instanceof Blob)
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        if (!(v instanceof SQLData))
            return v;
        // writeSQL fills the Vector through the collector in the order it writes attributes, using
        // typeMap.
        Vector<Object> attributes = new Vector<>();
        ((SQLData) v).writeSQL(new SqlOutputCollector(attributes, typeMap));
        return attributes;
    }

    /**
     * Reads at most length bytes (all, for Integer.MAX_VALUE).
     */
    private static byte[] read(InputStream in, int length) throws SQLException {
        try {
            // readNBytes returns fewer bytes if the stream ends first.
            return in == null ? null : in.readNBytes(length);
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream: " + e, e);
        }
    }

    /**
     * Reads at most length characters (all, for Integer.MAX_VALUE).
     */
    private static String read(Reader in, int length) throws SQLException {
        if (in == null)
            return null;
        StringBuilder s = new StringBuilder();
        char[] buf = new char[8192];
        try {
            // Reading goes in chunks of at most 8192 and stops at length or at the end of the
            // stream. Example: length 10000 reads 8192, then 1808.
            for (int n; s.length() < length && (n = in.read(buf, 0, Math.min(buf.length, length - s.length()))) > 0; )
                s.append(buf, 0, n);
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream: " + e, e);
        }
        return s.toString();
    }
}
