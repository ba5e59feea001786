/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client. Its socket is read by its own thread, so that an attention is seen while a
 * request runs; requests are run one after the other by a worker thread.
 */
final class Session implements Runnable {

    /** Thrown to abandon a request after an attention. */
    static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Cancelled() {
            super("cancelled", null, false, false);
        }
    }

    private static final class Msg {
        final int type;
        final byte[] data;

        Msg(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    final TdsServer server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    Wire wire;
    boolean t70;
    /** The server's charset (iso_1), which the 4.2 login's ENVCHANGE reports. */
    final Charset cs = StandardCharsets.ISO_8859_1;
    String language = "us_english";
    int spid;
    Connection h2;
    final TSql tsql = new TSql(this);
    final Cursors cursors = new Cursors(this);
    final Catalog catalog = new Catalog(this);
    final Map<String, TSql.Proc> tempProcs = new HashMap<>();
    int trancount, rowcount, lastCount, lastError;
    boolean implicitTx;

    private final Object lock = new Object();
    private final BlockingQueue<Msg> queue = new LinkedBlockingQueue<>();
    private int queued, attentions;
    volatile boolean cancelled;
    volatile Statement running;

    Session(TdsServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void checkCancel() {
        if (cancelled) {
            throw new Cancelled();
        }
    }

    // ---------------------------------------------------------------- reading

    /** Reads one message (its packets up to the one with status 0x01); null at end of input. */
    private Msg read() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] h = new byte[8];
        while (true) {
            if (!fill(h, true)) {
                return null;
            }
            int len = ((h[2] & 0xff) << 8) | (h[3] & 0xff);
            byte[] b = new byte[Math.max(0, len - 8)];
            fill(b, false);
            body.write(b);
            if ((h[1] & 0x01) != 0 || (h[0] & 0xff) == 6) {
                return new Msg(h[0] & 0xff, body.toByteArray());
            }
        }
    }

    private boolean fill(byte[] b, boolean eofOk) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) {
                if (eofOk && n == 0) {
                    return false;
                }
                throw new EOFException();
            }
            n += r;
        }
        return true;
    }

    @Override
    public void run() {
        try {
            Msg m = read();
            if (m == null || !login(m)) {
                close();
                return;
            }
            Thread worker = new Thread(this::work, "tds-worker-" + spid);
            worker.setDaemon(true);
            worker.start();
            while ((m = read()) != null) {
                if (m.type == 6) {
                    attention();
                } else {
                    synchronized (lock) {
                        queued++;
                    }
                    queue.add(m);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client is gone
        } finally {
            cancelled = true;
            Statement st = running;
            if (st != null) {
                try {
                    st.cancel();
                } catch (SQLException e) {
                    // nothing more to do
                }
            }
            queue.add(new Msg(-1, null));
            if (h2 == null) {
                close();
            }
        }
    }

    /** An attention: cancel the running request, or answer at once when nothing runs. */
    private void attention() {
        synchronized (lock) {
            if (queued == 0) {
                wire.attentionAck();
                return;
            }
            attentions++;
            cancelled = true;
        }
        Thread t = new Thread(() -> {
            // keep cancelling until the worker has given up the request
            while (true) {
                synchronized (lock) {
                    if (attentions == 0 || queued == 0) {
                        return;
                    }
                }
                Statement st = running;
                if (st != null) {
                    try {
                        st.cancel();
                    } catch (SQLException e) {
                        // try again
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "tds-cancel-" + spid);
        t.setDaemon(true);
        t.start();
    }

    private void work() {
        try {
            while (true) {
                Msg m = queue.take();
                if (m.type < 0) {
                    break;
                }
                try {
                    if (m.type == 1) {
                        tsql.batch(new String(m.data, t70 ? StandardCharsets.UTF_16LE : cs));
                    } else if (m.type == 3) {
                        rpc(m.data);
                    } else {
                        // Only SQL batches (type 1) and RPCs (type 3) are run; other request
                        // types, such as the bulk load (7) and transaction manager (14) requests
                        // that SQL Server accepts, get this error.
                        wire.message(true, 50000, 1, 16, "Unsupported request type " + m.type + ".", "");
                        wire.done(Wire.DONE, Wire.ERROR, 0);
                    }
                } catch (Cancelled e) {
                    // the reply ends with the attention acknowledgement below
                } catch (UncheckedIOException e) {
                    break;
                } catch (TSql.Fail e) {
                    wire.message(true, e.number, 1, e.cls, e.getMessage(), "");
                    wire.done(Wire.DONE, Wire.ERROR, 0);
                } catch (RuntimeException e) {
                    wire.message(true, 50000, 1, 16, String.valueOf(e), "");
                    wire.done(Wire.DONE, Wire.ERROR, 0);
                }
                synchronized (lock) {
                    boolean ack = attentions > 0;
                    if (ack) {
                        attentions--;
                    }
                    try {
                        wire.finish(ack);
                        for (; attentions > 0; attentions--) {
                            wire.attentionAck();
                        }
                    } finally {
                        queued--;
                        cancelled = false;
                        running = null;
                    }
                }
            }
        } catch (InterruptedException | UncheckedIOException e) {
            // ending
        } finally {
            cleanup();
        }
    }

    private void cleanup() {
        cursors.closeAll();
        if (h2 != null) {
            try {
                if (trancount > 0) {
                    h2.rollback();
                }
            } catch (SQLException e) {
                // the database may already be shut down
            }
            try {
                h2.close();
            } catch (SQLException e) {
                // likewise
            }
        }
        server.unregister(this);
        tempProcs.clear();
        close();
    }

    // ---------------------------------------------------------------- transactions

    void begin() throws SQLException {
        if (trancount == 0) {
            h2.setAutoCommit(false);
        }
        trancount++;
    }

    void commit() throws SQLException {
        if (trancount == 0) {
            throw new TSql.Fail(3902, 16, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        if (--trancount == 0) {
            h2.commit();
            h2.setAutoCommit(true);
        }
    }

    void rollback() throws SQLException {
        if (trancount == 0) {
            throw new TSql.Fail(3903, 16, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        trancount = 0;
        h2.rollback();
        h2.setAutoCommit(true);
    }

    // ---------------------------------------------------------------- login

    private static int u16(byte[] p, int at) {
        return at + 1 < p.length ? (p[at] & 0xff) | ((p[at + 1] & 0xff) << 8) : 0;
    }

    private static int i32(byte[] p, int at) {
        return at + 3 < p.length ? u16(p, at) | (u16(p, at + 2) << 16) : 0;
    }

    /** A name field of the 4.2 login record: text at off, its length in the byte at lenAt. */
    private static String field(byte[] p, int off, int max, int lenAt) {
        if (lenAt >= p.length) {
            return "";
        }
        int n = Math.min(Math.min(p[lenAt] & 0xff, max), p.length - off);
        return n <= 0 ? "" : new String(p, off, n, StandardCharsets.ISO_8859_1);
    }

    /** A string of the LOGIN7 record, given where its offset/length pair is. */
    private static String ucs2(byte[] p, int at, boolean scrambled) {
        int off = u16(p, at);
        int n = Math.min(2 * u16(p, at + 2), Math.max(0, p.length - off));
        if (n <= 0) {
            return "";
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            int x = p[off + i] & 0xff;
            if (scrambled) {
                x ^= 0xA5;
                x = ((x & 0x0F) << 4) | (x >> 4);
            }
            b[i] = (byte) x;
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private boolean login(Msg m) throws IOException {
        byte[] p = m.data;
        String user, pass, app, host, lang, db = "";
        int size;
        if (m.type == 2) {
            host = field(p, 0, 30, 30);
            user = field(p, 31, 30, 61);
            pass = field(p, 62, 30, 92);
            app = field(p, 140, 30, 170);
            lang = field(p, 480, 30, 510);
            String digits = field(p, 557, 6, 563).trim();
            size = digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
        } else if (m.type == 0x10) {
            t70 = true;
            size = i32(p, 8);
            host = ucs2(p, 36, false);
            user = ucs2(p, 40, false);
            pass = ucs2(p, 44, true);
            app = ucs2(p, 48, false);
            lang = ucs2(p, 64, false);
            db = ucs2(p, 68, false);
        } else {
            return false;
        }
        if (size < 64 || size > 32767) {
            size = 512;
        }
        wire = new Wire(out, t70, cs, size);
        if (!user.equals(server.user) || !pass.equals(server.password)) {
            return refuse(18456, 14, "Login failed for user '" + user + "'.");
        }
        String dbName = db.startsWith("[") && db.endsWith("]") ? db.substring(1, db.length() - 1) : db;
        // A login that names any database other than master is refused, and an accepted session
        // always starts in master, while SQL Server opens the requested database or the login's
        // default one.
        if (!dbName.isEmpty() && !dbName.equalsIgnoreCase("master")) {
            return refuse(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
        }
        try {
            h2 = server.openH2();
            spid = server.register(this, app, user, host);
        } catch (SQLException e) {
            return refuse(4060, 11, "Cannot open database \"master\": " + TSql.message(e));
        }
        if (!lang.isEmpty()) {
            language = lang;
        }
        wire.envChange(1, "master", "");
        wire.message(false, 5701, 2, 0, "Changed database context to 'master'.", "");
        wire.envChange(2, language, "");
        wire.envChange(3, "iso_1", "");
        wire.loginAck(TdsServer.PRODUCT, 7, 0, TdsServer.BUILD);
        wire.envChange(4, String.valueOf(size), "512");
        wire.done(Wire.DONE, 0, 0);
        wire.finish(false);
        return true;
    }

    private boolean refuse(int number, int cls, String text) {
        wire.message(true, number, 1, cls, text, "");
        wire.done(Wire.DONE, Wire.ERROR, 0);
        wire.finish(false);
        return false;
    }

    // ---------------------------------------------------------------- RPC

    /** Reads the request bytes of an RPC message. */
    private final class Reader {
        final byte[] p;
        int pos;

        Reader(byte[] p) {
            this.p = p;
        }

        boolean more() {
            return pos < p.length;
        }

        int peek() {
            return p[pos] & 0xff;
        }

        int u8() {
            if (pos >= p.length) {
                throw new TSql.Fail(8009, 16, "The RPC request is incomplete.");
            }
            return p[pos++] & 0xff;
        }

        int u16() {
            return u8() | (u8() << 8);
        }

        int i32() {
            return u16() | (u16() << 16);
        }

        long i64() {
            return (i32() & 0xffffffffL) | ((long) i32() << 32);
        }

        byte[] bytes(int n) {
            if (n < 0 || pos + n > p.length) {
                throw new TSql.Fail(8009, 16, "The RPC request is incomplete.");
            }
            byte[] b = Arrays.copyOfRange(p, pos, pos + n);
            pos += n;
            return b;
        }

        String text8(int n) {
            return new String(bytes(n), cs);
        }

        String text16(int chars) {
            return new String(bytes(2 * chars), StandardCharsets.UTF_16LE);
        }
    }

    private void rpc(byte[] data) {
        Reader r = new Reader(data);
        while (r.more()) {
            String name = t70 ? r.text16(r.u16()) : r.text8(r.u8());
            int flags = r.u16();
            List<TSql.Arg> args = new ArrayList<>();
            while (r.more()) {
                int b = r.peek();
                if (b == 0x80 || b == 0xFF) {
                    r.pos++;
                    break;
                }
                TSql.Arg a = new TSql.Arg();
                int n = r.u8();
                a.name = t70 ? r.text16(n) : r.text8(n);
                a.output = (r.u8() & 0x01) != 0;
                a.value = value(r, r.u8());
                args.add(a);
            }
            tsql.rpc(name, args, (flags & 0x02) != 0);
        }
    }

    /** Reads the type info and value of one RPC parameter. */
    private Object value(Reader r, int type) {
        int n;
        switch (type) {
            case 0x38: return r.i32();
            case 0x32: return r.u8() != 0;
            case 0x3B: return Float.intBitsToFloat(r.i32());
            case 0x3E: return Double.longBitsToDouble(r.i64());
            case 0x26: case 0x6F: case 0x6E:
                r.u8();
                n = r.u8();
                return n == 0 ? null : fixed(r, type, n);
            case 0x6A: {
                r.u8();
                int precision = r.u8();
                int scale = r.u8();
                n = r.u8();
                if (n == 0) {
                    return null;
                }
                int sign = r.u8();
                byte[] le = r.bytes(n - 1);
                byte[] be = new byte[le.length + 1];
                for (int i = 0; i < le.length; i++) {
                    be[be.length - 1 - i] = le[i];
                }
                BigInteger u = new BigInteger(be);
                if (scale > precision || u.toString().length() > precision) {
                    throw new TSql.Fail(8023, 16, "The supplied value is not a valid instance of data type numeric.");
                }
                return new BigDecimal(sign == 0 ? u.negate() : u, scale);
            }
            case 0x27:
                r.u8();
                n = r.u8();
                return n == 0 ? null : r.text8(n);
            case 0x25: case 0x2D:
                r.u8();
                n = r.u8();
                return n == 0 ? null : r.bytes(n);
            case 0xA5:
                r.u16();
                n = r.u16();
                return n == 0xFFFF ? null : r.bytes(n);
            case 0xE7:
                r.u16();
                n = r.u16();
                return n == 0xFFFF ? null : new String(r.bytes(n), StandardCharsets.UTF_16LE);
            case 0x23: case 0x22: case 0x63: {
                r.i32();
                n = r.i32();
                if (n == -1) {
                    return null;
                }
                byte[] d = r.bytes(n);
                return type == 0x22 ? d : new String(d, type == 0x63 ? StandardCharsets.UTF_16LE : cs);
            }
            default:
                // Parameter types not listed above end the request with error 8016, while SQL
                // Server also accepts types such as varchar (0xA7), char (0xAF), nchar (0xEF) and
                // binary (0xAD).
                throw new TSql.Fail(8016, 16, "Unsupported parameter data type 0x" + Integer.toHexString(type) + ".");
        }
    }

    private Object fixed(Reader r, int type, int n) {
        switch (type) {
            case 0x26:
                return n == 1 ? r.u8() : n == 2 ? (int) (short) r.u16() : n == 4 ? (Object) r.i32() : (Object) r.i64();
            case 0x6F:
                return n == 8 ? dateTime(r.i32(), r.i32())
                        : Wire.BASE.plusDays(r.u16()).atStartOfDay().plusMinutes(r.u16());
            default:
                return n == 8 ? money(r.i32(), r.i32()) : BigDecimal.valueOf(r.i32(), 4);
        }
    }

    private static Object dateTime(int days, int ticks) {
        long millis = (ticks * 10L + 1) / 3;
        return Wire.BASE.plusDays(days).atStartOfDay().plusNanos(millis * 1_000_000L);
    }

    private static BigDecimal money(int hi, int lo) {
        return BigDecimal.valueOf(((long) hi << 32) | (lo & 0xffffffffL), 4);
    }
}
