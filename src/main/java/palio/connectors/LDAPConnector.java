package palio.connectors;

import java.util.Properties;

/**
 * A connector to an LDAP directory. Nothing in the server calls it over this connector; it keeps its URL and settings.
 */
public class LDAPConnector extends Connector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("ldap:");
	}

	public LDAPConnector(String url, Properties properties) {
		super(url, properties);
	}

	public void close() {
	}

	public void refresh() {
	}
}
