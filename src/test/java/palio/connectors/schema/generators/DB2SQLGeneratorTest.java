/*
 * Tests the DB2 generator in both directions: reading a schema back from the SYSCAT catalog views
 * and writing DDL for key and column changes. The scan tests pass scanDatabase a fake
 * SQLConnector, Catalog, which answers each query from canned rows, so no database is needed. Rows
 * are keyed by the query text after its last " from " plus its first parameter. The WMD filter
 * admits only names starting with HIB_WMD, so the canned table OTHER and sequence OTHER_S must not
 * appear in the result.
 */
package palio.connectors.schema.generators;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.MultiColumnConstraint;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public class DB2SQLGeneratorTest {

	/** A DB2 catalog that answers each SYSCAT query (what follows its "from", and its parameter) from rows. */
	static class Catalog implements SQLConnector {
		/**
		 * Maps "query tail|first parameter" to rows in the order they were added. Two rows under
		 * one key, such as the two INDEXCOLUSE rows for IX_FILE_NAME, reach the reader in that
		 * order.
		 */
		final Map<String, List<Object[]>> answers = new HashMap<String, List<Object[]>>();

		/**
		 * Returns this so the canned catalog can be built in one chained expression. Pass null as
		 * param for queries without parameters, giving a key such as "SYSCAT.COLUMNS|null".
		 */
		Catalog answer(String table, Object param, Object... row) {
			answers.computeIfAbsent(table + "|" + param, k -> new ArrayList<Object[]>()).add(row);
			return this;
		}

		public int fastRead(QueryReader reader, String sql, Object... params) throws PalioException {
			// The greedy, case-insensitive pattern strips everything up to and including the last
			// " from ". So a canned key must equal the generator's query text after "from"
			// exactly, where clause included.
			String table = sql.replaceAll("(?i).* from ", "");
			// A query with no canned rows reads nothing and returns 0 instead of failing. Only the
			// first parameter takes part in the key.
			List<Object[]> rows = answers.getOrDefault(table + "|" + (params.length > 0 ? params[0] : null), new ArrayList<Object[]>());
			for (Object[] row : rows) {
				reader.read(row);
			}
			return rows.size();
		}
	}

	/**
	 * The where clause is part of the key, so this must match the generator's table query text
	 * character for character.
	 */
	private static final String TABLES = "SYSCAT.TABLES where TYPE='T' AND OWNERTYPE='U'";

	/**
	 * Two tables with primary keys found through TABCONST and KEYCOLUSE, and a foreign key
	 * FK_DIRECTORY from HIB_WMD_FILE to HIB_WMD_DIR_PKEY with rule "C". There are indexes of type
	 * "P" and "U", where IX_FILE_NAME spans DIRECTORY then NAME, and two sequences.
	 */
	private static Catalog catalog() {
		return new Catalog()
				.answer(TABLES, null, "HIB_WMD_DIR").answer(TABLES, null, "HIB_WMD_FILE").answer(TABLES, null, "OTHER")
				.answer("SYSCAT.COLUMNS", null, "ID", "HIB_WMD_DIR", "DECIMAL", 19, 0, 19, 19, "N", null)
				.answer("SYSCAT.COLUMNS", null, "NAME", "HIB_WMD_DIR", "VARCHAR", 250, 0, 250, 250, "Y", "'new'")
				.answer("SYSCAT.COLUMNS", null, "ID", "HIB_WMD_FILE", "DECIMAL", 19, 0, 19, 19, "N", null)
				.answer("SYSCAT.COLUMNS", null, "DIRECTORY", "HIB_WMD_FILE", "DECIMAL", 19, 0, 19, 19, "N", null)
				.answer("SYSCAT.COLUMNS", null, "NAME", "HIB_WMD_FILE", "VARCHAR", 250, 0, 250, 250, "Y", null)
				.answer("SYSCAT.COLUMNS", null, "CONTENT", "HIB_WMD_FILE", "BLOB", 1048576, 0, 1048576, 1048576, "Y", null)
				.answer("SYSCAT.TABCONST where TYPE='P'", null, "HIB_WMD_DIR_PKEY", "HIB_WMD_DIR").answer("SYSCAT.TABCONST where TYPE='P'", null, "HIB_WMD_FILE_PKEY", "HIB_WMD_FILE")
				.answer("SYSCAT.KEYCOLUSE where CONSTNAME = ?", "HIB_WMD_DIR_PKEY", "ID", "HIB_WMD_DIR").answer("SYSCAT.KEYCOLUSE where CONSTNAME = ?", "HIB_WMD_FILE_PKEY", "ID", "HIB_WMD_FILE")
				.answer("SYSCAT.REFERENCES", null, "FK_DIRECTORY", "HIB_WMD_FILE", "HIB_WMD_DIR_PKEY", "C")
				.answer("SYSCAT.KEYCOLUSE where CONSTNAME = ?", "FK_DIRECTORY", "DIRECTORY", "HIB_WMD_FILE")
				.answer("SYSCAT.INDEXES", null, "HIB_WMD_DIR_PKEY", "HIB_WMD_DIR", "P").answer("SYSCAT.INDEXCOLUSE where INDNAME = ?", "HIB_WMD_DIR_PKEY", "ID")
				.answer("SYSCAT.INDEXES", null, "IX_FILE_NAME", "HIB_WMD_FILE", "U").answer("SYSCAT.INDEXCOLUSE where INDNAME = ?", "IX_FILE_NAME", "DIRECTORY")
				.answer("SYSCAT.INDEXCOLUSE where INDNAME = ?", "IX_FILE_NAME", "NAME")
				.answer("SYSCAT.INDEXES", null, "IX_DIR_NAME", "HIB_WMD_DIR", "U").answer("SYSCAT.INDEXCOLUSE where INDNAME = ?", "IX_DIR_NAME", "NAME")
				.answer("SYSCAT.SEQUENCES", null, "HIB_WMD_DIR_S").answer("SYSCAT.SEQUENCES", null, "OTHER_S");
	}

	private static final SQLScannerFilter WMD = new SQLScannerFilter() {
		public boolean accept(String name) {
			return name.startsWith("HIB_WMD");
		}
	};

	@Test
	public void readsTheSchemaBackFromTheCatalog() throws Exception {
		DatabaseSchema schema = new DB2SQLGenerator(false, true).scanDatabase(catalog(), WMD);
		// OTHER is dropped by the filter, and the two WMD tables come back in this order.
		assertEquals("[HIB_WMD_DIR, HIB_WMD_FILE]", schema.getTables().keySet().toString());
		assertEquals("[HIB_WMD_DIR_S]", schema.getSequences().toString());

		Table dir = schema.getTables().get("HIB_WMD_DIR");
		TableColumn id = dir.getColumns().get("ID");
		assertTrue(id.isNotNull());
		assertEquals(TableColumnDataType.DataType.NUMBER, id.getDataType().getDataType());
		assertEquals(19, id.getDataType().getSize());
		// Its index is of type "P", so ID gets a primary-key constraint and no unique-key name.
		assertEquals("HIB_WMD_DIR_PKEY", id.getPrimaryKeyConstraintName());
		assertNull(id.getUniqueKeyConstraintName());
		TableColumn name = dir.getColumns().get("NAME");
		assertFalse(name.isNotNull());
		assertEquals("'new'", name.getDefaultValue());
		// A unique index over a single column is recorded on that column instead of as a
		// multi-column key.
		assertEquals("IX_DIR_NAME", name.getUniqueKeyConstraintName());

		Table file = schema.getTables().get("HIB_WMD_FILE");
		assertEquals(TableColumnDataType.DataType.BINARY_LARGE, file.getColumns().get("CONTENT").getDataType().getDataType());
		TableColumn directory = file.getColumns().get("DIRECTORY");
		assertEquals("FK_DIRECTORY", directory.getForeignKeyConstraintName());
		// The referenced constraint name HIB_WMD_DIR_PKEY is resolved to its table and key column,
		// and rule "C" becomes "on delete cascade".
		assertEquals("HIB_WMD_DIR(ID) on delete cascade", directory.getReferenceTarget().getSQL());
		// The two-column unique index becomes the table's only multi-column key, its columns kept
		// in INDEXCOLUSE order.
		assertEquals(1, file.getUniqueMultiKeys().size());
		MultiColumnConstraint key = file.getUniqueMultiKeys().get(0);
		assertEquals("IX_FILE_NAME", key.getConstraintName());
		assertEquals("DIRECTORY,NAME", key.getColumnsSQL());
	}

	@Test
	public void aUniqueKeyIsDroppedAsItsIndexAndANewDefaultIsSetApartFromTheType() {
		DB2SQLGenerator generator = new DB2SQLGenerator(false, true);
		SQLBatch sqls = new SQLBatch();
		generator.alterTableAddKey(sqls, "T", ConstraintType.UniqueKey, "UK_T", "A", null);
		generator.alterTableDropKey(sqls, "T", ConstraintType.UniqueKey, "UK_T");
		generator.alterTableAlterColumn(sqls, "T", "A", TableColumnDataType.v(20), "'x'", false, false);
		String reorg = "call sysproc.admin_cmd('reorg table T')";
		// A unique key is added as a unique index and dropped with drop index, followed by a
		// reorg. A type change and a new default are two separate alter statements sharing one
		// reorg after them.
		assertEquals(Arrays.asList("create unique index UK_T on T(A)", "drop index UK_T", reorg,
				"alter table T alter column A set data type varchar(20)", "alter table T alter column A set default 'x'", reorg),
				sqls.getStatements());
	}

	@Test
	public void anUnknownColumnTypeFailsTheScan() {
		// Adds a column of a type the generator does not map to the shared catalog, so the scan
		// must throw. The message names table.column and the raw type.
		Catalog catalog = catalog().answer("SYSCAT.COLUMNS", null, "SHAPE", "HIB_WMD_DIR", "ST_POINT", 0, 0, 0, 0, "Y", null);
		try {
			new DB2SQLGenerator(false, true).scanDatabase(catalog, WMD);
			fail();
		} catch (PalioException ex) {
			assertEquals("Live updated failed. Unrecognized column type of HIB_WMD_DIR.SHAPE: ST_POINT", ex.getMessage());
		}
	}
}
