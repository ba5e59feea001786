package com.daltevik.jturbo.driver;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.TimeZone;

/**
 * One class in two roles.
 * <p>
 * Instance: the row format of a result, read from its column header tokens: the names from 0xA0
 * (SessionRequestPacket) and the server type codes and lengths from 0xA1 (SessionPacket).
 * merge() joins the two halves, and RowBuilder reads rows with the result.
 * <p>
 * Static: encoders of one RPC parameter for CursorResultSet's sp_cursor requests, in the byte
 * layouts of JTurboStatement's encoders: name length 0, status (1 = OUTPUT), type, type info,
 * then the value little-endian. A static has no connection, so text is sent 8-bit (ISO-8859-1,
 * the one byte per char that CursorResultSet decodes), as in the TDS 4.2 forms.
 */
public class ParamBuffer {
    /** Column names (0xA0); null until known. */
    public String[] columnNames;
    /** Server type codes of the columns (0xA1); null until known. */
    public int[] columnTypes;
    /** Column lengths (0xA1), as TdsLogin.readColumnValue takes them; null until known. */
    public int[] columnLengths;

    /**
     * Leaves all three arrays null, so columnCount() is 0 until a half is merged in.
     */
    public ParamBuffer() {
    }

    /**
     * The arrays are kept as given, not copied. All three are read by the same column index.
     */
    public ParamBuffer(String[] columnNames, int[] columnTypes, int[] columnLengths) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnLengths = columnLengths;
    }

    /** Takes over every part of the format that the other half holds. */
    public void merge(ParamBuffer other) {
        // A half that lacks a part leaves the part already held, so the 0xA0 and 0xA1 halves can
        // be merged in either order.
        if (other.columnNames != null) {
            columnNames = other.columnNames;
        }
        if (other.columnTypes != null) {
            // Lengths come only with the types, never on their own, so within merge the two arrays
            // always come from the same token and stay aligned.
            columnTypes = other.columnTypes;
            columnLengths = other.columnLengths;
        }
    }

    public int columnCount() {
        // Types win when both are known. The names array is counted only while no 0xA1 half has
        // arrived.
        if (columnTypes != null) {
            return columnTypes.length;
        }
        return columnNames == null ? 0 : columnNames.length;
    }

    /** INT4, as JTurboStatement.encodeInt. */
    public static byte[] encode(int i) {
        // Seven bytes: name length 0, status 0, type 56, then the int little-endian. encode(1)
        // gives 00 00 38 01 00 00 00.
        return fixed(56, i, 4);
    }

    public static byte[] encode(short s) {
        return encode((int) s);
    }

    public static byte[] encode(byte b) {
        // Widened with its sign, so byte -1 is sent as INT4 -1, not 255.
        return encode((int) b);
    }

    /** INT4 when the value fits, else DECIMALN, as JTurboStatement.encodeLong. */
    public static byte[] encode(long l) {
        // The round trip through int tests the range: 3_000_000_000L fails it and goes out as
        // DECIMALN with scale 0.
        return (int) l == l ? encode((int) l) : encode(BigDecimal.valueOf(l));
    }

    /** BIT. */
    public static byte[] encode(boolean b) {
        // Four bytes: the two zero header bytes, type 50 and one value byte.
        return fixed(50, b ? 1 : 0, 1);
    }

    /** FLT4. */
    public static byte[] encode(float f) {
        // The IEEE bit pattern goes out little-endian, not a rounded integer.
        return fixed(59, Float.floatToIntBits(f), 4);
    }

    /** FLT8. */
    public static byte[] encode(double d) {
        return fixed(62, Double.doubleToLongBits(d), 8);
    }

    /** MONEYN: the value times 10000, high four bytes first, as JTurboStatement.encodeBoxedDouble. */
    public static byte[] encode(Double money) {
        if (money == null) {
            // Returns the shared JTurboStatement array, the same one on every call, so callers
            // must not change it.
            return JTurboStatement.nullBytes;
        }
        // Math.round keeps four decimal places: 12.34567 becomes 123457.
        long v = Math.round(money.doubleValue() * 10000.0);
        // Thirteen bytes: the header, type info 8 and 8, then two four-byte halves.
        byte[] b = header(110, 8, 8, 8);
        // The high half goes at offset 5 and the low half at 9, each little-endian on its own.
        // This differs from the plain eight-byte little-endian of FLT8.
        le(b, 5, v >>> 32, 4);
        return le(b, 9, v, 4);
    }

    /**
     * DECIMALN as JTurboStatement.encodeDecimal writes it: precision 38 and the scale, the sign
     * byte (0 unless the value is positive), then the unscaled magnitude.
     */
    public static byte[] encode(BigDecimal d) {
        if (d == null) {
            return JTurboStatement.nullBytes;
        }
        // abs() is taken because the sign travels in its own byte. toByteArray is big-endian and
        // may start with 0x00: 150 gives 00 96, two magnitude bytes.
        byte[] mag = d.unscaledValue().abs().toByteArray();
        // For -1.50 this makes ten bytes: 00 00 6A 03 26, then scale 02, length 03, sign 00, and
        // magnitude 96 00.
        byte[] b = header(106, 1 + mag.length, 38, 3 + mag.length);
        // The cast keeps only the low 8 bits of scale().
        b[5] = (byte) d.scale();
        b[6] = (byte) (1 + mag.length);
        // Zero and negative values both give 0 here. For BigDecimal.ZERO the magnitude is the
        // single byte 00.
        b[7] = (byte) Math.max(d.signum(), 0);
        for (int i = 0; i < mag.length; i++) {
            // Reversed into little-endian order.
            b[8 + i] = mag[mag.length - 1 - i];
        }
        return b;
    }

    /**
     * DATETIMN of the local wall-clock time: days since 1900-01-01, then 1/300 s ticks since
     * midnight. Serves java.sql.Date, Time and Timestamp.
     */
    public static byte[] encode(java.util.Date date) {
        if (date == null) {
            return JTurboStatement.nullBytes;
        }
        // Adding the default zone's offset at that instant turns UTC millis into local wall-clock
        // millis, so the server sees the local date and time.
        long ms = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        byte[] b = header(111, 8, 8, 8);
        // 25567 days separate 1900-01-01 from 1970-01-01. floorDiv keeps times before 1970 on the
        // earlier day: ms -1 gives day 25566.
        le(b, 5, Math.floorDiv(ms, 86400000L) + 25567, 4);
        // Milliseconds times 3/10 gives 1/300 s ticks, truncated. Noon is 43_200_000 ms, which is
        // 12_960_000 ticks, and ms -1 gives 25_919_999.
        return le(b, 9, Math.floorMod(ms, 86400000L) * 3 / 10, 4);
    }

    /** IMAGE for the binary server types 34, 45, 165 and 173, otherwise TEXT. */
    public static byte[] encode(InputStream in, int length, int serverType) throws SQLException {
        if (in == null) {
            return JTurboStatement.nullStream;
        }
        // length must not be negative. The whole buffer is sent even when readNBytes stops early
        // at end of stream, with the unread tail left as zero bytes.
        byte[] data = new byte[length];
        try {
            in.readNBytes(data, 0, length);
        } catch (IOException e) {
            // Only the message is carried over to the SQLException.
            throw new SQLException(e.getMessage());
        }
        boolean binary = serverType == 34 || serverType == 45 || serverType == 165 || serverType == 173;
        return large(binary ? 34 : 35, data);
    }

    /** VARBINARY up to 255 bytes, IMAGE above, as JTurboStatement.wrapLargeBinary. */
    public static byte[] encodeBinary(byte[] data) {
        if (data == null) {
            return JTurboStatement.binaryHeader;
        }
        // Exactly 255 bytes still fits VARBINARY. The declared maximum is 255 whatever the data
        // length.
        return data.length > 255 ? large(34, data) : small(37, 255, data);
    }

    /** VARCHAR up to 255 bytes, TEXT above, as JTurboStatement.encodeString in 8-bit mode. */
    public static byte[] encodeString(String s) {
        if (s == null) {
            return JTurboStatement.varCharHeader;
        }
        // ISO-8859-1 gives one byte per char, and chars outside it are replaced by '?', so the
        // length in bytes equals the length in chars.
        byte[] data = s.getBytes(StandardCharsets.ISO_8859_1);
        // Unlike encodeBinary, the declared maximum is the string's own length. An empty string is
        // a VARCHAR of length 0, not a null.
        return data.length > 255 ? large(35, data) : small(39, data.length, data);
    }

    /** An RPC name: one length byte and the name, as JTurboStatement.encodeShortString. */
    public static byte[] encodeProcName(String name) {
        // name must not be null and must stay within 255 bytes, the most one length byte holds.
        byte[] data = name.getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[1 + data.length];
        b[0] = (byte) data.length;
        System.arraycopy(data, 0, b, 1, data.length);
        return b;
    }

    /** An INTN(4) OUTPUT parameter without a value, which the server fills in. */
    public static byte[] outputParam() {
        return JTurboStatement.outputIntHeader;
    }

    /** Name length 0, status 0, the type, two type-info bytes, room for size more bytes. */
    private static byte[] header(int type, int info3, int info4, int size) {
        // Bytes 0 and 1 stay zero, for name length 0 and status 0, and every encoder here relies
        // on that.
        byte[] b = new byte[5 + size];
        b[2] = (byte) type;
        b[3] = (byte) info3;
        b[4] = (byte) info4;
        return b;
    }

    private static byte[] fixed(int type, long value, int size) {
        // Fixed types carry no type-info bytes, so the value starts at offset 3.
        byte[] b = new byte[3 + size];
        b[2] = (byte) type;
        return le(b, 3, value, size);
    }

    private static byte[] small(int type, int maxLength, byte[] data) {
        // info3 is the declared maximum and info4 the actual length that prefixes the data.
        byte[] b = header(type, maxLength, data.length, data.length);
        System.arraycopy(data, 0, b, 5, data.length);
        return b;
    }

    /** TEXT or IMAGE: maximum length 0x7fffffff, the length, then the data. */
    private static byte[] large(int type, byte[] data) {
        // Eleven bytes come before the data: two zero bytes, the type, a four-byte maximum and a
        // four-byte length.
        byte[] b = new byte[11 + data.length];
        b[2] = (byte) type;
        le(b, 3, 0x7fffffff, 4);
        le(b, 7, data.length, 4);
        System.arraycopy(data, 0, b, 11, data.length);
        return b;
    }

    /** Writes the low size bytes of value little-endian at off. */
    private static byte[] le(byte[] b, int off, long value, int size) {
        for (int i = 0; i < size; i++) {
            // The cast keeps the low byte, and >>>= shifts in zeros, so a negative value is
            // written as its two's-complement bytes.
            b[off + i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }
}
