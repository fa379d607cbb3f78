package at.grid.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe pool of JDBC connections. It opens connections when they are asked for (so it can
 * be made before its database exists) and keeps up to <code>max</code> of them; when all are busy
 * it waits for a free one or fails.
 */
public class ConnectionPool {

	private final String url, user, password;
	private final int max;
	private final boolean waitIfBusy;
	private final List<Connection> available = new ArrayList<Connection>();
	private final List<Connection> busy = new ArrayList<Connection>();

	public ConnectionPool(String driver, String url, String user, String password, int initial, int max, boolean waitIfBusy) throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException ex) {
			throw new SQLException("Can't find class for database driver: " + driver, ex);
		}
		this.url = url;
		this.user = user;
		this.password = password;
		this.max = Math.max(max, 1);
		this.waitIfBusy = waitIfBusy;
	}

	private Connection openConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Returns a free connection, opening a new one while fewer than max are open.
	 */
	public synchronized Connection getConnection() throws SQLException {
		while (true) {
			if (!available.isEmpty()) {
				Connection c = available.remove(available.size() - 1);
				if (c.isClosed()) continue;
				busy.add(c);
				return c;
			}
			if (busy.size() < max) {
				Connection c = openConnection();
				busy.add(c);
				return c;
			}
			if (!waitIfBusy) throw new SQLException("Connection limit reached: " + max);
			try {
				wait();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while waiting for a connection", ex);
			}
		}
	}

	/**
	 * Hands a connection back to the pool.
	 */
	public synchronized void free(Connection conn) {
		if (conn == null || !busy.remove(conn)) return;
		available.add(conn);
		notifyAll();
	}

	/**
	 * Closes all connections of the pool, free and busy ones.
	 */
	public synchronized void closeAllConnections() {
		List<Connection> all = new ArrayList<Connection>(available);
		all.addAll(busy);
		available.clear();
		busy.clear();
		for (Connection c : all) {
			try {
				c.close();
			} catch (SQLException ex) {
				// already closed or broken, nothing left to do
			}
		}
		notifyAll();
	}
}
