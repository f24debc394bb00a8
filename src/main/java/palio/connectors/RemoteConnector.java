package palio.connectors;

import java.util.Properties;

/**
 * A connector to a remote server. Nothing in the server calls it over this connector; it keeps its URL and settings.
 */
public class RemoteConnector extends Connector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("remote:");
	}

	public RemoteConnector(String url, Properties properties) {
		super(url, properties);
	}

	public void close() {
	}

	public void refresh() {
	}
}
