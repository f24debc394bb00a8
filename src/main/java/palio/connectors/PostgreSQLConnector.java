/*
 * Matches PostgreSQL URLs and supplies a PostgreSQL DDL generator; sequences use the inherited
 * query, select nextval(?), with the sequence name bound as its parameter.
 */
package palio.connectors;

import java.util.Properties;

import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;

/**
 * A connector to a PostgreSQL database.
 */
public class PostgreSQLConnector extends SQLPalioConnector {

	protected static boolean acceptsURL(String url) {
		return url.startsWith("jdbc:postgresql:");
	}

	public PostgreSQLConnector(String url, Properties properties) {
		super(url, properties);
	}

	protected AbstractSQLGenerator getSQLGenerator() {
		return new PostgreSQLGenerator();
	}
}
