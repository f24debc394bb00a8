/*
 * Matches DB2 URLs and gives the shared SQL connector DB2's sequence syntax and DDL generator.
 */
package palio.connectors;

import java.util.Properties;

import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.DB2SQLGenerator;

/**
 * A connector to a DB2 database.
 */
public class DB2SQLConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:db2:");
	}

	public DB2SQLConnector(String url, Properties properties) {
		super(url, properties);
	}

	/**
	 * The sequence name is spliced into the SQL text, so getSequenceParams passes no bind
	 * parameters.
	 */
	protected String getSequenceQuery(String sequenceName) {
		return "values nextval for " + sequenceName;
	}

	protected Object[] getSequenceParams(String sequenceName) {
		return null;
	}

	/**
	 * utf8DB counts as true unless it is set exactly to "false".
	 */
	protected AbstractSQLGenerator getSQLGenerator() {
		return new DB2SQLGenerator(false, !"false".equals(properties.getProperty("utf8DB")));
	}
}
