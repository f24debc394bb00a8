/*
 * Matches HSQLDB URLs and gives the shared SQL connector HSQLDB's sequence syntax.
 */
package palio.connectors;

import java.util.Properties;

/**
 * A connector to an HSQLDB database.
 */
public class HSQLDBConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:hsqldb:");
	}

	public HSQLDBConnector(String url, Properties properties) {
		super(url, properties);
	}

	/**
	 * The name goes into the SQL text, so no bind parameters are passed.
	 */
	protected String getSequenceQuery(String sequenceName) {
		return "call next value for " + sequenceName;
	}

	protected Object[] getSequenceParams(String sequenceName) {
		return null;
	}
}
