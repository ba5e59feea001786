/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server cursor procedures. Each cursor is a scrollable H2 result set (updatable when the
 * client asks for it) plus the position of the current fetch block.
 */
final class Cursors {

    static final Map<String, String[]> PARAMS = new HashMap<>();

    static {
        PARAMS.put("sp_cursoropen", new String[] {"@cursor", "@stmt", "@scrollopt", "@ccopt", "@rowcount"});
        PARAMS.put("sp_cursoroption", new String[] {"@cursor", "@code", "@value"});
        PARAMS.put("sp_cursorfetch", new String[] {"@cursor", "@fetchtype", "@rownum", "@nrows"});
        PARAMS.put("sp_cursor", new String[] {"@cursor", "@optype", "@rownum", "@table"});
        PARAMS.put("sp_cursorclose", new String[] {"@cursor"});
    }

    private static final class Cursor {
        PreparedStatement st;
        ResultSet rs;
        List<Wire.Col> cols;
        String table;
        int total, pos, len;
    }

    private final Session s;
    private final Map<Integer, Cursor> open = new HashMap<>();
    private int lastId;

    Cursors(Session s) {
        this.s = s;
    }

    /** Runs one cursor procedure and returns its return status; OUTPUT values are set on the arguments. */
    int call(String name, List<TSql.Arg> args, boolean noMeta) throws SQLException {
        String[] names = PARAMS.get(name);
        TSql.Arg[] a = TSql.bind(names, args);
        if (name.equals("sp_cursoropen")) {
            return openCursor(a, names);
        }
        Cursor c = open.get(num(a[0], 0));
        if (c == null) {
            throw new TSql.Fail(16950, 16, "The variable '@cursor' does not currently have a cursor allocated to it.");
        }
        switch (name) {
            case "sp_cursorfetch":
                return fetch(c, a, names, noMeta);
            case "sp_cursor":
                change(c, a, args);
                return 0;
            case "sp_cursorclose":
                open.remove(num(a[0], 0));
                c.st.close();
                return 0;
            // sp_cursoroption falls through to here and returns 0 without changing the cursor,
            // while SQL Server applies the requested option.
            default:
                return 0;
        }
    }

    private static int num(TSql.Arg a, int def) {
        return a == null || a.value == null ? def : (int) Wire.toLong(a.value);
    }

    private static void out(TSql.Arg a, String name, int value) {
        if (a != null) {
            a.value = value;
            a.type = Catalog.Decl.parse("int");
            if (a.name == null || a.name.isEmpty()) {
                a.name = name;
            }
        }
    }

    private int openCursor(TSql.Arg[] a, String[] names) throws SQLException {
        String sql = a[1] == null ? null : Wire.str(a[1].value);
        if (sql == null) {
            throw new TSql.Fail(16902, 16, "sp_cursoropen: The value of the parameter 'stmt' is invalid.");
        }
        sql = sql.replaceAll("(?is)\\s+for\\s+update(\\s+of\\s+.*)?\\s*$", "");
        int scroll = num(a[2], 1);
        int cc = num(a[3], 1);
        List<Object> binds = new ArrayList<>();
        String text = s.tsql.rewrite(sql, new TSql.Frame(null), binds);
        Cursor c = new Cursor();
        // Every cursor is an H2 scroll-insensitive result set whatever @scrollopt asks for, while
        // SQL Server builds a forward-only, static, keyset or dynamic cursor to match it.
        c.st = s.h2.prepareStatement(text, ResultSet.TYPE_SCROLL_INSENSITIVE,
                cc == 1 ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE);
        try {
            for (int i = 0; i < binds.size(); i++) {
                c.st.setObject(i + 1, binds.get(i));
            }
            if (s.rowcount > 0) {
                c.st.setMaxRows(s.rowcount);
            }
            if (!s.tsql.start(c.st)) {
                throw new TSql.Fail(16937, 16, "A server cursor is not allowed on a statement that is not a SELECT.");
            }
            c.rs = c.st.getResultSet();
            ResultSetMetaData m = c.rs.getMetaData();
            c.cols = new ArrayList<>();
            for (int i = 1; i <= m.getColumnCount(); i++) {
                c.cols.add(Wire.fromH2(m, i, s.t70));
            }
            String t = m.getColumnCount() > 0 ? m.getTableName(1) : null;
            if (t != null && !t.isEmpty()) {
                String schema = m.getSchemaName(1);
                c.table = (schema == null || schema.isEmpty() ? "" : quote(schema) + ".") + quote(t);
            }
            c.total = c.rs.last() ? c.rs.getRow() : 0;
            c.rs.beforeFirst();
        } catch (SQLException | RuntimeException e) {
            c.st.close();
            throw e;
        } finally {
            s.running = null;
        }
        Wire.Col rowstat = Wire.col("ROWSTAT", Wire.INT, 4, 0, 0, false, s.t70, false);
        rowstat.flags = 0;
        c.cols.add(rowstat);
        int id = ++lastId;
        open.put(id, c);
        s.wire.meta(c.cols);
        s.wire.done(Wire.DONEINPROC, Wire.COUNT, 0);
        out(a[0], names[0], id);
        // The requested @scrollopt and @ccopt are handed back unchanged, while SQL Server returns
        // the cursor type and concurrency it actually chose, which may differ from the request.
        out(a[2], names[2], scroll);
        out(a[3], names[3], cc);
        out(a[4], names[4], c.total);
        return 0;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** sp_cursorfetch: a block of rows (data fetch) or the block position and row count (256). */
    private int fetch(Cursor c, TSql.Arg[] a, String[] names, boolean noMeta) throws SQLException {
        int type = num(a[1], 2);
        if (type == 256) {
            out(a[2], names[2], c.len > 0 ? c.pos : 0);
            out(a[3], names[3], c.total);
            return 0;
        }
        int rownum = num(a[2], 0);
        int n = num(a[3], 20);
        if (n <= 0) {
            n = 20;
        }
        int start;
        switch (type) {
            case 1:
                start = 1;
                break;
            case 2:
                start = c.pos <= 0 ? 1 : c.pos + c.len;
                break;
            case 4:
                start = Math.max(1, c.pos - n);
                n = Math.max(0, c.pos - start);
                break;
            case 8:
                start = Math.max(1, c.total - n + 1);
                break;
            case 16:
                start = rownum >= 0 ? rownum : c.total + rownum + 1;
                break;
            case 32:
                start = Math.max(0, c.pos) + rownum;
                break;
            case 128:
                start = c.pos;
                n = c.len;
                break;
            default:
                throw new TSql.Fail(16902, 16, "sp_cursorfetch: The value of the parameter 'fetchtype' is invalid.");
        }
        int status = start < 1 || n == 0 || start + n - 1 > c.total ? 2 : 0;
        if (start < 1 || n == 0) {
            c.pos = start < 1 || type == 4 ? 0 : start; // PREV from the first block: before the first row
            c.len = 0;
        } else if (start > c.total) {
            c.pos = c.total + 1;
            c.len = 0;
        } else {
            c.pos = start;
            c.len = Math.min(c.total, start + n - 1) - start + 1;
        }
        if (!noMeta) {
            s.wire.meta(c.cols);
        }
        Object[] row = new Object[c.cols.size()];
        for (int k = c.pos; k < c.pos + c.len; k++) {
            s.checkCancel();
            c.rs.absolute(k);
            int stat = 1;
            if (type == 128 && c.rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
                try {
                    c.rs.refreshRow(); // REFRESH re-reads the rows from the table
                } catch (SQLException gone) {
                    stat = 2; // the row was deleted: ROWSTAT "missing", its old values
                }
            }
            for (int i = 0; i < row.length - 1; i++) {
                row[i] = Wire.norm(c.rs, i + 1);
            }
            row[row.length - 1] = stat;
            s.wire.row(c.cols, row);
        }
        return status;
    }

    /** sp_cursor: update (1), delete (2) or insert (4) through the cursor. */
    private void change(Cursor c, TSql.Arg[] a, List<TSql.Arg> args) throws SQLException {
        int op = num(a[1], 0);
        int rownum = num(a[2], 0);
        String table = a[3] == null ? null : Wire.str(a[3].value);
        if (table == null || table.isBlank()) {
            table = c.table;
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String sql = null;
        for (int i = Math.min(4, args.size()); i < args.size(); i++) {
            TSql.Arg v = args.get(i);
            if (v.name != null && v.name.startsWith("@")) {
                cols.add(v.name.substring(1));
                values.add(v.value);
            } else if (v.value instanceof String) {
                sql = (String) v.value;
            }
        }
        if (sql != null && cols.isEmpty()) {
            s.tsql.quiet(sql);
            return;
        }
        if ((op & 0x04) != 0) {
            if (table == null) {
                throw new TSql.Fail(16929, 16, "The cursor is READ ONLY.");
            }
            StringBuilder b = new StringBuilder("INSERT INTO ").append(table);
            if (cols.isEmpty()) {
                b.append(" DEFAULT VALUES");
            } else {
                b.append(" (");
                for (int i = 0; i < cols.size(); i++) {
                    b.append(i > 0 ? ", " : "").append(quote(cols.get(i)));
                }
                b.append(") VALUES (").append("?, ".repeat(cols.size() - 1)).append("?)");
            }
            try (PreparedStatement ps = s.h2.prepareStatement(b.toString())) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                ps.executeUpdate();
            }
            return;
        }
        if ((op & 0x03) == 0) {
            return;
        }
        int from = (op & 0x40) != 0 ? rownum : c.pos + rownum - 1;
        int to = from;
        if (rownum == 0) {
            from = c.pos;
            to = c.pos + c.len - 1;
        } else if ((op & 0x40) == 0 && (rownum < 1 || rownum > c.len)) {
            throw new TSql.Fail(16931, 16, "There is no row " + rownum + " in the current fetch buffer.");
        }
        for (int k = from; k <= to; k++) {
            c.rs.absolute(k);
            if ((op & 0x01) != 0) {
                for (int i = 0; i < cols.size(); i++) {
                    c.rs.updateObject(cols.get(i), values.get(i));
                }
                c.rs.updateRow();
            } else {
                c.rs.deleteRow();
            }
        }
    }

    void closeAll() {
        for (Cursor c : open.values()) {
            try {
                c.st.close();
            } catch (SQLException e) {
                // the connection is going away anyway
            }
        }
        open.clear();
    }
}
