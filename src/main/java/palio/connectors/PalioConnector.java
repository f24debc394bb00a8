package palio.connectors;

import java.util.Properties;

/**
 * A connector to another server's objects. Nothing in the server calls it over this connector; it keeps its URL and settings.
 */
public class PalioConnector extends Connector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("palio:");
	}

	public PalioConnector(String url, Properties properties) {
		super(url, properties);
	}

	public void close() {
	}

	public void refresh() {
	}
}
