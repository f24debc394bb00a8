package palio.connectors;

import java.util.Properties;

/**
 * A connector to an SQL Server or Sybase database through the jTDS driver.
 */
public class JTDSConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:jtds:");
	}

	public JTDSConnector(String url, Properties properties) {
		super(url, properties);
	}
}
