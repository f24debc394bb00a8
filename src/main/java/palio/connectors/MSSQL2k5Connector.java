package palio.connectors;

import java.util.Properties;

/**
 * A connector to SQL Server 2005 and later.
 */
public class MSSQL2k5Connector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:sqlserver:");
	}

	public MSSQL2k5Connector(String url, Properties properties) {
		super(url, properties);
	}
}
