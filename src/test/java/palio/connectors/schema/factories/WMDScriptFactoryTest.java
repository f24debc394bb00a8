/*
 * Tests the WMD module's schema script against a live PostgreSQL schema and renders the same
 * schema as DB2 DDL. The PostgreSQL test drops and recreates a scratch schema through the test
 * server's palio connector and opens a second connector bound to that schema by its JDBC URL. It
 * runs the module update twice and checks columns, constraints and the sequence through
 * information_schema. It then checks that the second run keeps existing rows. The DB2 test feeds
 * every table and sequence of the built schema through the generator and compares the collected
 * statements by position.
 */
package palio.connectors.schema.factories;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.TestServer;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;
import palio.connectors.schema.generators.DB2SQLGenerator;

public class WMDScriptFactoryTest {

	@After
	public void leave() {
		// Resets the current instance after every test, so the next test does not start with one
		// left over from this one.
		Instance.setCurrent(null);
	}

	/**
	 * Returns data type and nullability joined by a space, e.g. "bigint NO", for one column of
	 * schema schematest. It returns null when no row matches, so a missing column fails the assert
	 * with a visible null.
	 */
	private static String column(PalioConnectable c, String table, String column) throws Exception {
		Object[] row = c.readLine("select data_type || ' ' || is_nullable from information_schema.columns where table_schema = 'schematest' and table_name = ? and column_name = ?",
				new Object[] { table, column }, null);
		return row != null ? (String)row[0] : null;
	}

	@Test
	public void createsTheMissingTablesOnPostgreSQLOnce() throws Exception {
		Instance instance = TestServer.enter();
		PalioConnectable palio = instance.getPalioConnector();
		// Dropping with cascade before creating removes tables left by an earlier run that failed
		// before its finally block.
		palio.write("drop schema if exists schematest cascade", null);
		palio.write("create schema schematest", null);
		Properties props = new Properties();
		props.setProperty("user", "palio");
		props.setProperty("password", "palio");
		// The currentSchema in the URL makes the connector's unqualified table names, such as
		// those in the inserts below, resolve inside schematest.
		SQLPalioConnector connector = (SQLPalioConnector)Connector.getConnector(null, "schematest",
				"jdbc:postgresql://localhost:5432/palio?currentSchema=schematest", props);
		connector.setInstance(instance);
		try {
			connector.createOrUpdateDatabaseForModule(false, "wmd", "0.9.15", new WMDScriptFactory());
			assertEquals("bigint NO", column(palio, "hib_wmd_dir", "id"));
			assertEquals("character varying YES", column(palio, "hib_wmd_dir", "name"));
			assertEquals("bytea YES", column(palio, "hib_wmd_file", "content"));
			assertEquals("timestamp without time zone NO", column(palio, "hib_wmd_file", "create_date"));
			assertEquals("bigint NO", column(palio, "hib_wmd_file", "directory"));
			// Counts the six expected primary and foreign key names in the schema; each one that
			// is missing lowers the count below 6.
			assertEquals(6, palio.read("select constraint_name from information_schema.table_constraints where table_schema = 'schematest'"
					+ " and constraint_name in ('hib_wmd_dir_pkey', 'fk547dd25e11da227e', 'fk547dd25e4d5e275a', 'hib_wmd_file_pkey', 'fk3b3d61cb13cf3841', 'fk3b3d61cb52fdd44b')").size());
			// The first value taken from a freshly created sequence is 1.
			assertEquals(1L, connector.getSequence("hib_wmd_dir_s").longValue());
			connector.write("insert into hib_wmd_dir (id, name) values (1, 'root')", null);
			try {
				// Directory 2 has no row (only directory 1 was inserted), so the foreign key on
				// directory rejects the insert, which the connector raises as PalioException.
				connector.write("insert into hib_wmd_file (id, directory, create_date, update_date) values (1, 2, now(), now())", null);
				fail();
			} catch (palio.PalioException expected) {
			}

			// A second run with the same version must not recreate anything. The root row
			// survives, and the sequence goes on to 2 instead of starting again at 1.
			connector.createOrUpdateDatabaseForModule(false, "wmd", "0.9.15", new WMDScriptFactory());
			assertEquals("root", connector.readLine("select name from hib_wmd_dir where id = 1", null)[0]);
			assertEquals(2L, connector.getSequence("hib_wmd_dir_s").longValue());
		} finally {
			connector.close();
			palio.write("drop schema schematest cascade", null);
		}
	}

	@Test
	public void db2WritesItsDDLForTheSchema() {
		DatabaseSchema schema = new WMDScriptFactory().createSchema(true, 915);
		DB2SQLGenerator db2 = new DB2SQLGenerator(false, true);
		SQLBatch sqls = new SQLBatch();
		// The statement positions below rely on this order. Tables come first, hib_wmd_dir at 0
		// with its primary-key index at 1, and hib_wmd_file from 2. The sequences sit at 4 and 5,
		// and the added column at 6 and 7.
		for (Table table : schema.getTables().values()) {
			db2.createTable(sqls, table);
		}
		for (String sequence : schema.getSequences()) {
			db2.createSequence(sqls, sequence);
		}
		// Adding a not-null column with a default gives the alter statement followed by a reorg
		// call on the same table.
		db2.alterTableAddColumn(sqls, "hib_wmd_dir", "extra", TableColumnDataType.v(20), "'x'", true);
		assertEquals("create table hib_wmd_dir (\n\tid decimal(19) not null constraint hib_wmd_dir_pkey primary key,"
				+ "\n\tcreate_date timestamp,\n\tdelete_date timestamp,\n\tname varchar(250),\n\towner decimal(19),\n\tstatus decimal(10),"
				+ "\n\tparent decimal(19) constraint fk547dd25e11da227e references hib_wmd_dir(id),"
				+ "\n\tdirs decimal(19) constraint fk547dd25e4d5e275a references hib_wmd_dir(id)\n) ccsid unicode", sqls.getStatements().get(0));
		assertEquals("create unique index hib_wmd_dir_pkey on hib_wmd_dir(id)", sqls.getStatements().get(1));
		assertTrue(sqls.getStatements().get(2).contains("\n\tcontent blob,\n\tcreate_date timestamp not null,"));
		assertEquals("create sequence hib_wmd_dir_s start with 1", sqls.getStatements().get(4));
		assertEquals("create sequence hib_wmd_file_s start with 1", sqls.getStatements().get(5));
		assertEquals("alter table hib_wmd_dir add extra varchar(20) default 'x' not null", sqls.getStatements().get(6));
		assertEquals("call sysproc.admin_cmd('reorg table hib_wmd_dir')", sqls.getStatements().get(7));
	}
}
