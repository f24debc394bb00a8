package palio.connectors;

import java.sql.Connection;

/**
 * A JDBC connection of an SQLPalioConnector's pool. While a transaction runs it stays with its
 * thread; otherwise reset gives it back to the pool.
 */
public class SQLConnection {
	private final SQLPalioConnector owner;
	Connection connection;
	boolean transaction;

	SQLConnection(SQLPalioConnector owner) {
		this.owner = owner;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Gives the connection back to its connector's pool unless a transaction holds it.
	 */
	public void reset() {
		if (!transaction) {
			owner.release(this);
		}
	}
}
