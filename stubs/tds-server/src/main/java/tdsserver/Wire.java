/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

/**
 * Writes one reply message at a time: tokens are collected and cut into packets of the client's
 * packet size. The last DONE-like token is held back so that its "more" bit can be set or left
 * clear depending on whether anything follows it.
 */
final class Wire {
    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;

    /** Value kinds, shared by the type table and the column descriptions. */
    static final int BIT = 1, INT = 2, NUM = 3, FLT = 4, DATE = 5, CHAR = 6, BIN = 7, NULL = 8;

    /**
     * Every INFO and ERROR token names this one fixed server, whatever server the client meant to
     * reach, while a real server sends its own configured name.
     */
    static final String SERVER = "STANDIN";
    static final LocalDate BASE = LocalDate.of(1900, 1, 1);

    /** A byte buffer with little-endian writers. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s2(int v) { write(v); write(v >>> 8); return this; }
        Buf i4(int v) { s2(v); s2(v >>> 16); return this; }
        Buf i8(long v) { i4((int) v); i4((int) (v >>> 32)); return this; }
        Buf raw(byte[] d) { write(d, 0, d.length); return this; }
        byte[] array() { return buf; }
    }

    /** How one column or returned value is described and encoded on the wire. */
    static final class Col {
        String name = "";
        String table = "";
        int kind, type, maxLen, prec, scale;
        int flags = 1;
    }

    final boolean t70;
    final Charset cs;
    final int packetSize;
    /** Most bytes one character takes in the client's 8-bit charset (4.2 VARCHAR lengths are bytes). */
    private final int charBytes;
    private final OutputStream out;
    private final Buf buf = new Buf();
    private int packetNo;
    private int doneToken = -1, doneStatus;
    /** SET TEXTSIZE: the most bytes of a text, ntext or image value that are sent. */
    int textsize = Integer.MAX_VALUE;
    private long doneCount;

    Wire(OutputStream out, boolean t70, Charset cs, int packetSize) {
        this.out = out;
        this.t70 = t70;
        this.cs = cs;
        this.packetSize = packetSize;
        this.charBytes = (int) Math.ceil(cs.newEncoder().maxBytesPerChar());
    }

    // ---------------------------------------------------------------- strings

    byte[] text(String v) {
        return v.getBytes(t70 ? StandardCharsets.UTF_16LE : cs);
    }

    /** B_VARCHAR: one length byte (characters in 7.0, bytes in 4.2). */
    private void bstr(Buf b, String v) {
        if (v == null) {
            v = "";
        }
        if (v.length() > 255) {
            v = v.substring(0, 255);
        }
        byte[] d = text(v);
        if (!t70 && d.length > 255) {
            d = Arrays.copyOf(d, 255);
        }
        b.b(t70 ? d.length / 2 : d.length).raw(d);
    }

    /** US_VARCHAR: two length bytes. */
    private void usstr(Buf b, String v) {
        byte[] d = text(v == null ? "" : v);
        b.s2(t70 ? d.length / 2 : d.length).raw(d);
    }

    // ---------------------------------------------------------------- tokens

    private Buf tok(int token) {
        flushDone();
        return buf.b(token);
    }

    private void lenToken(int token, Buf body) {
        tok(token).s2(body.size()).raw(body.toByteArray());
        spill();
    }

    /** Queues a DONE, DONEPROC or DONEINPROC; its more bit is decided by what follows. */
    void done(int token, int status, long count) {
        flushDone();
        doneToken = token;
        doneStatus = status;
        doneCount = count;
    }

    private void flushDone() {
        if (doneToken >= 0) {
            int t = doneToken;
            doneToken = -1;
            writeDone(t, doneStatus | MORE, doneCount);
            spill();
        }
    }

    private void writeDone(int token, int status, long count) {
        // The current-command field of every DONE, DONEPROC and DONEINPROC token is always zero
        // here, while a real server fills it with the command that produced the token.
        buf.b(token).s2(status).s2(0).i4((int) Math.max(0, Math.min(count, Integer.MAX_VALUE)));
    }

    void envChange(int type, String now, String old) {
        Buf b = new Buf().b(type);
        bstr(b, now);
        bstr(b, old);
        lenToken(0xE3, b);
    }

    void message(boolean error, int number, int state, int cls, String text, String proc) {
        Buf b = new Buf().i4(number).b(state).b(cls);
        usstr(b, text);
        bstr(b, SERVER);
        bstr(b, proc);
        b.s2(1);
        lenToken(error ? 0xAA : 0xAB, b);
    }

    void loginAck(String program, int major, int minor, int build) {
        Buf b = new Buf().b(1);
        if (t70) {
            b.b(7).b(0).b(0).b(0);
        } else {
            b.b(4).b(2).b(0).b(0);
        }
        bstr(b, program);
        b.b(major).b(minor).b(build >>> 8).b(build);
        lenToken(0xAD, b);
    }

    void returnStatus(int value) {
        tok(0x79).i4(value);
        spill();
    }

    void returnValue(int ordinal, String name, Col c, Object value) {
        Buf b = new Buf();
        if (t70) {
            b.s2(ordinal);
        }
        bstr(b, name);
        b.b(1).s2(0);
        if (t70) {
            b.s2(c.flags);
        }
        typeInfo(b, c);
        value(b, c, value);
        if (t70) {
            tok(0xAC).raw(b.toByteArray());
            spill();
        } else {
            lenToken(0xAC, b);
        }
    }

    /** Result metadata: COLNAME + COLFMT in 4.2, COLMETADATA in 7.0. */
    void meta(List<Col> cols) {
        if (t70) {
            Buf b = tok(0x81).s2(cols.size());
            for (Col c : cols) {
                b.s2(0).s2(c.flags);
                typeInfo(b, c);
                bstr(b, c.name);
            }
            spill();
        } else {
            Buf names = new Buf();
            Buf fmt = new Buf();
            for (Col c : cols) {
                bstr(names, c.name);
                fmt.s2(0).s2(c.flags);
                typeInfo(fmt, c);
            }
            lenToken(0xA0, names);
            lenToken(0xA1, fmt);
        }
    }

    void row(List<Col> cols, Object[] values) {
        Buf b = new Buf();
        for (int i = 0; i < cols.size(); i++) {
            value(b, cols.get(i), values[i]);
        }
        tok(0xD1).raw(b.toByteArray());
        spill();
    }

    private void typeInfo(Buf b, Col c) {
        b.b(c.type);
        switch (c.type) {
            case 0x6A: case 0x6C:
                b.b(c.maxLen).b(c.prec).b(c.scale);
                break;
            case 0xE7: case 0xA5: case 0xA7:
                b.s2(c.maxLen);
                break;
            case 0x23: case 0x22: case 0x63:
                b.i4(c.maxLen);
                usstr(b, c.table);
                break;
            case 0x27:
                b.b(Math.min(255, c.maxLen * charBytes));
                break;
            default:
                b.b(c.maxLen);
        }
    }

    private void value(Buf b, Col c, Object v) {
        switch (c.type) {
            case 0x68:
                if (v == null) {
                    b.b(0);
                } else {
                    b.b(1).b(bool(v) ? 1 : 0);
                }
                return;
            case 0x26:
                if (v == null) {
                    b.b(0);
                } else {
                    long x = toLong(v);
                    b.b(c.maxLen);
                    for (int i = 0; i < c.maxLen; i++) {
                        b.b((int) (x >>> (8 * i)));
                    }
                }
                return;
            case 0x6D:
                if (v == null) {
                    b.b(0);
                } else if (c.maxLen == 4) {
                    b.b(4).i4(Float.floatToIntBits((float) toDouble(v)));
                } else {
                    b.b(8).i8(Double.doubleToLongBits(toDouble(v)));
                }
                return;
            case 0x6F:
                if (v == null) {
                    b.b(0);
                } else {
                    LocalDateTime t = toDateTime(v);
                    long days = ChronoUnit.DAYS.between(BASE, t.toLocalDate());
                    long ticks = (t.toLocalTime().toNanoOfDay() * 3 + 5_000_000L) / 10_000_000L;
                    if (ticks >= 25_920_000L) {
                        days++;
                        ticks -= 25_920_000L;
                    }
                    b.b(8).i4((int) days).i4((int) ticks);
                }
                return;
            case 0x6A: case 0x6C:
                if (v == null) {
                    b.b(0);
                } else {
                    BigInteger u = toDecimal(v).setScale(c.scale, RoundingMode.HALF_UP).unscaledValue();
                    int n = c.maxLen - 1;
                    BigInteger m = u.abs();
                    if (m.bitLength() > 8 * n) {
                        throw new ArithmeticException("Arithmetic overflow error converting " + v
                                + " to data type numeric(" + c.prec + "," + c.scale + ").");
                    }
                    b.b(c.maxLen).b(u.signum() < 0 ? 0 : 1);
                    byte[] be = m.toByteArray();
                    for (int i = 0; i < n; i++) {
                        int k = be.length - 1 - i;
                        b.b(k >= 0 ? be[k] : 0);
                    }
                }
                return;
            case 0x27: case 0x25:
                if (v == null) {
                    b.b(0);
                } else {
                    byte[] d = c.type == 0x27 ? str(v).getBytes(cs) : toBytes(v);
                    if (d.length == 0) {
                        d = c.type == 0x27 ? " ".getBytes(cs) : new byte[1];
                    }
                    for (String t = str(v); c.type == 0x27 && d.length > 255; ) {
                        t = t.substring(0, t.length() - 1);
                        d = t.getBytes(cs);
                    }
                    if (d.length > 255) {
                        d = Arrays.copyOf(d, 255);
                    }
                    b.b(d.length).raw(d);
                }
                return;
            case 0xE7: case 0xA5: case 0xA7:
                if (v == null) {
                    b.s2(0xFFFF);
                } else {
                    byte[] d = c.type == 0xE7 ? str(v).getBytes(StandardCharsets.UTF_16LE)
                            : c.type == 0xA7 ? str(v).getBytes(cs) : toBytes(v);
                    if (d.length > c.maxLen) {
                        d = Arrays.copyOf(d, c.maxLen);
                    }
                    b.s2(d.length).raw(d);
                }
                return;
            case 0x24:
                if (v == null) {
                    b.b(0);
                } else {
                    // the first three groups little-endian, the last eight bytes in their order
                    java.util.UUID u = java.util.UUID.fromString(str(v));
                    long hi = u.getMostSignificantBits();
                    b.b(16).i4((int) (hi >>> 32)).s2((int) (hi >>> 16)).s2((int) hi);
                    for (int i = 56; i >= 0; i -= 8) {
                        b.b((int) (u.getLeastSignificantBits() >>> i));
                    }
                }
                return;
            case 0x23: case 0x22: case 0x63:
                if (v == null) {
                    b.b(0);
                } else {
                    byte[] d = c.type == 0x22 ? toBytes(v)
                            : str(v).getBytes(c.type == 0x63 ? StandardCharsets.UTF_16LE : cs);
                    if (d.length > textsize) {
                        d = Arrays.copyOf(d, c.type == 0x63 ? textsize & ~1 : textsize);
                    }
                    // Every text, ntext or image value gets the same text pointer of sixteen 1
                    // bytes and a timestamp of eight zero bytes. A real server sends a pointer and
                    // timestamp that refer to the stored value, so here they cannot tell rows
                    // apart.
                    byte[] ptr = new byte[16];
                    Arrays.fill(ptr, (byte) 1);
                    b.b(16).raw(ptr).raw(new byte[8]).i4(d.length).raw(d);
                }
                return;
            default:
                throw new IllegalStateException("no encoder for type " + c.type);
        }
    }

    // ---------------------------------------------------------------- packets

    /** Sends every full packet that is ready, keeping at least one byte for the final packet. */
    private void spill() {
        int chunk = packetSize - 8;
        int n = buf.size();
        int off = 0;
        while (n - off > chunk) {
            packet(buf.array(), off, chunk, false);
            off += chunk;
        }
        if (off > 0) {
            byte[] rest = Arrays.copyOfRange(buf.array(), off, n);
            buf.reset();
            buf.raw(rest);
        }
    }

    /** Ends the reply: the held DONE goes out without the more bit, or a DONE(ATTN) closes it. */
    void finish(boolean attention) {
        if (attention) {
            flushDone();
            writeDone(DONE, ATTN, 0);
        } else if (doneToken >= 0) {
            writeDone(doneToken, doneStatus, doneCount);
            doneToken = -1;
        } else {
            writeDone(DONE, 0, 0);
        }
        spill();
        packet(buf.array(), 0, buf.size(), true);
        buf.reset();
        packetNo = 0;
    }

    /** A message of its own holding only DONE(ATTN). */
    void attentionAck() {
        Buf b = new Buf();
        b.b(DONE).s2(ATTN).s2(0).i4(0);
        packet(b.array(), 0, b.size(), true);
        packetNo = 0;
    }

    private void packet(byte[] data, int off, int len, boolean last) {
        byte[] p = new byte[len + 8];
        p[0] = 4;
        p[1] = (byte) (last ? 1 : 0);
        p[2] = (byte) ((len + 8) >>> 8);
        p[3] = (byte) (len + 8);
        p[6] = (byte) ++packetNo;
        System.arraycopy(data, off, p, 8, len);
        try {
            synchronized (out) {
                out.write(p);
                if (last) {
                    out.flush();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- columns

    static Col col(String name, int kind, long len, int prec, int scale, boolean decimal, boolean t70,
            boolean param) {
        Col c = new Col();
        c.name = name == null ? "" : name;
        c.kind = kind;
        switch (kind) {
            case BIT:
                c.type = 0x68;
                c.maxLen = 1;
                break;
            case INT:
                c.type = 0x26;
                c.maxLen = (int) len;
                break;
            case NUM:
                c.prec = Math.max(1, Math.min(38, prec));
                c.scale = Math.max(0, Math.min(c.prec, scale));
                c.type = decimal ? 0x6A : 0x6C;
                c.maxLen = c.prec <= 9 ? 5 : c.prec <= 19 ? 9 : c.prec <= 28 ? 13 : 17;
                break;
            case FLT:
                c.type = 0x6D;
                c.maxLen = len == 4 ? 4 : 8;
                break;
            case DATE:
                c.type = 0x6F;
                c.maxLen = 8;
                break;
            case CHAR:
                if (!t70) {
                    c.type = len <= 255 || param ? 0x27 : 0x23;
                    c.maxLen = c.type == 0x27 ? (int) Math.max(1, Math.min(255, len)) : Integer.MAX_VALUE;
                } else {
                    c.type = len <= 4000 || param ? 0xE7 : 0x63;
                    c.maxLen = c.type == 0xE7 ? 2 * (int) Math.max(1, Math.min(4000, len)) : Integer.MAX_VALUE;
                }
                break;
            case BIN:
                if (!t70) {
                    c.type = len <= 255 || param ? 0x25 : 0x22;
                    c.maxLen = c.type == 0x25 ? (int) Math.max(1, Math.min(255, len)) : Integer.MAX_VALUE;
                } else {
                    c.type = len <= 8000 || param ? 0xA5 : 0x22;
                    c.maxLen = c.type == 0xA5 ? (int) Math.max(1, Math.min(8000, len)) : Integer.MAX_VALUE;
                }
                break;
            default:
                c.kind = NULL;
                c.type = 0x27;
                c.maxLen = 1;
        }
        return c;
    }

    /** Describes column i of an H2 result the way the server presents it. */
    static Col fromH2(ResultSetMetaData m, int i, boolean t70) throws SQLException {
        String name = m.getColumnLabel(i);
        String tn = String.valueOf(m.getColumnTypeName(i)).toUpperCase();
        long p = m.getPrecision(i);
        int s = m.getScale(i);
        Col c;
        if (tn.equals("UUID")) {
            c = col(name, CHAR, 36, 0, 0, false, t70, false);
            if (t70) {
                c.type = 0x24; // uniqueidentifier, 16 bytes
                c.maxLen = 16;
            }
        } else if (tn.equals("DECFLOAT")) {
            c = col(name, FLT, 8, 0, 0, false, t70, false);
        } else {
            switch (m.getColumnType(i)) {
                case Types.BOOLEAN: case Types.BIT:
                    c = col(name, BIT, 1, 0, 0, false, t70, false);
                    break;
                case Types.TINYINT:
                    c = col(name, INT, 1, 0, 0, false, t70, false);
                    break;
                case Types.SMALLINT:
                    c = col(name, INT, 2, 0, 0, false, t70, false);
                    break;
                case Types.INTEGER:
                    c = col(name, INT, 4, 0, 0, false, t70, false);
                    break;
                case Types.BIGINT:
                    c = col(name, NUM, 0, 19, 0, false, t70, false);
                    break;
                case Types.NUMERIC: case Types.DECIMAL:
                    c = col(name, NUM, 0, (int) Math.min(p, 38), s, m.getColumnType(i) == Types.DECIMAL, t70, false);
                    break;
                case Types.REAL:
                    c = col(name, FLT, 4, 0, 0, false, t70, false);
                    break;
                case Types.FLOAT: case Types.DOUBLE:
                    c = col(name, FLT, 8, 0, 0, false, t70, false);
                    break;
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                    c = col(name, DATE, 8, 0, 0, false, t70, false);
                    break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    c = col(name, BIN, p <= 0 ? Integer.MAX_VALUE : p, 0, 0, false, t70, false);
                    break;
                case Types.NULL:
                    c = col(name, NULL, 0, 0, 0, false, t70, false);
                    break;
                default:
                    c = col(name, CHAR, p <= 0 ? Integer.MAX_VALUE : p, 0, 0, false, t70, false);
            }
        }
        c.flags = (m.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1) | (m.isAutoIncrement(i) ? 0x10 : 0);
        String table = m.getTableName(i);
        c.table = table == null ? "" : table;
        return c;
    }

    // ---------------------------------------------------------------- values

    /** Brings column i of an H2 row to the few classes used here. */
    static Object norm(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        if (v instanceof Timestamp) {
            return rs.getObject(i, LocalDateTime.class); // the wall-clock time it holds, whatever the JVM's zone
        } else if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        } else if (v instanceof java.sql.Time) {
            return BASE.atTime(((java.sql.Time) v).toLocalTime());
        } else if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        } else if (v instanceof LocalTime) {
            return BASE.atTime((LocalTime) v);
        } else if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        } else if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        } else if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        } else if (v instanceof java.util.UUID || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = str(v).trim();
        return s.equalsIgnoreCase("true") || (!s.isEmpty() && !s.equalsIgnoreCase("false") && toDouble(s) != 0);
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return new BigDecimal(str(v).trim()).longValue();
    }

    static double toDouble(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return Double.parseDouble(str(v).trim());
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        } else if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(str(v).trim());
    }

    static LocalDateTime toDateTime(Object v) {
        if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        } else if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        } else if (v instanceof LocalTime) {
            return BASE.atTime((LocalTime) v);
        }
        String s = str(v).trim();
        if (s.length() == 8 && s.chars().allMatch(Character::isDigit)) {
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6))).atStartOfDay();
        } else if (s.length() == 10) {
            return LocalDate.parse(s).atStartOfDay();
        }
        return Timestamp.valueOf(s).toLocalDateTime();
    }

    static byte[] toBytes(Object v) {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        return str(v).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String str(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof String) {
            return (String) v;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v).toString();
        } else if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("0x");
            for (byte b : (byte[]) v) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        }
        return v.toString();
    }
}
