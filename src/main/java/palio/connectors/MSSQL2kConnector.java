/*
 * Matches SQL Server 2000 driver URLs; all other behaviour comes from the shared SQL connector.
 */
package palio.connectors;

import java.util.Properties;

/**
 * A connector to SQL Server 2000.
 */
public class MSSQL2kConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:microsoft:sqlserver:");
	}

	public MSSQL2kConnector(String url, Properties properties) {
		super(url, properties);
	}
}
