/*
 * Matches Sybase driver URLs; everything else, including the default nextval sequence query, is
 * inherited.
 */
package palio.connectors;

import java.util.Properties;

/**
 * A connector to a Sybase database.
 */
public class SybaseConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:sybase:");
	}

	public SybaseConnector(String url, Properties properties) {
		super(url, properties);
	}
}
