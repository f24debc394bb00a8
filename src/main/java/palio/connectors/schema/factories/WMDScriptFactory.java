/*
 * Defines the schema for two tables, hib_wmd_dir and hib_wmd_file, each with its own sequence.
 * createSchema builds a WMDSchema whose constructor adds the directory table, then the file table,
 * then calls updateReferences. Every foreign column in both tables points at hib_wmd_dir.id,
 * including two that point from the directory table back to itself. No version-specific hints or
 * seed rows are supplied.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

public final class WMDScriptFactory extends AutomaticScriptFactory {

	/**
	 * Returns fresh, empty hints whatever fromVersion is, so no upgrade path gets special
	 * handling.
	 */
	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		return new WMDSchema(utf8DB, toVersion);
	}
	
	/**
	 * Adds no rows; only the table structure comes from this factory.
	 */
	@Override
	public void insertContent(SQLConnector connector, int fromVersion)
			throws PalioException {}
	
	private class WMDSchema extends DatabaseSchema {

		/**
		 * The utf8DB and version arguments do not change the tables built here.
		 */
		public WMDSchema(boolean utf8DB, int version) {
			hibWMDDir();
			hibWMDFile();
			// Called last, once both tables and all their foreign columns have been defined.
			updateReferences();
		}
	
		private void hibWMDDir() {
			Table table = createTable("hib_wmd_dir");
			createSequence("hib_wmd_dir_s");
			table
				.addPrimaryColumn("id", TableColumnDataType.n(19), "hib_wmd_dir_pkey");
			table
				.addColumn("create_date", TableColumnDataType.d(), false, null);
			table.addColumn("delete_date", TableColumnDataType.d(), false, null);
			table.addColumn("name", TableColumnDataType.v(250), false, null);
			table.addColumn("owner", TableColumnDataType.n(19), false, null);
			table.addColumn("status", TableColumnDataType.n(10), false, null);
			// Both foreign columns here refer to the same table, so hib_wmd_dir is created before
			// any of its references are added.
			table.addForeignColumn("parent", TableColumnDataType.n(19),
					"fk547dd25e11da227e", "hib_wmd_dir", "id",
					false, false);
			table.addForeignColumn("dirs", TableColumnDataType.n(19),
					"fk547dd25e4d5e275a", "hib_wmd_dir", "id",
					false, false);
		}
	
		private void hibWMDFile() {
			Table table = createTable("hib_wmd_file");
			createSequence("hib_wmd_file_s");
			table
				.addPrimaryColumn("id", TableColumnDataType.n(19), "hib_wmd_file_pkey");
			table.addColumn("content", TableColumnDataType.blob(), false,
					null);
			table.addColumn("create_date", TableColumnDataType.d(), true,
					null);
			table.addColumn("delete_date", TableColumnDataType.d(), false,
					null);
			table.addColumn("mime_type", TableColumnDataType.v(250), false,
					null);
			table.addColumn("name", TableColumnDataType.v(250), false,
					null);
			table.addColumn("owner", TableColumnDataType.n(19), false, null);
			table.addColumn("fsize", TableColumnDataType.n(19), false, null);
			table.addColumn("status", TableColumnDataType.n(10), false, null);
			table.addColumn("update_date", TableColumnDataType.d(), true,
					null);
			// The file table is built after hib_wmd_dir, which is the target of both of these
			// references.
			table.addForeignColumn("directory", TableColumnDataType.n(19),
					"fk3b3d61cb13cf3841", "hib_wmd_dir", "id",
					true, false);
			table.addForeignColumn("files", TableColumnDataType.n(19),
					"fk3b3d61cb52fdd44b", "hib_wmd_dir", "id", false,
					false);
		}
	}

}
