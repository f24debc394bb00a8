package palio.connectors;

import java.sql.Connection;

import palio.PalioException;

/**
 * Reads the settings of a connector, and lends out and takes back its pooled connections: a lent
 * connection is the borrower's alone, apart from the transactions of its thread.
 */
public class ConnectorExtractor {

	public static String getUrl(Connector connector) {
		return connector.getUrl();
	}

	public static String getUser(Connector connector) {
		return connector.properties.getProperty("user");
	}

	public static String getPasswd(Connector connector) {
		return connector.properties.getProperty("password");
	}

	public static Object getConnection(SQLConnector connector) throws PalioException {
		return ((SQLPalioConnector)connector).lend();
	}

	public static Connection getConnection(Object pooledConnection) {
		return ((SQLConnection)pooledConnection).getConnection();
	}

	public static void putConnection(Object pooledConnection) {
		((SQLConnection)pooledConnection).reset();
	}
}
