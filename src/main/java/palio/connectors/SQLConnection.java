package palio.connectors;

import java.sql.Connection;

/**
 * A JDBC connection of an SQLPalioConnector's pool. While a transaction or a use of its thread
 * runs it stays with that thread; the reset that ends the outermost use gives it back to the pool.
 */
public class SQLConnection {
	private final SQLPalioConnector owner;
	Connection connection;
	boolean transaction;
	/** the uses of its thread not yet ended by reset */
	int uses;

	SQLConnection(SQLPalioConnector owner) {
		this.owner = owner;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Ends one use; gives the connection back to its connector's pool unless a transaction or an
	 * outer use holds it.
	 */
	public void reset() {
		if (uses > 0) {
			--uses;
		}
		if (uses == 0 && !transaction) {
			owner.release(this);
		}
	}
}
