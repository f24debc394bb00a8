/*
 * Tests whether a connector's JDBC URL is accepted by the PostgreSQL or the Oracle driver. Each
 * driver is loaded by class name, so a missing driver or any other exception is logged and yields
 * false.
 */
package palio.modules.wmd;

import java.sql.Driver;

import palio.Logger;
import palio.connectors.Connector;

public class ConnectorUtils {

	public static boolean isPostgresqlConnector(Connector connector) {
		try {
			Driver postgresDriver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
			if (!postgresDriver.acceptsURL(connector.getUrl())) {
				return false;
			}
		} catch (Exception e) {
			Logger.error("ConnectorUtils@isPostgresqlConnector", e);
			return false;
		}
		return true;
	}

	public static boolean isOracleConnector(Connector connector) {
		try {
			Driver oracleDriver = (Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			if (!oracleDriver.acceptsURL(connector.getUrl())) {
				return false;
			}
		} catch (Exception e) {
			Logger.error("ConnectorUtils@isOracleConnector", e);
			return false;
		}
		return true;
	}

}
