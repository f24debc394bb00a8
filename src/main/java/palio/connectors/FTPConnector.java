package palio.connectors;

import java.util.Properties;

/**
 * A connector to an FTP server. Nothing in the server calls it over this connector; it keeps its URL and settings.
 */
public class FTPConnector extends Connector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("ftp:");
	}

	public FTPConnector(String url, Properties properties) {
		super(url, properties);
	}

	public void close() {
	}

	public void refresh() {
	}
}
