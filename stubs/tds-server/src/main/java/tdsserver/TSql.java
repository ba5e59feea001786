/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The T-SQL front end: splits a batch into statements, runs the T-SQL that H2 cannot run
 * (SET options, transactions, variables, PRINT, procedures, EXEC) itself, and hands the rest
 * to H2 with @variables bound as parameters.
 */
final class TSql {

    /** An error reported to the client as an ERROR token. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int number, cls;

        Fail(int number, int cls, String message) {
            super(message);
            this.number = number;
            this.cls = cls;
        }
    }

    /** One argument of a procedure call (from an RPC or an EXEC). */
    static final class Arg {
        String name = "";
        boolean output;
        Object value;
        String var;
        Catalog.Decl type;
    }

    static final Object DEFAULT = new Object();

    static final class Var {
        final Catalog.Decl decl;
        Object value;

        Var(Catalog.Decl decl, Object value) {
            this.decl = decl;
            this.value = value;
        }
    }

    static final class Param {
        String name, def;
        Catalog.Decl decl;
        boolean out;
    }

    static final class Proc {
        String name, body;
        List<Param> params = new ArrayList<>();
    }

    /** Variables and state of a batch or of a running procedure. */
    static final class Frame {
        final Proc proc;
        final Map<String, Var> vars = new HashMap<>();
        Integer ret;
        boolean returned;

        Frame(Proc proc) {
            this.proc = proc;
        }

        int done() {
            return proc == null ? Wire.DONE : Wire.DONEINPROC;
        }

        String procName() {
            return proc == null ? "" : proc.name;
        }

        Var var(String name) {
            Var v = vars.get(name.toLowerCase(Locale.ROOT));
            if (v == null) {
                throw new Fail(137, 15, "Must declare the scalar variable \"" + name + "\".");
            }
            return v;
        }
    }

    // ---------------------------------------------------------------- lexer

    static final int WORD = 0, VAR = 1, SYS = 2, STR = 3, QID = 4, NUM = 5, PUNCT = 6;

    static final class Tok {
        final int kind, start, end;
        final String text, lc;

        Tok(int kind, int start, int end, String text) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.text = text;
            this.lc = text.toLowerCase(Locale.ROOT);
        }

        boolean is(String s) {
            return lc.equals(s);
        }
    }

    static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            char d = i + 1 < n ? s.charAt(i + 1) : 0;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '-' && d == '-') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && d == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
                continue;
            }
            int st = i;
            int kind;
            if (c == '\'' || ((c == 'N' || c == 'n') && d == '\'')) {
                i = quoted(s, c == '\'' ? i : i + 1, '\'');
                kind = STR;
            } else if (c == '"') {
                i = quoted(s, i, '"');
                kind = QID;
            } else if (c == '[') {
                i = quoted(s, i, ']');
                kind = QID;
            } else if (c == '@') {
                i++;
                kind = VAR;
                if (i < n && s.charAt(i) == '@') {
                    i++;
                    kind = SYS;
                }
                while (i < n && part(s.charAt(i))) {
                    i++;
                }
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(d))) {
                i = number(s, i);
                kind = NUM;
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                while (i < n && part(s.charAt(i))) {
                    i++;
                }
                kind = WORD;
            } else {
                i++;
                kind = PUNCT;
            }
            out.add(new Tok(kind, st, i, s.substring(st, i)));
        }
        return out;
    }

    private static boolean part(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$' || c == '@';
    }

    private static int quoted(String s, int i, char close) {
        i++;
        while (i < s.length()) {
            if (s.charAt(i) == close) {
                if (i + 1 < s.length() && s.charAt(i + 1) == close) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    private static int number(String s, int i) {
        int n = s.length();
        if (s.charAt(i) == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
            i += 2;
            while (i < n && Character.digit(s.charAt(i), 16) >= 0) {
                i++;
            }
            return i;
        }
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            i++;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                j++;
            }
            if (j < n && Character.isDigit(s.charAt(j))) {
                i = j;
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }

    /** Index ranges [from, to) of the tokens between depth-0 commas. */
    static List<int[]> segments(List<Tok> ts, int from, int to) {
        List<int[]> out = new ArrayList<>();
        int depth = 0;
        int start = from;
        for (int i = from; i < to; i++) {
            Tok t = ts.get(i);
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            } else if (t.is(",") && depth == 0) {
                out.add(new int[] {start, i});
                start = i + 1;
            }
        }
        if (start < to) {
            out.add(new int[] {start, to});
        }
        return out;
    }

    private static String text(String s, List<Tok> ts, int from, int to) {
        return from >= to ? "" : s.substring(ts.get(from).start, ts.get(to - 1).end);
    }

    // ---------------------------------------------------------------- splitting a batch

    /** Words that start a statement. */
    static final Set<String> STARTS = new HashSet<>(Arrays.asList("select", "insert", "update", "delete", "set",
            "declare", "exec", "execute", "begin", "commit", "rollback", "save", "if", "print", "return", "use",
            "create", "drop", "alter", "truncate", "raiserror", "waitfor", "merge"));

    /** First words that go to H2 as they are (any other first word of a batch is a procedure call). */
    static final Set<String> H2_WORDS = new HashSet<>(Arrays.asList("select", "insert", "update", "delete",
            "merge", "create", "drop", "alter", "truncate", "with", "call", "values", "table", "explain", "grant",
            "revoke", "comment", "analyze", "script", "show", "runscript", "checkpoint", "backup", "help"));

    private static boolean in(String w, String... list) {
        for (String s : list) {
            if (s.equals(w)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a statement word w, following the word or sign prev, starts a new statement. */
    private static boolean splits(String head, String w, String prev, boolean values) {
        if (".".equals(prev) || head.equals("alter") || head.equals("grant") || head.equals("revoke")) {
            return false;
        }
        switch (w) {
            case "select":
                return !in(prev, "union", "all", "except", "intersect", "minus", "as", "for", "distinct", "exists")
                        && !(in(head, "insert", "merge") && !values);
            case "exec": case "execute":
                return !(head.equals("insert") && !values);
            case "update": case "delete": case "insert": case "commit": case "drop":
                return !in(prev, "on", "for", "then", "commit", "instead", "after", ",");
            case "set":
                return !in(head, "update", "merge") && !in(prev, "update", "delete");
            case "if":
                return !in(head, "create", "drop");
            default:
                return true;
        }
    }

    /** Splits a batch into statements (at ';' and where a new statement starts). */
    static List<String> split(String sql) {
        List<Tok> ts = lex(sql);
        List<String> out = new ArrayList<>();
        int start = 0;
        String head = null;
        String prev = null;
        boolean ifPending = false, inIf = false, values = false, rest = false;
        int depth = 0, cases = 0;
        for (Tok t : ts) {
            if (t.kind == PUNCT) {
                if (t.is("(")) {
                    depth++;
                } else if (t.is(")")) {
                    depth--;
                } else if (t.is(";") && depth <= 0 && !rest) {
                    add(out, sql.substring(start, t.start));
                    start = t.end;
                    head = null;
                    prev = null;
                    inIf = ifPending = values = false;
                    depth = cases = 0;
                    continue;
                }
                prev = t.text;
                continue;
            }
            if (t.kind != WORD || depth > 0 || rest) {
                prev = t.lc;
                continue;
            }
            String w = t.lc;
            if (w.equals("case")) {
                cases++;
            } else if (w.equals("end") && cases > 0) {
                cases--;
            }
            if (head == null) {
                head = w;
                inIf = ifPending = w.equals("if");
            } else if (ifPending) {
                if (STARTS.contains(w)) {
                    head = w;
                    ifPending = w.equals("if");
                    values = false;
                }
            } else if (w.equals("else") && inIf && cases == 0) {
                ifPending = true;
            } else if (STARTS.contains(w) && splits(head, w, prev, values)) {
                add(out, sql.substring(start, t.start));
                start = t.start;
                head = w;
                inIf = ifPending = w.equals("if");
                values = false;
                cases = 0;
            } else if (w.equals("values") || (in(w, "select", "exec", "execute") && in(head, "insert", "merge"))) {
                values = true;
            }
            if (in(head, "create", "alter") && in(prev, "create", "alter", "replace")
                    && in(w, "proc", "procedure", "view", "function", "trigger")) {
                rest = true;
            }
            prev = w;
        }
        add(out, sql.substring(start));
        return out;
    }

    private static void add(List<String> out, String s) {
        if (!s.isBlank()) {
            out.add(s.trim());
        }
    }

    // ---------------------------------------------------------------- running statements

    private final Session s;
    private int nesting;

    TSql(Session s) {
        this.s = s;
    }

    /** Runs a language batch. */
    void batch(String text) {
        runList(text, new Frame(null), true);
    }

    void runList(String text, Frame f, boolean batchStart) {
        boolean first = batchStart;
        for (String st : split(text)) {
            if (f.returned) {
                break;
            }
            s.checkCancel();
            runOne(st, f, first);
            first = false;
        }
    }

    private void runOne(String st, Frame f, boolean first) {
        s.lastError = 0;
        try {
            exec(st, f, first);
        } catch (SQLException e) {
            s.checkCancel();
            error(f, number(e), 16, message(e));
        } catch (Fail e) {
            error(f, e.number, e.cls, e.getMessage());
        } catch (Session.Cancelled | UncheckedIOException e) {
            throw e;
        } catch (RuntimeException e) {
            error(f, 50000, 16, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void error(Frame f, int number, int cls, String msg) {
        s.lastError = number;
        s.wire.message(true, number, 1, cls, msg, f.procName());
        s.wire.done(f.done(), Wire.ERROR, 0);
    }

    /** A SQL Server-like error number for an H2 error. */
    static int number(SQLException e) {
        switch (e.getErrorCode()) {
            case 42102: case 42103: case 42104: case 90079: return 208;
            case 42122: return 207;
            case 23505: return 2627;
            case 23502: return 515;
            case 22018: return 245;
            case 22007: return 241;
            case 42000: case 42001: return 102;
            case 23503: case 23506: case 23513: return 547;
            case 22001: return 8152;
            case 22012: return 8134;
            case 22003: return 8115;
            case 42101: return 2714;
            case 90022: return 195;
            case 90127: return 16929;
            case 40001: return 1205;
            case 50200: return 1222;
            default: return 50000;
        }
    }

    /** H2's message text without the echoed statement and the error code. */
    static String message(SQLException e) {
        String m = String.valueOf(e.getMessage());
        int i = m.indexOf("; SQL statement:");
        if (i >= 0) {
            m = m.substring(0, i);
        }
        return m.replaceAll("\\s*\\[\\d+-\\d+]$", "");
    }

    private void exec(String st, Frame f, boolean first) throws SQLException {
        List<Tok> ts = lex(st);
        if (ts.isEmpty()) {
            return;
        }
        Tok t0 = ts.get(0);
        String w = t0.kind == WORD ? t0.lc : "";
        String w1 = ts.size() > 1 && ts.get(1).kind == WORD ? ts.get(1).lc : "";
        switch (w) {
            case "select":
                if (ts.size() > 2 && ts.get(1).kind == VAR && ts.get(2).is("=")) {
                    assign(st, ts, f);
                } else {
                    h2(st, f);
                }
                return;
            case "set":
                set(st, ts, f);
                return;
            case "declare":
                declare(st, ts, f);
                return;
            case "begin":
                // Unlike SQL Server, which also accepts BEGIN ... END statement blocks and BEGIN
                // TRY / BEGIN CATCH, this stub accepts BEGIN only when it opens a transaction
                // (BEGIN TRAN, BEGIN TRANSACTION or BEGIN DISTRIBUTED). Any other BEGIN raises
                // error 156.
                if (!w1.startsWith("tran") && !w1.equals("distributed")) {
                    throw new Fail(156, 15, "Incorrect syntax near the keyword 'BEGIN' (blocks are not supported).");
                }
                s.begin();
                s.wire.done(f.done(), 0, 0);
                return;
            case "commit":
                s.commit();
                s.wire.done(f.done(), 0, 0);
                return;
            case "rollback":
                s.rollback();
                s.wire.done(f.done(), 0, 0);
                return;
            // SAVE TRANSACTION sets no savepoint here and only sends DONE. SQL Server records a
            // named savepoint, and a later ROLLBACK TRANSACTION with that name returns to it.
            case "save":
                s.wire.done(f.done(), 0, 0);
                return;
            case "if":
                ifStatement(st, ts, f);
                return;
            case "use":
                use(ts, f);
                return;
            case "print":
                s.wire.message(false, 0, 1, 0, String.valueOf(Wire.str(eval(text(st, ts, 1, ts.size()), null, f))),
                        f.procName());
                s.wire.done(f.done(), 0, 0);
                return;
            case "raiserror":
                raiserror(st, ts, f);
                return;
            case "waitfor":
                waitfor(ts, f);
                return;
            case "return":
                if (ts.size() > 1) {
                    f.ret = (int) Wire.toLong(eval(text(st, ts, 1, ts.size()), null, f));
                }
                f.returned = true;
                return;
            case "exec": case "execute":
                execCall(st, ts, 1, f);
                return;
            case "create": case "alter":
                if (w1.equals("proc") || w1.equals("procedure")) {
                    createProc(st, ts, f, w.equals("alter"));
                    return;
                }
                break;
            case "drop":
                if (w1.equals("proc") || w1.equals("procedure")) {
                    dropProc(ts, f);
                    return;
                }
                break;
            default:
                if (first && (t0.kind == WORD || t0.text.startsWith("[")) && !H2_WORDS.contains(w)) {
                    execCall(st, ts, 0, f);
                    return;
                }
        }
        h2(st, f);
    }

    // ---------------------------------------------------------------- H2 statements

    /** Rewrites a statement for H2: @variables become typed parameters, a few T-SQL spellings change. */
    String rewrite(String sql, Frame f, List<Object> binds) {
        List<Tok> ts = lex(sql);
        StringBuilder b = new StringBuilder();
        int last = 0;
        for (int i = 0; i < ts.size(); i++) {
            Tok t = ts.get(i);
            String rep = null;
            if (t.kind == VAR) {
                Var v = f.var(t.text);
                rep = "CAST(? AS " + v.decl.h2() + ")";
                binds.add(v.value);
            } else if (t.kind == SYS) {
                rep = sysVar(t, binds);
            } else if (t.kind == WORD && t.is("information_schema")) {
                rep = "INFORMATION_SCHEMA";
            } else if (t.is(".") && i + 1 < ts.size() && ts.get(i + 1).is(".") && ts.get(i + 1).start == t.end) {
                rep = ".dbo";
            }
            if (rep != null) {
                b.append(sql, last, t.start).append(rep);
                last = t.end;
            }
        }
        b.append(sql.substring(last));
        String out = b.toString();
        if (ts.size() > 1 && ts.get(0).is("insert") && !ts.get(1).is("into")) {
            out = out.substring(0, ts.get(0).end) + " INTO" + out.substring(ts.get(0).end);
        }
        return out;
    }

    private String sysVar(Tok t, List<Object> binds) {
        Object v;
        switch (t.lc) {
            case "@@identity": return "SCOPE_IDENTITY()";
            case "@@trancount": v = s.trancount; break;
            case "@@rowcount": v = s.lastCount; break;
            case "@@error": v = s.lastError; break;
            case "@@spid": v = s.spid; break;
            case "@@max_precision": v = 38; break;
            case "@@version": v = TdsServer.PRODUCT + " " + TdsServer.VERSION; break;
            case "@@servername": case "@@servicename": v = Wire.SERVER; break;
            case "@@language": v = s.language; break;
            default: throw new Fail(137, 15, "Must declare the scalar variable \"" + t.text + "\".");
        }
        binds.add(v);
        return v instanceof Integer ? "CAST(? AS INTEGER)" : "CAST(? AS VARCHAR(255))";
    }

    private PreparedStatement prepare(String sql, Frame f) throws SQLException {
        List<Object> binds = new ArrayList<>();
        String text = rewrite(sql, f, binds);
        PreparedStatement ps = s.h2.prepareStatement(text);
        for (int i = 0; i < binds.size(); i++) {
            ps.setObject(i + 1, binds.get(i));
        }
        return ps;
    }

    /** Runs a statement in H2 and sends its result set or update count. */
    private void h2(String sql, Frame f) throws SQLException {
        if (s.implicitTx && s.trancount == 0) {
            s.begin();
        }
        try (PreparedStatement ps = prepare(sql, f)) {
            if (s.rowcount > 0) {
                ps.setMaxRows(s.rowcount);
            }
            if (start(ps)) {
                sendRows(ps.getResultSet(), f.done());
            } else {
                s.lastCount = ps.getUpdateCount();
                s.wire.done(f.done(), Wire.COUNT, s.lastCount);
            }
        } catch (SQLException e) {
            String again = onBaseDate(sql, e);
            if (again.equals(sql)) {
                throw e;
            }
            h2(again, f);
        } finally {
            s.running = null;
        }
    }

    /** A time alone that H2 refused as a datetime is a time on the base date, as cast() makes it. */
    private static String onBaseDate(String sql, SQLException e) {
        Matcher m = Pattern.compile("Cannot parse \"TIMESTAMP\" constant \"(\\d{1,2}:\\d\\d[^\"]*)\"")
                .matcher(String.valueOf(e.getMessage()));
        return m.find() ? sql.replace("'" + m.group(1) + "'", "'1900-01-01 " + m.group(1) + "'") : sql;
    }

    /** Executes with cancellation armed; the caller clears s.running. */
    boolean start(PreparedStatement ps) throws SQLException {
        s.running = ps;
        s.checkCancel();
        return ps.execute();
    }

    void sendRows(ResultSet rs, int doneToken) throws SQLException {
        ResultSetMetaData m = rs.getMetaData();
        List<Wire.Col> cols = new ArrayList<>();
        for (int i = 1; i <= m.getColumnCount(); i++) {
            cols.add(Wire.fromH2(m, i, s.t70));
        }
        s.wire.meta(cols);
        Object[] row = new Object[cols.size()];
        int count = 0;
        while (rs.next()) {
            s.checkCancel();
            for (int i = 0; i < row.length; i++) {
                row[i] = Wire.norm(rs, i + 1);
            }
            s.wire.row(cols, row);
            count++;
        }
        s.lastCount = count;
        s.wire.done(doneToken, Wire.COUNT, count);
    }

    /** Runs a statement in H2 without sending anything; returns its update count. */
    int quiet(String sql) throws SQLException {
        try (PreparedStatement ps = prepare(sql, new Frame(null))) {
            start(ps);
            return ps.getUpdateCount();
        } finally {
            s.running = null;
        }
    }

    /** Evaluates an expression through H2, cast to a declared type if one is given. */
    Object eval(String expr, Catalog.Decl type, Frame f) throws SQLException {
        String sql = type == null ? "SELECT " + expr : "SELECT CAST((" + expr + ") AS " + type.h2() + ")";
        try (PreparedStatement ps = prepare(sql, f)) {
            start(ps);
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? Wire.norm(rs, 1) : null;
            }
        } finally {
            s.running = null;
        }
    }

    /** Converts a value to a declared type through H2. */
    Object cast(Object v, Catalog.Decl d) throws SQLException {
        if (v == null || d == null) {
            return v;
        }
        if (d.t.kind == Wire.DATE && v instanceof String && ((String) v).trim().matches("\\d{1,2}:\\d\\d.*")) {
            v = "1900-01-01 " + ((String) v).trim(); // a time alone is a time on the base date
        }
        try (PreparedStatement ps = s.h2.prepareStatement("SELECT CAST(? AS " + d.h2() + ")")) {
            ps.setObject(1, v);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return Wire.norm(rs, 1);
            }
        }
    }

    // ---------------------------------------------------------------- variables and SET

    /** SELECT @a = expr [, @b = expr] [FROM ...]: the last row's values are stored. */
    private void assign(String st, List<Tok> ts, Frame f) throws SQLException {
        int depth = 0;
        int end = ts.size();
        for (int i = 1; i < ts.size(); i++) {
            Tok t = ts.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.kind == WORD && in(t.lc, "from", "where", "group", "having", "order", "union")) {
                end = i;
                break;
            }
        }
        List<Var> targets = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int[] seg : segments(ts, 1, end)) {
            if (seg[1] - seg[0] < 3 || ts.get(seg[0]).kind != VAR || !ts.get(seg[0] + 1).is("=")) {
                throw new Fail(141, 15, "A SELECT statement that assigns a value to a variable must not be combined"
                        + " with data-retrieval operations.");
            }
            Var v = f.var(ts.get(seg[0]).text);
            targets.add(v);
            sql.append(targets.size() > 1 ? ", " : "").append("CAST((").append(text(st, ts, seg[0] + 2, seg[1]))
                    .append(") AS ").append(v.decl.h2()).append(")");
        }
        if (end < ts.size()) {
            sql.append(' ').append(st.substring(ts.get(end).start));
        }
        int rows = 0;
        try (PreparedStatement ps = prepare(sql.toString(), f)) {
            start(ps);
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    rows++;
                    for (int i = 0; i < targets.size(); i++) {
                        targets.get(i).value = Wire.norm(rs, i + 1);
                    }
                }
            }
        } finally {
            s.running = null;
        }
        s.lastCount = rows;
        s.wire.done(f.done(), Wire.COUNT, rows);
    }

    private void set(String st, List<Tok> ts, Frame f) throws SQLException {
        if (ts.size() > 1 && ts.get(1).kind == VAR) {
            if (ts.size() < 4 || !ts.get(2).is("=")) {
                throw new Fail(102, 15, "Incorrect syntax near '" + ts.get(1).text + "'.");
            }
            Var v = f.var(ts.get(1).text);
            v.value = eval(text(st, ts, 3, ts.size()), v.decl, f);
        } else {
            String opt = ts.size() > 1 ? ts.get(1).lc : "";
            String last = ts.get(ts.size() - 1).lc;
            if (opt.equals("rowcount") && ts.size() > 2) {
                Tok t = ts.get(2);
                Object v = t.kind == VAR ? f.var(t.text).value : t.text;
                s.rowcount = (int) Math.max(0, Wire.toLong(v));
            } else if (opt.equals("transaction")) {
                isolation(ts);
            } else if (opt.equals("implicit_transactions")) {
                s.implicitTx = last.equals("on");
            } else if (opt.equals("textsize") && ts.size() > 2) {
                Tok t = ts.get(2);
                long n = Wire.toLong(t.kind == VAR ? f.var(t.text).value : text(st, ts, 2, ts.size()));
                // 0 restores the default of 4 KB; a negative size means no limit
                s.wire.textsize = n == 0 ? 4096 : n < 0 ? Integer.MAX_VALUE : (int) Math.min(n, Integer.MAX_VALUE);
            }
        }
        // Options not handled above, such as NOCOUNT or ANSI_NULLS, reach this DONE with no
        // effect. In SQL Server, SET NOCOUNT ON stops the row counts that DONE tokens report, but
        // this stub keeps sending them.
        s.wire.done(f.done(), 0, 0);
    }

    private void isolation(List<Tok> ts) throws SQLException {
        StringBuilder level = new StringBuilder();
        boolean after = false;
        for (Tok t : ts) {
            if (after) {
                level.append(level.length() > 0 ? " " : "").append(t.lc);
            }
            after |= t.is("level");
        }
        int iso;
        switch (level.toString()) {
            case "read uncommitted": iso = Connection.TRANSACTION_READ_UNCOMMITTED; break;
            case "read committed": iso = Connection.TRANSACTION_READ_COMMITTED; break;
            case "repeatable read": iso = Connection.TRANSACTION_REPEATABLE_READ; break;
            case "serializable": iso = Connection.TRANSACTION_SERIALIZABLE; break;
            default: throw new Fail(102, 15, "Incorrect syntax near '" + level + "'.");
        }
        s.h2.setTransactionIsolation(iso);
    }

    private void declare(String st, List<Tok> ts, Frame f) throws SQLException {
        for (int[] seg : segments(ts, 1, ts.size())) {
            Tok name = ts.get(seg[0]);
            if (name.kind != VAR || seg[1] - seg[0] < 2) {
                throw new Fail(102, 15, "Incorrect syntax near '" + name.text + "'.");
            }
            int from = seg[0] + 1;
            if (ts.get(from).is("as")) {
                from++;
            }
            int to = from;
            while (to < seg[1] && !ts.get(to).is("=")) {
                to++;
            }
            // SQL Server allows table variables (DECLARE @t TABLE (...)) and cursor variables, but
            // this stub rejects both.
            if (ts.get(from).is("table") || ts.get(from).is("cursor")) {
                throw new Fail(102, 15, "Table and cursor variables are not supported.");
            }
            Catalog.Decl d = Catalog.Decl.parse(text(st, ts, from, to));
            String key = name.lc;
            if (f.vars.containsKey(key)) {
                throw new Fail(134, 15, "The variable name '" + name.text
                        + "' has already been declared. Variable names must be unique within a query batch"
                        + " or stored procedure.");
            }
            Object init = to < seg[1] ? eval(text(st, ts, to + 1, seg[1]), d, f) : null;
            f.vars.put(key, new Var(d, init));
        }
    }

    // ---------------------------------------------------------------- other T-SQL statements

    private void ifStatement(String st, List<Tok> ts, Frame f) throws SQLException {
        int depth = 0;
        int k = -1;
        for (int i = 1; i < ts.size() && k < 0; i++) {
            Tok t = ts.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.kind == WORD && STARTS.contains(t.lc)) {
                k = i;
            }
        }
        if (k < 1) {
            throw new Fail(102, 15, "Incorrect syntax near the keyword 'IF'.");
        }
        int e = -1;
        int cases = 0;
        depth = 0;
        if (!ts.get(k).is("if")) {
            for (int i = k; i < ts.size() && e < 0; i++) {
                Tok t = ts.get(i);
                depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
                cases += t.is("case") ? 1 : t.is("end") && cases > 0 ? -1 : 0;
                if (depth == 0 && cases == 0 && t.is("else")) {
                    e = i;
                }
            }
        }
        String cond = text(st, ts, 1, k);
        Object yes = eval("CASE WHEN (" + cond + ") THEN 1 ELSE 0 END", null, f);
        String branch = Wire.toLong(yes) == 1 ? text(st, ts, k, e < 0 ? ts.size() : e)
                : e < 0 ? "" : text(st, ts, e + 1, ts.size());
        if (!branch.isBlank()) {
            runList(branch, f, false);
        }
    }

    private void use(List<Tok> ts, Frame f) {
        String db = ts.size() > 1 ? unquote(ts.get(1).text) : "";
        // Only master is accepted. SQL Server switches to any existing database the login may use
        // and raises 911 only for a name it cannot find.
        if (!db.equalsIgnoreCase("master")) {
            throw new Fail(911, 16, "Could not locate entry in sysdatabases for database '" + db
                    + "'. No entry found with that name. Make sure that the name is entered correctly.");
        }
        s.wire.envChange(1, "master", "master");
        s.wire.message(false, 5701, 2, 0, "Changed database context to 'master'.", f.procName());
        s.wire.done(f.done(), 0, 0);
    }

    private void raiserror(String st, List<Tok> ts, Frame f) throws SQLException {
        int from = 1;
        int to = ts.size();
        if (to > 2 && ts.get(1).is("(")) {
            from = 2;
            int depth = 0;
            for (int i = 1; i < ts.size(); i++) {
                depth += ts.get(i).is("(") ? 1 : ts.get(i).is(")") ? -1 : 0;
                if (depth == 0) {
                    to = i;
                    break;
                }
            }
        }
        List<int[]> seg = segments(ts, from, to);
        if (seg.size() < 3) {
            throw new Fail(102, 15, "Incorrect syntax near 'RAISERROR'.");
        }
        Object msg = eval(text(st, ts, seg.get(0)[0], seg.get(0)[1]), null, f);
        int cls = (int) Wire.toLong(eval(text(st, ts, seg.get(1)[0], seg.get(1)[1]), null, f));
        int state = (int) Wire.toLong(eval(text(st, ts, seg.get(2)[0], seg.get(2)[1]), null, f));
        // Any arguments after the state, and any WITH options after the closing parenthesis, are
        // never read. SQL Server substitutes such arguments into placeholders like %s and %d and
        // looks up a numeric message id in sys.messages. This stub sends the string unchanged, and
        // for a number it sends a fixed text instead.
        int number = msg instanceof Number ? ((Number) msg).intValue() : 50000;
        String text = msg instanceof Number ? "Error " + msg + " raised." : Wire.str(msg);
        s.lastError = cls > 10 ? number : 0;
        s.wire.message(cls > 10, number, state, cls, text, f.procName());
        s.wire.done(f.done(), cls > 10 ? Wire.ERROR : 0, 0);
    }

    private void waitfor(List<Tok> ts, Frame f) {
        // SQL Server also accepts WAITFOR TIME, which waits until a clock time. This stub rejects
        // it with error 102.
        if (ts.size() < 3 || !ts.get(1).is("delay")) {
            throw new Fail(102, 15, "Only WAITFOR DELAY is supported.");
        }
        Tok t = ts.get(2);
        String v = t.kind == VAR ? Wire.str(f.var(t.text).value) : unquote(t.text);
        String[] p = v.split(":");
        double secs = 0;
        for (String x : p) {
            secs = secs * 60 + Double.parseDouble(x);
        }
        long end = System.currentTimeMillis() + (long) (secs * 1000);
        while (System.currentTimeMillis() < end) {
            s.checkCancel();
            try {
                Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                throw new Session.Cancelled();
            }
        }
        s.wire.done(f.done(), 0, 0);
    }

    static String unquote(String t) {
        if (t.startsWith("N'") || t.startsWith("n'")) {
            t = t.substring(1);
        }
        if (t.length() >= 2 && t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        } else if (t.length() >= 2 && t.startsWith("[")) {
            return t.substring(1, t.length() - 1).replace("]]", "]");
        } else if (t.length() >= 2 && t.startsWith("\"")) {
            return t.substring(1, t.length() - 1).replace("\"\"", "\"");
        }
        return t;
    }

    // ---------------------------------------------------------------- procedures

    /** Reads a possibly qualified name starting at token i; returns the index after it. */
    private static int readName(List<Tok> ts, int i, StringBuilder name) {
        String last = "";
        while (i < ts.size()) {
            Tok t = ts.get(i);
            if (t.kind == WORD || t.kind == QID) {
                last = unquote(t.text);
                i++;
                if (i < ts.size() && ts.get(i).is(".")) {
                    while (i < ts.size() && ts.get(i).is(".")) {
                        i++;
                    }
                    continue;
                }
            }
            break;
        }
        name.append(last);
        return i;
    }

    /** Turns the literal (or expression) text of an argument or default into a value. */
    Object literal(String text, Frame f) throws SQLException {
        String t = text.trim();
        List<Tok> ts = lex(t);
        if (ts.size() == 1) {
            Tok k = ts.get(0);
            if (k.kind == STR) {
                return unquote(k.text);
            } else if (k.kind == VAR) {
                return f.var(k.text).value;
            } else if (k.is("null")) {
                return null;
            } else if (k.is("default")) {
                return DEFAULT;
            } else if (k.kind == WORD || k.kind == QID) {
                return unquote(k.text);
            }
        }
        String num = t.replace(" ", "");
        if (num.matches("[+-]?\\d+")) {
            BigInteger v = new BigInteger(num.startsWith("+") ? num.substring(1) : num);
            return v.bitLength() < 32 ? (Object) v.intValue() : v.bitLength() < 64 ? (Object) v.longValue()
                    : new BigDecimal(v);
        } else if (num.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)")) {
            return new BigDecimal(num);
        } else if (num.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)[eE][+-]?\\d+")) {
            return Double.valueOf(num);
        } else if (num.matches("0[xX][0-9a-fA-F]*")) {
            String h = num.substring(2);
            byte[] b = new byte[(h.length() + 1) / 2];
            h = h.length() % 2 == 1 ? "0" + h : h;
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
        return eval(t, null, f);
    }

    /** EXEC[UTE] [@r =] name [args] (or a bare call), starting at token i. */
    private void execCall(String st, List<Tok> ts, int i, Frame f) throws SQLException {
        String retVar = null;
        if (i + 1 < ts.size() && ts.get(i).kind == VAR && ts.get(i + 1).is("=")) {
            retVar = ts.get(i).text;
            f.var(retVar);
            i += 2;
        }
        StringBuilder name = new StringBuilder();
        int j = readName(ts, i, name);
        // SQL Server runs dynamic SQL for EXEC ('SELECT 1') or EXEC (@sql), and runs the procedure
        // whose name a variable holds for EXEC @name. Here a name is read only from a word or a
        // quoted identifier, so each of these forms ends with error 102.
        if (name.length() == 0) {
            throw new Fail(102, 15, "Incorrect syntax near 'EXECUTE'.");
        }
        List<Arg> args = new ArrayList<>();
        for (int[] seg : segments(ts, j, ts.size())) {
            Arg a = new Arg();
            int from = seg[0];
            int to = seg[1];
            if (to - from > 2 && ts.get(from).kind == VAR && ts.get(from + 1).is("=")) {
                a.name = ts.get(from).text;
                from += 2;
            }
            if (to - from > 1 && (ts.get(to - 1).is("output") || ts.get(to - 1).is("out"))) {
                a.output = true;
                to--;
            }
            if (to - from == 1 && ts.get(from).kind == VAR) {
                a.var = ts.get(from).text;
                a.value = f.var(a.var).value;
            } else {
                a.value = literal(text(st, ts, from, to), f);
            }
            args.add(a);
        }
        call(name.toString(), args, f, false, retVar);
    }

    /**
     * Calls a procedure: the cursor procedures, the catalog procedures, or a stored one. Outside a
     * procedure body the reply ends with RETURNSTATUS, one RETURNVALUE per OUTPUT argument and
     * DONEPROC; OUTPUT values are copied back into the caller's variables.
     */
    void call(String name, List<Arg> args, Frame f, boolean noMeta, String retVar) throws SQLException {
        String key = name.toLowerCase(Locale.ROOT);
        int status;
        if (Cursors.PARAMS.containsKey(key)) {
            status = s.cursors.call(key, args, noMeta);
        } else if (s.catalog.call(key, args)) {
            status = 0;
        } else {
            Proc p = s.tempProcs.get(key);
            if (p == null) {
                p = s.server.procs.get(key);
            }
            if (p == null) {
                throw new Fail(2812, 16, "Could not find stored procedure '" + name + "'.");
            }
            status = run(p, args);
        }
        boolean nested = f.proc != null;
        if (!nested) {
            s.wire.returnStatus(status);
            for (int i = 0; i < args.size(); i++) {
                Arg a = args.get(i);
                if (a.output) {
                    Catalog.Decl d = a.var != null ? f.var(a.var).decl
                            : a.type != null ? a.type : Catalog.Decl.parse("int");
                    Object v = a.var != null ? cast(a.value, d) : a.value;
                    String rvName = a.var != null ? a.var : a.name;
                    Wire.Col rc = d.col(rvName, s.t70, true);
                    if (rc.type == 0xE7 && !d.t.name.startsWith("n")) {
                        rc.type = 0xA7; // 7.0 returns a varchar or char variable as BIGVARCHAR, 8-bit
                        rc.maxLen = (int) Math.max(1, Math.min(8000, d.len));
                    }
                    s.wire.returnValue(i, rvName, rc, v);
                }
            }
            s.wire.done(Wire.DONEPROC, 0, 0);
        }
        for (Arg a : args) {
            if (a.output && a.var != null) {
                Var v = f.var(a.var);
                v.value = cast(a.value, v.decl);
            }
        }
        if (retVar != null) {
            f.var(retVar).value = status;
        }
    }

    /** Runs a stored procedure with its arguments bound to its parameters; returns its status. */
    private int run(Proc p, List<Arg> args) throws SQLException {
        if (nesting >= 32) {
            throw new Fail(217, 16, "Maximum stored procedure nesting level exceeded (limit 32).");
        }
        Frame pf = new Frame(p);
        Arg[] bound = new Arg[p.params.size()];
        int pos = 0;
        for (Arg a : args) {
            if (a.name == null || a.name.isEmpty()) {
                if (pos >= bound.length) {
                    throw new Fail(8144, 16, "Procedure or function " + p.name + " has too many arguments specified.");
                }
                bound[pos++] = a;
            } else {
                boolean found = false;
                for (int i = 0; i < bound.length; i++) {
                    if (p.params.get(i).name.equalsIgnoreCase(a.name)) {
                        bound[i] = a;
                        found = true;
                    }
                }
                if (!found) {
                    throw new Fail(8145, 16, a.name + " is not a parameter for procedure " + p.name + ".");
                }
            }
        }
        for (int i = 0; i < bound.length; i++) {
            Param q = p.params.get(i);
            Arg a = bound[i];
            Object v;
            if (a != null && a.value != DEFAULT) {
                v = a.value;
            } else if (q.def != null) {
                v = literal(q.def, pf);
            } else if (q.out && a != null) {
                v = null;
            } else {
                throw new Fail(201, 16, "Procedure or function '" + p.name + "' expects parameter '" + q.name
                        + "', which was not supplied.");
            }
            pf.vars.put(q.name.toLowerCase(Locale.ROOT), new Var(q.decl, cast(v == DEFAULT ? null : v, q.decl)));
            if (a != null) {
                a.type = q.decl;
                if (a.name == null || a.name.isEmpty()) {
                    a.name = q.name;
                }
            }
        }
        nesting++;
        try {
            runList(p.body, pf, false);
        } finally {
            nesting--;
        }
        for (int i = 0; i < bound.length; i++) {
            // An argument marked OUTPUT receives the parameter's final value even when the
            // procedure did not declare that parameter OUTPUT. SQL Server rejects such a call with
            // error 8162.
            if (bound[i] != null && bound[i].output) {
                bound[i].value = pf.vars.get(p.params.get(i).name.toLowerCase(Locale.ROOT)).value;
            }
        }
        return pf.ret == null ? 0 : pf.ret;
    }

    /** Binds arguments to a fixed list of parameter names, by position or by name. */
    static Arg[] bind(String[] names, List<Arg> args) {
        Arg[] r = new Arg[names.length];
        int pos = 0;
        for (Arg a : args) {
            if (a.name == null || a.name.isEmpty()) {
                if (pos < r.length) {
                    r[pos] = a;
                }
                pos++;
            } else {
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equalsIgnoreCase(a.name)) {
                        r[i] = a;
                    }
                }
            }
        }
        return r;
    }

    private void createProc(String st, List<Tok> ts, Frame f, boolean replace) {
        StringBuilder nb = new StringBuilder();
        int i = readName(ts, 2, nb);
        String name = nb.toString();
        int depth = 0;
        int k = -1;
        for (int j = i; j < ts.size() && k < 0; j++) {
            Tok t = ts.get(j);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is("as") && ts.get(j - 1).kind != VAR) {
                k = j;
            }
        }
        if (name.isEmpty() || k < 0) {
            throw new Fail(102, 15, "Incorrect syntax near the keyword 'PROCEDURE'.");
        }
        int pEnd = k;
        for (int j = i; j < k; j++) {
            // Procedure options between WITH and AS, such as RECOMPILE or ENCRYPTION, only mark
            // where the parameter list ends and are otherwise dropped. SQL Server applies them to
            // the procedure.
            if (ts.get(j).is("with")) {
                pEnd = j;
                break;
            }
        }
        int pStart = i;
        if (pEnd - pStart >= 2 && ts.get(pStart).is("(") && ts.get(pEnd - 1).is(")")) {
            pStart++;
            pEnd--;
        }
        Proc p = new Proc();
        p.name = name;
        for (int[] seg : segments(ts, pStart, pEnd)) {
            Param q = new Param();
            Tok n = ts.get(seg[0]);
            if (n.kind != VAR) {
                throw new Fail(102, 15, "Incorrect syntax near '" + n.text + "'.");
            }
            q.name = n.text;
            int from = seg[0] + 1 < seg[1] && ts.get(seg[0] + 1).is("as") ? seg[0] + 2 : seg[0] + 1;
            int to = from;
            while (to < seg[1] && !ts.get(to).is("=") && !in(ts.get(to).lc, "output", "out", "readonly", "varying")) {
                to++;
            }
            q.decl = Catalog.Decl.parse(text(st, ts, from, to));
            int end = seg[1];
            for (int j = to; j < seg[1]; j++) {
                if (in(ts.get(j).lc, "output", "out")) {
                    q.out = true;
                    end = Math.min(end, j);
                } else if (in(ts.get(j).lc, "readonly", "varying")) {
                    end = Math.min(end, j);
                }
            }
            if (to < seg[1] && ts.get(to).is("=")) {
                q.def = text(st, ts, to + 1, end);
            }
            p.params.add(q);
        }
        String body = st.substring(ts.get(k).end).trim();
        List<Tok> bt = lex(body);
        if (bt.size() > 2 && bt.get(0).is("begin") && !bt.get(1).lc.startsWith("tran") && bt.get(bt.size() - 1).is("end")) {
            body = body.substring(bt.get(0).end, bt.get(bt.size() - 1).start);
        }
        p.body = body;
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, Proc> map = name.startsWith("#") ? s.tempProcs : s.server.procs;
        if (replace) {
            map.put(key, p);
        } else if (map.putIfAbsent(key, p) != null) {
            throw new Fail(2714, 16, "There is already an object named '" + name + "' in the database.");
        }
        s.wire.done(f.done(), 0, 0);
    }

    private void dropProc(List<Tok> ts, Frame f) {
        int i = 2;
        boolean ifExists = false;
        if (ts.size() > 3 && ts.get(2).is("if") && ts.get(3).is("exists")) {
            ifExists = true;
            i = 4;
        }
        for (int[] seg : segments(ts, i, ts.size())) {
            StringBuilder nb = new StringBuilder();
            readName(ts, seg[0], nb);
            String key = nb.toString().toLowerCase(Locale.ROOT);
            Map<String, Proc> map = key.startsWith("#") ? s.tempProcs : s.server.procs;
            if (map.remove(key) == null && !ifExists) {
                throw new Fail(3701, 11, "Cannot drop the procedure '" + nb
                        + "', because it does not exist or you do not have permission.");
            }
        }
        s.wire.done(f.done(), 0, 0);
    }

    /** One RPC of a request: its errors end with DONEPROC. */
    void rpc(String name, List<Arg> args, boolean noMeta) {
        Frame f = new Frame(null);
        try {
            call(name, args, f, noMeta, null);
        } catch (SQLException e) {
            s.checkCancel();
            rpcError(number(e), 16, message(e));
        } catch (Fail e) {
            rpcError(e.number, e.cls, e.getMessage());
        } catch (Session.Cancelled | UncheckedIOException e) {
            throw e;
        } catch (RuntimeException e) {
            rpcError(50000, 16, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void rpcError(int number, int cls, String msg) {
        s.lastError = number;
        s.wire.message(true, number, 1, cls, msg, "");
        s.wire.done(Wire.DONEPROC, Wire.ERROR, 0);
    }
}
