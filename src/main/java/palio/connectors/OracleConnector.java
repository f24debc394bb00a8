/*
 * Matches Oracle URLs and supplies Oracle's sequence syntax.
 */
package palio.connectors;

import java.util.Properties;

/**
 * A connector to an Oracle database.
 */
public class OracleConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:oracle:");
	}

	public OracleConnector(String url, Properties properties) {
		super(url, properties);
	}

	/**
	 * Reads nextval from the one-row dual table: "seq" gives "select seq.nextval from dual", with
	 * no bind parameters.
	 */
	protected String getSequenceQuery(String sequenceName) {
		return "select " + sequenceName + ".nextval from dual";
	}

	protected Object[] getSequenceParams(String sequenceName) {
		return null;
	}
}
