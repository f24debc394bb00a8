/*
 * Matches MySQL URLs; queries, pooling and the default sequence query are inherited unchanged.
 */
package palio.connectors;

import java.util.Properties;

/**
 * A connector to a MySQL database.
 */
public class MySQLConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:mysql:");
	}

	public MySQLConnector(String url, Properties properties) {
		super(url, properties);
	}
}
