/*
 * Presents a JDBC RowSet whose state all lives in one engine object: engine is the only field, and
 * navigation, column getters, parameter setters, column updaters, listeners, reader, writer and
 * the RowSetInternal hooks forward to it and return its results unchanged. The instance
 * initializer links the engine back to this object before the constructor body runs. JDBC 4 stream
 * and LOB methods are mapped onto the engine's int-length methods, passing Integer.MAX_VALUE when
 * no length is given and clamping long lengths through intLength. Named parameters,
 * national-character types, row IDs, SQLXML and URLs are refused with SQLException; warnings,
 * ASCII column reads and int-length ASCII updates throw UnsupportedOperationException.
 */
package com.daltevik.jturbo.rowset;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Collection;

import javax.sql.RowSet;
import javax.sql.RowSetInternal;
import javax.sql.RowSetListener;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

/**
 * RowSet that delegates all of its work to a {@link RowSetEngine}.
 */
public class JTurboRowSet implements RowSet, RowSetInternal, java.io.Serializable, Cloneable {
    
    /**
     * Declared to throw SQLException, but the body is empty. The only work done at construction is
     * the engine field initializer and the block below it.
     */
    public JTurboRowSet() throws SQLException {
    }
    
    /**
     * One engine per row set, made with the instance (copies get their own). Package-private, so
     * classes in this package can reach the engine directly.
     */
    RowSetEngine engine = new RowSetEngine();
    
    // The engine's events name this row set as their source, and its reader and writer receive it
    // as their RowSetInternal.
    {
        // Field initializers and instance initializer blocks run in textual order, all before the
        // constructor body, so this block must stay below the engine field: only then has new
        // RowSetEngine() already been assigned and engine is non-null here.
        engine.rowSet = this;
    }
    
    
    /**
     * Since engine is the only field, the cursor position and the true or false answer come
     * entirely from the engine; the same holds for first, last, next, previous, relative,
     * beforeFirst and afterLast, none of which keeps or checks anything in this class.
     */
    public boolean absolute(int row) throws SQLException{
        return engine.absolute(row);
    }
    
    /**
     * This form passes no connection, so any connection it uses has to come from state the engine
     * already holds; the overload below hands one over for this single call instead.
     */
    public void acceptChanges() throws SQLException{
        engine.acceptChanges();
    }
    
    /**
     * The caller's connection goes straight to the engine; this class neither opens nor closes it
     * and keeps no reference to it after the call returns.
     */
    public void acceptChanges(java.sql.Connection con) throws SQLException{
        engine.acceptChanges(con);
    }
    
    /**
     * No listener list is kept in this class; adding and removing both go to the same engine,
     * which holds the registrations.
     */
    public void addRowSetListener(RowSetListener listener){
        engine.addRowSetListener(listener);
    }
    
    public void afterLast() throws SQLException{
        engine.afterLast();
    }
    
    public void beforeFirst() throws SQLException{
        engine.beforeFirst();
    }
    
    /**
     * The three cancel methods, like deleteRow, insertRow and updateRow, act on row state held
     * only by the engine; nothing in this wrapper is reset alongside them.
     */
    public void cancelRowDelete() throws SQLException{
        engine.cancelRowDelete();
    }
    
    public void cancelRowInsert() throws SQLException{
        engine.cancelRowInsert();
    }
    
    public void cancelRowUpdates() throws SQLException{
        engine.cancelRowUpdates();
    }
    
    /**
     * Clears what the int-index setters stored in the engine; the named-parameter setters further
     * down never store anything, so there is nothing of theirs to clear.
     */
    public void clearParameters() throws SQLException{
        engine.clearParameters();
    }
    
    /**
     * Throws the unchecked UnsupportedOperationException rather than SQLException and never
     * reaches the engine, so a caller catching only SQLException will not intercept it.
     */
    public void clearWarnings(){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns a new JTurboRowSet around the engine's clone: the same data, no listeners.
     */
    public Object clone() throws CloneNotSupportedException{
        // engine.clone() returns Object, so the cast is needed before rowSet can be read; this
        // method constructs nothing itself and returns whatever row set the cloned engine refers
        // to.
        return ((RowSetEngine) engine.clone()).rowSet;
    }
    
    /**
     * Only the engine is closed; this wrapper keeps its engine reference afterwards, and isClosed
     * further down answers without consulting it.
     */
    public void close() throws SQLException{
        engine.close();
    }
    
    /**
     * Both copy methods return the RowSet the engine builds, so its type and how much state it
     * shares with this one are decided in the engine, not here.
     */
    public RowSet createCopy() throws SQLException{
        return engine.createCopy();
    }
    
    public RowSet createShared() throws SQLException{
        return engine.createShared();
    }
    
    public void deleteRow() throws SQLException{
        engine.deleteRow();
    }
    
    /**
     * The command, parameters, type, concurrency and connection details set through this class are
     * all stored in the same engine, so they must be set before this call for it to see them.
     */
    public void execute() throws SQLException{
        engine.execute();
    }
    
    /**
     * Not declared by the RowSet interface, so only callers holding the concrete JTurboRowSet type
     * can give the engine a connection this way.
     */
    public void setConnection(java.sql.Connection con) throws SQLException{
        engine.setConnection(con);
    }
    
    /**
     * Name-to-index lookup is done wholly by the engine; any exception for an unknown name comes
     * from there, not from this class.
     */
    public int findColumn(String colName) throws SQLException{
        return engine.findColumn(colName);
    }
    
    public boolean first() throws SQLException {
        return engine.first();
    }
    
    /**
     * Every column getter passes its index or name through unchanged, so whether indexes start at
     * 1, how an out-of-range column is reported and what a SQL NULL yields are all decided by the
     * engine.
     */
    public java.sql.Array getArray(int pos) throws SQLException {
        return engine.getArray(pos);
    }
    
    public java.sql.Array getArray(String cName) throws SQLException {
        return engine.getArray(cName);
    }
    
    /**
     * Unlike the other stream getters this one declares no SQLException and never reaches the
     * engine: it throws the unchecked UnsupportedOperationException for any index, as does the
     * name overload below.
     */
    public java.io.InputStream getAsciiStream(int index) {
        throw new UnsupportedOperationException();
    }
    
    public java.io.InputStream getAsciiStream(String columnName) {
        throw new UnsupportedOperationException();
    }
    
    public java.math.BigDecimal getBigDecimal(int i) throws SQLException {
        return engine.getBigDecimal(i);
    }
    
    /**
     * The scale goes to the engine untouched; any rounding or rescaling of the value to that many
     * digits happens there, as for the name form further down.
     */
    public java.math.BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        return engine.getBigDecimal(i, scale);
    }
    
    public java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
        return engine.getBigDecimal(columnName);
    }
    
    public java.math.BigDecimal getBigDecimal(String column, int scale) throws SQLException {
        return engine.getBigDecimal(column, scale);
    }
    
    /**
     * Binary streams are served by the engine, unlike ASCII streams, which this class refuses
     * above.
     */
    public java.io.InputStream getBinaryStream(int index) throws SQLException {
        return engine.getBinaryStream(index);
    }
    
    public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
        return engine.getBinaryStream(columnName);
    }
    
    public java.sql.Blob getBlob(int index) throws SQLException {
        return engine.getBlob(index);
    }
    
    public java.sql.Blob getBlob(String columnName) throws SQLException {
        return engine.getBlob(columnName);
    }
    
    public boolean getBoolean(int index) throws SQLException {
        return engine.getBoolean(index);
    }
    
    public boolean getBoolean(String columnName) throws SQLException {
        return engine.getBoolean(columnName);
    }
    
    public byte getByte(int index) throws SQLException {
        return engine.getByte(index);
    }
    
    public byte getByte(String columnName) throws SQLException {
        return engine.getByte(columnName);
    }
    
    public byte[] getBytes(int index) throws SQLException {
        return engine.getBytes(index);
    }
    
    public byte[] getBytes(String columnName) throws SQLException{
        return engine.getBytes(columnName);
    }
    
    public java.io.Reader getCharacterStream(int index) throws SQLException{
        return engine.getCharacterStream(index);
    }
    
    public java.io.Reader getCharacterStream(String columnName) throws SQLException {
        return engine.getCharacterStream(columnName);
    }
    
    public java.sql.Clob getClob(int i) throws SQLException {
        return engine.getClob(i);
    }
    
    public java.sql.Clob getClob(String colName) throws SQLException {
        return engine.getClob(colName);
    }
    
    /**
     * Reads back the command the engine holds, as stored by setCommand; this class keeps no copy
     * of its own.
     */
    public String getCommand(){
        return engine.getCommand();
    }
    
    public int getConcurrency() throws SQLException{
        return engine.getConcurrency();
    }
    
    /**
     * Also the RowSetInternal accessor; whether a connection comes back is up to the engine, and
     * this class adds no opening or caching around it.
     */
    public java.sql.Connection getConnection() throws SQLException{
        return engine.getConnection();
    }
    
    /**
     * Public, but its return type RowBuffer is package-private, so code outside this package can
     * call it only without naming that type, for example by storing the result as Object.
     */
    public RowBuffer getCurrentRow(){
        return engine.getCurrentRow();
    }
    
    /**
     * Answered without the engine: every call throws SQLException with a fixed message, so no
     * cursor name is ever returned.
     */
    public String getCursorName() throws SQLException{
        throw new SQLException("Positioned updates not supported");
    }
    
    public String getDataSourceName(){
        return engine.getDataSourceName();
    }
    
    public java.sql.Date getDate(int columnIndex) throws SQLException{
        return engine.getDate(columnIndex);
    }
    
    /**
     * The Calendar goes to the engine unchanged; building the date in that calendar's time zone is
     * the engine's work, as for the getTime and getTimestamp variants that take one.
     */
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        return engine.getDate(columnIndex, cal);
    }
    
    public java.sql.Date getDate(String columnName) throws SQLException {
        return engine.getDate(columnName);
    }
    
    public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException {
        return engine.getDate(columnName, cal);
    }
    
    public double getDouble(int columnIndex) throws SQLException {
        return engine.getDouble(columnIndex);
    }
    
    public double getDouble(String columnName) throws SQLException{
        return engine.getDouble(columnName);
    }
    
    public boolean getEscapeProcessing() throws SQLException{
        return engine.getEscapeProcessing();
    }
    
    public int getFetchDirection() throws SQLException{
        return engine.getFetchDirection();
    }
    
    public int getFetchSize() throws SQLException{
        return engine.getFetchSize();
    }
    
    public float getFloat(int columnIndex) throws SQLException{
        return engine.getFloat(columnIndex);
    }
    
    public float getFloat(String columnName) throws SQLException{
        return engine.getFloat(columnName);
    }
    
    public int getInt(int columnIndex) throws SQLException {
        return engine.getInt(columnIndex);
    }
    
    public int getInt(String columnName) throws SQLException{
        return engine.getInt(columnName);
    }
    
    /**
     * The array is the engine's answer returned directly; whether it is a copy or the engine's own
     * is decided there, so callers cannot count on modifying it freely.
     */
    public int[] getKeyColumns() throws SQLException{
        return engine.getKeyColumns();
    }
    
    public long getLong(int columnIndex) throws SQLException{
        return engine.getLong(columnIndex);
    }
    
    public long getLong(String columnName) throws SQLException{
        return engine.getLong(columnName);
    }
    
    public int getMaxFieldSize() throws SQLException{
        return engine.getMaxFieldSize();
    }
    
    public int getMaxRows() throws SQLException{
        return engine.getMaxRows();
    }
    
    /**
     * Metadata comes from the engine, which is also what setMetaData below writes to; this class
     * keeps no copy between the two.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException{
        return engine.getMetaData();
    }
    
    /**
     * This plain getObject is also the read used by the Class-typed getObject overload further
     * down, and its name form likewise backs the name overload, so a change here changes those
     * too.
     */
    public Object getObject(int i) throws SQLException{
        return engine.getObject(i);
    }
    
    /**
     * The per-call map is passed straight on; it is not combined here with the map stored through
     * setTypeMap, so any merging or fallback happens in the engine.
     */
    public Object getObject(int i, java.util.Map map) throws SQLException{
        return engine.getObject(i, map);
    }
    
    public Object getObject(String colName) throws SQLException{
        return engine.getObject(colName);
    }
    
    public Object getObject(String colName, java.util.Map map) throws SQLException {
        return engine.getObject(colName, map);
    }
    
    /**
     * getOriginal and getOriginalRow belong to RowSetInternal, the view a RowSetReader or
     * RowSetWriter has of a row set; both return the engine's result unchanged.
     */
    public java.sql.ResultSet getOriginal() throws SQLException{
        return engine.getOriginal();
    }
    
    public java.sql.ResultSet getOriginalRow() throws SQLException{
        return engine.getOriginalRow();
    }
    
    /**
     * Also from RowSetInternal: the parameters come from the engine, which only the int-index
     * setters write to, since every named-parameter setter throws before storing anything.
     */
    public Object[] getParams() throws SQLException{
        return engine.getParams();
    }
    
    public String getPassword(){
        return engine.getPassword();
    }
    
    public int getQueryTimeout() throws SQLException{
        return engine.getQueryTimeout();
    }
    
    public RowSetReader getReader() throws SQLException{
        return engine.getReader();
    }
    
    public java.sql.Ref getRef(int i) throws SQLException{
        return engine.getRef(i);
    }
    
    public java.sql.Ref getRef(String colName) throws SQLException{
        return engine.getRef(colName);
    }
    
    public int getRow() throws SQLException{
        return engine.getRow();
    }
    
    public short getShort(int columnIndex) throws SQLException{
        return engine.getShort(columnIndex);
    }
    
    public short getShort(String columnName) throws SQLException{
        return engine.getShort(columnName);
    }
    
    public boolean getShowDeleted() throws SQLException{
        return engine.getShowDeleted();
    }
    
    /**
     * Returns null on every call without consulting the engine, so a caller must handle a null
     * Statement even after execute.
     */
    public java.sql.Statement getStatement() throws SQLException{
        return null;
    }
    
    public String getString(int columnIndex) throws SQLException{
        return engine.getString(columnIndex);
    }
    
    public String getString(String columnName) throws SQLException{
        return engine.getString(columnName);
    }
    
    public String getTableName() throws SQLException{
        return engine.getTableName();
    }
    
    public java.sql.Time getTime(int columnIndex) throws SQLException{
        return engine.getTime(columnIndex);
    }
    
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException{
        return engine.getTime(columnIndex, cal);
    }
    
    public java.sql.Time getTime(String columnName) throws SQLException{
        return engine.getTime(columnName);
    }
    
    public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException{
        return engine.getTime(columnName, cal);
    }
    
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException{
        return engine.getTimestamp(columnIndex);
    }
    
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        return engine.getTimestamp(columnIndex, cal);
    }
    
    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException{
        return engine.getTimestamp(columnName);
    }
    
    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException {
        return engine.getTimestamp(columnName, cal);
    }
    
    public int getTransactionIsolation(){
        return engine.getTransactionIsolation();
    }
    
    public int getType() throws SQLException{
        return engine.getType();
    }
    
    public java.util.Map getTypeMap(){
        return engine.getTypeMap();
    }
    
    /**
     * Unicode streams still go to the engine, although ASCII streams are refused; only the ASCII
     * getters and the int-length ASCII updaters throw UnsupportedOperationException.
     */
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return engine.getUnicodeStream(columnIndex);
    }
    
    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException{
        return engine.getUnicodeStream(columnName);
    }
    
    public String getUrl() throws SQLException{
        return engine.getUrl();
    }
    
    public String getUsername(){
        return engine.getUsername();
    }
    
    /**
     * Throws the unchecked UnsupportedOperationException on every call, so no SQLWarning, not even
     * null, is ever returned.
     */
    public SQLWarning getWarnings(){
        throw new UnsupportedOperationException();
    }
    
    public RowSetWriter getWriter() throws SQLException{
        return engine.getWriter();
    }
    
    public void insertRow() throws SQLException{
        engine.insertRow();
    }
    
    public boolean isAfterLast() throws SQLException {
        return engine.isAfterLast();
    }
    
    public boolean isBeforeFirst() throws SQLException {
        return engine.isBeforeFirst();
    }
    
    public boolean isFirst() throws SQLException{
        return engine.isFirst();
    }
    
    public boolean isLast() throws SQLException{
        return engine.isLast();
    }
    
    public boolean isReadOnly(){
        return engine.isReadOnly();
    }
    
    public boolean last() throws SQLException{
        return engine.last();
    }
    
    public void moveToCurrentRow() throws SQLException{
        engine.moveToCurrentRow();
    }
    
    /**
     * In the usual ResultSet order moveToInsertRow comes first, then the update calls and
     * insertRow, then moveToCurrentRow; all of them act on the engine's single cursor, since this
     * class holds none.
     */
    public void moveToInsertRow() throws SQLException{
        engine.moveToInsertRow();
    }
    
    public boolean next() throws SQLException{
        return engine.next();
    }
    
    /**
     * Rows are read from rs by the engine; this class neither advances nor closes rs itself.
     */
    public void populate(java.sql.ResultSet rs) throws SQLException{
        engine.populate(rs);
    }
    
    public boolean previous() throws SQLException{
        return engine.previous();
    }
    
    public void refreshRow() throws SQLException{
        engine.refreshRow();
    }
    public boolean relative(int rows) throws SQLException{
        return engine.relative(rows);
    }
    
    public void release() throws SQLException{
        engine.release();
    }
    
    public void removeRowSetListener(RowSetListener listener){
        engine.removeRowSetListener(listener);
    }
    
    public void restoreOriginal() throws SQLException{
        engine.restoreOriginal();
    }
    
    /**
     * rowDeleted, rowInserted and rowUpdated report flags kept by the engine for the current row,
     * so only engine-side operations such as deleteRow, insertRow and updateRow can change their
     * answers.
     */
    public boolean rowDeleted() throws SQLException{
        return engine.rowDeleted();
    }
    
    public boolean rowInserted() throws SQLException{
        return engine.rowInserted();
    }
    
    public boolean rowUpdated() throws SQLException{
        return engine.rowUpdated();
    }
    
    /**
     * Index-based parameter setters all forward to the engine, which keeps the parameter values;
     * this layer does no range checking of index and no type checking of the value.
     */
    public void setArray(int index, java.sql.Array array) throws SQLException{
        engine.setArray(index, array);
    }
    
    /**
     * Unlike the ASCII column getters, this ASCII parameter setter is supported; the length
     * reaches the engine exactly as given.
     */
    public void setAsciiStream(int index, java.io.InputStream strm, int length) throws SQLException{
        engine.setAsciiStream(index, strm, length);
    }
    
    public void setBigDecimal(int index, BigDecimal decimal) throws SQLException{
        engine.setBigDecimal(index, decimal);
    }
    
    /**
     * Also the target of setBinaryStream and setBlob with a stream further down, which pass
     * Integer.MAX_VALUE or an intLength result as the length.
     */
    public void setBinaryStream(int index, java.io.InputStream strm, int length) throws SQLException{
        engine.setBinaryStream(index, strm, length);
    }
    
    public void setBlob(int index, java.sql.Blob blob) throws SQLException{
        engine.setBlob(index, blob);
    }
    
    public void setBoolean(int index, boolean flag) throws SQLException{
        engine.setBoolean(index, flag);
    }
    
    public void setByte(int index, byte b) throws SQLException{
        engine.setByte(index, b);
    }
    
    public void setBytes(int index, byte[] bytes) throws SQLException {
        engine.setBytes(index, bytes);
    }
    
    /**
     * Likewise the target of the Reader forms of setCharacterStream and setClob below, with the
     * same length handling.
     */
    public void setCharacterStream(int index, java.io.Reader reader, int length) throws SQLException{
        engine.setCharacterStream(index, reader, length);
    }
    
    public void setClob(int index, java.sql.Clob clob) throws SQLException {
        engine.setClob(index, clob);
    }
    
    public void setCommand(String command) throws SQLException{
        engine.setCommand(command);
    }
    
    /**
     * Because this method declares no SQLException, the engine's setConcurrency cannot declare one
     * either; the same holds for setDataSourceName, setPassword, setReadOnly,
     * setTransactionIsolation, setType, setTypeMap and setUsername, and for getters such as
     * getCommand, getUsername and size.
     */
    public void setConcurrency(int concurrency) {
        engine.setConcurrency(concurrency);
    }
    
    public void setDataSourceName(String name) {
        engine.setDataSourceName(name);
    }
    
    public void setDate(int index, java.sql.Date date) throws SQLException{
        engine.setDate(index, date);
    }
    
    public void setDate(int index, java.sql.Date date, java.util.Calendar cal) throws SQLException {
        engine.setDate(index, date, cal);
    }
    
    public void setDouble(int index, double d) throws SQLException{
        engine.setDouble(index, d);
    }
    
    public void setEscapeProcessing(boolean flag) throws SQLException{
        engine.setEscapeProcessing(flag);
    }
    
    public void setFetchDirection(int direction) throws SQLException{
        engine.setFetchDirection(direction);
    }
    
    public void setFetchSize(int size) throws SQLException{
        engine.setFetchSize(size);
    }
    
    public void setFloat(int index, float f) throws SQLException{
        engine.setFloat(index, f);
    }
    
    public void setInt(int index, int i) throws SQLException{
        engine.setInt(index, i);
    }
    
    /**
     * The keys array is handed to the engine as is; this class keeps no reference to it.
     */
    public void setKeyColumns(int[] keys) throws SQLException{
        engine.setKeyColumns(keys);
    }
    
    public void setLong(int index, long l)  throws SQLException{
        engine.setLong(index, l);
    }
    
    public void setMaxFieldSize(int max) throws SQLException{
        engine.setMaxFieldSize(max);
    }
    
    public void setMaxRows(int max) throws SQLException{
        engine.setMaxRows(max);
    }
    
    /**
     * A RowSetInternal method; it stores nothing in this class and gives the metadata object to
     * the engine.
     */
    public void setMetaData(javax.sql.RowSetMetaData metaData) throws SQLException{
        engine.setMetaData(metaData);
    }
    
    /**
     * The SQL type code is passed through unchanged; this class does not check it against
     * java.sql.Types.
     */
    public void setNull(int index, int sqlType) throws SQLException{
        engine.setNull(index, sqlType);
    }
    
    public void setNull(int index, int sqlType, String typeName) throws SQLException{
        engine.setNull(index, sqlType, typeName);
    }
    
    public void setObject(int index, Object obj) throws SQLException{
        engine.setObject(index, obj);
    }
    
    public void setObject(int index, Object obj, int targetSqlType) throws SQLException{
        engine.setObject(index, obj, targetSqlType);
    }
    
    public void setObject(int index, Object obj, int targetType, int scale) throws SQLException{
        engine.setObject(index, obj, targetType, scale);
    }
    
    public void setPassword(String password) {
        engine.setPassword(password);
    }
    
    public void setQueryTimeout(int timeout) throws SQLException{
        engine.setQueryTimeout(timeout);
    }
    
    public void setReadOnly(boolean flag) {
        engine.setReadOnly(flag);
    }
    
    public void setReader(RowSetReader reader) throws SQLException{
        engine.setReader(reader);
    }
    
    public void setRef(int index, java.sql.Ref ref) throws SQLException{
        engine.setRef(index, ref);
    }
    
    public void setShort(int index, short s) throws SQLException{
        engine.setShort(index, s);
    }
    
    public void setShowDeleted(boolean flag) throws SQLException {
        engine.setShowDeleted(flag);
    }
    
    public void setString(int index, String str) throws SQLException{
        engine.setString(index, str);
    }
    
    public void setTableName(String name) throws SQLException {
        engine.setTableName(name);
    }
    
    public void setTime(int index, java.sql.Time time) throws SQLException {
        engine.setTime(index, time);
    }
    
    public void setTime(int index, java.sql.Time time, java.util.Calendar c) throws SQLException{
        engine.setTime(index, time, c);
    }
    
    public void setTimestamp(int index, java.sql.Timestamp t) throws SQLException{
        engine.setTimestamp(index, t);
    }
    
    public void setTimestamp(int index, java.sql.Timestamp t, java.util.Calendar c) throws SQLException {
        engine.setTimestamp(index, t, c);
    }
    
    public void setTransactionIsolation(int level) {
        engine.setTransactionIsolation(level);
    }
    
    public void setType(int type) {
        engine.setType(type);
    }
    
    public void setTypeMap(java.util.Map map) {
        engine.setTypeMap(map);
    }
    
    public void setUnicodeStream(int index, java.io.InputStream in, int length) throws SQLException {
        engine.setUnicodeStream(index, in, length);
    }
    
    public void setUrl(String url) throws SQLException {
        engine.setUrl(url);
    }
    
    public void setUsername(String username) {
        engine.setUsername(username);
    }
    
    public void setWriter(RowSetWriter writer) throws SQLException{
        engine.setWriter(writer);
    }
    
    public int size(){
        return engine.size();
    }
    
    /**
     * Both collection views come from the engine; column is forwarded unchanged, so its base and
     * range are checked there if at all.
     */
    public Collection toCollection() throws SQLException{
        return engine.toCollection();
    }
    
    public Collection toCollection(int column) throws SQLException{
        return engine.toCollection(column);
    }
    
    /**
     * Declares no SQLException and throws the unchecked UnsupportedOperationException without
     * reaching the engine; the JDBC 4 ASCII updaters further down refuse with SQLException
     * instead, so the exception type depends on the overload.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) {
        throw new UnsupportedOperationException();
    }
    
    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Column updaters pass index or name and value through unchanged; the pending value lives in
     * the engine, where updateRow, insertRow and cancelRowUpdates act on it.
     */
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException{
        engine.updateBigDecimal(columnIndex, x);
    }
    
    public void updateBigDecimal(String columnName, java.math.BigDecimal x) throws SQLException{
        engine.updateBigDecimal(columnName, x);
    }
    
    /**
     * The int length goes through as given; the JDBC 4 binary and Blob stream updaters below reach
     * this same engine method with Integer.MAX_VALUE or a clamped long.
     */
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        engine.updateBinaryStream(columnIndex, x, length);
    }
    
    public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        engine.updateBinaryStream(columnName, x, length);
    }
    
    public void updateBoolean(int columnIndex, boolean b) throws SQLException{
        engine.updateBoolean(columnIndex, b);
    }
    
    public void updateBoolean(String columnName, boolean b) throws SQLException{
        engine.updateBoolean(columnName, b);
    }
    
    public void updateByte(int columnIndex, byte b) throws SQLException{
        engine.updateByte(columnIndex, b);
    }
    
    public void updateByte(String columnName, byte b) throws SQLException{
        engine.updateByte(columnName, b);
    }
    
    public void updateBytes(int columnIndex, byte[] bytes) throws SQLException{
        engine.updateBytes(columnIndex, bytes);
    }
    
    public void updateBytes(String columnName, byte[] bytes) throws SQLException{
        engine.updateBytes(columnName, bytes);
    }
    
    /**
     * Also the target of the Reader forms of updateCharacterStream and updateClob further down,
     * which pass Integer.MAX_VALUE or a clamped long as the length.
     */
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException{
        engine.updateCharacterStream(columnIndex, x, length);
    }
    
    public void updateCharacterStream(String columnName, java.io.Reader reader, int length) throws SQLException{
        engine.updateCharacterStream(columnName, reader, length);
    }
    
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException{
        engine.updateDate(columnIndex, x);
    }
    
    public void updateDate(String columnName, java.sql.Date x) throws SQLException{
        engine.updateDate(columnName, x);
    }
    
    public void updateDouble(int columnIndex, double x) throws SQLException{
        engine.updateDouble(columnIndex, x);
    }
    
    public void updateDouble(String columnName, double x) throws SQLException{
        engine.updateDouble(columnName, x);
    }
    
    public void updateFloat(int columnIndex, float x) throws SQLException{
        engine.updateFloat(columnIndex, x);
    }
    
    public void updateFloat(String columnName, float x) throws SQLException{
        engine.updateFloat(columnName, x);
    }
    
    public void updateInt(int columnIndex, int x) throws SQLException{
        engine.updateInt(columnIndex, x);
    }
    
    public void updateInt(String columnName, int x) throws SQLException{
        engine.updateInt(columnName, x);
    }
    
    public void updateLong(int columnIndex, long x) throws SQLException{
        engine.updateLong(columnIndex, x);
    }
    
    public void updateLong(String columnName, long x) throws SQLException{
        engine.updateLong(columnName, x);
    }
    
    public void updateNull(int columnIndex) throws SQLException{
        engine.updateNull(columnIndex);
    }
    
    public void updateNull(String columnName) throws SQLException{
        engine.updateNull(columnName);
    }
    
    public void updateObject(int columnIndex, Object x) throws SQLException{
        engine.updateObject(columnIndex, x);
    }
    
    /**
     * The scale is forwarded as given; the Array, Ref, Blob and Clob updaters below use the
     * two-argument form, so no scale travels with them.
     */
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException{
        engine.updateObject(columnIndex, x, scale);
    }
    
    public void updateObject(String columnName, Object x) throws SQLException{
        engine.updateObject(columnName, x);
    }
    
    public void updateObject(String columnName, Object x, int scale) throws SQLException{
        engine.updateObject(columnName, x, scale);
    }
    
    public void updateRow() throws SQLException{
        engine.updateRow();
    }
    
    public void updateShort(int columnIndex, short x) throws SQLException{
        engine.updateShort(columnIndex, x);
    }
    
    public void updateShort(String columnName, short x) throws SQLException{
        engine.updateShort(columnName, x);
    }
    
    public void updateString(int columnIndex, String x) throws SQLException{
        engine.updateString(columnIndex, x);
    }
    
    public void updateString(String columnName, String x) throws SQLException{
        engine.updateString(columnName, x);
    }
    
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException{
        engine.updateTime(columnIndex, x);
    }
    
    public void updateTime(String columnName, java.sql.Time x) throws SQLException{
        engine.updateTime(columnName, x);
    }
    
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException{
        engine.updateTimestamp(columnIndex, x);
    }
    
    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException{
        engine.updateTimestamp(columnName, x);
    }
    
    /**
     * Answered by the engine, which every getter here reads through, including the Class-typed
     * getObject overloads below, so wasNull after any of them asks the same engine.
     */
    public boolean wasNull() throws SQLException{
        return engine.wasNull();
    }
    
    // Unsupported JDBC 3/4 methods. Where the answer is plain it is given: the stream variants
    // without a length, or with a long one, forward to the engine's int-length methods, and the LOB,
    // Array and Ref updaters to updateObject. The rest throw, like the driver's connection.
    
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Checks only this object's own type, never the engine: RowSet.class, ResultSet.class and
        // RowSetInternal.class give true, while RowSetEngine.class or java.sql.Connection.class
        // give false; a null iface throws NullPointerException.
        return iface.isInstance(this);
    }
    
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Agrees with isWrapperFor: any iface it accepts yields this object itself, never the
        // engine or a connection, and any other iface gets the SQLException.
        if (!iface.isInstance(this))
            throw new SQLException("[JTurbo Driver]: unwrap() not supported");
        // The isInstance check above guarantees this cast succeeds; for example
        // unwrap(RowSet.class) returns this object typed as RowSet.
        return iface.cast(this);
    }
    
    public boolean isClosed() throws SQLException {
        // Returns false unconditionally without asking the engine, so the answer is the same
        // before and after close() or release().
        return false;
    }
    
    public int getHoldability() throws SQLException {
        // HOLD_CURSORS_OVER_COMMIT is the ResultSet constant inherited through RowSet; it is
        // returned on every call, independent of any connection or engine setting.
        return HOLD_CURSORS_OVER_COMMIT;
    }
    
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Reads through this class's getObject and then casts without converting: a column holding
        // an Integer requested as Long.class throws ClassCastException, while a null value casts
        // to null for any type.
        return type.cast(getObject(columnIndex));
    }
    
    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return type.cast(getObject(columnName));
    }
    
    /**
     * Array, Ref, Blob and Clob objects go to the engine's two-argument updateObject as plain
     * values, so no SQL type or length accompanies them.
     */
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        engine.updateObject(columnIndex, x);
    }
    
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        engine.updateObject(columnIndex, x);
    }
    
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        engine.updateObject(columnIndex, x);
    }
    
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        engine.updateObject(columnIndex, x);
    }
    
    public void updateArray(String columnName, java.sql.Array x) throws SQLException {
        engine.updateObject(columnName, x);
    }
    
    public void updateRef(String columnName, java.sql.Ref x) throws SQLException {
        engine.updateObject(columnName, x);
    }
    
    public void updateBlob(String columnName, java.sql.Blob x) throws SQLException {
        engine.updateObject(columnName, x);
    }
    
    public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
        engine.updateObject(columnName, x);
    }
    
    /**
     * With no length argument, Integer.MAX_VALUE, the largest int, is passed as the length, so the
     * engine gets no figure for the real stream size.
     */
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        engine.updateBinaryStream(columnIndex, x, Integer.MAX_VALUE);
    }
    
    /**
     * intLength clamps the long: a length of 500 passes as 500, one of 5000000000 as 2147483647,
     * and a negative length such as -1 passes through unchanged because Math.min keeps the smaller
     * value.
     */
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        engine.updateBinaryStream(columnIndex, x, intLength(length));
    }
    
    /**
     * A Blob supplied as a stream takes the binary-stream path rather than updateObject, so the
     * engine receives the stream itself, not a Blob object.
     */
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        engine.updateBinaryStream(columnIndex, x, Integer.MAX_VALUE);
    }
    
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        engine.updateBinaryStream(columnIndex, x, intLength(length));
    }
    
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        engine.updateCharacterStream(columnIndex, x, Integer.MAX_VALUE);
    }
    
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        engine.updateCharacterStream(columnIndex, x, intLength(length));
    }
    
    /**
     * A Clob supplied as a Reader takes the character-stream path, mirroring how updateBlob with a
     * stream takes the binary one.
     */
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
        engine.updateCharacterStream(columnIndex, x, Integer.MAX_VALUE);
    }
    
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        engine.updateCharacterStream(columnIndex, x, intLength(length));
    }
    
    /**
     * The column-name forms repeat the index forms above: no-length calls pass Integer.MAX_VALUE
     * and long lengths go through intLength, so all of them reach the same two engine methods.
     */
    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
        engine.updateBinaryStream(columnName, x, Integer.MAX_VALUE);
    }
    
    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
        engine.updateBinaryStream(columnName, x, intLength(length));
    }
    
    public void updateBlob(String columnName, InputStream x) throws SQLException {
        engine.updateBinaryStream(columnName, x, Integer.MAX_VALUE);
    }
    
    public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
        engine.updateBinaryStream(columnName, x, intLength(length));
    }
    
    public void updateCharacterStream(String columnName, java.io.Reader x) throws SQLException {
        engine.updateCharacterStream(columnName, x, Integer.MAX_VALUE);
    }
    
    public void updateCharacterStream(String columnName, java.io.Reader x, long length) throws SQLException {
        engine.updateCharacterStream(columnName, x, intLength(length));
    }
    
    public void updateClob(String columnName, java.io.Reader x) throws SQLException {
        engine.updateCharacterStream(columnName, x, Integer.MAX_VALUE);
    }
    
    public void updateClob(String columnName, java.io.Reader x, long length) throws SQLException {
        engine.updateCharacterStream(columnName, x, intLength(length));
    }
    
    /**
     * Parameter streams follow the same rule as the updaters: without a length, the engine's
     * int-length setter receives Integer.MAX_VALUE.
     */
    public void setAsciiStream(int index, InputStream x) throws SQLException {
        engine.setAsciiStream(index, x, Integer.MAX_VALUE);
    }
    
    public void setBinaryStream(int index, InputStream x) throws SQLException {
        engine.setBinaryStream(index, x, Integer.MAX_VALUE);
    }
    
    public void setCharacterStream(int index, java.io.Reader x) throws SQLException {
        engine.setCharacterStream(index, x, Integer.MAX_VALUE);
    }
    
    /**
     * A Blob parameter given as a stream is set as a binary stream, and a Clob given as a Reader
     * below as a character stream; the engine gets no Blob or Clob object from these.
     */
    public void setBlob(int index, InputStream x) throws SQLException {
        engine.setBinaryStream(index, x, Integer.MAX_VALUE);
    }
    
    public void setBlob(int index, InputStream x, long length) throws SQLException {
        engine.setBinaryStream(index, x, intLength(length));
    }
    
    public void setClob(int index, java.io.Reader x) throws SQLException {
        engine.setCharacterStream(index, x, Integer.MAX_VALUE);
    }
    
    public void setClob(int index, java.io.Reader x, long length) throws SQLException {
        engine.setCharacterStream(index, x, intLength(length));
    }
    
    /**
     * From here on, each method throws SQLException with a fixed message naming itself and never
     * touches the engine, so a refused call leaves cursor, row and parameter state as they were.
     */
    public java.net.URL getURL(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getURL() not supported");
    }
    
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRowId() not supported");
    }
    
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateRowId() not supported");
    }
    
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNString() not supported");
    }
    
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNString() not supported");
    }
    
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNClob() not supported");
    }
    
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getSQLXML() not supported");
    }
    
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateSQLXML() not supported");
    }
    
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNCharacterStream() not supported");
    }
    
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNCharacterStream() not supported");
    }
    
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNCharacterStream() not supported");
    }
    
    /**
     * No engine ASCII updater is called anywhere in this class, so unlike the binary and character
     * forms these have no int-length method to map onto.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateAsciiStream() not supported");
    }
    
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateAsciiStream() not supported");
    }
    
    public java.net.URL getURL(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getURL() not supported");
    }
    
    public java.sql.RowId getRowId(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRowId() not supported");
    }
    
    public void updateRowId(String columnName, java.sql.RowId x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateRowId() not supported");
    }
    
    public String getNString(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNString() not supported");
    }
    
    public void updateNString(String columnName, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNString() not supported");
    }
    
    public java.sql.NClob getNClob(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNClob() not supported");
    }
    
    public void updateNClob(String columnName, java.sql.NClob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public void updateNClob(String columnName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public void updateNClob(String columnName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNClob() not supported");
    }
    
    public java.sql.SQLXML getSQLXML(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getSQLXML() not supported");
    }
    
    public void updateSQLXML(String columnName, java.sql.SQLXML x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateSQLXML() not supported");
    }
    
    public java.io.Reader getNCharacterStream(String columnName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNCharacterStream() not supported");
    }
    
    public void updateNCharacterStream(String columnName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNCharacterStream() not supported");
    }
    
    public void updateNCharacterStream(String columnName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateNCharacterStream() not supported");
    }
    
    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateAsciiStream() not supported");
    }
    
    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: updateAsciiStream() not supported");
    }
    
    public void setURL(int index, java.net.URL x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setURL() not supported");
    }
    
    public void setRowId(int index, java.sql.RowId x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setRowId() not supported");
    }
    
    public void setNString(int index, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNString() not supported");
    }
    
    public void setNCharacterStream(int index, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }
    
    public void setNCharacterStream(int index, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }
    
    public void setNClob(int index, java.sql.NClob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setNClob(int index, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setNClob(int index, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setSQLXML(int index, java.sql.SQLXML x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setSQLXML() not supported");
    }
    
    /**
     * Every setter taking a parameterName throws SQLException, so parameters can only be set by
     * int index, the only form that reaches the engine.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNull() not supported");
    }
    
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNull() not supported");
    }
    
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBoolean() not supported");
    }
    
    public void setByte(String parameterName, byte x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setByte() not supported");
    }
    
    public void setShort(String parameterName, short x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setShort() not supported");
    }
    
    public void setInt(String parameterName, int x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setInt() not supported");
    }
    
    public void setLong(String parameterName, long x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setLong() not supported");
    }
    
    public void setFloat(String parameterName, float x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setFloat() not supported");
    }
    
    public void setDouble(String parameterName, double x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setDouble() not supported");
    }
    
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBigDecimal() not supported");
    }
    
    public void setString(String parameterName, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setString() not supported");
    }
    
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBytes() not supported");
    }
    
    public void setDate(String parameterName, java.sql.Date x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setDate() not supported");
    }
    
    public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setDate() not supported");
    }
    
    public void setTime(String parameterName, java.sql.Time x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTime() not supported");
    }
    
    public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTime() not supported");
    }
    
    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTimestamp() not supported");
    }
    
    public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTimestamp() not supported");
    }
    
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
    }
    
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
    }
    
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
    }
    
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
    }
    
    public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
    }
    
    public void setCharacterStream(String parameterName, java.io.Reader x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
    }
    
    public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }
    
    public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }
    
    public void setObject(String parameterName, Object x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }
    
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }
    
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }
    
    public void setClob(String parameterName, java.sql.Clob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }
    
    public void setClob(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }
    
    public void setClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }
    
    public void setBlob(String parameterName, java.sql.Blob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }
    
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }
    
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }
    
    public void setNClob(String parameterName, java.sql.NClob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setNClob(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setNClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }
    
    public void setNString(String parameterName, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNString() not supported");
    }
    
    public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setRowId() not supported");
    }
    
    public void setSQLXML(String parameterName, java.sql.SQLXML x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setSQLXML() not supported");
    }
    
    /**
     * A long stream length as the engine's int length; a longer stream is read up to Integer.MAX_VALUE.
     */
    private static int intLength(long length) {
        // Math.min caps only the high side, so values from Integer.MIN_VALUE up to
        // Integer.MAX_VALUE are returned unchanged and anything larger becomes Integer.MAX_VALUE;
        // for example 4294967296 gives 2147483647.
        return (int) Math.min(length, Integer.MAX_VALUE);
    }
}
