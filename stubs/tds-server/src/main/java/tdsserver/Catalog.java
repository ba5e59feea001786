/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The server's type table (used by DECLARE, CREATE PROCEDURE and sp_datatype_info) and the
 * catalog procedures, answered from H2's INFORMATION_SCHEMA.
 */
final class Catalog {

    /** One row of the server's type table. */
    static final class Type {
        final String name, prefix, suffix, params, h2;
        final int kind, jdbc, precision, bytes, usertype, ss, ssNull;

        Type(String name, int kind, int jdbc, int precision, int bytes, String prefix, String suffix,
                String params, int usertype, int ss, int ssNull, String h2) {
            this.name = name;
            this.kind = kind;
            this.jdbc = jdbc;
            this.precision = precision;
            this.bytes = bytes;
            this.prefix = prefix;
            this.suffix = suffix;
            this.params = params;
            this.usertype = usertype;
            this.ss = ss;
            this.ssNull = ssNull;
            this.h2 = h2;
        }

        boolean numeric() {
            return kind == Wire.INT || kind == Wire.NUM || kind == Wire.FLT || kind == Wire.BIT;
        }
    }

    static final Type[] TYPES = {
        new Type("bit", Wire.BIT, -7, 1, 1, null, null, null, 16, 50, 104, "BOOLEAN"),
        new Type("tinyint", Wire.INT, -6, 3, 1, null, null, null, 5, 48, 38, "SMALLINT"),
        new Type("smallint", Wire.INT, 5, 5, 2, null, null, null, 6, 52, 38, "SMALLINT"),
        new Type("int", Wire.INT, 4, 10, 4, null, null, null, 7, 56, 38, "INTEGER"),
        new Type("real", Wire.FLT, 7, 7, 4, null, null, null, 23, 59, 109, "REAL"),
        new Type("float", Wire.FLT, 6, 15, 8, null, null, null, 8, 62, 109, "DOUBLE PRECISION"),
        new Type("numeric", Wire.NUM, 2, 38, 0, null, null, "precision,scale", 10, 63, 108, "NUMERIC"),
        new Type("decimal", Wire.NUM, 3, 38, 0, null, null, "precision,scale", 24, 55, 106, "DECIMAL"),
        new Type("money", Wire.NUM, 3, 19, 8, "$", null, null, 11, 60, 110, "NUMERIC(19,4)"),
        new Type("char", Wire.CHAR, 1, 8000, 0, "'", "'", "length", 1, 47, 39, "CHAR"),
        new Type("varchar", Wire.CHAR, 12, 8000, 0, "'", "'", "max length", 2, 39, 39, "VARCHAR"),
        new Type("text", Wire.CHAR, -1, 2147483647, 0, "'", "'", null, 19, 35, 35, "VARCHAR"),
        new Type("nchar", Wire.CHAR, -8, 4000, 0, "N'", "'", "length", 0, 239, 239, "CHAR"),
        new Type("nvarchar", Wire.CHAR, -9, 4000, 0, "N'", "'", "max length", 0, 231, 231, "VARCHAR"),
        new Type("ntext", Wire.CHAR, -10, 1073741823, 0, "N'", "'", null, 0, 99, 99, "VARCHAR"),
        new Type("binary", Wire.BIN, -2, 8000, 0, "0x", null, "length", 3, 45, 45, "BINARY"),
        new Type("varbinary", Wire.BIN, -3, 8000, 0, "0x", null, "max length", 4, 37, 37, "VARBINARY"),
        new Type("image", Wire.BIN, -4, 2147483647, 0, "0x", null, null, 20, 34, 34, "VARBINARY"),
        new Type("datetime", Wire.DATE, 93, 23, 8, "'", "'", null, 12, 61, 111, "TIMESTAMP"),
        new Type("smalldatetime", Wire.DATE, 93, 16, 4, "'", "'", null, 22, 58, 111, "TIMESTAMP(0)"),
    };

    /** Other spellings accepted in declarations. */
    static final Map<String, String> ALIASES = new HashMap<>();

    static {
        // In SQL Server, bigint, date, time, uniqueidentifier and smallmoney are types of their
        // own. This stub declares them as numeric(19,0), datetime, datetime, char(36) and
        // numeric(10,4), so values declared with them take the precision and format of those
        // types.
        String[] a = {"integer", "int", "double precision", "float", "double", "float", "dec", "decimal",
            "character", "char", "char varying", "varchar", "character varying", "varchar",
            "national char", "nchar", "national character", "nchar", "national char varying", "nvarchar",
            "bigint", "numeric(19,0)", "sysname", "nvarchar(128)", "uniqueidentifier", "char(36)",
            "smallmoney", "numeric(10,4)", "date", "datetime", "time", "datetime", "boolean", "bit",
            "timestamp", "binary(8)", "rowversion", "binary(8)"};
        for (int i = 0; i < a.length; i += 2) {
            ALIASES.put(a[i], a[i + 1]);
        }
    }

    static Type type(String name) {
        for (Type t : TYPES) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** A declared type: a row of the type table with its length, precision and scale. */
    static final class Decl {
        final Type t;
        final long len;
        final int prec, scale;

        Decl(Type t, long len, int prec, int scale) {
            this.t = t;
            this.len = len;
            this.prec = prec;
            this.scale = scale;
        }

        static Decl parse(String text) {
            String s = text.trim().toLowerCase(Locale.ROOT);
            String base = s;
            String args = null;
            int p = s.indexOf('(');
            if (p >= 0) {
                base = s.substring(0, p);
                int q = s.lastIndexOf(')');
                args = s.substring(p + 1, q < p ? s.length() : q);
            }
            base = base.trim().replaceAll("\\s+", " ");
            String alias = ALIASES.get(base);
            if (alias != null) {
                if (alias.indexOf('(') >= 0) {
                    return parse(alias);
                }
                base = alias;
            }
            Type t = type(base);
            if (t == null) {
                throw new TSql.Fail(2715, 16, "Column, parameter, or variable: cannot find data type " + text.trim() + ".");
            }
            boolean sized = t.kind == Wire.CHAR || t.kind == Wire.BIN;
            long len = sized ? (t.precision > 8000 ? t.precision : 1) : t.bytes;
            int prec = t.precision;
            int scale = 0;
            if (t.kind == Wire.NUM) {
                prec = t.name.equals("money") ? 19 : 18;
                scale = t.name.equals("money") ? 4 : 0;
            }
            if (args != null && !args.isBlank()) {
                String[] a = args.split(",");
                try {
                    if (sized) {
                        len = a[0].trim().equals("max") ? Integer.MAX_VALUE : Long.parseLong(a[0].trim());
                    } else if (t.kind == Wire.NUM) {
                        prec = Integer.parseInt(a[0].trim());
                        scale = a.length > 1 ? Integer.parseInt(a[1].trim()) : 0;
                    }
                } catch (NumberFormatException e) {
                    throw new TSql.Fail(102, 15, "Incorrect syntax near '" + args + "'.");
                }
            }
            return new Decl(t, len, prec, scale);
        }

        /** The H2 type used when a value is cast to this declaration. */
        String h2() {
            boolean fixed = t.name.equals("char") || t.name.equals("nchar") || t.name.equals("binary");
            switch (t.kind) {
                case Wire.CHAR:
                    return len > 1_000_000 ? "VARCHAR" : (fixed ? "CHAR(" : "VARCHAR(") + len + ")";
                case Wire.BIN:
                    return len > 1_000_000 ? "VARBINARY" : (fixed ? "BINARY(" : "VARBINARY(") + len + ")";
                case Wire.NUM:
                    return "NUMERIC(" + prec + "," + scale + ")";
                default:
                    return t.h2;
            }
        }

        Wire.Col col(String name, boolean t70, boolean param) {
            boolean sized = t.kind == Wire.CHAR || t.kind == Wire.BIN;
            return Wire.col(name, t.kind, sized ? len : t.bytes, prec, scale, t.name.equals("decimal"), t70, param);
        }

        int precision() {
            return t.kind == Wire.CHAR || t.kind == Wire.BIN ? (int) Math.min(len, Integer.MAX_VALUE)
                    : t.kind == Wire.NUM ? prec : t.precision;
        }

        int length() {
            if (t.kind == Wire.CHAR || t.kind == Wire.BIN) {
                long n = t.name.startsWith("n") ? 2 * len : len;
                return (int) Math.min(n, Integer.MAX_VALUE);
            }
            return t.kind == Wire.NUM ? prec + 2 : t.kind == Wire.DATE ? 16 : t.bytes;
        }

        Integer scaleOrNull() {
            if (t.kind == Wire.NUM) {
                return scale;
            } else if (t.kind == Wire.INT || t.kind == Wire.BIT) {
                return 0;
            } else if (t.kind == Wire.DATE) {
                return t.bytes == 8 ? 3 : 0;
            }
            return null;
        }

        Integer radix() {
            return t.kind == Wire.INT || t.kind == Wire.NUM || t.kind == Wire.FLT ? 10 : null;
        }

        int sqlDataType() {
            return t.kind == Wire.DATE ? 9 : t.jdbc;
        }

        Integer dateTimeSub() {
            return t.kind == Wire.DATE ? 3 : null;
        }

        Integer octets() {
            return t.kind == Wire.CHAR || t.kind == Wire.BIN ? length() : null;
        }
    }

    /** The server type that presents an H2 column type (as named in INFORMATION_SCHEMA). */
    static Decl fromH2(String dataType, Long charLen, Integer prec, Integer scale) {
        String d = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        long n = charLen == null ? 1 : charLen;
        int p = prec == null ? 18 : Math.min(prec, 38);
        int s = scale == null ? 0 : Math.max(0, scale);
        switch (d) {
            case "BOOLEAN": return new Decl(type("bit"), 1, 1, 0);
            case "TINYINT": return new Decl(type("tinyint"), 1, 3, 0);
            case "SMALLINT": return new Decl(type("smallint"), 2, 5, 0);
            case "INTEGER": return new Decl(type("int"), 4, 10, 0);
            case "BIGINT": return new Decl(type("numeric"), 0, 19, 0);
            case "NUMERIC": return new Decl(type("numeric"), 0, p, Math.min(s, p));
            case "DECIMAL": return new Decl(type("decimal"), 0, p, Math.min(s, p));
            case "REAL": return new Decl(type("real"), 4, 7, 0);
            case "DOUBLE PRECISION": case "FLOAT": case "DECFLOAT": return new Decl(type("float"), 8, 15, 0);
            case "CHARACTER": return new Decl(type("char"), n, 0, 0);
            case "CHARACTER VARYING": case "VARCHAR_IGNORECASE":
                return n <= 8000 ? new Decl(type("varchar"), n, 0, 0) : new Decl(type("text"), 2147483647, 0, 0);
            case "BINARY": return new Decl(type("binary"), n, 0, 0);
            case "BINARY VARYING":
                return n <= 8000 ? new Decl(type("varbinary"), n, 0, 0) : new Decl(type("image"), 2147483647, 0, 0);
            case "BINARY LARGE OBJECT": return new Decl(type("image"), 2147483647, 0, 0);
            case "UUID": return new Decl(type("char"), 36, 0, 0);
            default:
                if (d.startsWith("DATE") || d.startsWith("TIME")) {
                    return new Decl(type("datetime"), 8, 23, 3);
                }
                return new Decl(type("text"), 2147483647, 0, 0);
        }
    }

    // ---------------------------------------------------------------- catalog procedures

    static final Map<String, String[]> PROCS = new HashMap<>();

    static {
        PROCS.put("sp_tables", new String[] {"@table_name", "@table_owner", "@table_qualifier", "@table_type"});
        PROCS.put("sp_columns", new String[] {"@table_name", "@table_owner", "@table_qualifier", "@column_name"});
        PROCS.put("sp_pkeys", new String[] {"@table_name", "@table_owner", "@table_qualifier"});
        PROCS.put("sp_fkeys", new String[] {"@pktable_name", "@pktable_owner", "@pktable_qualifier",
            "@fktable_name", "@fktable_owner", "@fktable_qualifier"});
        PROCS.put("sp_stored_procedures", new String[] {"@sp_name", "@sp_owner", "@sp_qualifier"});
        PROCS.put("sp_sproc_columns", new String[] {"@procedure_name", "@procedure_owner",
            "@procedure_qualifier", "@column_name"});
        PROCS.put("sp_datatype_info", new String[] {"@data_type"});
        PROCS.put("sp_statistics", new String[] {"@table_name", "@table_owner", "@table_qualifier",
            "@index_name", "@is_unique", "@accuracy"});
        PROCS.put("sp_special_columns", new String[] {"@table_name", "@table_owner", "@table_qualifier",
            "@col_type", "@scope", "@nullable"});
    }

    /**
     * The qualifier reported and matched is always the fixed name master, whereas SQL Server
     * reports the current database.
     */
    private static final String DB = "master";
    private static final String NAME = "varchar(128)", SHORT = "smallint", INT = "int", TEXT = "varchar(254)";

    private final Session s;

    Catalog(Session s) {
        this.s = s;
    }

    /** A result built here: column names, their declared types, and the rows. */
    private static final class Result {
        final String[] names, types;
        final List<Object[]> rows = new ArrayList<>();

        Result(String... spec) {
            names = new String[spec.length / 2];
            types = new String[spec.length / 2];
            for (int i = 0; i < names.length; i++) {
                names[i] = spec[2 * i];
                types[i] = spec[2 * i + 1];
            }
        }

        void add(Object... row) {
            rows.add(row);
        }
    }

    /** Runs a catalog procedure; false if the name is not one. Its result ends with DONEINPROC. */
    boolean call(String name, List<TSql.Arg> args) throws SQLException {
        String[] names = PROCS.get(name);
        if (names == null) {
            return false;
        }
        TSql.Arg[] a = TSql.bind(names, args);
        String[] v = new String[names.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = a[i] == null || a[i].value == TSql.DEFAULT ? null : Wire.str(a[i].value);
        }
        Result r;
        switch (name) {
            case "sp_tables": r = tables(v[0], v[1], v[2], v[3]); break;
            case "sp_columns": r = columns(v[0], v[1], v[2], v[3]); break;
            case "sp_pkeys": r = pkeys(v[0], v[1], v[2]); break;
            case "sp_fkeys": r = fkeys(v); break;
            case "sp_stored_procedures": r = procedures(v[0], v[1], v[2]); break;
            case "sp_sproc_columns": r = procColumns(v[0], v[1], v[2], v[3]); break;
            case "sp_datatype_info": r = dataTypes(v[0]); break;
            // The bound @accuracy of sp_statistics is never read, and the @nullable of
            // sp_special_columns is never read either, although SQL Server acts on both.
            case "sp_statistics": r = statistics(v[0], v[1], v[2], v[3], v[4]); break;
            default: r = special(v[0], v[1], v[2], v[3], v[4]); // sp_special_columns
        }
        List<Wire.Col> cols = new ArrayList<>();
        for (int i = 0; i < r.names.length; i++) {
            cols.add(Decl.parse(r.types[i]).col(r.names[i], s.t70, false));
        }
        s.wire.meta(cols);
        for (Object[] row : r.rows) {
            s.checkCancel();
            s.wire.row(cols, row);
        }
        s.wire.done(Wire.DONEINPROC, Wire.COUNT, r.rows.size());
        return true;
    }

    /** Case-insensitive match with % and _ wildcards, [x] the character x; a null pattern matches everything. */
    static boolean like(String value, String pattern) {
        if (pattern == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Only a single character in brackets is understood. SQL Server also reads ranges such
            // as [a-c], sets and [^...] negation, which this stub matches as plain text.
            if (c == '[' && i + 2 < pattern.length() && pattern.charAt(i + 2) == ']') {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(i + 1))));
                i += 2;
            } else {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** An exact name, ignoring case (the key, index and special-column procedures take no patterns); null matches all. */
    static boolean same(Object value, String name) {
        return name == null || name.equalsIgnoreCase((String) value);
    }

    private List<Object[]> query(String sql) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Statement st = s.h2.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = Wire.norm(rs, i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static String tableType(String schema, String name, String h2Type) {
        if ("INFORMATION_SCHEMA".equals(schema) || ("dbo".equals(schema) && "sysprocesses".equals(name))) {
            return "SYSTEM TABLE";
        }
        return "VIEW".equals(h2Type) ? "VIEW" : "TABLE";
    }

    private Result tables(String name, String owner, String qual, String types) throws SQLException {
        Result r = new Result("TABLE_QUALIFIER", NAME, "TABLE_OWNER", NAME, "TABLE_NAME", NAME,
                "TABLE_TYPE", "varchar(32)", "REMARKS", TEXT);
        if ("%".equals(qual) && "".equals(owner) && "".equals(name)) {
            r.add(DB, null, null, null, null);
            return r;
        }
        if ("%".equals(owner) && "".equals(qual) && "".equals(name)) {
            for (Object[] row : query("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY 1")) {
                r.add(null, row[0], null, null, null);
            }
            return r;
        }
        if ("%".equals(types) && "".equals(qual) && "".equals(owner) && "".equals(name)) {
            for (String t : new String[] {"SYSTEM TABLE", "TABLE", "VIEW"}) {
                r.add(null, null, null, t, null);
            }
            return r;
        }
        Set<String> wanted = null;
        if (types != null && !types.isBlank()) {
            wanted = new HashSet<>();
            for (String t : types.split(",")) {
                wanted.add(t.trim().replace("'", "").replace("\"", "").toUpperCase(Locale.ROOT));
            }
        }
        if (!like(DB, qual)) {
            return r;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] t : query("SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.TABLES")) {
            String type = tableType((String) t[0], (String) t[1], (String) t[2]);
            if (like((String) t[1], name) && like((String) t[0], owner) && (wanted == null || wanted.contains(type))) {
                rows.add(new Object[] {DB, t[0], t[1], type, t[3]});
            }
        }
        rows.sort(Comparator.comparing((Object[] o) -> (String) o[3]).thenComparing(o -> (String) o[1])
                .thenComparing(o -> (String) o[2]));
        r.rows.addAll(rows);
        return r;
    }

    /**
     * Column facts: schema, table, column, ordinal, default, nullable, declared type, identity, remarks.
     * H2 names a DECIMAL column NUMERIC and keeps the word it was declared with apart.
     */
    private List<Object[]> columnFacts(String name, String owner, String qual, String column) throws SQLException {
        List<Object[]> out = new ArrayList<>();
        if (!like(DB, qual)) {
            return out;
        }
        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE,"
                + " CASE WHEN DECLARED_DATA_TYPE = 'DECIMAL' THEN 'DECIMAL' ELSE DATA_TYPE END, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_IDENTITY, REMARKS"
                + " FROM INFORMATION_SCHEMA.COLUMNS ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";
        for (Object[] c : query(sql)) {
            if (like((String) c[1], name) && like((String) c[0], owner) && like((String) c[2], column)) {
                Decl d = fromH2((String) c[6], c[7] == null ? null : ((Number) c[7]).longValue(),
                        c[8] == null ? null : ((Number) c[8]).intValue(), c[9] == null ? null : ((Number) c[9]).intValue());
                out.add(new Object[] {c[0], c[1], c[2], c[3], c[4], "YES".equals(c[5]), d, "YES".equals(c[10]), c[11]});
            }
        }
        return out;
    }

    private Result columns(String name, String owner, String qual, String column) throws SQLException {
        Result r = new Result("TABLE_QUALIFIER", NAME, "TABLE_OWNER", NAME, "TABLE_NAME", NAME, "COLUMN_NAME", NAME,
                "DATA_TYPE", SHORT, "TYPE_NAME", NAME, "PRECISION", INT, "LENGTH", INT, "SCALE", SHORT,
                "RADIX", SHORT, "NULLABLE", SHORT, "REMARKS", TEXT, "COLUMN_DEF", TEXT, "SQL_DATA_TYPE", SHORT,
                "SQL_DATETIME_SUB", SHORT, "CHAR_OCTET_LENGTH", INT, "ORDINAL_POSITION", INT,
                "IS_NULLABLE", TEXT, "SS_DATA_TYPE", "tinyint");
        for (Object[] c : columnFacts(name, owner, qual, column)) {
            Decl d = (Decl) c[6];
            boolean nullable = (Boolean) c[5];
            r.add(DB, c[0], c[1], c[2], d.t.jdbc, d.t.name + ((Boolean) c[7] ? " identity" : ""), d.precision(),
                    d.length(), d.scaleOrNull(), d.radix(), nullable ? 1 : 0, c[8], c[4], d.sqlDataType(),
                    d.dateTimeSub(), d.octets(), c[3], nullable ? "YES" : "NO", nullable ? d.t.ssNull : d.t.ss);
        }
        return r;
    }

    private List<Object[]> primaryKeys() throws SQLException {
        return query("SELECT tc.TABLE_SCHEMA, tc.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION, tc.CONSTRAINT_NAME"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                + " ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
                + " WHERE tc.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY 1, 2, 4");
    }

    private Result pkeys(String name, String owner, String qual) throws SQLException {
        Result r = new Result("TABLE_QUALIFIER", NAME, "TABLE_OWNER", NAME, "TABLE_NAME", NAME,
                "COLUMN_NAME", NAME, "KEY_SEQ", SHORT, "PK_NAME", NAME);
        if (like(DB, qual)) {
            for (Object[] k : primaryKeys()) {
                if (same(k[1], name) && same(k[0], owner)) {
                    r.add(DB, k[0], k[1], k[2], k[3], k[4]);
                }
            }
        }
        return r;
    }

    private static int rule(Object h2Rule) {
        String v = String.valueOf(h2Rule);
        return v.equals("CASCADE") ? 0 : v.equals("SET NULL") ? 2 : v.equals("SET DEFAULT") ? 4 : 1;
    }

    private Result fkeys(String[] v) throws SQLException {
        Result r = new Result("PKTABLE_QUALIFIER", NAME, "PKTABLE_OWNER", NAME, "PKTABLE_NAME", NAME,
                "PKCOLUMN_NAME", NAME, "FKTABLE_QUALIFIER", NAME, "FKTABLE_OWNER", NAME, "FKTABLE_NAME", NAME,
                "FKCOLUMN_NAME", NAME, "KEY_SEQ", SHORT, "UPDATE_RULE", SHORT, "DELETE_RULE", SHORT,
                "FK_NAME", NAME, "PK_NAME", NAME);
        if (!like(DB, v[2]) || !like(DB, v[5])) {
            return r;
        }
        String sql = "SELECT pk.TABLE_SCHEMA, pk.TABLE_NAME, pk.COLUMN_NAME, fk.TABLE_SCHEMA, fk.TABLE_NAME,"
                + " fk.COLUMN_NAME, fk.ORDINAL_POSITION, rc.UPDATE_RULE, rc.DELETE_RULE, rc.CONSTRAINT_NAME,"
                + " rc.UNIQUE_CONSTRAINT_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE fk ON fk.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA"
                + " AND fk.CONSTRAINT_NAME = rc.CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE pk ON pk.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA"
                + " AND pk.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME"
                + " AND pk.ORDINAL_POSITION = fk.POSITION_IN_UNIQUE_CONSTRAINT";
        boolean byFk = v[0] != null;
        String order = byFk ? "4, 5, 7" : "1, 2, 7";
        for (Object[] k : query(sql + " ORDER BY " + order)) {
            if (same(k[1], v[0]) && same(k[0], v[1]) && same(k[4], v[3]) && same(k[3], v[4])) {
                r.add(DB, k[0], k[1], k[2], DB, k[3], k[4], k[5], k[6], rule(k[7]), rule(k[8]), k[9], k[10]);
            }
        }
        return r;
    }

    private List<TSql.Proc> procs(String name, boolean withTemp) {
        String pattern = name == null ? null : name.replaceAll(";\\d*$", "");
        List<TSql.Proc> out = new ArrayList<>();
        for (TSql.Proc p : s.server.procs.values()) {
            if (like(p.name, pattern)) {
                out.add(p);
            }
        }
        if (withTemp) {
            for (TSql.Proc p : s.tempProcs.values()) {
                if (like(p.name, pattern)) {
                    out.add(p);
                }
            }
        }
        out.sort(Comparator.comparing(p -> p.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    private Result procedures(String name, String owner, String qual) {
        Result r = new Result("PROCEDURE_QUALIFIER", NAME, "PROCEDURE_OWNER", NAME, "PROCEDURE_NAME", "varchar(134)",
                "NUM_INPUT_PARAMS", INT, "NUM_OUTPUT_PARAMS", INT, "NUM_RESULT_SETS", INT, "REMARKS", TEXT,
                "PROCEDURE_TYPE", SHORT);
        if (like(DB, qual) && like("dbo", owner)) {
            for (TSql.Proc p : procs(name, false)) {
                r.add(DB, "dbo", p.name + ";1", -1, -1, -1, null, 2);
            }
        }
        return r;
    }

    private Result procColumns(String name, String owner, String qual, String column) {
        Result r = new Result("PROCEDURE_QUALIFIER", NAME, "PROCEDURE_OWNER", NAME, "PROCEDURE_NAME", "varchar(134)",
                "COLUMN_NAME", NAME, "COLUMN_TYPE", SHORT, "DATA_TYPE", SHORT, "TYPE_NAME", NAME,
                "PRECISION", INT, "LENGTH", INT, "SCALE", SHORT, "RADIX", SHORT, "NULLABLE", SHORT,
                "REMARKS", TEXT, "COLUMN_DEF", TEXT, "SQL_DATA_TYPE", SHORT, "SQL_DATETIME_SUB", SHORT,
                "CHAR_OCTET_LENGTH", INT, "ORDINAL_POSITION", INT, "IS_NULLABLE", TEXT, "SS_DATA_TYPE", "tinyint");
        if (!like(DB, qual) || !like("dbo", owner)) {
            return r;
        }
        for (TSql.Proc p : procs(name, true)) {
            String pn = p.name + ";1";
            if (like("@RETURN_VALUE", column)) {
                Decl d = Decl.parse("int");
                r.add(DB, "dbo", pn, "@RETURN_VALUE", 5, d.t.jdbc, d.t.name, d.precision(), d.length(),
                        d.scaleOrNull(), d.radix(), 0, null, null, d.sqlDataType(), null, null, 0, "NO", d.t.ss);
            }
            for (int i = 0; i < p.params.size(); i++) {
                TSql.Param q = p.params.get(i);
                if (like(q.name, column)) {
                    Decl d = q.decl;
                    r.add(DB, "dbo", pn, q.name, q.out ? 2 : 1, d.t.jdbc, d.t.name, d.precision(), d.length(),
                            d.scaleOrNull(), d.radix(), 1, null, q.def, d.sqlDataType(), d.dateTimeSub(),
                            d.octets(), i + 1, "YES", d.t.ssNull);
                }
            }
        }
        return r;
    }

    private Result dataTypes(String dataType) {
        Result r = new Result("TYPE_NAME", NAME, "DATA_TYPE", SHORT, "PRECISION", INT, "LITERAL_PREFIX", "varchar(32)",
                "LITERAL_SUFFIX", "varchar(32)", "CREATE_PARAMS", "varchar(32)", "NULLABLE", SHORT,
                "CASE_SENSITIVE", SHORT, "SEARCHABLE", SHORT, "UNSIGNED_ATTRIBUTE", SHORT, "MONEY", SHORT,
                "AUTO_INCREMENT", SHORT, "LOCAL_TYPE_NAME", NAME, "MINIMUM_SCALE", SHORT, "MAXIMUM_SCALE", SHORT,
                "SQL_DATA_TYPE", SHORT, "SQL_DATETIME_SUB", SHORT, "NUM_PREC_RADIX", INT,
                "INTERVAL_PRECISION", SHORT, "USERTYPE", SHORT);
        int wanted = 0;
        if (dataType != null && !dataType.isBlank()) {
            wanted = (int) Wire.toLong(dataType);
        }
        List<Type> list = new ArrayList<>(Arrays.asList(TYPES));
        list.sort(Comparator.comparingInt((Type t) -> t.jdbc).thenComparing(t -> t.name));
        for (Type t : list) {
            if (wanted != 0 && t.jdbc != wanted) {
                continue;
            }
            Decl d = new Decl(t, t.precision, t.precision, 0);
            boolean longType = t.precision > 8000;
            Integer minScale = d.scaleOrNull();
            Integer maxScale = minScale;
            if (t.kind == Wire.NUM) {
                minScale = t.name.equals("money") ? 4 : 0;
                maxScale = t.name.equals("money") ? 4 : 38;
            }
            r.add(t.name, t.jdbc, t.precision, t.prefix, t.suffix, t.params, 1, 0,
                    t.kind == Wire.CHAR ? (longType ? 1 : 3) : longType ? 1 : 2,
                    t.numeric() ? (t.name.equals("tinyint") ? 1 : 0) : null,
                    t.numeric() ? (t.name.equals("money") ? 1 : 0) : null,
                    t.numeric() ? 0 : null, t.name, minScale, maxScale, d.sqlDataType(), d.dateTimeSub(),
                    d.radix(), null, t.usertype);
        }
        return r;
    }

    private static String quote(Object name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private Result statistics(String name, String owner, String qual, String index, String unique)
            throws SQLException {
        Result r = new Result("TABLE_QUALIFIER", NAME, "TABLE_OWNER", NAME, "TABLE_NAME", NAME, "NON_UNIQUE", SHORT,
                "INDEX_QUALIFIER", NAME, "INDEX_NAME", NAME, "TYPE", SHORT, "SEQ_IN_INDEX", SHORT,
                "COLUMN_NAME", NAME, "COLLATION", "char(1)", "CARDINALITY", INT, "PAGES", INT,
                "FILTER_CONDITION", NAME);
        if (!like(DB, qual)) {
            return r;
        }
        boolean onlyUnique = "Y".equalsIgnoreCase(unique);
        String sql = "SELECT i.TABLE_SCHEMA, i.TABLE_NAME, i.INDEX_NAME, i.INDEX_TYPE_NAME, c.COLUMN_NAME,"
                + " c.ORDINAL_POSITION, c.ORDERING_SPECIFICATION FROM INFORMATION_SCHEMA.INDEXES i"
                + " JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = i.INDEX_SCHEMA"
                + " AND c.INDEX_NAME = i.INDEX_NAME AND c.TABLE_NAME = i.TABLE_NAME";
        List<Object[]> idx = query(sql);
        for (Object[] t : query("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_TYPE <> 'VIEW' ORDER BY 1, 2")) {
            if (!same(t[1], name) || !same(t[0], owner)) {
                continue;
            }
            Object count = query("SELECT CAST(COUNT(*) AS INT) FROM " + quote(t[0]) + "." + quote(t[1])).get(0)[0];
            r.add(DB, t[0], t[1], null, null, null, 0, null, null, null, count, null, null);
            List<Object[]> rows = new ArrayList<>();
            for (Object[] i : idx) {
                boolean uniq = "PRIMARY KEY".equals(i[3]) || "UNIQUE INDEX".equals(i[3]);
                if (t[0].equals(i[0]) && t[1].equals(i[1]) && like((String) i[2], index) && (uniq || !onlyUnique)) {
                    rows.add(new Object[] {DB, t[0], t[1], uniq ? 0 : 1, t[1], i[2], "PRIMARY KEY".equals(i[3]) ? 1 : 3,
                        i[5], i[4], "DESC".equals(i[6]) ? "D" : "A", null, null, null});
                }
            }
            rows.sort(Comparator.comparingInt((Object[] o) -> (Integer) o[3]).thenComparingInt(o -> (Integer) o[6])
                    .thenComparing(o -> (String) o[5]).thenComparingInt(o -> ((Number) o[7]).intValue()));
            r.rows.addAll(rows);
        }
        return r;
    }

    private Result special(String name, String owner, String qual, String colType, String scope)
            throws SQLException {
        Result r = new Result("SCOPE", SHORT, "COLUMN_NAME", NAME, "DATA_TYPE", SHORT, "TYPE_NAME", NAME,
                "PRECISION", INT, "LENGTH", INT, "SCALE", SHORT, "PSEUDO_COLUMN", SHORT);
        // SQL Server answers col_type V with the columns it updates automatically, such as
        // rowversion columns; this stub always returns no rows for it.
        if (colType != null && colType.equalsIgnoreCase("V")) {
            return r;
        }
        // Only primary key columns are reported as row identifiers. SQL Server can also give the
        // columns of a unique index, so a table without a primary key gets no rows here.
        List<Object[]> keys = primaryKeys();
        for (Object[] c : columnFacts(null, null, qual, null)) {
            for (Object[] k : keys) {
                if (same(c[1], name) && same(c[0], owner)
                        && k[0].equals(c[0]) && k[1].equals(c[1]) && k[2].equals(c[2])) {
                    Decl d = (Decl) c[6];
                    r.add("C".equalsIgnoreCase(scope) ? 0 : 1, c[2], d.t.jdbc, d.t.name, d.precision(), d.length(),
                            d.scaleOrNull(), 1);
                }
            }
        }
        return r;
    }
}
