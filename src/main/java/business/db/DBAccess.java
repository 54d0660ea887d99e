/*
 * Wraps JDBC for the action and business code: setDataSource stores one static DataSource, connect
 * opens a Connection kept per thread in a ThreadLocal, and disconnect closes it and drops it.
 * query returns every row as an Object array and insert returns the first generated key; both bind
 * parameters in order with setObject. Calls must come between connect and disconnect on the same
 * thread, with disconnect in a finally block as LogonAction does.
 */
package business.db;

import java.sql.*;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * One connection per request thread, from the defined DataSource.
 */
public class DBAccess {

    /**
     * Shared by all threads; the latest setDataSource call applies.
     */
    private static DataSource dataSource;
    private static ThreadLocal<Connection> connection = new ThreadLocal<>();

    public static void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static void connect() throws SQLException {
        connection.set(dataSource.getConnection());
    }

    public static void disconnect() {
        try {
            connection.get().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The entry is removed even when close fails, so the next connect starts fresh.
        connection.remove();
    }

    public static Connection getConnection() {
        return connection.get();
    }

    public static Vector<Object[]> query(String sql, Object... params) throws SQLException {
        Vector<Object[]> rows = new Vector<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // Each statement asks for generated keys so insert can read them; params[i] binds to
        // placeholder i + 1.
        PreparedStatement ps = connection.get().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
