package palio.connectors.schema;

import java.util.HashSet;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.SQLScannerFilter;

/**
 * What a module's tables are: the schema of a version, hints for updating from an older one,
 * and the content its tables start with.
 */
public abstract class AutomaticScriptFactory {

	protected abstract SchemaUpdateHints createUpdateHints(int fromVersion);

	protected abstract DatabaseSchema createSchema(boolean utf8DB, int toVersion);

	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
	}

	/**
	 * A module version as a number, each of its three parts two digits: "0.9.15" gives 915.
	 */
	public static int versionNumber(String version) {
		int number = 0;
		String[] parts = version.split("\\.");
		for (int i = 0; i < 3; ++i) {
			number = number * 100 + (i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0);
		}
		return number;
	}

	/**
	 * Creates, through the generator, the tables and sequences of the schema that the database of
	 * the connector lacks; then the content, when tables were created or the module asks for its
	 * install. Gives the number of statements run.
	 */
	public int createOrUpdate(SQLPalioConnector connector, AbstractSQLGenerator generator, boolean utf8DB, boolean needModuleInstall,
			String moduleVersion) throws PalioException {
		int version = versionNumber(moduleVersion);
		DatabaseSchema schema = createSchema(utf8DB, version);
		final Set<String> names = new HashSet<String>();
		for (String table : schema.getTables().keySet()) {
			names.add(table.toUpperCase());
		}
		for (String sequence : schema.getSequences()) {
			names.add(sequence.toUpperCase());
		}
		DatabaseSchema existing = generator.scanDatabase(connector, new SQLScannerFilter() {
			public boolean accept(String name) {
				return names.contains(name);
			}
		});
		SQLBatch batch = new SQLBatch();
		for (Table table : schema.getTables().values()) {
			if (!existing.getTables().containsKey(table.getName().toUpperCase())) {
				generator.createTable(batch, table);
			}
		}
		final boolean created = !batch.getStatements().isEmpty();
		for (String sequence : schema.getSequences()) {
			if (!existing.getSequences().contains(sequence.toUpperCase())) {
				generator.createSequence(batch, sequence);
			}
		}
		batch.execute(connector);
		if (created || needModuleInstall) {
			insertContent(connector, created ? 0 : version);
		}
		return batch.getStatements().size();
	}
}
