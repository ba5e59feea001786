/*
 * Runs a stored procedure by name and decodes its output parameters from the raw bytes left in
 * each parameter slot. The constructor takes the procedure name from the call text.
 * registerOutParameter maps each JDBC type to a server type name before execute hands the name and
 * the shared parameter array to the base class's runQuery. Each supported getter then goes through
 * getTypedValue, which decodes by a JDBC type and records in lastValueNull whether the value was
 * SQL NULL. Name-based access and most LOB, array and calendar forms throw SQLException.
 */
package com.daltevik.jturbo.driver;

import com.daltevik.jturbo.tds.SessionHolder;
import com.daltevik.jturbo.tds.TdsException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

public class JTurboCallableStatement extends JTurboPreparedStatement implements java.sql.CallableStatement {
    /**
     * Name passed to runQuery by execute; set by the constructor and never empty once construction
     * succeeds.
     */
    private String procedureName = null;

    private java.util.Vector parameterList = new Vector();

    /**
     * Set by the constructor when the translated call starts with the flag 1 of a '?' return value;
     * registerOutParameter then marks parameter 1 as the return value.
     */
    boolean hasReturnParam = false;

    /**
     * Read for the charset settings used to decode text and for the sql70 flag that widens
     * registered varchar and varbinary sizes.
     */
    JTurboConnection connection;
    
    /**
     * Shared by all getters, so wasNull answers only for the most recent successful decode.
     */
    boolean lastValueNull = false;

    /**
     * Expects call text whose first letter, digit or '#' begins a four-letter keyword followed by
     * exactly one separator before the name; any other layout cuts the name from the wrong place.
     */
    public JTurboCallableStatement(JTurboConnection connection, 
                                    SessionHolder sessionHolder, 
                                    String sql, 
                                    Parameter[] parameters) 
    throws SQLException 
    {
        super(connection, sessionHolder, sql, parameters, true);

        this.connection = connection;

        // extract out the procedure name
        procedureName = "";

        // get to the first letter, digit or '#'
        int index = 0;
        boolean found = false;
        // Skips any leading characters such as '{' or spaces until the first letter, digit or '#'.
        while (!found && index < sql.length()) {
            if (Character.isLetterOrDigit(sql.charAt(index)) || sql.charAt(index) == '#') {
                found = true;
                break;
            }
            index++;
        }

        // jump past the call keyword
        index+=5;

        // get the name of the procedure
        found = false;
        // Collects name characters (letters, digits, '#', '_') until another character appears.
        // For "{call myproc(?, ?)}" the keyword starts at 1, the skip of five lands on 6, and
        // "myproc" is collected up to '('. A dotted name such as dbo.proc stops at the dot, giving
        // "dbo".
        while (!found && index < sql.length()-1) {
            if (!Character.isLetterOrDigit(sql.charAt(index)) &&
                sql.charAt(index) != '#' &&
                sql.charAt(index) != '_') {
                
                found = true;
                break;
            }
            procedureName += sql.charAt(index);
            index++;
            
            // The last character of the text is never collected, so a trailing '}' does not become
            // part of the name.
            if (index == sql.length()-1) {
                found = true;
                break;
            }
        }
        
        // the translated call starts with 1 when it has a '?' return value
        if (sql.startsWith("1")) {
            hasReturnParam = true;
        }

        // An empty name means no name character followed the keyword. For "{call (?)}" the skip
        // lands on '(' and nothing is collected, so construction fails here rather than later at
        // execution.
        if (procedureName.length() == 0) {
            throw new SQLException("Did not find name in sql string");
        }
    }

    /**
     * Runs the procedure by its name rather than by the SQL text. Earlier results are closed and
     * the update count set to -2 before the parameters are checked, so a validation failure still
     * leaves the earlier results closed.
     */
    public boolean execute() throws SQLException {
        closeResults();
        this.updateCount = -2;
        
        StatementHelper.validateParameters(this.parameters);
        return runQuery(procedureName, this.parameters, this.parameters);
    }

    public Array getArray(int i) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getArray() not supported");
    }

    /**
     * Decodes as NUMERIC whatever type was registered, so the slot must hold sign-and-magnitude
     * bytes; the scale comes from registerOutParameter.
     */
    public BigDecimal getBigDecimal(int i) throws SQLException {
        Object o =  getTypedValue(i, Types.NUMERIC);

        if (o == null) {
            return null;
        }
        else {
            return (BigDecimal)o;
        }
    }

    /**
     * The scale argument plays no part; the result carries the scale stored by
     * registerOutParameter, e.g. 2 after a numeric(28, 2) registration.
     */
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        Object o = getTypedValue(i, Types.NUMERIC);

        if (o == null) {
            return null;
        }
        else {
            return (BigDecimal)o;
        }
    }

    public Blob getBlob(int i) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getBlob() not supported");
    }

    public boolean getBoolean(int i) throws SQLException {
        // SQL NULL gives false; wasNull tells it from a real false.
        Object o = getTypedValue(i, Types.BIT);
        return o != null && ((Boolean)o).booleanValue();
    }

    public byte getByte(int i) throws SQLException {
        // SQL NULL gives 0; wasNull tells it from a real 0.
        Object o = getTypedValue(i, Types.TINYINT);
        // The decoded value lies in 0 to 255, so the byte cast maps 200 to -56.
        return o == null ? 0 : (byte)((Integer)o).intValue();
    }

    public byte[] getBytes(int i) throws SQLException {
        // Returns the array held in the parameter slot itself, as getTypedValue hands it back;
        // changing it changes what later reads of this parameter see.
        Object o = getTypedValue(i, Types.VARBINARY);
        if (o == null) {
            return null;
        }
        else {
            return (byte[])o;
        }
    }

    public Clob getClob(int i) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getClob() not supported");
    }

    /**
     * Decodes as TIMESTAMP and keeps only the local year, month and day, so the time of day is
     * dropped and the result is local midnight of that day.
     */
    public Date getDate(int i) throws SQLException {
        Object o = getTypedValue(i, Types.TIMESTAMP);

        if (o == null) {
            return null;
        }
        // The deprecated getters give the year minus 1900 and a 0-based month, the same form the
        // deprecated Date constructor takes, so the values pass straight through.
        return new java.sql.Date(((java.sql.Timestamp)o).getYear(),
                                 ((java.sql.Timestamp)o).getMonth(),
                                  ((java.sql.Timestamp)o).getDate());
    }

    /**
     * Calendar forms are not supported; getDate(int) always applies the JVM default zone instead.
     */
    public Date getDate(int i, Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getDate(int i, Calendar cal) not supported");
    }

    /**
     * A 4-byte value decodes to a Float, which doubleValue widens, so a parameter with four bytes
     * still reads here.
     */
    public double getDouble(int i) throws SQLException {
        Object o = getTypedValue(i, Types.DOUBLE);

        // sybase server may return null, but we were expecting a double. Therefore, convert to zero
        if (o == null) {
            return 0.0;
        }
        else {
            return ((Number)o).doubleValue();
        }
    }

    /**
     * An 8-byte value decodes to a Double and floatValue narrows it, which can lose precision.
     */
    public float getFloat(int i) throws SQLException {
       Object o = getTypedValue(i, Types.REAL);

        // sybase server may return null, but we were expecting a real. Therefore, convert to zero
        if (o == null) {
            return (float)0.0;
        }
        else {
            return ((Number)o).floatValue();
        }
    }

    /**
     * Decoding as INTEGER accepts 1, 2 or 4 bytes whatever type was registered.
     */
    public int getInt(int i) throws SQLException {
        Object o = getTypedValue(i, Types.INTEGER);

        // sybase server may return null, but we were expecting an int. Therefore, convert to zero
        if (o == null) {
            return 0;
        }
        else {
            return ((Integer)o).intValue();
        }
    }

    /**
     * Decodes by the registered type, so the result must be a Number: a NUMERIC registration gives
     * a BigDecimal whose longValue drops the fraction, e.g. 123.45 gives 123.
     */
    public long getLong(int i) throws SQLException {
        Object o = getObject(i);

        // sybase server may return null, but we were expecting a long. Therefore, convert to zero
        if (o == null) {
            return (long)0;
        }
        else {
            return ((Number)o).longValue();
        }
    }

    /**
     * Parameter indexes are 1-based: index i reads slot i-1 and decodes by the sqlType stored
     * there. Index 0 or one past the array fails with ArrayIndexOutOfBoundsException before
     * getTypedValue is reached, so it is not wrapped.
     */
    public Object getObject(int i) throws SQLException {
        return getTypedValue(i, parameters[i-1].sqlType);
    }

    /**
     * Decodes slot i by the given type rather than the registered one, which lets getInt,
     * getTimestamp and others force a reading. Each decoding case expects the slot value to be a
     * byte[] or null, and a null array gives null before any length check.
     */
    public Object getTypedValue(int i, int type) throws SQLException {
        Object o = null;

        try {
            switch (type) {
                case Types.BIT: {
                    // Only the first byte counts; any nonzero value is true.
                    byte[] b = (byte[])(parameters[i-1].value);

                    if (b == null) {
                        o = null;
                    }
                    else {
                        o = new Boolean((b[0] != 0));
                    }
                    break;
                }
                case Types.TINYINT: {
                    byte[] b = (byte[])(parameters[i-1].value);

                    if (b == null) {
                        o = null;
                    }
                    else {
                        // Masking keeps the byte unsigned: 0xFF gives 255, not -1.
                        o = new Integer(((int)b[0]) & 0xFF);
                    }
                    break;
                }
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.BIGINT: {
                    byte[] b = (byte[])(parameters[i-1].value);

                    // a sign byte (0 for negative) and the magnitude, little-endian
                    if (b == null) {
                        o = null;
                    }
                    else {
                        // The bytes after the sign byte are reversed into big-endian order for
                        // BigInteger. Example: 01 39 30 with scale 2 gives magnitude 30 39 =
                        // 12345, so 123.45; with a leading 00 it is -123.45.
                        byte[] m = new byte[b.length - 1];
                        for (int k = 0; k < m.length; k++) {
                            m[k] = b[b.length - 1 - k];
                        }
                        o = new BigDecimal(new java.math.BigInteger(b[0] == 0 ? -1 : 1, m), parameters[i-1].scale);
                    }
                    break;
                }
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else {
                        o = b;
                    }
                    break;
                }
                case Types.LONGVARCHAR: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else {
                        // With charset encoding off, the deprecated String(byte[], int)
                        // constructor puts each byte in the low half of a char with a high byte of
                        // 0, so byte 0xE9 becomes U+00E9.
                        if (connection.useCharsetEncoding) {
                            o = new String(b, connection.charset);
                        }
                        else {
                            o = new String(b, 0);
                        }
                    }
                    break;
                }
                case Types.CHAR:
                case Types.VARCHAR: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else if (connection.useCharsetEncoding) {
                        o = new String(b, connection.charset);
                    }
                    else {
                        o = new String(b, 0);
                    }
                    break;
                }
                case Types.INTEGER:
                case 56: {
                    byte[] b = (byte[])(parameters[i-1].value);

                    // the value is little-endian; lengths other than 1, 2 and 4 give zero
                    if (b == null) {
                        o = null;
                    }
                    else {
                        int result = 0;
                        switch (b.length) {
                            case 1: {
                                // A single byte is a tinyint, unsigned as in the TINYINT case.
                                result = ((int)b[0]) & 0xFF;
                                break;
                            }
                            case 2: {
                                // Not sign-extended: 01 02 gives 513, and FF FF gives 65535 rather
                                // than -1.
                                result = (((int)b[0]) & 0xFF) |
                                         ((((int)b[1]) & 0xFF) << 8);
                                break;
                            }
                            case 4: {
                                // Bytes 78 56 34 12 give 0x12345678; a set top bit in the last
                                // byte makes the int negative.
                                result = (((int)b[0]) & 0xFF) |
                                        ((((int)b[1]) & 0xFF) << 8) |
                                        ((((int)b[2]) & 0xFF) << 16) |
                                        ((((int)b[3]) & 0xFF) << 24);
                                break;
                            }
                        }
                        o = new Integer(result);
                    }
                    break;
                }
                case Types.SMALLINT: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    
                    if (b == null) {
                        o = null;
                    }
                    else {
                        // The cast to short sign-extends, so FF FF gives -1 here, unlike the
                        // 2-byte INTEGER path. Fewer than two bytes fail with an index error that
                        // the catch below rewraps.
                        short result = (short)((((int)b[0]) & 0xFF) |
                                                ((((int)b[1]) & 0xFF) << 8));
                        o = new Integer((int)result);
                    }

                    break;
                }
                case Types.REAL: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else {
                        // A length of 8 gives a Double rather than a Float; getFloat takes either.
                        switch (b.length) {
                            case 0: {
                                o = null;
                                break;
                            }
                            case 4: {
                                // The bits are read as little-endian IEEE: 00 00 80 3F gives 1.0f.
                                int intValue = readInt(b, 0);
                                o = new Float(Float.intBitsToFloat(intValue));
                                break;
                            }
                            case 8: {
                                long longValue = readLong(b);
                                o = new Double(Double.longBitsToDouble(longValue));
                                break;
                            }
                            // Any length other than 0, 4 or 8 is rejected.
                            default:
                                throw new SQLException("Unexpected data received from database.");
                        }
                    }
                    break;
                }
                case Types.FLOAT:
                case Types.DOUBLE: {
                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else {
                        // Same length rules as REAL; a 4-byte value still yields a Float, not a
                        // Double.
                        switch (b.length) {
                            case 0: {
                                o = null;
                                break;
                            }
                            case 4: {
                                int intValue = readInt(b, 0);
                                o = new Float(Float.intBitsToFloat(intValue));
                                break;
                            }
                            case 8: {
                                // Bytes 00 00 00 00 00 00 F0 3F give 1.0.
                                long longValue = readLong(b);
                                o = new Double(Double.longBitsToDouble(longValue));
                                break;
                            }
                            default:
                                throw new SQLException("Unexpected data received from database.");
                        }
                    }
                    break;
                }
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.DATE: {
                    java.sql.Timestamp d = null;
                    // Both encodings are read as wall-clock time in the JVM default zone: the
                    // zone's raw offset is subtracted to get the instant.
                    TimeZone tz = TimeZone.getDefault();

                    byte[] b = (byte[])(parameters[i-1].value);
                    if (b == null) {
                        o = null;
                    }
                    else {
                        switch (b.length) {
                            case 0: {
                                o = null;
                                break;
                            }
                            case 4: {
                                // days since 1900-01-01 and minutes of the day
                                int days = readShort(b, 0);
                                // readShort is unsigned, so both days and minutes range from 0 to
                                // 65535.
                                int minutes = readShort(b, 2);

                                // 25567 is the day count from 1900-01-01 to 1970-01-01 (70 × 365 +
                                // 17 leap days), which moves the count to the Java epoch. Example:
                                // days 25567 and minutes 90 give 5,400,000 ms. With a raw offset
                                // of +1 h the result is 1,800,000 ms, which shows as 01:30 local.
                                long time = (days - 25567L)  * 86400000 + (minutes * 60000L) - tz.getRawOffset();
                                // inDaylightTime is asked about this first instant, before the
                                // hour correction is applied.
                                d = new java.sql.Timestamp(time);
                                // In daylight time the stored value is one hour earlier.
                                if (tz.inDaylightTime(d)) {
                                    d.setTime(time - 3600 * 1000);
                                }

                                o = d;
                                break;
                            }
                            case 8: {
                                // days since 1900-01-01 and 1/300 seconds of the day
                                int days = readInt(b, 0);
                                // readInt is signed here, so a day count before the 1900 base
                                // reaches the formula as a negative number.
                                int ticks = readInt(b, 4);

                                // Ticks of 1/300 s are turned into ms by *10/3, rounded to the
                                // nearest. For example, 300 ticks give 1000 ms and 299 give 997.
                                long time = (days - 25567L)  * 86400000 + (ticks * 10L + 1) / 3 - tz.getRawOffset();
                                d = new java.sql.Timestamp(time);
                                if (tz.inDaylightTime(d)) {
                                    d.setTime(time - 3600 * 1000);
                                }

                                o = d;
                                break;
                            }
                            // Any length other than 0, 4 or 8 is rejected.
                            default: {
                                throw new SQLException("Unexpected data received from database.");
                            }
                        }
                    }

                    break;
                }
                // These types, like unknown ones in the default case, throw inside the try, so the
                // catch below rewraps them.
                case Types.NULL:
                case Types.OTHER:
                    throw new SQLException("Not implemented (type is " + type + ")");
                default:
                    throw new SQLException("Internal error.  Unrecognized type " + type);
            }
        }
        catch (Exception e) {
            // Every failure, including the SQLExceptions thrown above, becomes a new SQLException
            // whose message is the original's toString, e.g. "java.lang.ClassCastException: ..."
            // when the slot does not hold a byte[]. The original is not attached as the cause.
            throw new SQLException(e.toString());
        }
        
        // Reached only on success, so a failed read leaves wasNull with its earlier answer.
        lastValueNull = (o == null);

        return o;
    }

    public Object getObject(int i, Map map) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getObject(int i, Map map) not supported");
    }

    public Ref getRef(int i) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRef()not supported");
    }

    /**
     * Decoding as SMALLINT sign-extends the two bytes into the short range, so the narrowing cast
     * here loses nothing.
     */
    public short getShort(int i) throws SQLException {
        Object o = getTypedValue(i, Types.SMALLINT);

        // sybase server may return null, but we were expecting a short. Therefore, convert to zero
        if (o == null) {
            return (short)0;
        }
        else {
            return (short)((Integer)o).intValue();
        }
    }

    public String getString(int i) throws SQLException {
        // Decodes by the registered type, then gives the value's text; bytes as hex, as a result
        // set gives them.
        Object o = getObject(i);
        if (o == null) {
            return null;
        }
        else if (o instanceof byte[]) {
            return JTurboResultSet.bytesToHex((byte[])o);
        }
        else {
            return String.valueOf(o);
        }
    }

    /**
     * Reads four little-endian bytes starting at index; the increments change only the local copy
     * of index. Example: 78 56 34 12 gives 0x12345678.
     */
    public int readInt (byte[] bin, int index) throws TdsException, IOException {
        return (((int)bin[index++]) & 0xFF) |
                     ((((int)bin[index++]) & 0xFF) << 8) |
                     ((((int)bin[index++]) & 0xFF) << 16) |
                     ((((int)bin[index++]) & 0xFF) << 24);
    }

    /**
     * Always starts at offset 0 and needs eight bytes. Each byte is widened to long before
     * shifting, because an int shifted by 32 would stay unshifted and the top half would be lost.
     */
    public long readLong (byte[] bin) throws TdsException, IOException {
        return (((long)bin[0] & 0xFF) |
                      ((((long)bin[1]) & 0xFF) << 8) |
                      ((((long)bin[2]) & 0xFF) << 16) |
                      ((((long)bin[3]) & 0xFF) << 24) |
                      ((((long)bin[4]) & 0xFF) << 32) |
                      ((((long)bin[5]) & 0xFF) << 40) |
                      ((((long)bin[6]) & 0xFF) << 48) |
                      ((((long)bin[7]) & 0xFF) << 56));
    }

    /**
     * Unsigned: FF FF gives 65535, unlike the SMALLINT decode.
     */
    public int readShort (byte[] bin, int index) throws TdsException, IOException {
        return (((int)bin[index++]) & 0xFF) |
                     ((((int)bin[index++]) & 0xFF) << 8);
    }

	/**
	 * Decodes by the registered type and casts to Timestamp, so the parameter must be registered
	 * as DATE, TIME or TIMESTAMP. Only hours, minutes and seconds survive: the date part becomes
	 * 1970-01-01 and the milliseconds are dropped.
	 */
	public Time getTime(int i) throws SQLException {

        Object o = getObject(i);

        if (o == null) {
            return null;
        }
        return new java.sql.Time(((java.sql.Timestamp)o).getHours(),
                                 ((java.sql.Timestamp)o).getMinutes(),
                                 ((java.sql.Timestamp)o).getSeconds());
	}

	public Time getTime(int i, Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTime(int i, Calendar cal) not supported");
	}

	/**
	 * Decodes as TIMESTAMP whatever type was registered; an 8-byte value keeps the milliseconds
	 * rounded from its ticks.
	 */
	public Timestamp getTimestamp(int i) throws SQLException {
        return((java.sql.Timestamp)getTypedValue(i, Types.TIMESTAMP));
    }

	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTimestamp(int i, Calendar cal) not supported");
	}

    /**
     * Uses scale 0, so a NUMERIC registered here is declared numeric(28, 0) and decodes without a
     * fraction.
     */
    public void registerOutParameter(int i, int type) throws SQLException {
        registerOutParameter(i, type, 0);
    }

    /**
     * Must be called for each out parameter before execute, as JDBC requires. Maps the JDBC type
     * to a server type name; the connection's sql70 flag widens each varchar and varbinary from
     * 255 to 8000.
     */
    public void registerOutParameter(int i, int type, int scale) throws SQLException {
        String strType = "";

        switch(type) {
            case Types.BIT:
                strType = ("bit");
                break;
            case Types.TINYINT:
                strType = ("tinyint");
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BIGINT:
                strType = ("numeric(28, " + scale + ")");
                // Only the numeric types store a scale, which getTypedValue later uses to build
                // the BigDecimal. Example: NUMERIC with scale 2 gives "numeric(28, 2)", and bytes
                // 01 39 30 then decode as 123.45.
                parameters[i - 1].scale = scale;
                break;
            case Types.BINARY:
                strType = ("varbinary(255)");
                if (connection.sql70) {
                    strType = ("varbinary(8000)");
                }
                break;
            case Types.VARBINARY:
                strType = ("varbinary(255)");
                if (connection.sql70) {
                    strType = ("varbinary(8000)");
                }
                break;
            case Types.VARCHAR:
                strType = ("varchar(255)");
                if (connection.sql70) {
                    strType = ("varchar(8000)");
                }
                break;
            case Types.INTEGER:
                strType = ("integer");
                break;
            case Types.SMALLINT:
                strType = ("smallint");
                break;
            case Types.REAL:
                strType = ("real");
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                strType = ("float");
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                strType = ("datetime");
                break;
            // CHAR and LONGVARCHAR share the varchar declaration used for VARCHAR.
            case Types.CHAR:
            case Types.LONGVARCHAR:
                strType = ("varchar(255)");
                if (connection.sql70) {
                    strType = ("varchar(8000)");
                }
                break;
            case Types.LONGVARBINARY:
                strType = ("varbinary(255)");
                if (connection.sql70) {
                    strType = ("varbinary(8000)");
                }
                break;
            // Unsupported types fail here, before setOutParam is called, so the slot keeps its
            // earlier settings.
            case Types.OTHER:
            case Types.NULL:
                throw new SQLException("Not implemented (type is " + type + ")");

            default:
                throw new SQLException("Internal error.  Unrecognized type " + type);
        }

        // the first parameter of a call with a leading '?' takes the return value
        if (hasReturnParam && i == 1) {
            setOutParam(i, null, type, ParameterMode.OUTPUT, strType, true);
        }
        else {
            setOutParam(i, null, type, ParameterMode.OUTPUT, strType, false);
        }
    }

    /**
     * Named user types are not supported; a parameter can only be registered by index and type,
     * optionally with a scale.
     */
    public void registerOutParameter(int i, int type, String typeName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: registerOutParameter(int, int, str) Not supported");
    }

    /**
     * Every supported getter reaches getTypedValue, and getInt, getDouble and similar return 0 for
     * SQL NULL, so this is the only way to tell a NULL from a real zero.
     */
    public boolean wasNull() throws SQLException {
        return lastValueNull;
    }

    // Unsupported JDBC 3/4 methods

    public boolean getBoolean(String parameterName) throws SQLException {
        // Every method in this block that takes a parameter name throws; of the index forms here,
        // only getObject(int, Class) and getNString(int) return values.
        throw new SQLException("[JTurbo Driver]: getBoolean() not supported");
    }

    public byte getByte(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getByte() not supported");
    }

    public short getShort(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getShort() not supported");
    }

    public int getInt(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getInt() not supported");
    }

    public long getLong(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getLong() not supported");
    }

    public float getFloat(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getFloat() not supported");
    }

    public double getDouble(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getDouble() not supported");
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getBytes() not supported");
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

    public Object getObject(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getObject() not supported");
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getObject() not supported");
    }

    public Object getObject(String parameterName, java.util.Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getObject() not supported");
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // Class.cast throws ClassCastException on a mismatch: an INTEGER slot gives an Integer, so
        // Long.class fails while Integer.class or Number.class works.
        return type.cast(getObject(parameterIndex));
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRef() not supported");
    }

    public Array getArray(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getArray() not supported");
    }

    public void setURL(String parameterName, java.net.URL x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setURL() not supported");
    }

    public Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTimestamp() not supported");
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTimestamp() not supported");
    }

    public String getString(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getString() not supported");
    }

    public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getBigDecimal() not supported");
    }

    public Time getTime(String parameterName, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTime() not supported");
    }

    public Time getTime(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getTime() not supported");
    }

    public void setTime(String parameterName, Time x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTime() not supported");
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTime() not supported");
    }

    public void setDate(String parameterName, Date x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setDate() not supported");
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setDate() not supported");
    }

    public Date getDate(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getDate() not supported");
    }

    public Date getDate(String parameterName, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getDate() not supported");
    }

    public java.net.URL getURL(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getURL() not supported");
    }

    public java.net.URL getURL(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getURL() not supported");
    }

    public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getCharacterStream() not supported");
    }

    public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getCharacterStream() not supported");
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getBlob() not supported");
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getClob() not supported");
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRowId() not supported");
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getRowId() not supported");
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNClob() not supported");
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNClob() not supported");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getSQLXML() not supported");
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getSQLXML() not supported");
    }

    public String getNString(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNString() not supported");
    }

    public String getNString(int parameterIndex) throws SQLException {
        // Reads exactly as getString does, with the same charset rules and hex text for bytes.
        return getString(parameterIndex);
    }

    public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNCharacterStream() not supported");
    }

    public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("[JTurbo Driver]: getNCharacterStream() not supported");
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setString() not supported");
    }

    public void setTimestamp(String parameterName, Timestamp x, java.util.Calendar cal) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTimestamp() not supported");
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setTimestamp() not supported");
    }

    public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBigDecimal() not supported");
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBytes() not supported");
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNull() not supported");
    }

    public void setNull(String parameterName, int x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNull() not supported");
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setObject() not supported");
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setAsciiStream() not supported");
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBinaryStream() not supported");
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }

    public void setBlob(String parameterName, java.io.InputStream x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }

    public void setBlob(String parameterName, java.io.InputStream x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setBlob() not supported");
    }

    public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
    }

    public void setCharacterStream(String parameterName, java.io.Reader x, int length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
    }

    public void setCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setCharacterStream() not supported");
    }

    public void setClob(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }

    public void setClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setClob() not supported");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setRowId() not supported");
    }

    public void setNString(String parameterName, String x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNString() not supported");
    }

    public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }

    public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNCharacterStream() not supported");
    }

    public void setNClob(String parameterName, java.io.Reader x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }

    public void setNClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setNClob() not supported");
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw new SQLException("[JTurbo Driver]: setSQLXML() not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // Registration by name always throws, so out parameters can only be registered by index.
        throw new SQLException("[JTurbo Driver]: registerOutParameter() not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw new SQLException("[JTurbo Driver]: registerOutParameter() not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLException("[JTurbo Driver]: registerOutParameter() not supported");
    }
}
