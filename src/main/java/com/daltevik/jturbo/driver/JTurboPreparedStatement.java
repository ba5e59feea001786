/*
 * Runs a JDBC prepared statement by splicing text: each setter writes one Parameter slot, one per
 * placeholder that StatementHelper counts in the SQL, and strings, dates and binaries are stored
 * already as SQL literal text. Execution splices those values, or DECLAREd @PARn variables, into
 * the SQL before sending it over the session. In procedure mode, execute first finds or creates a
 * cached temporary procedure that matches the current slots and calls it by name, and close tries
 * to drop every cached procedure. addBatch queues the live slot array and starts a fresh one, and
 * executeBatch runs the queued rows in order, collecting their update counts. Each send path picks
 * a plain text query or the inherited executeQuery from the result set type and concurrency.
 */
package com.daltevik.jturbo.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

import com.daltevik.jturbo.tds.SessionHolder;

public class JTurboPreparedStatement extends JTurboStatement implements PreparedStatement, JTurboParameterized {

	/**
	 * The SQL as given to the constructor; setters never change it, and execute and runQuery read
	 * it to rebuild nativeSql.
	 */
	String sql = null;

	/**
	 * The text buildProcedureCall substitutes into; in server-side runs it is sql with a leading
	 * "0" or "1" marker removed.
	 */
	String nativeSql = null;

	/**
	 * Cache of ProcedureCall objects created in procedure mode; findMatchingProcedure searches it
	 * in insertion order, and clearProcedures drops its procedures and empties it.
	 */
	Vector procedures = null;

	/**
	 * Placeholder count fixed at construction; every slot array, including each new one made by
	 * addBatch, has this length.
	 */
	int paramCount;

	/**
	 * Queued slot arrays, one per addBatch call, in call order; each element is the very array
	 * that was live when addBatch ran.
	 */
	Vector batches = new Vector();

	/**
	 * The live slot array the setters write to, indexed from 0 while the setters take 1-based
	 * indexes.
	 */
	Parameter[] params = null;

	SessionHolder tds = null;

	/**
	 * When true, execute and the batch run call a cached temporary procedure instead of sending
	 * substituted text.
	 */
	boolean useProcedure = false;

	JTurboConnection connection = null;

	/**
	 * Set only by the second constructor; when true, runQuery sends rebuilt text instead of a
	 * procedure call.
	 */
	boolean serverSide = false;

	/**
	 * Set to true when the SQL carries a leading "1" marker; nothing in this class sets it back to
	 * false.
	 */
	boolean resultFlag = false;

	public static int PARAM_UNSET = 0;

	/**
	 * Set by executeUpdate so that executeSql takes the text-query path even for scrollable or
	 * updatable settings; executeSql resets it on that path.
	 */
	private boolean updateMode = false;

	/**
	 * Starts with one blank slot per counted placeholder; nativeSql stays null until execute or
	 * runQuery sets it.
	 */
	public JTurboPreparedStatement(JTurboConnection connection, SessionHolder tds, String sql, boolean useProcedure)
			throws SQLException {
		super(connection, tds);

		this.connection = connection;
		this.tds = tds;
		this.sql = sql;
		this.useProcedure = useProcedure;
		// The slot count must be known before any setter runs, and each slot starts as a fresh
		// Parameter so setters can write its fields without null checks.
		paramCount = StatementHelper.countParameters(this.sql);
		params = new Parameter[paramCount];
		for (int a = 0; a < paramCount; a++) {
			params[a] = new Parameter();
		}
		procedures = new Vector();
	}

	/**
	 * The params argument goes only to the superclass constructor; this statement then builds its
	 * own blank slots, so the caller's array is not the one the setters fill.
	 */
	public JTurboPreparedStatement(JTurboConnection connection, SessionHolder tds, String sql, Parameter[] params,
			boolean serverSide) throws SQLException {
		super(connection, tds, params);

		this.connection = connection;
		this.tds = tds;
		this.sql = sql;
		this.nativeSql = sql;
		paramCount = StatementHelper.countParameters(this.sql);
		this.params = new Parameter[paramCount];
		for (int a = 0; a < paramCount; a++) {
			this.params[a] = new Parameter();
		}
		procedures = new Vector();
		// Called after the new slots exist, so it receives the array the setters will write to
		// rather than the caller's.
		setParameters(this.params);
		this.serverSide = serverSide;
	}

	/**
	 * The live array object itself is queued, so a fresh array is needed or later setters would
	 * overwrite the queued row. The new slots are blank, so every value, direction and declared
	 * type must be set again for the next row.
	 */
	public void addBatch() {
		batches.addElement(params);
		params = new Parameter[paramCount];
		for (int a = 0; a < params.length; a++) {
			params[a] = new Parameter();
		}
	}

	/**
	 * Called by runBatch after every row succeeds and by executeBatch on failure, so a queued row
	 * never runs twice.
	 */
	public void clearBatch() {
		if (batches.size() > 0) {
			batches.removeAllElements();
		}
	}

	/**
	 * Resets each live slot in place through Parameter.clear; queued batch rows are separate
	 * arrays and keep their values.
	 */
	public void clearParameters() throws SQLException {
		for (int a = 0; a < params.length; a++) {
			params[a].clear();
		}
	}

	/**
	 * clearProcedures swallows its own failures, so super.close always runs after the drop
	 * attempt.
	 */
	public void close() throws SQLException {
		clearProcedures();
		super.close();
	}

	/**
	 * Replaces every '?', even one inside quoted text, with the next slot's value. Character and
	 * date/time types are wrapped in single quotes, binary types become 0x plus two hex digits per
	 * byte, and other types are appended via String.valueOf, so a null value becomes the text
	 * null. Example: "f(?, ?)" with INTEGER 7 and VARCHAR ab gives "f(7, 'ab')". More '?' than
	 * slots raises ArrayIndexOutOfBoundsException.
	 */
	public String substituteParams(String sql, Parameter[] params) throws SQLException {
		StringBuffer buff = new StringBuffer();
		int indexParam = 0;
		for (int a = 0; a < sql.length(); a++) {
			if (sql.charAt(a) == '?') {
				if (params[indexParam].sqlType == Types.CHAR || params[indexParam].sqlType == Types.VARCHAR
						|| params[indexParam].sqlType == Types.LONGVARCHAR
						|| params[indexParam].sqlType == Types.TIMESTAMP
						|| params[indexParam].sqlType == Types.DATE || params[indexParam].sqlType == Types.TIME) {
					if (params[indexParam].value == null)
						buff.append(params[indexParam].value);
					else
						buff.append("'" + params[indexParam].value + "'");
				} else if (params[indexParam].sqlType == Types.LONGVARBINARY
						|| params[indexParam].sqlType == Types.VARBINARY) {
					if (params[indexParam].value == null)
						buff.append(params[indexParam].value);
					else {
						// Binary slots must hold a byte[] here; the cast sits outside the try, so
						// a value of another class surfaces as ClassCastException rather than
						// SQLException.
						byte[] barray = (byte[]) params[indexParam].value;
						buff.append("0x");
						try {
							for (int b = 0; b < barray.length; b++) {
								// Bytes 0 to 15 give a single hex digit, so a 0 is written first
								// to keep two digits per byte. Negative bytes need no pad, because
								// & 0xFF maps them to 128..255: 10 gives "0a" and -1 gives "ff".
								if ((barray[b] == 0)
										|| (barray[b] == 1)
										|| (barray[b] == 2)
										|| (barray[b] == 3)
										|| (barray[b] == 4)
										|| (barray[b] == 5)
										|| (barray[b] == 6)
										|| (barray[b] == 7)
										|| (barray[b] == 8)
										|| (barray[b] == 9)
										|| (barray[b] == 10)
										|| (barray[b] == 11)
										|| (barray[b] == 12)
										|| (barray[b] == 13)
										|| (barray[b] == 14) || (barray[b] == 15)) {
									buff.append("0");
								}
								buff.append(Integer.toHexString(barray[b] & 0xFF));
							}
						} catch (Exception e) {
							throw new SQLException("[JTurbo Driver]: " + e.toString());
						}
					}
				} else {
					// Numbers and any other class go in through their toString form, unquoted.
					buff.append(params[indexParam].value);
				}
				indexParam++;
			} else {
				buff = buff.append(sql.charAt(a));
			}
		}
		return buff.toString();
	}

	/**
	 * Formats each slot as substituteParams does and ends each with a comma, the last one
	 * included: INTEGER 5 followed by a null VARCHAR gives "5,null,". An empty array gives "".
	 */
	public String buildParamList(Parameter[] param) throws SQLException {
		StringBuffer buff = new StringBuffer();
		for (int a = 0; a < param.length; a++) {
			if (param[a].sqlType == Types.CHAR || param[a].sqlType == Types.VARCHAR
					|| param[a].sqlType == Types.LONGVARCHAR || param[a].sqlType == Types.TIMESTAMP
					|| param[a].sqlType == Types.DATE || param[a].sqlType == Types.TIME) {
				if (param[a].value == null)
					buff.append(param[a].value);
				else
					buff.append("'" + param[a].value + "'");
			} else if (param[a].sqlType == Types.LONGVARBINARY || param[a].sqlType == Types.VARBINARY) {
				if (param[a].value == null)
					buff.append(param[a].value);
				else {
					byte[] barray = (byte[]) param[a].value;
					buff.append("0x");
					try {
						for (int b = 0; b < barray.length; b++) {
							if ((barray[b] == 0)
									|| (barray[b] == 1)
									|| (barray[b] == 2)
									|| (barray[b] == 3)
									|| (barray[b] == 4)
									|| (barray[b] == 5)
									|| (barray[b] == 6)
									|| (barray[b] == 7)
									|| (barray[b] == 8)
									|| (barray[b] == 9)
									|| (barray[b] == 10)
									|| (barray[b] == 11)
									|| (barray[b] == 12)
									|| (barray[b] == 13)
									|| (barray[b] == 14) || (barray[b] == 15)) {
								buff.append("0");
							}
							buff.append(Integer.toHexString(barray[b] & 0xFF));
						}
					} catch (Exception e) {
						throw new SQLException("[JTurbo Driver]: " + e.toString());
					}
				}
			} else {
				buff.append(param[a].value);
			}
			buff.append(",");
		}
		return buff.toString();
	}

	/**
	 * Sends one "drop proc" per cached procedure through a new statement. Any exception ends the
	 * attempt silently, so procedures later in the list are not dropped. The cache is replaced by
	 * an empty Vector either way, so matching starts over.
	 */
	public void clearProcedures() {
		try {
			JTurboStatement stmt = (JTurboStatement) connection.createStatement();
			for (int a = 0; a < procedures.size(); a++) {
				ProcedureCall proc = (ProcedureCall) procedures.elementAt(a);
				stmt.executeUpdate("drop proc " + proc.getName());
			}
			stmt.close();
		} catch (Exception e) {
		}
		procedures = null;
		procedures = new Vector();
	}

	/**
	 * Clears earlier results, sets updateCount to -2 and checks the slots before sending. In
	 * procedure mode it calls the first cached procedure that matches the slots by name, creating
	 * and caching one if none does. Otherwise it sends buildProcedureCall's text built from sql.
	 * Either way it returns executeSql's result, true when a result set is present.
	 */
	public boolean execute() throws SQLException {
		closeResults();
		updateCount = -2;
		StatementHelper.validateParameters(params);
		if (useProcedure) {
			ProcedureCall match = findMatchingProcedure(params);
			if (match == null) {
				match = new ProcedureCall(sql, params);
				procedures.addElement(match);
				// The call is cached before it is created, so if the create fails, the
				// ProcedureCall stays cached and a later run with matching slots reuses it without
				// another create.
				createProcedure(match);
			}
			// The stored values, already quoted by the setters, are joined with ", ": slots 5 and
			// 'ab' give "<name> 5, 'ab'". A null value anywhere, first one included, is written as
			// the text null.
			String paramValue = "";
			if (params.length > 0) {
				Object value = params[0].value;
				if (value == null) {
					paramValue = null;
				} else {
					paramValue = value.toString();
				}
				for (int a = 1; a < params.length; a++) {
					paramValue += (", " + params[a].value);
				}
			}
			super.executeResult = executeSql(match.getName() + " " + paramValue);
		} else {
			// Reset on every run, since runQuery may have left nativeSql holding sql with a marker
			// removed.
			nativeSql = sql;
			super.executeResult = executeSql(buildProcedureCall());
		}
		return super.executeResult;
	}

	/**
	 * Runs each queued row in order and records its update count; a row whose run yields a result
	 * set raises SQLException. batchCounts is published before the loop and batchDone holds the
	 * index of the running row, so executeBatch can copy exactly the counts of the rows that
	 * finished. The queue is cleared only after every row succeeds.
	 */
	private int[] runBatch() throws SQLException {
		Parameter[] params = null;
		boolean success = false;
		int counts[] = new int[batches.size()];
		batchCounts = counts;
		for (int a = 0; a < batches.size(); a++) {
			batchDone = a;
			params = (Parameter[]) batches.elementAt(a);
			closeResults();
			updateCount = -2;
			StatementHelper.validateParameters(params);
			if (useProcedure) {
				ProcedureCall match = findMatchingProcedure(params);
				if (match == null) {
					match = new ProcedureCall(sql, params);
					procedures.addElement(match);
					createProcedure(match);
				}
				// Procedure rows go through runQuery with the cached call's own slot list as
				// returnedParams, and runQuery picks the server call or the server-side text path.
				success = runQuery(match.getName(), match.getParameters(), params);
			} else {
				// Text rows substitute this row's slots into the original sql, not into nativeSql.
				success = executeSql(buildSqlWithParams(this.sql, params));
			}
			if (!success) {
				counts[a] = getUpdateCount();
			} else {
				throw new SQLException("[JTurbo Driver]: Unexpected packet found");
			}
		}
		clearBatch();
		return counts;
	}

	/** The counts of the rows that runBatch has run so far. */
	private int[] batchCounts;
	/**
	 * Index of the row runBatch is running; after a failure it equals the number of rows that
	 * completed. With three rows and row 2 failing it is 2, so the counts of rows 0 and 1 are
	 * reported.
	 */
	private int batchDone;

	/**
	 * A failing row ends the batch with a BatchUpdateException that carries the counts of the
	 * rows before it.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return runBatch();
		} catch (SQLException e) {
			// The queue is cleared before the exception is wrapped, so after a failure the rows
			// must be added again before they can run.
			clearBatch();
			BatchUpdateException b = new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
					java.util.Arrays.copyOf(batchCounts, batchDone));
			// The wrapper keeps the cause's message, SQL state and error code, and it also carries
			// on the cause's chained exceptions.
			b.setNextException(e.getNextException());
			throw b;
		}
	}

	/**
	 * For server-side statements it rebuilds the text from sql: a leading "1" is removed and sets
	 * resultFlag, a leading "0" is only removed. The rebuilt text goes to executeQuery only when
	 * the statement is both scrollable and updatable, otherwise to executeTextQuery, and procName
	 * and the slot lists are unused on that path. Other statements call the procedure through
	 * executeOnServer. Resets parameterIndex to 0 and returns whether a result set is present.
	 */
	protected boolean runQuery(String procName, Parameter[] returnedParams, Parameter[] params) throws SQLException {
		boolean canceled = false;
		String sql = null;
		try {
			sql = null;
			tds.active = true;
			if (serverSide) {
				nativeSql = this.sql;
				if (this.sql.startsWith("1")) {
					resultFlag = true;
					nativeSql = this.sql.substring(1, this.sql.length());
				}
				if (this.sql.startsWith("0")) {
					nativeSql = this.sql.substring(1, this.sql.length());
				}
				sql = buildProcedureCall();
				tds.active = true;
				if (resultSetType != ResultSet.TYPE_FORWARD_ONLY
						&& resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
					executeQuery(sql);
				} else {
					executeTextQuery(sql);
				}
			} else {
				executeOnServer(procName, returnedParams, params);
			}
		} catch (SQLException e) {
			// Results are closed before rethrowing, so a failed run leaves no partial result sets
			// behind.
			closeResults();
			throw e;
		}
		if (canceled) {
			throw new SQLException("Query was canceled or timed out.");
		} else {
			parameterIndex = 0;
			return getResultSet() != null;
		}
	}

	/**
	 * Holds the connection lock through the whole send and reply, so no other statement's request
	 * can be interleaved with this one. updateCount starts at -1 before the reply is read.
	 * Exceptions other than SQLException, such as IO errors, are wrapped with their toString.
	 */
	protected void executeOnServer(String procName, Parameter[] returnedParams, Parameter[] params) throws SQLException {
		try {
			synchronized (connection) {
				// With no socket, the timeout step is skipped; otherwise the read timeout is
				// changed only when it differs from queryTimeoutMs.
				if (tds.connection.socket != null) {
					if (tds.connection.socket.getSoTimeout() != super.queryTimeoutMs) {
						tds.connection.socket.setSoTimeout(super.queryTimeoutMs);
					}
				}
				super.updateCount = -1;
				tds.connection.sendProcedureCall(procName, returnedParams, params, this, super.queryTimeoutMs);
				processResponse(null, super.pending, false);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	/**
	 * Synchronized on the statement; clears earlier results and sets updateCount to -1 before
	 * sending. With escape processing on, translateSql's flag is true only for a forward-only,
	 * read-only statement with no cursor name. A leading "1" or "0" marker in the result is then
	 * removed, and "1" also sets resultFlag. Returns true when a result set is present afterward.
	 */
	public synchronized boolean executeSql(String sql) throws SQLException {
		tds.active = true;
		closeResults();
		updateCount = -1;
		try {
			if (escapeProcessing) {
				sql = connection.translateSql(sql, this,
						resultSetType == ResultSet.TYPE_FORWARD_ONLY
								&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY && cursorName == null);
			}
			if (sql.startsWith("1")) {
				resultFlag = true;
				sql = sql.substring(1, sql.length());
			}
			if (sql.startsWith("0")) {
				sql = sql.substring(1, sql.length());
			}
			// With server cursors on, a cursor name is made once per statement from "J", the
			// current time and an object hash, both in hex. Concurrency is then forced to
			// updatable, which sends the run to executeQuery unless updateMode is set.
			if (useServerCursor) {
				if (cursorName == null) {
					cursorName = "J" + Long.toHexString(System.currentTimeMillis())
							+ Integer.toHexString((new Object()).hashCode());
				}
				resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
			}
			if ((resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
					|| updateMode) {
				executeTextQuery(sql);
				updateMode = false;
			} else {
				executeQuery(sql);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Other exceptions are wrapped with getMessage only, so the class name is lost and the
			// message may be null.
			throw new SQLException(e.getMessage());
		}
		return getResultSet() != null;
	}

	/**
	 * Echoes the SQL to the DriverManager log stream when one is set, ignoring any logging error.
	 * Under the connection lock it aligns the socket timeout, applies nativeSQL when escape
	 * processing is on, sends the trimmed text in the connection's string encoding and handles the
	 * reply before releasing the lock.
	 */
	protected void executeTextQuery(String sql) throws SQLException {
		try {
			if (DriverManager.getLogStream() != null) {
				DriverManager.println(sql);
			}
		} catch (Exception e) {
		}

		try {
			synchronized (connection) {
				if (tds.connection.socket != null) {
					if (tds.connection.socket.getSoTimeout() != super.queryTimeoutMs) {
						tds.connection.socket.setSoTimeout(super.queryTimeoutMs);
					}
				}
				// On the executeSql path, text that already went through translateSql passes
				// through nativeSQL here as well.
				if (super.escapeProcessing)
					sql = connection.nativeSQL(sql);
				super.updateCount = -1;
				tds.connection.sendQuery(connection.encodeString(sql.trim()), this, super.queryTimeoutMs);
				processResponse(null, super.pending, false);

			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.toString());

		}
	}

	/**
	 * The lock spans both execute and the lookup at resultIndex, so no other thread on the same
	 * connection can run between them.
	 */
	public ResultSet executeQuery() throws SQLException {
		JTurboResultSet result = null;
		synchronized (connection) {
			execute();
			result = (JTurboResultSet) results.elementAt(resultIndex);
		}
		return result;
	}

	/**
	 * Sets updateMode so that executeSql uses a text query whatever the type and concurrency, then
	 * returns the inherited update count.
	 */
	public int executeUpdate() throws SQLException {
		updateMode = true;
		execute();
		return getUpdateCount();
	}

	/**
	 * Returns the first cached call, in creation order, whose matches accepts the slots; null when
	 * none does or the cache is empty.
	 */
	private synchronized ProcedureCall findMatchingProcedure(Parameter[] params) throws SQLException {
		ProcedureCall match = null;
		for (int a = 0; match == null && a < procedures.size(); a++) {
			ProcedureCall current = (ProcedureCall) procedures.elementAt(a);
			if (current.matches(params))
				match = current;
		}
		return match;
	}

	/**
	 * Returns the first index at or after startIndex holding charToFind outside quotes, or -1 if
	 * there is none or startIndex is past the end. A quote opens a run that only the same quote
	 * character closes, so the other kind inside it is plain text. Example: searching "'a?b' = ?"
	 * for '?' from 0 skips index 2 and returns 8.
	 */
	int indexOfUnquoted(char[] sql, char charToFind, int startIndex) {
		int ret = -1;
		int length = sql.length;
		if (startIndex < length) {
			int quotation = ' ';
			boolean quoted = false;
			for (int position = startIndex; position < length; position++) {
				switch (sql[position]) {
				case '"':
				case '\'':
					if (quoted) {
						if (quotation == sql[position]) {
							quoted = false;
						}
					} else {
						quoted = true;
						quotation = sql[position];
					}
				}
				if (sql[position] == charToFind && !quoted) {
					ret = position;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Removes only the first two '-' characters and keeps the rest: "a-b-c-d" gives "abc-d", "a-b"
	 * gives "ab", and text with no '-' is returned as the same object.
	 */
	static String stripHyphens(String sql) {
		int index = sql.indexOf('-');
		if (index < 0) {
			return sql;
		} else {
			StringBuffer buff = new StringBuffer(sql.length());
			buff.append(sql.substring(0, index++));
			int next = sql.indexOf('-', index);
			if (next < 0) {
				buff.append(sql.substring(index));
			} else {
				buff.append(sql.substring(index, next++));
				buff.append(sql.substring(next));
			}
			return buff.toString();
		}
	}

	public void setArray(int i, Array x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setArray()", "IM001");
	}

	/**
	 * Reads exactly length bytes, one char per byte, doubles each single quote and stores the
	 * quoted literal as LONGVARCHAR: bytes a'b give "'a''b'". It writes the slot directly, so
	 * nothing is logged and the direction is unchanged, and length holds the byte count, not the
	 * literal's size.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Turns the 1-based JDBC index into an array index.
		--parameterIndex;
		StringBuffer buff = new StringBuffer(length + 16);
		buff.append("'");
		try {
			for (int a = 0; a < length; a++) {
				char b;
				buff.append(b = (char) x.read());
				if (b == '\'') {
					buff.append('\'');
				}
			}
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
		buff.append("'");
		params[parameterIndex].length = length;
		params[parameterIndex].sqlType = Types.LONGVARCHAR;
		params[parameterIndex].isSet = true;
		params[parameterIndex].value = buff.toString();
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setParam(parameterIndex, x, Types.NUMERIC);
	}

	/**
	 * readNBytes stops at the end of the stream, and any bytes it leaves unread stay zero and are
	 * sent as zero bytes. The value is stored as a hex literal typed LONGVARBINARY at any size,
	 * and a negative length surfaces as the wrapped SQLException.
	 */
	public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
		byte[] barray = new byte[0];
		try {
			barray = new byte[length];
			x.readNBytes(barray, 0, length);
		} catch (Exception e) {
			throw new SQLException("[JTurbo Driver]: Failed to read the InputStream. " + e.getMessage());
		}
		setParam(i, toHexLiteral(barray), Types.LONGVARBINARY);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setBlob()", "IM001");
	}

	/**
	 * The slot holds Integer 1 or 0, so substitution writes a bare digit.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setParam(parameterIndex, new Integer(x ? 1 : 0), Types.BIT);
	}

	/**
	 * The byte is widened with its sign, so (byte) 0xFF is stored as -1.
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setParam(parameterIndex, new Integer(x), Types.TINYINT);
	}

	/**
	 * Stores a hex literal string; up to 255 bytes is typed VARBINARY and anything longer
	 * LONGVARBINARY, so {1, -85} becomes "0x01ab". null stays null, typed VARBINARY.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		if (x == null) {
			setParam(parameterIndex, null, Types.VARBINARY);
			return;
		}
		if (x.length <= 255)
			setParam(parameterIndex, toHexLiteral(x), Types.VARBINARY);
		else
			setParam(parameterIndex, toHexLiteral(x), Types.LONGVARBINARY);
	}

	/**
	 * Reads length chars and doubles quotes inside a quoted literal, prefixed with N when the
	 * connection's unicodeStrings flag is set. Any exception, IO ones included, is wrapped with
	 * its message.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		try {
			StringBuffer buff = new StringBuffer(length + 16);
			if (connection.unicodeStrings) {
				buff.append('N');
			}
			buff.append('\'');
			for (int a = 0; a < length; a++) {
				char b;
				buff.append(b = (char) reader.read());
				if (b == '\'') {
					buff.append('\'');
				}
			}
			buff.append('\'');
			setParam(parameterIndex, new String(buff), Types.LONGVARCHAR);
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	public void setClob(int i, Clob x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setClob()", "IM001");
	}

	/**
	 * The literal is the quoted yyyy-mm-dd form from Date.toString; null is stored unquoted.
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		String literal = null;
		if (x == null) {
			literal = null;
		} else {
			literal = "'" + x.toString() + "'";
		}
		setParam(parameterIndex, literal, Types.DATE);
	}

	public void setDate(int i, Date x, Calendar cal) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setDate(int, Date, Calendar)",
				"IM001");
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParam(parameterIndex, new Double(x), Types.DOUBLE);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParam(parameterIndex, new Float(x), Types.REAL);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		setParam(parameterIndex, new Integer(x), Types.INTEGER);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		setParam(parameterIndex, new Long(x), Types.BIGINT);
	}

	/**
	 * Keeps the caller's sqlType, so substitution formats the null under that type and writes the
	 * text null.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParam(parameterIndex, null, sqlType);
	}

	public void setNull(int i, int sqlType, String typeName) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setNull(int, int, String)",
				"IM001");
	}

	/**
	 * Dispatches on the runtime class, with the first matching check winning. BigInteger is
	 * narrowed by longValue, so only its low 64 bits survive. Time and Timestamp both become a
	 * quoted TIMESTAMP literal, null becomes a NULL-typed null, and any other class throws.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		if (x instanceof String) {
			setString(parameterIndex, x.toString());
		} else if (x instanceof Double) {
			setDouble(parameterIndex, ((Double) x).doubleValue());
		} else if (x instanceof Integer) {
			setInt(parameterIndex, ((Integer) x).intValue());
		} else if (x instanceof Long || x instanceof BigInteger) {
			setLong(parameterIndex, ((Number) x).longValue());
		} else if (x instanceof Short) {
			setShort(parameterIndex, ((Short) x).shortValue());
		} else if (x instanceof Byte) {
			setByte(parameterIndex, ((Byte) x).byteValue());
		} else if (x instanceof Timestamp || x instanceof Time) {
			setParam(parameterIndex, "'" + x + "'", Types.TIMESTAMP);
		} else if (x instanceof Boolean) {
			setBoolean(parameterIndex, ((Boolean) x).booleanValue());
		} else if (x instanceof BigDecimal) {
			setBigDecimal(parameterIndex, (BigDecimal) x);
		} else if (x instanceof Date) {
			setDate(parameterIndex, (Date) x);
		} else if (x instanceof Float) {
			setFloat(parameterIndex, ((Float) x).floatValue());
		} else if (x instanceof byte[]) {
			setBytes(parameterIndex, (byte[]) x);
		} else if (x == null) {
			setNull(parameterIndex, Types.NULL);
		} else {
			throw new SQLException(
					"Driver does not support this function. setObject(" + parameterIndex + ',' + x.getClass() + ')');
		}
	}

	/**
	 * Picks the setter by target type and casts x to the class it expects, so a mismatched class
	 * raises ClassCastException. x may be null for binary, DATE, TIME, TIMESTAMP, NULL and NUMERIC
	 * targets; the other cases dereference it. FLOAT goes to setDouble.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		switch (targetSqlType) {
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			setBytes(parameterIndex, (byte[]) x);
			break;
		case Types.CHAR:
		case Types.VARCHAR:
			setString(parameterIndex, x.toString());
			break;
		case Types.DATE:
			setDate(parameterIndex, (Date) x);
			break;
		case Types.TIMESTAMP:
		case Types.TIME:
			setParam(parameterIndex, x == null ? null : "'" + x + "'", Types.TIMESTAMP);
			break;
		case Types.NULL:
			setParam(parameterIndex, null, targetSqlType);
			break;
		case Types.BIT:
			setBoolean(parameterIndex, ((Boolean) x).booleanValue());
			break;
		case Types.TINYINT:
			setByte(parameterIndex, ((Number) x).byteValue());
			break;
		case Types.SMALLINT:
			setShort(parameterIndex, ((Number) x).shortValue());
			break;
		case Types.INTEGER:
			setInt(parameterIndex, ((Number) x).intValue());
			break;
		case Types.BIGINT:
			setLong(parameterIndex, ((Number) x).longValue());
			break;
		case Types.FLOAT:
			setDouble(parameterIndex, ((Number) x).doubleValue());
			break;
		case Types.REAL:
			setFloat(parameterIndex, ((Number) x).floatValue());
			break;
		case Types.DOUBLE:
			setDouble(parameterIndex, ((Number) x).doubleValue());
			break;
		case Types.NUMERIC:
			setBigDecimal(parameterIndex, (BigDecimal) x);
			break;
		default:
			throw new SQLException(
					"Driver does not support this function. setObject(" + parameterIndex + ',' + x.getClass() + ')');
		}
	}

	/**
	 * scale is ignored; a BigDecimal keeps its own scale.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * Shared store for most setters: logs when a log stream is set, then writes type, set flag and
	 * value. The index is 1-based, and one out of range raises ArrayIndexOutOfBoundsException
	 * rather than SQLException.
	 */
	public void setParam(int parameterIndex, Object x, int sqlType) {
		try {
			if (DriverManager.getLogStream() != null)
				DriverManager.println(
						"setParam [index: " + parameterIndex + " ,value: " + x + " ,type: " + sqlType + "]");
		} catch (Exception e) {
		}
		parameterIndex--;
		params[parameterIndex].sqlType = sqlType;
		// A previous value of 12.345 has scale 3 and yields numeric(28,3); the slot then becomes
		// INPUT_OUTPUT whatever it held.
		if (params[parameterIndex].direction == ParameterMode.OUTPUT && sqlType == Types.NUMERIC) {
			// the scale of a decimal stored before; an output value returned by a run is bytes
			if (params[parameterIndex].value instanceof BigDecimal) {
				int scale = ((BigDecimal) params[parameterIndex].value).scale();
				params[parameterIndex].declaredType = "numeric(28," + scale + ")";
			}
			params[parameterIndex].direction = ParameterMode.INPUT_OUTPUT;
		}

		params[parameterIndex].isSet = true;
		params[parameterIndex].value = x;
	}

	/**
	 * Marks a slot as set with the given direction and declared type; x is only logged and the
	 * slot's value stays as it was. For NUMERIC with a non-null current value, that value must be
	 * a BigDecimal: its scale is recorded and replaces the declared type, so scale 2 gives
	 * numeric(28,2). isReturnStatus lets the builders leave OUTPUT off a first slot.
	 */
	public void setOutParam(int parameterIndex, Object x, int sqlType, int paraDirection, String outParamType,
			boolean isReturnStatus) {
		try {
			if (DriverManager.getLogStream() != null)
				DriverManager.println("setParam [index: " + parameterIndex + " ,value: " + x + " ,type: " + sqlType
						+ " ,paraDirection: " + paraDirection + " ,outParamType: " + outParamType + "]");
		} catch (Exception e) {
		}
		parameterIndex--;
		params[parameterIndex].sqlType = sqlType;
		params[parameterIndex].isSet = true;
		params[parameterIndex].direction = paraDirection;
		params[parameterIndex].declaredType = outParamType;

		if (sqlType == Types.NUMERIC) {
			if (params[parameterIndex].value != null) {
				int scale = ((BigDecimal) params[parameterIndex].value).scale();
				params[parameterIndex].scale = scale;
				params[parameterIndex].declaredType = "numeric(28," + scale + ")";
			}
		}
		params[parameterIndex].isReturnStatus = isReturnStatus;
	}

	public void setRef(int i, Ref x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setRef(int, Ref)", "IM001");
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		setParam(parameterIndex, new Short(x), Types.SMALLINT);
	}

	/**
	 * Strings are stored already quoted, with inner quotes doubled, and length is the quoted
	 * length: "ab" becomes "'ab'" with length 4. An OUTPUT parameter is switched to INPUT_OUTPUT, as
	 * NUMERIC is in setParam.
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		parameterIndex--;
		// a null value is stored unquoted and leaves the length as it was
		if (x != null) {
			// An empty string gets length 1, not its quoted length of 2.
			if (x.equals("")) {
				params[parameterIndex].length = 1;
				x = "";
				if (connection.sql70)
					x = "'" + x + "'";
				else
					x = "'" + x + "'";
			} else {
				// Quotes are doubled before wrapping: O'Neil is stored as 'O''Neil' with length 9.
				x = escapeQuotes(x);
				if (connection.sql70) {
					x = "'" + x + "'";
				} else {
					x = "'" + x + "'";
				}
				params[parameterIndex].length = x.length();
			}
		}

		if (params[parameterIndex].direction == ParameterMode.OUTPUT)
			params[parameterIndex].direction = ParameterMode.INPUT_OUTPUT;

		// Every string is typed LONGVARCHAR whatever its length; setNString also ends up here.
		params[parameterIndex].sqlType = Types.LONGVARCHAR;
		params[parameterIndex].isSet = true;
		params[parameterIndex].value = x;
	}

	/**
	 * Typed TIMESTAMP, with the literal in Time.toString's hh:mm:ss form.
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		String literal = null;
		if (x == null) {
			literal = null;
		} else {
			literal = "'" + x.toString() + "'";
		}
		setParam(parameterIndex, literal, Types.TIMESTAMP);
	}

	public void setTime(int i, Time x, Calendar cal) throws SQLException {
		throw new SQLException("[JTurbo Driver]: Driver does not support this function. setTime(int, Time, Calendar)",
				"IM001");
	}

	/**
	 * The literal is Timestamp.toString's form, with fractional seconds.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		String literal = null;
		if (x == null) {
			literal = null;
		} else {
			literal = "'" + x.toString() + "'";
		}
		setParam(parameterIndex, literal, Types.TIMESTAMP);
	}

	public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
		throw new SQLException(
				"[JTurbo Driver]: Driver does not support this function. setTimestamp(int, Timestamp, Calendar)",
				"IM001");
	}

	/**
	 * Reads length / 2 chars of two bytes each, so an odd final byte is never read and length 5
	 * reads 4 bytes. Bytes 0x00 0x41 give 'A'. No N prefix is added here.
	 */
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		StringBuffer buff = new StringBuffer(length);
		try {
			buff.append('\'');
			for (int a = 0, len = length / 2; a < len; a++) {
				// high byte first, then low byte
				char b = (char) (((x.read() & 0xff) << 8) | x.read() & 0xff);
				buff.append(b);
				if (b == '\'') {
					buff.append(b);
				}
			}
			buff.append('\'');
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		setParam(parameterIndex, new String(buff), Types.LONGVARCHAR);
	}

	/**
	 * null gives the text null. Otherwise each byte becomes two lowercase hex digits, high nibble
	 * first, in a buffer sized exactly 2n+2: {10, -1} gives "0x0aff".
	 */
	String toHexLiteral(byte[] barray) {
		if (barray == null) {
			return "null";
		}
		StringBuffer buff = new StringBuffer((2 * barray.length) + 2);
		buff.append("0x");
		for (int i = 0; i < barray.length; i++) {
			byte b = barray[i];
			char c = Character.forDigit(b & 0xf, 16);
			buff.append(Character.forDigit((b >>> 4) & 0xf, 16));
			buff.append(c);
		}
		return new String(buff);
	}

	/**
	 * String.valueOf turns null into "null". Each quote is copied at the end of one chunk and
	 * again at the start of the next: "a'b" gives "a''b".
	 */
	String escapeQuotes(Object x) {
		String value = String.valueOf(x);
		int index = value.indexOf('\'');
		if (index >= 0) {
			int startIndex = 0;
			char[] ar = new char[value.length()];
			value.getChars(0, value.length(), ar, 0);
			StringBuffer buff = new StringBuffer(ar.length + 16);
			// each quote ends one chunk and starts the next, so it is written twice
			do {
				buff.append(ar, startIndex, index - startIndex + 1);
				startIndex = index;
				index = value.indexOf('\'', startIndex + 1);
			} while (index >= 0);
			if (startIndex < ar.length) {
				buff.append(ar, startIndex, ar.length - startIndex);
			}
			value = buff.toString();
		}
		return value;
	}

	private String buildProcedureCall() throws SQLException {
		String ret;
		int start, pos;

		try {
			StatementHelper.validateParameters(nativeSql, params);
			if (params == null) {
				return nativeSql;
			}
			StringBuffer buff = new StringBuffer(256);

			// Parameter declaration
			for (int i = 0; i < params.length; i++) {
				ret = params[i].declaredType;
				if (ret != null && ret.length() > 0) {
					buff.append("DECLARE @PAR").append(i + 1).append(' ').append(ret).append('\n');
					// A byte[] value is one returned by an earlier run, not a value to send.
					if (params[i].direction != JTurboPreparedStatement.PARAM_UNSET && params[i].value != null
							&& !(params[i].value instanceof byte[]))
						buff.append("SELECT @PAR").append(i + 1).append(" = ").append(params[i].value).append('\n');
				}
			}

			// Replace each placeholder by its variable or its value
			start = 0;
			char[] sqlChars = nativeSql.toCharArray();
			pos = indexOfUnquoted(sqlChars, '?', start);

			// Placeholders pair with slots by position. A '?' beyond the last slot gives "Wrong
			// number of parameters", which the outer catch wraps again, so the final message
			// starts with the exception's class name.
			for (int p = 0; pos > 0; p++) {
				try {
					ret = params[p].declaredType;
					buff.append(nativeSql.substring(start, pos));
					if (ret != null && ret.length() > 0) {
						buff.append("@PAR").append(p + 1);
						// OUTPUT is left off only for the first parameter when it receives the
						// return status.
						if (p > 0 || !params[p].isReturnStatus)
							buff.append(" OUTPUT");
					} else {
						buff.append(params[p].value);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new SQLException("Wrong number of parameters");
				}
				start = pos + 1;
				pos = indexOfUnquoted(sqlChars, '?', start);
			}

			buff.append(nativeSql.substring(start, nativeSql.length()));
			ret = new String(buff);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
		return ret;

	}

	/**
	 * Builds text as buildProcedureCall does, but over the given sql and slots, for batch rows; it
	 * assigns every non-null value, byte[] included.
	 */
	private String buildSqlWithParams(String sql, Parameter params[]) throws SQLException {
		String retSql;
		int start, pos;

		try {
			StatementHelper.validateParameters(sql, params);

			if (params == null) {
				return sql;
			}
			StringBuffer buff = new StringBuffer(256);

			for (int i = 0; i < params.length; i++) {
				retSql = params[i].declaredType;
				if (retSql != null && retSql.length() > 0) {
					buff.append("DECLARE @PAR").append(i + 1).append(' ').append(retSql).append('\n');
					if (params[i].direction != JTurboPreparedStatement.PARAM_UNSET && params[i].value != null)
						buff.append("SELECT @PAR").append(i + 1).append(" = ").append(params[i].value)
								.append('\n');
				}
			}

			start = 0;
			char[] sqlChars = sql.toCharArray();
			pos = indexOfUnquoted(sqlChars, '?', start);

			for (int p = 0; pos > 0; p++) {
				try {
					retSql = params[p].declaredType;
					buff.append(sql.substring(start, pos));
					if (retSql != null && retSql.length() > 0) {
						buff.append("@PAR").append(p + 1);
						if (p > 0 || !params[p].isReturnStatus)
							buff.append(" OUTPUT");
					} else {
						buff.append(params[p].value);
					}
				} catch (ArrayIndexOutOfBoundsException er) {
					throw new SQLException("Wrong number of parameters");
				}
				start = pos + 1;
				pos = indexOfUnquoted(sqlChars, '?', start);
			}

			buff.append(sql.substring(start, sql.length()));
			retSql = new String(buff);

		} catch (Exception e) {
			throw new SQLException(e.toString());
		}

		return retSql;
	}

	/**
	 * Sends the procedure's create SQL. An ErrorPacket reply is turned into the thrown
	 * server error, and any other reply counts as success.
	 */
	private void createProcedure(ProcedureCall proc) throws SQLException {
		tds.active = true;
		com.daltevik.jturbo.packets.PacketFlags resp = tds.connection.sendRequest(connection.encodeString(proc.getCreateSql()));
		if (resp instanceof com.daltevik.jturbo.packets.ErrorPacket) {
			com.daltevik.jturbo.packets.ErrorPacket errorPacket = (com.daltevik.jturbo.packets.ErrorPacket) resp;
			throw errorPacket.getMessage().toSQLException();
		}
	}

	// Unsupported JDBC 3/4 methods

	public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setURL() not supported");
	}

	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
	}

	/**
	 * The long length is cast to int, so values above Integer.MAX_VALUE wrap before reaching the
	 * int overload.
	 */
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		setAsciiStream(parameterIndex, x, (int)length);
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
	}

	/**
	 * Narrows the length the same way before delegating.
	 */
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int)length);
	}

	public void setBlob(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setBlob() not supported");
	}

	public void setBlob(int parameterIndex, java.io.InputStream x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setBlob() not supported");
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
		setCharacterStream(parameterIndex, x, (int)length);
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
	}

	public void setClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setClob() not supported");
	}

	public void setClob(int parameterIndex, java.io.Reader x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setClob() not supported");
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLException("[JTurbo Driver]: getParameterMetaData() not supported");
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setRowId() not supported");
	}

	/**
	 * Delegates unchanged, so an N prefix is never added, unlike setCharacterStream with
	 * unicodeStrings set.
	 */
	public void setNString(int parameterIndex, String x) throws SQLException {
		setString(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
	}

	/**
	 * Narrows the length to int; an N prefix comes only from the connection's unicodeStrings flag.
	 */
	public void setNCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
		setCharacterStream(parameterIndex, x, (int)length);
	}

	public void setNClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setNClob() not supported");
	}

	public void setNClob(int parameterIndex, java.io.Reader x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setNClob() not supported");
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setNClob() not supported");
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		throw new SQLException("[JTurbo Driver]: setSQLXML() not supported");
	}
}
