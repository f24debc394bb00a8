package palio.connectors;

import java.util.Properties;

/**
 * A connector to an Access file through UCanAccess.
 */
public class UcanaccessConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:ucanaccess:");
	}

	public UcanaccessConnector(String url, Properties properties) {
		super(url, properties);
	}
}
