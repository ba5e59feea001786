/*
 * Stand-in for the database server (SQL Server / Sybase) used to run and test the driver.
 * It is not part of the driver and shares no code with it.
 */
package tdsserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small TDS 4.2 / 7.0 server over an in-memory H2 database, standing in for SQL Server in the
 * driver's tests. One thread accepts clients on 127.0.0.1; each client gets its own threads and
 * its own H2 connection. The database is presented as {@code master} with the schema {@code dbo}.
 */
public class TdsServer {
    static final String PRODUCT = "SQL Server stand-in";
    static final String VERSION = "7.00.623";
    static final int BUILD = 623;

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    final String user, password;
    final Map<String, TSql.Proc> procs = new ConcurrentHashMap<>();
    private final int port;
    private final String url;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger spids = new AtomicInteger(50);
    private Connection admin;
    private ServerSocket listener;

    public TdsServer(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
        int n = INSTANCES.getAndIncrement();
        // Each instance has its own H2 database; catalog prefixes such as master.dbo.x are ignored by H2.
        this.url = "jdbc:h2:mem:" + (n == 0 ? "master" : "master_" + n) + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORE_CATALOGS=TRUE;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    }

    /** Opens the database, binds 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public int start() throws Exception {
        admin = openRaw();
        try (Statement st = admin.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
            // This sysprocesses is a plain table with only four columns, unlike SQL Server's,
            // which also has columns such as status, dbid and cmd.
            st.execute("CREATE TABLE IF NOT EXISTS dbo.sysprocesses(spid int, program_name varchar(128),"
                    + " loginame varchar(128), hostname varchar(128))");
        }
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::accept, "tds-accept-" + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Session session = new Session(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "tds-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    /** Stops accepting, drops every client and discards the database. */
    public void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            // already closed
        }
        for (Session s : sessions) {
            s.close();
        }
        try {
            if (admin != null) {
                try (Statement st = admin.createStatement()) {
                    st.execute("SHUTDOWN");
                }
                admin.close();
            }
        } catch (SQLException e) {
            // already shut down
        }
    }

    private Connection openRaw() throws SQLException {
        return new org.h2.Driver().connect(url, new Properties());
    }

    /** A client's own H2 connection, with dbo as its schema. */
    Connection openH2() throws SQLException {
        Connection c = openRaw();
        try (Statement st = c.createStatement()) {
            st.execute("SET SCHEMA dbo");
        }
        return c;
    }

    synchronized int register(Session s, String app, String login, String host) throws SQLException {
        int spid = spids.incrementAndGet();
        try (PreparedStatement ps = admin.prepareStatement("INSERT INTO dbo.sysprocesses VALUES (?, ?, ?, ?)")) {
            ps.setInt(1, spid);
            ps.setString(2, app);
            ps.setString(3, login);
            ps.setString(4, host);
            ps.executeUpdate();
        }
        return spid;
    }

    synchronized void unregister(Session s) {
        sessions.remove(s);
        if (s.spid == 0) {
            return;
        }
        try (PreparedStatement ps = admin.prepareStatement("DELETE FROM dbo.sysprocesses WHERE spid = ?")) {
            ps.setInt(1, s.spid);
            ps.executeUpdate();
        } catch (SQLException e) {
            // the database is shut down
        }
    }

    /** Arguments: [port] [user] [password]; defaults 1433, sa, secret. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "secret";
        TdsServer server = new TdsServer(port, user, password);
        int bound = server.start();
        System.out.println("TDS stand-in listening on 127.0.0.1:" + bound);
        System.out.flush();
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }
}
