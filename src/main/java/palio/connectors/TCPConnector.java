package palio.connectors;

import java.util.Properties;

/**
 * A connector to a TCP service. Nothing in the server calls it over this connector; it keeps its URL and settings.
 */
public class TCPConnector extends Connector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("tcp:");
	}

	public TCPConnector(String url, Properties properties) {
		super(url, properties);
	}

	public void close() {
	}

	public void refresh() {
	}
}
