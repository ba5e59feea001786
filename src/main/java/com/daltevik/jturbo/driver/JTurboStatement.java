/*
 * Runs SQL for a JTurboConnection over a TDS session and reads back everything the server returns.
 * SQL text is rewritten by the connection's translateSql or nativeSQL when escapeProcessing is on,
 * encoded, and sent with tds.connection.sendQuery or as an RPC packet. processResponse, or
 * processResponses for CursorResultSets, then reads the reply token by token into the results
 * vector, updateCount and updateCounts, outputParams or the parameters, and the warning chains.
 * Callers walk the collected result sets with getResultSet, getMoreResults and getUpdateCount,
 * which share resultIndex. executeQuery opens a server cursor through openCursor when a cursor
 * name, a scrollable type or updatable concurrency is asked for. Most of the byte[] helpers below
 * build parameter encodings with a type byte at index 2 and little-endian lengths and values after
 * it.
 */
package com.daltevik.jturbo.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import com.daltevik.jturbo.packets.CursorInfoPacket;
import com.daltevik.jturbo.packets.DonePacket;
import com.daltevik.jturbo.packets.ErrorPacket;
import com.daltevik.jturbo.packets.MessagePacket;
import com.daltevik.jturbo.packets.PacketFlags;
import com.daltevik.jturbo.packets.ParamPacket;
import com.daltevik.jturbo.packets.ReturnStatusPacket;
import com.daltevik.jturbo.packets.StatusPacket;
import com.daltevik.jturbo.tds.PacketException;
import com.daltevik.jturbo.tds.SessionHolder;
import com.daltevik.jturbo.tds.TdsException;
import com.daltevik.jturbo.tds.TdsProtocolException;
import com.daltevik.jturbo.tds.TdsStream;

/** A statement is an object that is used for executing an SQL statement and obtaining the results produced by it.
 *
 */
public class JTurboStatement implements Statement {

    /**
     * Owning connection. The constructors register this statement in its statements vector and
     * close() unregisters it. It also supplies SQL translation, string encoding and the
     * unicodeStrings mode that every encoder below reads.
     */
    private JTurboConnection connection;
    /** Query timeout value in milliseconds for this Statement.  Value of 0 means operations can take an unbounded amount of time.
     */
    protected int queryTimeoutMs = 0;

    /** Tells the driver how many rows should be fetched from the database when more rows are needed by a ResultSet.  Applies only when using cursors.
     */
    protected int fetchSize = 100;

    /** The TDS object for this session.
     */
    protected SessionHolder tds;

    /** True if SQL client processing should be done on SQL sent to server
     */
    protected boolean escapeProcessing = true;
    /**
     * Row count from the last done or status token that carried one. It is -1 after a result set
     * has been completed and before any count arrives, since execute and sendQuery set it to -1
     * before sending. getUpdateCount hands a count out once and then resets it to -1.
     */
    protected int updateCount = 0;

    /** Maximum amount of data to return for a single data item.
     */
    private int maxFieldSize = 0;

    /** Maximum number of rows to return per query.
     */
    private int maxRows = 0;

    /** Name of the cursor to use.
     */
    String cursorName;

    /** Scroll type for the current select request.
     */
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /** Concurrency type for the current select request.
     */
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    /**
     * Text of the last table-name token. Each such token read by processResponse or
     * processResponses overwrites it.
     */
    String tableName;
    CursorInfoPacket pendingPacket;

    /** Holds the current location in the parameter array
     */
    int parameterIndex = 0;
    boolean keepOpen = true;

    /** Result sets produced by the last statement submitted to the server.
     */
    Vector results;

    /** Set when a cursor is opened; tells processResponse to collect returned values in outputParams.
     */
    boolean pending = false;

    /** Values returned by the server while a cursor is opened.
     */
    Vector outputParams;
    /**
     * The statement's own warning chain, dropped by clearWarnings. processResponse builds a
     * separate copy of each warning for the connection's chain. processResponses links the two
     * chains, so there they share objects.
     */
    SQLWarning warnings;
    /**
     * Parameters of a prepared or callable statement, empty for a plain one. processResponse fills
     * the output ones in order, using parameterIndex as the position. It writes a return status
     * into element 0 when that element is marked isReturnStatus.
     */
    Parameter[] parameters = new Parameter[0];
    /**
     * Set when a done token reports a cancel. processResponse clears it and throws SQL state HY008
     * once the reply has been read.
     */
    boolean cancelled = false;
    /**
     * Index into results of the set that getResultSet returns. getMoreResults advances it.
     * closeResults, clearResults and each completed result set put it back to 0.
     */
    int resultIndex = 0;
    /**
     * Counts from the last processResponse call, in arrival order, or null when no token carried
     * one. executeBatch copies it into the array it returns.
     */
    Vector updateCounts;

    /** Statements added by addBatch.
     */
    Vector batchStatements;

    /** If true then cursors will be used to deliver the ResultSet
     */
    public boolean useServerCursor = false;

    String cursorLabel = "";
    String readOnlyMode = "READ ONLY";
    String staticMode = "STATIC";
    CursorInfoPacket lastPacket = null;
    /**
     * Passed to each CursorResultSet that processResponses creates.
     */
    ParamBuffer paramBuffer = new ParamBuffer();
    boolean readyFlag = true;
    /**
     * Set by processResponses when column metadata, column names or a row arrive. Nothing in this
     * class clears it.
     */
    boolean hasResults = false;
    /**
     * These six arrays are built once and shared by every statement. Each encoder that returns one
     * hands out the same array, so any write into it by a caller would show in every later use.
     */
    static final byte[] nullBytes;
    static final byte[] outputIntHeader;
    static final byte[] nullStream;
    static final byte[] varCharHeader;
    static final byte[] datetimeHeader;
    static final byte[] binaryHeader;

    static {
        // Each array is all zero except the bytes set below. nullBytes and nullStream end up with
        // identical content, and outputIntHeader differs from them only in byte 1. varCharHeader
        // and binaryHeader set only the type byte and leave their length bytes zero.
        byte[] buf = new byte[5];
        //prefix
        buf[2] = (byte) 38;
        buf[3] = (byte) 4;
        nullBytes = buf;

        buf = new byte[5];
        buf[1] = (byte) 1;
        buf[2] = (byte) 38;
        buf[3] = (byte) 4;
        outputIntHeader = buf;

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
        binaryHeader = buf;
    }

    /** Update counts of the last batch run by the cursor path (processResponses), one per done token. */
    protected int[] updateCountArray;

    /** Read by the connection and the result set, whose normal path runs while it is 0. It stays 0. */
    static int dummyFlag = 0;

    /** Result of the last execute of a prepared statement (JTurboPreparedStatement). */
    boolean executeResult;

    /** Set by close(); isClosed() reports it. */
    boolean closed = false;

    /**
     * Keeps the given SessionHolder for all sends and reads. parameters stays an empty array, so
     * processResponse finds no output parameters to fill.
     */
    public JTurboStatement(JTurboConnection connection, SessionHolder tds) throws SQLException {
        this.tds = tds;
        this.connection = connection;
        // the connection closes the statements it has made
        connection.statements.addElement(this);
    }

    /**
     * Keeps the given array itself, not a copy. Returned values from the server are therefore
     * written into the caller's Parameter objects.
     */
    public JTurboStatement(JTurboConnection connection, SessionHolder tds, Parameter[] params) throws SQLException {
        this.tds = tds;
        this.connection = connection;
        connection.statements.addElement(this);

        parameters = params;
    }

    /**
     * Statements are only queued as text; executeBatch joins and sends them. Adding the same
     * string twice runs it twice. The vector is created on first use, so clearBatch and
     * executeBatch both allow it to be null.
     */
    public synchronized void addBatch(String sql) {
        if (batchStatements == null) {
            batchStatements = new Vector();
        }
        batchStatements.addElement(sql);
    }

    /** Immediately cancels the current query.
     */
    public void cancel()
                throws SQLException {
        // The cancel goes through tds.connection. When a later done token reports it,
        // processResponse throws HY008. Both failure types are turned into an SQLException that
        // keeps only the message.
        try {
            tds.connection.cancel();
        } catch (TdsException e) {
            throw new SQLException(e.getMessage());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public void clearBatch() {
        if (batchStatements != null) {
            batchStatements.removeAllElements();
        }
    }

    public void clearWarnings()
                throws SQLException {
        warnings = null;
    }

    /** Releases the result sets of this statement and marks the session as no longer active.
     * @throws SQLException
     */
    public void close()
                throws SQLException {
        // Result sets are closed before the session is marked inactive and the statement is
        // unregistered. parameterIndex returns to 0, so returned values fill the parameters from
        // the first one again if the statement is used after this.
        closeResults();
        parameterIndex = 0;
        tds.active = false;
        closed = true;
        try {
            connection.unregisterStatement(this);
        } catch (PacketException e) {
            // closed before: the connection holds it no more
        }
    }

    /** Closes and discards the result sets and returned values of the last execution.
     */
    protected void closeResults()
                         throws SQLException {
        // results stays null until the first execution, so there is nothing to close yet.
        if (results == null) {
            return;
        }
        resultIndex = 0;
        // Every result set is closed before the vectors are emptied. outputParams is cleared only
        // when results held at least one set; otherwise its returned values remain.
        for(int i = 0; i < results.size(); i++) {
            ((ResultSet)results.elementAt(i)).close();
        }
        if (results.size() > 0) {
            results.removeAllElements();
            outputParams.removeAllElements();
        }
    }

    /**
     * Unlike closeResults, this empties the vectors without closing the result sets in them. A
     * null field is replaced by a throwaway vector, so the field itself stays null.
     */
    protected void clearResults() throws SQLException {
        resultIndex = 0;
        Vector resultSets = results == null ? new Vector() : results;
        Vector returnValues = outputParams == null ? new Vector() : outputParams;
        if (resultSets.size() > 0) {
            resultSets.removeAllElements();
            returnValues.removeAllElements();
        }
    }

    /** Execute the commit command on the server
     * @throws SQLException
     */
    public void commit()
                throws SQLException, IOException, TdsProtocolException, TdsException {
        // The statement is guarded by @@TRANCOUNT, so it does nothing when no transaction is open.
        // executeQuery reads the whole reply.
        executeQuery("IF @@TRANCOUNT > 0 COMMIT TRAN ");
    }

    /** Execute an SQL command.
     * @param sql always one SQL command.
     * @return true if result is ResultSet (rows returned) or false if result is update count or nothing.
     * @throws SQLException on error.
     */
    public boolean execute(String sql)
                throws SQLException {
        // tds.active is set before anything is sent and stays true until close(). The previous
        // results are closed first, so the vectors and resultIndex start empty for this command.
        tds.active = true;
        closeResults();
        updateCount = -1;
        // The third argument to translateSql is false here. executeQuery instead passes true for
        // forward-only, read-only statements without a cursor name.
        if (this.escapeProcessing) {
            sql = this.connection.translateSql(sql, this, false);
            sql = stripCallFlag(sql);
        }
        sendQuery(sql);

        // getResultSet may call processResponse again when no result set was collected. An
        // update-only command leaves its count in updateCount and gives false here.
        return this.getResultSet() != null;
    }

    /** Drops the flag digit that translateSql writes before a {call} escape, which only prepared statements read. */
    static String stripCallFlag(String sql) {
        // Only a leading 0 or 1 followed directly by " execute " is dropped. For example, "1
        // execute sp_x" becomes " execute sp_x", keeping its leading space. Any other text is
        // returned unchanged.
        return sql.startsWith("0 execute ") || sql.startsWith("1 execute ") ? sql.substring(1) : sql;
    }

    /**
     * Joins every queued statement with a trailing semicolon, so "A" and "B" become "A;B;". The
     * batch is sent in one request, and one count is returned per done or status token that
     * carried a count.
     */
    public synchronized int[] executeBatch()
                            throws SQLException {
        String sql = "";

        // An empty batch sends nothing and has no counts.
        if ((batchStatements == null) || (batchStatements.size() == 0)) {
            return new int[0];
        }
        if (batchStatements.size() > 0) {
            for(int i = 0; i < batchStatements.size(); i++) {
                sql += batchStatements.elementAt(i) + ";";
            }
        }
        // The queue is emptied before sending, so a failed batch is gone and a second executeBatch
        // call sends nothing.
        clearBatch();
        Exception tdsExcept = null;

        tds.active = true;
        closeResults();
        updateCount = 0;
        int[] counts = null;
        BatchUpdateException batchExcep = null;

        // Any failure is held back so that the counts collected before it can still be copied out
        // and attached to the BatchUpdateException.
        try {
            if (escapeProcessing) {
                // Batch text goes through nativeSQL rather than translateSql, so stripCallFlag is
                // not applied to it.
                sql = connection.nativeSQL(sql);
            }
            tds.connection.sendQuery(this.connection.encodeString(sql), this, queryTimeoutMs);
            // pending is passed as false, so values returned by the server go to the parameters
            // rather than to outputParams.
            processResponse(null, false, false);
        } catch (Exception e) {
            tdsExcept = e;
        } finally {
            // counts stays null when no token carried a count, and that null is returned or placed
            // in the exception as it is.
            if ((updateCounts != null) && (updateCounts.size() > 0)) {
                counts = new int[updateCounts.size()];
                for(int i = 0; i < updateCounts.size(); i++) {
                    counts[i] = ((Integer)updateCounts.elementAt(i)).intValue();
                }
            }
        }
        if (tdsExcept != null) {
            // A server error keeps its message, SQL state and vendor code in the
            // BatchUpdateException. Any other exception keeps only its toString text.
            if (tdsExcept instanceof SQLException) {
                SQLException parent = (SQLException)tdsExcept;

                batchExcep = new BatchUpdateException(parent.getMessage(), parent.getSQLState(), parent.getErrorCode(), counts);
                SQLException next = parent.getNextException();

                if (next != null) {
                    // the rest of the chain stays linked behind the first chained exception
                    batchExcep.setNextException(next);
                }
            } else {
                batchExcep = new BatchUpdateException(tdsExcept.toString(), counts);
            }
            throw batchExcep;
        }
        return counts;
    }

    /** Common method to send a query to the database and begin processing results
     * @param sql query to send
     * @throws SQLException on error.
     */
    protected void sendQuery(String sql)
                      throws SQLException {
        // Logging failures are swallowed so that they cannot stop the query from being sent.
        try {
            if (DriverManager.getLogStream() != null) {
                DriverManager.println(sql);
            }
        } catch (Exception e) {}
        try {
            // The send and the whole reply read run under the connection's lock, so two statements
            // on one connection cannot interleave their requests and replies on the shared socket.
            synchronized (connection) {
                // The socket read timeout is changed only when it differs from this statement's
                // queryTimeoutMs; 0 makes reads wait without limit. The value stays on the socket
                // until a statement with a different timeout changes it.
                if ((tds.connection.socket != null) && (tds.connection.socket.getSoTimeout() != queryTimeoutMs)) {
                    tds.connection.socket.setSoTimeout(queryTimeoutMs);
                }
				this.updateCount = -1;

                tds.connection.sendQuery(this.connection.encodeString(sql), this, this.queryTimeoutMs);
                // processResponse reads the reply to its end. When it returns, results,
                // updateCount and warnings describe the finished command.
                processResponse(null, pending, false);
            }
        } catch (SQLException e) {
            // SQLExceptions pass through unchanged. The next handlers turn I/O failures into SQL
            // state 08S01, and every other exception into one that keeps only its toString text.
            throw e;
        } catch (IOException e) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Sends sql as one batch and reads the reply with processResponses, which collects
     * CursorResultSets. No JDBC entry point calls it; the statements run through sendQuery.
     */
    protected void executeCursorSql(String sql) throws SQLException {
        // The session, timeout and pending flag are read into locals once, so the values used are
        // those at the time of the call.
        SessionHolder tdsSession = this.tds;
        int queryTimeout = this.queryTimeoutMs;
        boolean cursorOpened = this.pending;

        try {
            if (DriverManager.getLogStream() != null) {
                DriverManager.println(sql);
            }
        }
        catch (Exception ignored) {
        }

        try {
            synchronized (connection) {
                if (tdsSession.connection.socket != null) {
                    if (tdsSession.connection.socket.getSoTimeout() != queryTimeout) {
                        tdsSession.connection.socket.setSoTimeout(queryTimeout);
                    }
                }
                // Unlike sendQuery, escapes are resolved here with nativeSQL, and the text is
                // encoded with toWireBytes rather than encodeString.
                if (escapeProcessing) {
                    sql = connection.nativeSQL(sql);
                }
                tdsSession.connection.sendQuery(connection.toWireBytes(sql), this, queryTimeout);

                processResponses(null, cursorOpened);
            }
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }

    /**
     * Use this only on statements that return a single ResultSet.
     * @param sql always a select
     * @return The result set
     * @throws SQLException
     */
    public ResultSet executeQuery(String sql)
                          throws SQLException {
        // Fresh vectors replace results and outputParams. Whatever the previous execution left in
        // them is no longer reachable from this statement.
        results = new Vector();
        outputParams = new Vector();
        if (this.escapeProcessing) {
            sql = this.connection.translateSql(sql, this, (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            && (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
            && (cursorName == null));
            sql = stripCallFlag(sql);
        }
        // With useServerCursor set, concurrency is forced to CONCUR_UPDATABLE, so the request
        // always reaches openCursor below. That change stays in resultSetConcurrency for later
        // calls.
        if (useServerCursor) {
            if (cursorName == null) {
                // The generated name is 'J', then the hex of the current millisecond time, then
                // the hex of a new object's hash code.
                StringBuffer sb = new StringBuffer();

                sb.append('J');
                sb.append(Long.toHexString(System.currentTimeMillis()));
                sb.append(Integer.toHexString(new Object().hashCode()));
                cursorName = sb.toString();
            }
            resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
        }
        // Only forward-only, read-only queries without a cursor name are sent as plain text and
        // read completely. Every other combination opens a server cursor through openCursor.
        if ((resultSetType == ResultSet.TYPE_FORWARD_ONLY) && (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)) {
            if (cursorName != null) {
                return openCursor(connection.encodeString(sql));
            }
            sendQuery(sql);
            return getResultSet();
        }
        return openCursor(connection.encodeString(sql));
    }

    /** Send the sql statement to the database to open the cursor.  This method sets the output parameters of the cursor storedproc to variables so that the handle of the cursor can be returned.
     */
    JTurboResultSet openCursor(byte[] sql)
                        throws SQLException {
        // pending makes processResponse put returned values and return statuses into outputParams
        // instead of the parameters. Nothing in this class sets it back to false, so it stays true
        // for later calls on this statement.
        pending = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);

        try {
            // The request body is built in this order: 13, which is the character count of
            // "sp_cursoropen", then the name and two zero bytes. The parameters follow:
            // nullParameter's placeholder, the statement text, the scroll option, the concurrency
            // option and another placeholder.
            out.write(13);
            if (connection.unicodeStrings) {
                out.write(0);
            }
            out.write(connection.encodeString("sp_cursoropen"));
            out.write(0);
            out.write(0);
            out.write(nullParameter());
            out.write(encodeBytes(sql));
            // The JDBC scroll type is mapped to the value sent in the request. 1006 is not one of
            // the ResultSet type constants, yet it is accepted here too. An unknown type throws
            // before anything is sent. Each value goes through encodeOutputInt, so
            // TYPE_SCROLL_INSENSITIVE is sent as 08 00 00 00.
            switch (resultSetType) {
                case ResultSet.TYPE_FORWARD_ONLY:
                    out.write(encodeOutputInt(4));
                break;
                case ResultSet.TYPE_SCROLL_INSENSITIVE:
                    out.write(encodeOutputInt(8));
                break;
                case ResultSet.TYPE_SCROLL_SENSITIVE:
                    out.write(encodeOutputInt(1));
                break;
                case 1006:
                    out.write(encodeOutputInt(2));
                break;
                default:
                    throw new SQLException("Not a valid Scroll Type: " + resultSetType);
            }
            switch (resultSetConcurrency) {
                case ResultSet.CONCUR_READ_ONLY:
                    out.write(encodeOutputInt(1));
                break;
                case ResultSet.CONCUR_UPDATABLE:
                    out.write(encodeOutputInt(4));
                break;
                case 1009:
                    out.write(encodeOutputInt(2));
                break;
                case 1010:
                    out.write(encodeOutputInt(8));
                break;
                default:
                    throw new SQLException("Not a valid Concurrency Type: " + resultSetConcurrency);
            }
            out.write(nullParameter());
            byte[] buf = out.toByteArray();

            // The reply must bring at least one result set and two returned values. The next lines
            // cast getResultSet() and read element 1 of outputParams without checking either.
            synchronized (connection) {
                tds.connection.sendPacket(TdsStream.PACKET_TYPE_RPC, buf, 0, buf.length );
                processResponse(null, pending, false);
            }
            JTurboResultSet resultSet = (JTurboResultSet)getResultSet();

            // Element 1 of outputParams becomes the cursor id. The order in which processResponse
            // appends returned values and return statuses therefore decides which value is taken.
            resultSet.cursorId = ((Number)outputParams.elementAt(1)).intValue();
            resultSet.fetchSize = fetchSize;

            // Now set the cursor name on the opened cursor for positional updates
            if (cursorName != null) {
                // A named cursor needs one more request, sp_cursoroption with option 2 and the
                // encoded name, which is sent through the result set.
                ByteArrayOutputStream b = resultSet.beginRequest("sp_cursoroption", 2);

                b.write(encodeInt(2));
                b.write(encodeString(cursorName));
                resultSet.sendRequest(b);
                resultSet.cursorName = cursorName;
            }
            return resultSet;
        } catch (SQLException e) {
            throw e;
        } catch (IOException e) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /** Send the sql statement to the database to open the cursor.  This method sets the output parameters of the cursor storedproc to variables so that the handle of the cursor can be returned.
     */
    JTurboResultSet openServerCursor(String sql)
                              throws SQLException {
        // Text variant of openCursor. It builds a batch that declares two variables, runs
        // sp_cursoropen with the quote-escaped SQL and selects the variables. The cursor id is
        // then taken from the second result set of the reply.
        pending = true;

        int rsType = ResultSet.TYPE_FORWARD_ONLY,
            rsConcur = ResultSet.CONCUR_READ_ONLY;

        
		try {
            if (DriverManager.getLogStream() != null) {
                DriverManager.println("rsType = " + resultSetType + " , rsConcur = " + resultSetConcurrency);
            }
            DriverManager.println(sql);
        } catch (Exception e) {}

        String sqlString = escapeQuotes(sql);

        // Uses the same option values as the switches in openCursor; the two mappings must change
        // together.
        switch (resultSetType) {
            case ResultSet.TYPE_FORWARD_ONLY:
                rsType = 4;
            break;
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                rsType = 8;
            break;
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                rsType = 1;
            break;
            case 1006:
                rsType = 2;
            break;
            default:
                throw new SQLException("Not a valid Scroll Type: " + resultSetType);
        }
        switch (resultSetConcurrency) {
            case ResultSet.CONCUR_READ_ONLY:
                rsConcur = 1;
            break;
            case ResultSet.CONCUR_UPDATABLE:
                rsConcur = 4;
            break;
            case 1009:
                rsConcur = 2;
            break;
            case 1010:
                rsConcur = 8;
            break;
            default:
                throw new SQLException("Not a valid Concurrency Type: " + resultSetConcurrency);
        }
        try {
            synchronized (connection) {
                // For TYPE_FORWARD_ONLY with CONCUR_READ_ONLY, the exec line ends in "', 4,1, @p2
                // output", followed by the final select line.
                StringBuffer sb = new StringBuffer();

                sb.append("declare @p1 int \n");
                sb.append(" declare @p2 int \n");
                sb.append(" exec sp_cursoropen @P1 output, N'");
                sb.append(sqlString);
                sb.append("', ");
                sb.append(rsType);
                sb.append(",");
                sb.append(rsConcur);
                sb.append(",");
                sb.append(" @p2 output \n");
                sb.append("select @p1, @p2");
                try {
                    if (DriverManager.getLogStream() != null) {
                        DriverManager.println(sb.toString());
                    }
                } catch (Exception e) {}
                tds.connection.sendQuery(this.connection.encodeString(sb.toString()), this, queryTimeoutMs);
                processResponse(null, pending, false);
            }
            // The first result set belongs to the cursor itself. getMoreResults moves resultIndex
            // to the one-row result of the final select. Its first column is read as the cursor
            // id, and then that helper set is closed.
            JTurboResultSet resultSet = (JTurboResultSet)this.getResultSet();

            getMoreResults();
            JTurboResultSet tempResultSet = (JTurboResultSet)this.getResultSet();

            tempResultSet.next();
            resultSet.cursorId = tempResultSet.getInt(1);
            tempResultSet.close();
            resultSet.fetchSize = this.fetchSize;

            // Now set the cursor name on the opened cursor for positional updates
            if (cursorName != null) {
                // The option request is sent as text here, with the name quote-escaped. For
                // example, cursor 7 named a'b gives sp_cursoroption 7, 2, N'a''b'.
                synchronized(connection){
					StringBuffer sb = new StringBuffer();
					
					sb.append("sp_cursoroption ");
					sb.append(resultSet.cursorId);
					sb.append(", ");
					sb.append(2);
					sb.append(", N'");
					sb.append(escapeQuotes(cursorName));
					sb.append("'");

					try{
						if ( DriverManager.getLogStream() != null ) 
							DriverManager.println(sb.toString());
					}catch(Exception e){}

					tds.connection.sendQuery(this.connection.encodeString(sb.toString()), this, queryTimeoutMs);
					processResponse(null, pending, false);
			    }
				resultSet.cursorName = cursorName;
            }
            return resultSet;
        } catch (SQLException e) {
            throw e;
        } catch (IOException e) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    void sendStream(ByteArrayOutputStream b)
                          throws SQLException {
        // Sends the buffer as one RPC packet and reads no reply; reading it is left to the caller.
        byte[] buf = b.toByteArray();

        try {
            tds.connection.sendPacket(TdsStream.PACKET_TYPE_RPC, buf, 0, buf.length);
        } catch (IOException e) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    void sendPacket(ByteArrayOutputStream packetData) throws SQLException {
        // Same send as sendStream, but I/O failures are not given SQL state 08S01; every failure
        // keeps only its toString text.
        byte[] b = packetData.toByteArray();
        try {
            tds.connection.sendPacket(TdsStream.PACKET_TYPE_RPC, b, 0, b.length);
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }

    void sendBytes(byte[] buf)
                throws SQLException {
        // Sends an already built byte array as one RPC packet, with the same error mapping as
        // sendStream, and reads no reply.
        try {
            tds.connection.sendPacket(TdsStream.PACKET_TYPE_RPC, buf, 0, buf.length);
        } catch (IOException e) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Executes an SQL command and returns its update count.
     * @param sql the command to execute
     * @return The update count
     * @throws SQLException
     */
    public int executeUpdate(String sql)
                      throws SQLException {
        // Returns updateCount directly rather than through getUpdateCount, so the stored count is
        // not reset. The result is -1 when the reply ended on a result set or carried no count.
        this.execute(sql);
        return updateCount;
    }

    /**
     * An explicitly closed statement still reaches this later, so close() runs a second time. Its
     * PacketException from unregisterStatement is swallowed there.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public Connection getConnection()
                             throws SQLException {
        return connection;
    }

    /**
     * The direction is not stored, and setFetchDirection ignores its argument, so this always
     * reports FETCH_UNKNOWN.
     */
    public int getFetchDirection() {
        return ResultSet.FETCH_UNKNOWN;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getMaxFieldSize()
                        throws SQLException {
        return maxFieldSize;
    }

    public int getMaxRows()
                   throws SQLException {
        return this.maxRows;
    }

    /**
     * Metadata comes from the result set at resultIndex. results must already be non-null, which
     * means the statement must have been executed.
     */
    public ResultSetMetaData getMetaData()
                              throws SQLException {
            if (results.size() > 0) {
                return ((JTurboResultSet)results.elementAt(resultIndex)).getMetaData();
            }
        return null;
    }

    /**
     * Moves resultIndex past the current set and reports whether another collected set follows. It
     * reads nothing more from the server and does not close the set it leaves. With two sets and
     * resultIndex 0 it returns true; the next call returns false.
     */
    public boolean getMoreResults()
                           throws SQLException {
        JTurboResultSet rs;

        if ((results != null) && (results.size() > resultIndex)) {
            rs = (JTurboResultSet)results.elementAt(resultIndex);
            resultIndex++;
            return results.size() > resultIndex;
        }
        return false;
    }

    /**
     * The value is stored in milliseconds, so this division truncates; setQueryTimeout always
     * stores whole seconds times 1000.
     */
    public int getQueryTimeout()
                        throws SQLException {
        return this.queryTimeoutMs / 1000;
    }

    /**
     * When results already holds sets, the one at resultIndex is returned. Only an empty results
     * makes it read the reply with processResponse before looking again. With sets present but
     * resultIndex past the end, it returns null without reading.
     */
    public synchronized ResultSet getResultSet()
                                 throws SQLException {
        if (results == null) {
            return null;
        }
		int len = results.size();

        if (len > 0) {
            if (len > resultIndex) {
                return (JTurboResultSet)results.elementAt(resultIndex);
            }
        } else {
            processResponse(null, pending, false);
			
			int newLen = results.size();

            if ((newLen > 0) && (newLen > resultIndex)) {
                return ((JTurboResultSet)results.elementAt(resultIndex));
            }
        }
        return null;
    }

    public int getResultSetConcurrency() {
        return resultSetConcurrency;
    }

    public int getResultSetType() {
        return this.resultSetType;
    }

    /**
     * Reads 4 bytes little-endian starting at offset. For example, 01 02 00 00 gives 513.
     */
    public int readInt(byte[] b,
                       int offset)
                throws TdsException, IOException {
        // offset is advanced only in this local copy. A caller reading several values must add 4
        // to its own offset.
        int ch1 = (b[offset++] & 0xff);
        int ch2 = (b[offset++] & 0xff) << 8;
        int ch3 = (b[offset++] & 0xff) << 16;
        int ch4 = (b[offset++] & 0xff) << 24;

        return ch4 | ch3 | ch2 | ch1;
    }

    public long readLong(byte[] b)
                  throws TdsException, IOException {
        // Always reads the first eight bytes, low byte first. Each byte is masked before widening,
        // so a negative byte cannot set high bits. For example, FF 00 00 00 00 00 00 00 gives 255.
        return (((long)b[0] & 0xff)
               | ((long)b[1] & 0xff) << 8
               | ((long)b[2] & 0xff) << 16
               | ((long)b[3] & 0xff) << 24
               | ((long)b[4] & 0xff) << 32
               | ((long)b[5] & 0xff) << 40
               | ((long)b[6] & 0xff) << 48
               | ((long)b[7] & 0xff) << 56);
    }

    public int readShort(byte[] b,
                         int offset)
                  throws TdsException, IOException {
        // Two bytes, low byte first, read as unsigned, so the result lies in 0..65535. For
        // example, FF FF gives 65535, not -1.
        int ch1 = b[offset++] & 0xff;
        int ch2 = (b[offset++] & 0xff) << 8;

        return ch1 | ch2;
    }

    /**
     * A count is handed out only once. A non-negative value is reset to -1 before it is returned,
     * so a second call without new results gives -1.
     */
    public int getUpdateCount()
                       throws SQLException {
        if (updateCount >= 0) {
            int i = updateCount;

            updateCount = -1;
            return i;
        }
        return updateCount;
    }

    public SQLWarning getWarnings()
                           throws SQLException {
        return warnings;
    }

    /**
     * Guarded like commit, so nothing is rolled back when no transaction is open. It also goes
     * through executeQuery.
     */
    public void rollback()
                  throws SQLException, IOException, TdsProtocolException, TdsException {
        executeQuery("IF @@TRANCOUNT > 0 ROLLBACK TRAN ");
    }

    public void setCursorName(String cursorName)
                       throws SQLException {
        this.cursorName = cursorName;
    }

    public void setEscapeProcessing(boolean enable)
                             throws SQLException {
        escapeProcessing = enable;
    }

    public void setFetchDirection(int direction) {
    }

    public void setFetchSize(int rows) {
        this.fetchSize = rows;
    }

    /**
     * The limit is applied on the server by running SET TEXTSIZE through execute. That call also
     * closes this statement's current results.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        maxFieldSize = max;
        execute("SET TEXTSIZE " + maxFieldSize);
    }

    /**
     * Negative values are rejected before anything is sent; 0 is sent as set rowcount 0. The
     * command runs through executeUpdate, so it replaces the statement's current results.
     */
    public void setMaxRows(int max)
                throws SQLException {
        if (max < 0) {
            throw new SQLException("Negative row count");
        }
        maxRows = max;
        this.executeUpdate("set rowcount " + maxRows);
    }

    public void setQueryTimeout(int seconds)
                         throws SQLException {
        // Seconds are stored as milliseconds for the socket timeout. seconds * 1000 is computed in
        // int, so inputs above 2147483 wrap around.
        this.queryTimeoutMs = seconds * 1000;
    }

    /**
     * Reads packets and discards them, errors included, until a done packet reports that no more
     * results follow. Nothing read here is thrown or stored.
     */
    private void drainResponses() throws SQLException, java.io.IOException, TdsProtocolException, TdsException {
        SessionHolder tdsSession = this.tds;
        boolean done = false;
        PacketFlags responsePacket;
        do {
            responsePacket = tdsSession.connection.readPacket();

            // if this is the last done, no more responses
            done = (responsePacket instanceof DonePacket) && (!((DonePacket) responsePacket).isMoreResults());
        } while (!done);
    }

    /**
     * Doubles each single quote so that the text can be placed inside a quoted SQL literal; "it's"
     * becomes "it''s". String.valueOf turns a null argument into the text "null". Text without
     * quotes is returned as the same string.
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

    /** Reads the tokens of the server's response into result sets, update counts, returned values and the warning chain until the response ends.
     * Errors are chained and thrown once the response has been read.
     * @param pending True if returned values are collected in outputParams instead of the parameters
     */
    protected void processResponse(JTurboResultSet resultSet,
                                   boolean pending,
                                   boolean expectAck)
                            throws SQLException {
        SQLException exception = null;

        // updateCounts is reset on each call, so executeBatch sees only the counts of the reply it
        // sent.
        updateCounts = null;
        if (results == null) {
            results = new Vector();
        }
        if (outputParams == null) {
            outputParams = new Vector();
        }
        // result sets opened by the most recent compute format token
        Vector computeResultSets = null;

        try {
            while (true) {
                // The loop ends only when no input is buffered and the last packet of the message
                // has been read, so one call takes in the whole reply.
                if (tds.connection.input.isAtEnd() && tds.connection.input.endOfMessage) {
                    break;
                }
                // The token is only peeked here. Each case below decides how its bytes are
                // consumed.
                int type = tds.connection.peekToken();

                switch(type) {
                    case -127: // 0x81
                        // Column metadata and column names fill the same pending result set,
                        // creating it on first use. That set joins results only when a done or
                        // status token ends it.
                        if (resultSet == null) {
                            resultSet = new JTurboResultSet(tds, this, connection, null, null);
                        }
                        tds.connection.readColumnMetaData(resultSet);
                    break;
                    case -120: // 0x88
                        {
                            JTurboResultSet rs = new JTurboResultSet(tds, this, connection, null, null);

                            tds.connection.readComputeMetaData(rs);
                            // A new compute format replaces computeResultSets. Later compute rows can no
                            // longer reach result sets from earlier format tokens.
                            computeResultSets = new Vector();
                            computeResultSets.addElement(rs);
                            results.addElement(rs);
                        }
                    break;
                    case -96: // 0xA0
                        if (resultSet == null) {
                            resultSet = new JTurboResultSet(tds, this, connection, null, null);
                        }
                        tds.connection.readColumnNames(resultSet);
                    break;
                    case -95: // 0xA1
                        continue;
                    // The token byte is consumed first and readTableName reads the rest. Only the
                    // last name read is kept.
                    case -92: // 0xA4
                        tds.connection.input.readByte();
                        tableName = tds.connection.readTableName().getText();
                    break;
                    case -91: // 0xA5
                        tds.connection.readPacket();
                    break;
                    // Skipped entirely: after the token byte, a two-byte length is read and that
                    // many bytes are skipped.
                    case -89: // 0xA7
                        {
                            tds.connection.input.readByte();
                            tds.connection.input.skipBytes(tds.connection.input.readShort());
                        }
                    break;
                    case -88: // 0xA8
                        {
                            JTurboResultSet rs = new JTurboResultSet(tds, this, connection, null, null);

                            tds.connection.readComputeFormat(rs);
                            computeResultSets = new Vector();
                            computeResultSets.addElement(rs);
                            results.addElement(rs);
                        }
                    break;
                    case -87: // 0xA9
                        tds.connection.readPacket();
                    break;
                    case -86: // 0xAA
                    case -85: // 0xAB
                        {
                            MessagePacket pkt = (MessagePacket)tds.connection.readPacket();

                            // Build an exception list from all the individual exceptions returned by the server.
                            if (pkt instanceof ErrorPacket) {
                                SQLException exc = pkt.getMessage().toSQLException();

                                // setNextException appends at the end of the chain, so errors stay
                                // in server order behind the first one.
                                if (exception == null) {
                                    exception = exc;
                                } else {
                                    exception.setNextException(exc);
                                }
                                break;
                            }
                            SQLWarning wrn = pkt.getMessage().toSQLWarning();

                            // The warning is appended to the statement's chain, and a copy of it to
                            // the connection's chain.
                            if (warnings == null) {
                                warnings = wrn;
                            } else {
                                warnings.setNextWarning(wrn);
                            }
                            // A second SQLWarning is built so the two chains do not share objects.
                            // Linking one object into both would join the chains.
                            wrn = pkt.getMessage().toSQLWarning();
                            if (connection.warnings == null) {
                                connection.warnings = wrn;
                            } else {
                                connection.warnings.setNextWarning(wrn);
                            }
                        }
                    break;
                    case -84: // 0xAC
                        {
                            // With pending set, the first four bytes of each returned value are
                            // read as a little-endian int and appended to outputParams. openCursor
                            // and openServerCursor read from that vector.
                            ParamPacket param = (ParamPacket)tds.connection.readPacket();

                            if (pending) {
                                outputParams.addElement(new Integer(readInt(param.data, 0)));
                                break;
                            }
                            // Otherwise the value goes to the next output or input-output
                            // parameter from parameterIndex onward, skipping input parameters. A
                            // value with no such parameter left is dropped. With modes IN, OUT,
                            // INOUT and parameterIndex 0, the first value lands in element 1 and
                            // the second in element 2.
                            while (parameterIndex < parameters.length) {
                                if ((parameters[parameterIndex].direction != ParameterMode.OUTPUT)
                                        && (parameters[parameterIndex].direction != ParameterMode.INPUT_OUTPUT)) {
                                    // Skip over this input parameter
                                    parameterIndex++;
                                    continue;
                                }
                                parameters[parameterIndex].value = param.data;
                                parameterIndex++;
                                break;
                            }
                        }
                    break;
                    case -82: // 0xAE
                        tds.connection.readPacket();
                    break;
                    case -47: // 0xD1
                        // Got a row from the server
                        tds.connection.input.readByte();
                        // Each row value is read with the type and length recorded for its column,
                        // in column order, and appended flat to rows.
                        for(int i = 0; i < resultSet.metaData.columnTypes.length; i++) {
                            // Row r, column c therefore ends up at index r * columnCount + c of
                            // rows. With 3 columns, the second row's first value is at index 3.
                            resultSet.rows.addElement(tds.connection.readColumnValue(resultSet.metaData.columnTypes[i], resultSet.metaData.columnDisplaySizes[i]));
                        }
                    break;
                    case -45: // 0xD3
                        {
                            tds.connection.input.readByte();
                            // The id read here is 1-based and picks a result set from computeResultSets.
                            // computeResultSets holds only the set opened by the most recent compute format
                            // token, so only id 1 resolves.
                            JTurboResultSet rs = (JTurboResultSet)computeResultSets.elementAt(tds.connection.input.readShort() - 1);

                            // Compute rows are read with the metadata of the compute result set
                            // chosen above, not with that of the main result set.
                            for(int i = 0; i < rs.metaData.columnTypes.length; i++) {
                                rs.rows.addElement(tds.connection.readColumnValue(rs.metaData.columnTypes[i], rs.metaData.columnDisplaySizes[i]));
                            }
                        }
                    break;
                    // The token byte is consumed and the rest is passed to readEnvChange. This
                    // loop keeps nothing from it.
                    case -29: // 0xE3
                        tds.connection.input.readByte();
                        tds.connection.readEnvChange();
                    break;
                    case -3: // 0xFD
                    case -2: // 0xFE
                        {
                            DonePacket dp = tds.connection.readDone(tds.connection.input.readByte());

                            // A done token that acknowledges an attention ends the reply early.
                            if (dp.isCancelled()) {
                                cancelled = true;
                            }
                            // A done token first completes any pending result set. In that case
                            // its row count is not recorded and updateCount becomes -1.
                            if (resultSet != null) {
                                resultSet.complete = true;
                                resultIndex = 0;
                                results.addElement(resultSet);
                                resultSet = null;
                                updateCount = -1;
                                break;
                            }
                            // The done token of a procedure counts only when its count bit is set: the
                            // counts of the procedure's statements came with their done-in-proc tokens.
                            if (dp.getType() == -2 && !dp.hasCount()) {
                                break;
                            }
                            // Figure out the number of rows updated
                            updateCount = dp.getRowCount();
                            if (updateCounts == null) {
                                updateCounts = new Vector();
                            }
                            // Each counted token adds one entry, so a batch of three updates
                            // yields three entries in the order the server sent them.
                            updateCounts.addElement(new Integer(updateCount));
                        }
                    break;
                    case -1: // 0xFF
                        {
                            StatusPacket statusPack = (StatusPacket)tds.connection.readPacket();

                            // With pending set, the return status goes into outputParams.
                            // Otherwise it is written into parameter 0 only when that one is
                            // marked isReturnStatus, as four little-endian bytes, and
                            // parameterIndex moves to 1 so returned values fill the parameters
                            // after it. Status 258 becomes 02 01 00 00.
                            if (statusPack.isRetStatSet()) {
                                if (pending) {
                                    outputParams.addElement(new Integer(statusPack.getRetStat()));
                                } else if ((parameters.length > 0) && (parameters[0].isReturnStatus)) {
                                    byte[] arr = new byte[4];
                                    int returnStatus = statusPack.getRetStat();

                                    arr[0] = (byte)(returnStatus & 0xff);
                                    arr[1] = (byte)((returnStatus >> 8) & 0xff);
                                    arr[2] = (byte)((returnStatus >> 16) & 0xff);
                                    arr[3] = (byte)((returnStatus >> 24) & 0xff);
                                    parameters[0].value = arr;
                                    parameterIndex = 1;
                                }
                            }
                            // A statement run inside a procedure brings its count with this token.
                            if (resultSet == null && statusPack.hasCount()) {
                                updateCount = statusPack.getRowCount();
                                if (updateCounts == null) {
                                    updateCounts = new Vector();
                                }
                                updateCounts.addElement(new Integer(updateCount));
                            }
                            // A status token also ends a pending result set, as a done token does,
                            // but it does not set complete.
                            if (resultSet != null) {
                                resultIndex = 0;
                                results.addElement(resultSet);
                                resultSet = null;
                            }
                        }
                    break;
                    // A return status is handled as in the status token, but it is read with
                    // readReturnStatus after the token byte. It never carries a row count.
                    case 121: // 0x79
                        {
                            tds.connection.input.readByte();
                            ReturnStatusPacket returnStatus = tds.connection.readReturnStatus();

                            if (pending) {
                                outputParams.addElement(new Integer(returnStatus.getStatus()));
                            } else if ((parameters.length > 0) && (parameters[0].isReturnStatus)) {
                                byte[] arr = new byte[4];
                                int status = returnStatus.getStatus();

                                arr[0] = (byte)(status & 0xff);
                                arr[1] = (byte)((status >> 8) & 0xff);
                                arr[2] = (byte)((status >> 16) & 0xff);
                                arr[3] = (byte)((status >> 24) & 0xff);
                                parameters[0].value = arr;
                                parameterIndex = 1;
                            }
                        }
                    break;
                    case 124: // 0x7C
                        tds.connection.readPacket();
                    break;
                    // An unknown token stops the reading at once. The message shows the value both
                    // as a signed byte and in hex, for example -16 and 0xf0.
                    default:
                        throw new SQLException("Protocol confusion.  Got a " + type
                                                   + " or 0x" + Integer.toHexString(tds.connection.peekToken() & 0xff) + " packet");
                }
            }
        } catch (TdsException e) {
            // Transport failures become SQL state 08S01. Other exceptions, including an
            // SQLException raised inside the loop, keep only their message.
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
        } catch (IOException ioe) {
            throw new SQLException("[JTurbo Driver]: Communication Link Failure. " + ioe.getMessage(), "08S01");
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        // A cancel takes precedence over server errors collected from the same reply. cancelled is
        // cleared first, so the next execution does not inherit it.
        if (cancelled) {
            cancelled = false;
            throw new SQLException("Query was canceled or timed out.", "HY008");
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Cursor variant of processResponse. It builds CursorResultSets, keeps each row whole, and
     * records the count of every done token in a local vector that is copied to updateCountArray.
     * Unlike processResponse, it also counts done tokens that close a result set, never checks for
     * a cancel, and links warnings into the connection's chain.
     */
    protected void processResponses(CursorResultSet trs, boolean cursor) throws SQLException {
        SessionHolder tdsSession = this.tds;
        if (results == null) {
            results = new Vector();
        }
        if (outputParams == null) {
            outputParams = new Vector();
        }
        Vector resultSets = results;
        Vector returnValues = outputParams;
        SQLException exception = null;
        // This local vector hides the field of the same name, so the field keeps whatever the last
        // processResponse call left in it.
        Vector updateCounts = new Vector();
        try {
            while (true) {
                if (tdsSession.connection.input.isAtEnd() && tdsSession.connection.input.endOfMessage) {
                    break;
                }
                int packetType = tdsSession.connection.peekToken();
                switch (packetType) {
                    case -127:
                        if (trs == null) {
                            trs = new CursorResultSet(tdsSession, this, paramBuffer, connection, null, null);
                        }
                        hasResults = true;
                        tdsSession.connection.readColumnMetaData(trs);
                        break;

                    case -96:
                        if (trs == null) {
                            trs = new CursorResultSet(tdsSession, this, paramBuffer, connection, null, null);
                        }
                        hasResults = true;
                        tdsSession.connection.readColumnNames(trs);
                        break;

                    case -95:
                        break;

                    case -92:
                        tdsSession.connection.input.readByte();
                        tableName = tdsSession.connection.readTableName().getText();
                        break;

                    case -91:
                    case -87:
                    case -82:
                        tdsSession.connection.readPacket();
                        break;

                    case -86:
                    case -85: {
                        MessagePacket mp = (MessagePacket) tdsSession.connection.readPacket();
                        if (mp instanceof ErrorPacket) {
                            SQLException error = mp.getMessage().toSQLException();
                            if (exception == null) {
                                exception = error;
                            } else {
                                exception.setNextException(error);
                            }
                            break;
                        }
                        SQLWarning warning = mp.getMessage().toSQLWarning();
                        // A statement without a chain gets its first warning, which also becomes
                        // the head of the connection's chain or is appended to it. After that the
                        // two chains share the same objects.
                        if (warnings == null) {
                            if (connection.warnings == null) {
                                connection.warnings = warning;
                                warnings = warning;
                            } else {
                                warnings = warning;
                                connection.warnings.setNextWarning(warnings);
                            }
                        } else {
                            // warnings is already part of the connection's chain
                            warnings.setNextWarning(warning);
                        }
                        break;
                    }

                    case -84: {
                        ParamPacket outParam = (ParamPacket) tdsSession.connection.readPacket();
                        if (cursor) {
                            returnValues.addElement(new Integer(readInt(outParam.data, 0)));
                            break;
                        }
                        // hand the value to the next output parameter
                        while (parameterIndex < parameters.length) {
                            if (parameters[parameterIndex].direction == ParameterMode.OUTPUT
                                    || parameters[parameterIndex].direction == ParameterMode.INPUT_OUTPUT) {
                                parameters[parameterIndex].value = outParam.data;
                                parameterIndex++;
                                break;
                            }
                            parameterIndex++;
                        }
                        break;
                    }

                    // Each row is read whole with readRow using the result set's metadata and is
                    // stored as one CursorInfoPacket. processResponse instead stores single column
                    // values.
                    case -47: {
                        tdsSession.connection.input.readByte();
                        CursorInfoPacket cp = tdsSession.connection.readRow(trs.metaData);
                        trs.rows.addElement(cp);
                        hasResults = true;
                        break;
                    }

                    case -3:
                    case -2: {
                        DonePacket donePacket = tdsSession.connection.readDone(tdsSession.connection.input.readByte());

                        // Every done token is counted, including one that completes a result set.
                        if (trs != null) {
                            trs.complete = true;
                            resultIndex = 0;
                            resultSets.addElement(trs);
                            trs = null;
                        }
                        updateCount = donePacket.getRowCount();
                        updateCounts.addElement(new Integer(updateCount));
                        break;
                    }

                    case -1: {
                        StatusPacket rsp = (StatusPacket) tdsSession.connection.readPacket();
                        if (rsp.isRetStatSet()) {
                            if (cursor) {
                                returnValues.addElement(new Integer(rsp.getRetStat()));
                            } else if (parameters.length > 0 && parameters[0].isReturnStatus) {
                                int returnStatus = rsp.getRetStat();
                                byte[] data = new byte[4];
                                data[0] = (byte) (returnStatus & 0xFF);
                                data[1] = (byte) ((returnStatus >> 8) & 0xFF);
                                data[2] = (byte) ((returnStatus >> 16) & 0xFF);
                                data[3] = (byte) ((returnStatus >> 24) & 0xFF);
                                parameters[0].value = data;
                                parameterIndex = 1;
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
                        tdsSession.connection.input.readByte();
                        ReturnStatusPacket returnStatusPacket = tdsSession.connection.readReturnStatus();
                        if (cursor) {
                            returnValues.addElement(new Integer(returnStatusPacket.getStatus()));
                            break;
                        }
                        if (parameters.length > 0 && parameters[0].isReturnStatus) {
                            int returnStatus = returnStatusPacket.getStatus();
                            byte[] data = new byte[4];
                            data[0] = (byte) (returnStatus & 0xFF);
                            data[1] = (byte) ((returnStatus >> 8) & 0xFF);
                            data[2] = (byte) ((returnStatus >> 16) & 0xFF);
                            data[3] = (byte) ((returnStatus >> 24) & 0xFF);
                            parameters[0].value = data;
                            parameterIndex = 1;
                        }
                        break;
                    }

                    case 124:
                        tdsSession.connection.readPacket();
                        // falls through
                    case -29:
                        tdsSession.connection.input.readByte();
                        tdsSession.connection.readEnvChange();
                        break;

                    default:
                        throw new SQLException("Protocol confusion.  Got a " + packetType +
                                " or 0x" + Integer.toHexString(tdsSession.connection.peekToken() & 0xff) + " packet");
                }
            }
        } catch (PacketException e) {
            throw new SQLException(e.getMessage());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        if (exception != null) {
            throw exception;
        }

        // this.updateCountArray is replaced only when at least one done token arrived; otherwise the
        // previous array is kept.
        if (updateCounts.size() > 0) {
            this.updateCountArray = new int[updateCounts.size()];
            for (int i = 0; i < updateCounts.size(); i++) {
                this.updateCountArray[i] = ((Integer) updateCounts.elementAt(i)).intValue();
            }
        }
    }

    /**
     * The array replaces the old one, but parameterIndex is not reset here. Only close() sets it
     * to 0, and a return status sets it to 1.
     */
    public void setParameters(Parameter[] parameters) {
        this.parameters = parameters;
    }

    /** Encodes length bytes read from the stream as a long binary or long text parameter.  A null stream gives the null parameter header.
     *
     * @param stream The java input stream to stream into the database
     * @param length The number of bytes to read.
     * @param type The column type that decides between binary and text encoding.
     * @return The encoded parameter.
     */
    byte[] encodeBinaryStream(InputStream stream,
                            int length,
                            int type)
                     throws SQLException {
        try {
            if (stream != null) {
                // The buffer holds an 11-byte header before the payload. The length sits in bytes
                // 7..10, low byte first, so 300 is written as 2C 01 00 00.
                byte[] buf = new byte[length + 11];

                // The four listed types take the first header form; every other type takes the
                // second.
                switch (type) {
                    case 34:
                    case 45:
                    case 165:
                    case 173:
                        buf[2] = (byte)34;
                        buf[3] = (byte)0xff;
                        buf[4] = (byte)0xff;
                        buf[5] = (byte)0xff;
                        buf[6] = (byte)0x7f;
                        buf[7] = (byte)(length);
                        buf[8] = (byte)(length >>> 8);
                        buf[9] = (byte)(length >>> 16);
                        buf[10] = (byte)(length >>> 24);
                        // A single read may return fewer than length bytes. Any bytes not read
                        // because the stream ends early stay zero.
                        stream.readNBytes(buf, 11, length);
                    break;
                    default:
                        // In unicode mode the header below is not used. length bytes are read one
                        // at a time, each as a char, with single quotes doubled so a'b becomes
                        // a''b, and the text goes through encodeString.
                        if (connection.unicodeStrings) {
                            StringBuffer sb = new StringBuffer(length + 16);

                            try {
                                for(int i = 0; i < length; i++) {
                                    char c = (char)stream.read();

                                    sb.append(c);
                                    if (c == '\'') {
                                        sb.append('\'');
                                    }
                                }
                            } catch (Exception e) {
                                throw new SQLException(e.toString());
                            }
                            return encodeString(sb.toString());
                        }
                        buf[2] = (byte)35;
                        buf[3] = (byte)0xff;
                        buf[4] = (byte)0xff;
                        buf[5] = (byte)0xff;
                        buf[6] = (byte)0x7f;
                        buf[7] = (byte)(length);
                        buf[8] = (byte)(length >>> 8);
                        buf[9] = (byte)(length >>> 16);
                        buf[10] = (byte)(length >>> 24);
                        stream.readNBytes(buf, 11, length);
                }
                return buf;
            }
            // A null stream returns the connection's shared intHeader array rather than a new one.
            return JTurboConnection.intHeader;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /** Prepends the data array with a binary type header sized to the data.
     */
    byte[] wrapLargeBinary(byte[] data) {
        byte[] h;

        // Three forms exist. Unicode mode up to 8000 bytes gets a two-byte length at 5..6, so 300
        // bytes are marked 2C 01. Otherwise data up to 255 bytes gets a one-byte length at 4.
        // Anything larger gets the 11-byte header with a four-byte length at 7..10.
        if ((connection.unicodeStrings) && (data.length <= 8000)) {
            h = new byte[data.length + 7];
            h[2] = (byte)-91;
            h[3] = (byte)0x40;
            h[4] = (byte)0x1f;
            h[5] = (byte)data.length;
            h[6] = (byte)(data.length >>> 8);
            System.arraycopy(data, 0, h, 7, data.length);
            return h;
        }
        if (data.length <= 255) {
            h = new byte[data.length + 5];
            h[2] = (byte)37;
            h[3] = (byte)0xff;
            h[4] = (byte)data.length;
            System.arraycopy(data, 0, h, 5, data.length);
            return h;
        }
        h = new byte[data.length + 11];
        h[2] = (byte)34;
        h[3] = (byte)0xff;
        h[4] = (byte)0xff;
        h[5] = (byte)0xff;
        h[6] = (byte)0x7f;
        h[7] = (byte)(data.length);
        h[8] = (byte)(data.length >>> 8);
        h[9] = (byte)(data.length >>> 16);
        h[10] = (byte)(data.length >>> 24);
        System.arraycopy(data, 0, h, 11, data.length);
        return h;
    }

    /**
     * The buffer length is stored twice as a single byte, so buffers longer than 255 bytes have
     * the header that wrapLargeBinary gives them.
     */
    byte[] prependHeader(byte[] buf) {
        if (buf.length > 255) {
            return wrapLargeBinary(buf);
        }
        // For a 10-byte buffer this gives type byte 45 followed by 0A 0A, with the data from byte
        // 5.
        byte[] b = new byte[buf.length + 5];
        b[2] = 45;
        b[3] = (byte) buf.length;
        b[4] = (byte) buf.length;
        System.arraycopy(buf, 0, b, 5, buf.length);
        return b;
    }

    /** Takes a boolean value to be sent to the server and returns it encoded as a bit parameter.
     */
    byte[] encodeBoolean(boolean x) {
        // Four bytes: the type byte at index 2 and the value at index 3, 1 for true and left 0 for
        // false.
        byte[] val = new byte[4];

        val[2] = (byte)50;
        if (x == true) {
            val[3] = 1;
        }
        return val;
    }

    public byte[] encodeCharStream(Reader reader,
                              int length) {
        // Reads until length chars are in or the reader ends; chars not read stay zero.
        char[] buf = new char[length];

        try {
            for (int n = 0, r; n < length && (r = reader.read(buf, n, length - n)) > 0; n += r) {
            }
        } catch (Exception e) {}
        // Read errors end the loop silently. Whatever was read by then is encoded, padded with
        // zero chars to length.
        return encodeString(new String(buf));
    }

    byte[] encodeDate(Date date) {
        if (date == null) {
            return nullBytes;
        }
        // date is non-null past the check above, so the 13-byte form is always built. Bytes 5..8
        // hold the day count and bytes 9..12 the time of day, each low byte first.
        byte[] data = date != null ? new byte[13] : new byte[5];
        data[2] = 111;
        data[3] = 8;
        data[4] = date != null ? (byte) 8 : 0; //length of datetime
        if (date == null) {
            return data;
        }
        TimeZone timeZone = TimeZone.getDefault();
        // The raw zone offset moves the instant to local wall-clock time. In a zone two hours
        // ahead, outside daylight time, 7200000 ms are added.
        long timeInMillis = date.getTime() + timeZone.getRawOffset();
        // getTime() of a Timestamp already holds the whole milliseconds of its nanos.
        if (timeZone.inDaylightTime(date)) {
            timeInMillis = timeInMillis + 3600 * 1000;
        }
        // floorDiv and floorMod keep times before the epoch on the right day. -1 ms gives day -1,
        // stored as 25566, and 86399999 ms into that day.
        long timeInDays = Math.floorDiv(timeInMillis, 24 * 60 * 60 * 1000L);
        long leftOverDays = timeInDays + 25567; //number of days between january 01 1900 and january 01 1970
        for (int i = 5; i < 9; i++) {
            data[i] = (byte) leftOverDays;
            leftOverDays >>>= 8;
        }

        // Milliseconds into the day are converted to 1/300-second ticks, rounded to the nearest.
        // 1000 ms becomes 3*1000/10 = 300 ticks, 3 ms 1 tick, written little-endian into bytes 9..12.
        long leftOverMillis = Math.floorMod(timeInMillis, 24 * 60 * 60 * 1000L);
        //convert back to seconds/300
        leftOverMillis = (3L * leftOverMillis + 5L) / 10L;

        // For noon, 43200000 ms gives (3 * 43200000 + 5) / 10 = 12960000 ticks.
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
        // unscaled value is encoded, with the largest precision (38) in byte 4 and the scale in 5.
        int sign = decimal.signum();
        if (sign < 0) {
            sign = 0;
        }
        int scale = decimal.scale();
        // The magnitude is written in reverse of BigInteger's big-endian order, so low byte first.
        // Bytes 3 and 6 both hold its length plus one for the sign byte. 12.34 has scale 2 and
        // unscaled value 1234 = 04 D2, written D2 04 with length 3. A magnitude whose top bit is
        // set gains a leading zero byte, so 255 is written FF 00.
        byte[] intData = decimal.unscaledValue().abs().toByteArray();

        byte[] decimalData = new byte[8 + intData.length];
        decimalData[2] = 106;
        decimalData[3] = (byte) (1 + intData.length);
        decimalData[4] = (byte) 38;
        decimalData[5] = (byte) scale;
        decimalData[6] = (byte) (1 + intData.length);
        decimalData[7] = (byte) sign;
        for (int i = 0; i < intData.length; i++) {
            decimalData[8 + i] = intData[intData.length - i - 1];
        }

        return decimalData;
    }

    byte[] encodeDouble(double x) {
        byte[] data = new byte[11];

        data[2] = (byte)62;
        // The bits from doubleToLongBits go to bytes 3..10, low byte first. 1.0 is
        // 0x3FF0000000000000, so bytes 9 and 10 are F0 3F and the rest are zero.
        long bits = Double.doubleToLongBits(x);

        for(int i = 3;i < 11;i++) {
            data[i] = (byte)bits;
            bits >>>= 8;
        }
        return data;
    }

    byte[] encodeFloat(float f) {
        byte[] data = new byte[7];

        data[2] = (byte)59;
        // The same for float: 1.0f is 0x3F800000, so bytes 3..6 are 00 00 80 3F.
        int bits = Float.floatToIntBits(f);

        for(int i = 3;i < 7;i++) {
            data[i] = (byte)bits;
            bits >>>= 8;
        }
        return data;
    }

    /**
     * encodeInt and encodeIntParam differ only in byte 1, which is 1 for encodeIntParam, the same
     * flag outputIntHeader sets. The value is stored little-endian, e.g. 4 is written as 04 00 00 00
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

    /**
     * Uses JTurboConnection.outputIntHeader, while getCursorHeader returns this class's own field
     * of the same name.
     */
    byte[] nullParameter() {
        return JTurboConnection.outputIntHeader;
    }

    byte[] getCursorHeader() {
        return outputIntHeader;
    }

    /**
     * Byte 1 is set to 1, as in outputIntHeader; openCursor writes its scroll and concurrency
     * options with this. The unsigned shift still gives two's-complement bytes, so -1 becomes FF
     * FF FF FF.
     */
    byte[] encodeOutputInt(int x) {
        byte[] data = new byte[7];

        data[1] = (byte)1;
        data[2] = (byte)56;
        for(int i = 3;i < 7;i++) {
            data[i] = (byte)x;
            x >>>= 8;
        }
        return data;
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
     * Longs that fit in an int keep the 4-byte int form. Larger values are sent as decimals.
     */
    byte[] encodeLong(long l) {
        // The cast keeps the low 32 bits, and comparing back with l detects values outside the int
        // range. 3000000000 casts to -1294967296, so it is sent as a decimal.
        int intVal = (int) l;
        if (intVal == l) {
            return encodeInt(intVal);
        }
        return encodeDecimal(BigDecimal.valueOf(l));
    }

    byte[] encodeMoney(Double value) {
        if (value == null) {
            return JTurboConnection.intHeader;
        }
        // value is non-null past the check, so the 13-byte form is always built. The amount is
        // scaled by 10000 and rounded; its low four bytes go to 9..12 and its high four to 5..8,
        // each low byte first. 1.5 gives 15000, so bytes 9..12 are 98 3A 00 00 and bytes 5..8 are
        // zero.
        byte[] val = value != null ? new byte[13] : new byte[4];

        val[2] = (byte)110;
        val[3] = (byte)8;
        if (value == null) {
            return val;
        }
        val[4] = (byte)8;
        long amount = Math.round(value.doubleValue() * 10000.0);

        for(int i = 9;i < 13;i++) {
            val[i] = (byte)amount;
            amount >>>= 8;
        }
        for(int i = 5;i < 9;i++) {
            val[i] = (byte)amount;
            amount >>>= 8;
        }
        return val;
    }

    byte[] encodeBoxedDouble(Double value) {
        // Differs from encodeMoney only in what a null gives: nullBytes here, intHeader there.
        if (value == null) {
            return nullBytes;
        }
        // value is non-null here, so the array is always 13 bytes.
        byte[] data = value != null ? new byte[13] : new byte[4];
        data[2] = 110;
        data[3] = (byte) 8;
        if (value == null) {
            return data;
        }
        data[4] = (byte) 8;
        // value in units of 1/10000: low four bytes go to 9..12, high four bytes to 5..8

        long amount = Math.round(value * 10000.0);
        for (int index = 9; index < 13; index++) {
            data[index] = (byte) amount;
            amount >>>= 8;
        }
        for (int index = 5; index < 9; index++) {
            data[index] = (byte) amount;
            amount >>>= 8;
        }
        return data;
    }

    byte[] encodeLongStream(InputStream stream,
                            int length,
                            int type)
                     throws SQLException {
        // Same layout as the first branch of encodeBinaryStream. Here, though, every type gets the
        // 11-byte header, including in unicode mode, and a null stream gives intHeader.
        try {
            if (stream != null) {
                byte[] buf = new byte[length + 11];

                switch (type) {
                    case 34:
                    case 45:
                    case 165:
                    case 173:
                        buf[2] = (byte)34;
                    break;
                    default:
                        buf[2] = (byte)35;
                }
                buf[3] = (byte)0xff;
                buf[4] = (byte)0xff;
                buf[5] = (byte)0xff;
                buf[6] = (byte)0x7f;
                buf[7] = (byte)(length);
                buf[8] = (byte)(length >>> 8);
                buf[9] = (byte)(length >>> 16);
                buf[10] = (byte)(length >>> 24);
                stream.readNBytes(buf, 11, length);
                return buf;
            }
            return JTurboConnection.intHeader;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * The stream header carries the length as four little-endian bytes written twice (3..6 and
     * 7..10). The payload starts at 11 and is read until length bytes are in; a stream that ends
     * early leaves trailing zero bytes.
     */
    byte[] encodeStream(InputStream is, int length, int type) throws SQLException {

        try {
            // Unlike encodeLongStream, a null stream gives this class's nullStream header, and
            // bytes 3..6 repeat the length instead of holding fixed bytes. The type bytes 0x22 and
            // 0x23 equal the 34 and 35 used there.
            if (is == null) {
                return nullStream;
            }
            byte[] data = new byte[length + 11];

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
            is.readNBytes(data, 11, length);
            return data;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Encodes with the connection's encodeString and wraps the result with encodeBytes, so the
     * header follows the encoded byte length, not the character count.
     */
    byte[] encodeString(String x) {
        return encodeBytes(connection.encodeString(x));
    }

    /**
     * Byte lengths come from the wire encoding, not from the character count. In non-unicode mode
     * the length is a single byte, so strings longer than 255 wire bytes cannot be described
     * by it and go as text (encodeBytes).
     */
    byte[] encodeVarchar(String str) {
        byte[] bytes = connection.toWireBytes(str);

        int strlen = bytes.length;
        // In unicode mode the two-byte length is written twice, at 3..4 and at 5..6, so 10 wire
        // bytes give 0A 00 0A 00.
        if (connection.unicodeStrings) {
            byte[] b = new byte[strlen + 7];
            b[2] = (byte) 0xE7;
            b[3] = (byte) strlen;
            b[4] = (byte) (strlen >>> 8);
            b[5] = (byte) strlen;
            b[6] = (byte) (strlen >>> 8);
            System.arraycopy(bytes, 0, b, 7, strlen);
            return b;
        }
        if (strlen > 255) {
            return encodeBytes(bytes);
        }
        byte[] data = new byte[strlen + 5];
        data[2] = (byte) 39;
        data[3] = (byte) strlen;
        data[4] = (byte) strlen;
        System.arraycopy(bytes, 0, data, 5, strlen);
        return data;
    }

    /**
     * Four layouts, chosen by mode and length. In unicode mode below 8000 bytes,
     * connection.pendingBytes goes between the two copies of the two-byte length. Up to 255 bytes
     * gets a one-byte length twice. Longer unicode data gets type 99 with pendingBytes inside its
     * length field, and longer non-unicode data gets type 35 with a four-byte length at 7..10. A
     * 4-byte buffer with 5 pendingBytes in unicode mode gives 16 bytes, with the data starting at
     * 12.
     */
    public byte[] encodeBytes(byte[] buf) {
        int length = buf.length;

        if (connection.unicodeStrings) {
            if (length < 8000) {
                byte[] h = new byte[length + 7 + connection.pendingBytes.length];

                h[2] = (byte)0xE7;
                h[3] = (byte)length;
                h[4] = (byte)(length >>> 8);
                System.arraycopy(connection.pendingBytes, 0, h, 5,connection.pendingBytes.length);
                h[connection.pendingBytes.length + 5] = (byte)length;
                h[connection.pendingBytes.length + 6] = (byte)(length >>> 8);
                System.arraycopy(buf, 0, h, connection.pendingBytes.length + 7, length);
                return h;
            }
        }
        if (length <= 255) {
            byte[] h = new byte[length + 5];

            h[2] = (byte)39;
            h[3] = h[4] = (byte)length;
            System.arraycopy(buf, 0, h, 5, length);
            return h;
        }
        if (connection.unicodeStrings) {
            byte[] h = new byte[length + 11 + connection.pendingBytes.length];

            h[2] = (byte)99;
            h[3] = (byte)0xff;
            h[4] = (byte)0xff;
            System.arraycopy(connection.pendingBytes, 0, h, 5, connection.pendingBytes.length);
            h[5 + connection.pendingBytes.length] = (byte)0xff;
            h[6 + connection.pendingBytes.length] = (byte)0x7f;
            h[7 + connection.pendingBytes.length] = (byte)(length);
            h[8 + connection.pendingBytes.length] = (byte)(length >>> 8);
            h[9 + connection.pendingBytes.length] = (byte)(length >>> 16);
            h[10 + connection.pendingBytes.length] = (byte)(length >>> 24);
            System.arraycopy(buf, 0, h, 11 + connection.pendingBytes.length, length);
            return h;
        }
        byte[] h = new byte[length + 11];

        h[2] = (byte)35;
        h[3] = (byte)0xff;
        h[4] = (byte)0xff;
        h[5] = (byte)0xff;
        h[6] = (byte)0x7f;
        h[7] = (byte)(length);
        h[8] = (byte)(length >>> 8);
        h[9] = (byte)(length >>> 16);
        h[10] = (byte)(length >>> 24);
        System.arraycopy(buf, 0, h, 11, length);
        return h;
    }

    /**
     * The prefix counts the characters of x, not encoded bytes. It is two bytes low byte first in
     * unicode mode and one byte otherwise, so in the one-byte form 256 characters wrap to 0.
     */
    byte[] encodeUnicodeString(String x) {
        byte[] buf = connection.encodeString(x);
        int length = x.length();

        if (connection.unicodeStrings) {
            byte[] h = new byte[buf.length + 2];

            h[0] = (byte)length;
            h[1] = (byte)(length >>> 8);
            System.arraycopy(buf, 0, h, 2, buf.length);
            return h;
        }
        byte[] h = new byte[buf.length + 1];

        h[0] = (byte)length;
        System.arraycopy(buf, 0, h, 1, buf.length);
        return h;
    }

    /**
     * Same prefix scheme as encodeUnicodeString, but the bytes come from toWireBytes instead of
     * encodeString.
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

    // Unsupported JDBC 3/4 methods

    public boolean getMoreResults(int current) throws SQLException {
        // Only the no-argument getMoreResults works; this overload always throws, whatever current
        // is.
        throw new SQLException("[JTurbo Driver]: getMoreResults(int) not supported");
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLException("[JTurbo Driver]: getGeneratedKeys() not supported");
    }

    /**
     * Generated keys are not supported, so each overload that takes key options throws, even when
     * Statement.NO_GENERATED_KEYS is passed.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("[JTurbo Driver]: executeUpdate() not supported");
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("[JTurbo Driver]: executeUpdate() not supported");
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("[JTurbo Driver]: executeUpdate() not supported");
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("[JTurbo Driver]: execute() not supported");
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("[JTurbo Driver]: execute() not supported");
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("[JTurbo Driver]: execute() not supported");
    }

    /**
     * Rows of a plain query are all read before the result set is handed out, so a commit
     * does not take them away.
     */
    public int getResultSetHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Reports only the flag set by close(). Closing the connection alone does not make this return
     * true.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Pooling is only a hint; statements are not pooled.
     */
    public void setPoolable(boolean poolable) throws SQLException {
    }

    /**
     * Always false, matching setPoolable, which ignores its argument.
     */
    public boolean isPoolable() throws SQLException {
        return false;
    }

    /**
     * Throws instead of ignoring the request; isCloseOnCompletion still answers false.
     */
    public void closeOnCompletion() throws SQLException {
        throw new SQLException("[JTurbo Driver]: closeOnCompletion() not supported");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    /**
     * True for any class or interface this statement is an instance of, such as Statement. unwrap
     * casts under the same test and throws otherwise.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("[JTurbo Driver]: unwrap() not supported");
    }
}
