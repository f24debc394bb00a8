package palio.connectors.schema;

import palio.PalioException;
import palio.connectors.SQLConnector;

/**
 * What a module's tables are: the schema of a version, hints for updating from an older one,
 * and the content its tables start with.
 */
public abstract class AutomaticScriptFactory {

	protected abstract SchemaUpdateHints createUpdateHints(int fromVersion);

	protected abstract DatabaseSchema createSchema(boolean utf8DB, int toVersion);

	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
	}
}
