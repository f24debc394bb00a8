/*
 * Tests the Sql module's transactions on the palio connector: commit, rollback, and a nested
 * transaction whose commit does not survive the outer rollback. It also tests how connections are
 * bound to their thread: a read nested in a fastRead callback, and a write from another thread
 * while a transaction is open. Rows use negative ids and codes starting with sqltest., and are
 * deleted in finally blocks.
 */
package palio.modules;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLPalioConnector;

public class SqlTest {

	@After
	public void leave() {
		Instance.setCurrent(null);
	}

	private static int count(Sql sql) throws Exception {
		return sql.read("palio", "select ID from P_OBJECTS where CODE like ?", new Object[] { "sqltest.%" }).size();
	}

	@Test
	public void transactionsCommitRollBackAndNest() throws Exception {
		Instance instance = TestServer.enter();
		Sql sql = (Sql)instance.getModule("sql");
		try {
			sql.transactionStart();
			sql.transactionAdd("palio");
			sql.write("palio", "insert into P_OBJECTS (ID, CODE) values (?, ?)", new Object[] { -201L, "sqltest.kept" });
			sql.commit();
			sql.transactionStop();
			assertEquals(1, count(sql));

			sql.transactionStart();
			sql.transactionAdd("palio");
			sql.write("palio", "insert into P_OBJECTS (ID, CODE) values (?, ?)", new Object[] { -202L, "sqltest.dropped" });
			sql.rollback();
			sql.transactionStop();
			assertEquals(1, count(sql));

			sql.transactionStart();
			sql.transactionAdd("palio");
			sql.write("palio", "insert into P_OBJECTS (ID, CODE) values (?, ?)", new Object[] { -203L, "sqltest.outer" });
			// The inner commit must not commit the outer insert. The outer rollback then removes
			// -203, so only sqltest.kept remains.
			sql.transactionStart();
			sql.transactionAdd(new String[] { "palio" });
			sql.commit();
			sql.transactionStop();
			sql.rollback();
			sql.transactionStop();
			assertEquals(1, count(sql));
		} finally {
			sql.write("palio", "delete from P_OBJECTS where CODE like ?", new Object[] { "sqltest.%" });
		}
	}

	@Test
	public void aReadInsideAReadKeepsTheConnectionToItsThread() throws Exception {
		Instance instance = TestServer.enter();
		final Sql sql = (Sql)instance.getModule("sql");
		final SQLPalioConnector palio = (SQLPalioConnector)instance.getConnector("palio");
		// A read from inside the row callback runs on the same thread, and fastRead returns the
		// row count of 2.
		assertEquals(2, palio.fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) throws PalioException {
				assertEquals(1, palio.read("select 1").size());
			}
		}, "select 1 union all select 2"));
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			sql.transactionStart();
			sql.transactionAdd("palio");
			// The write runs on another thread, outside this thread's transaction. The rollback
			// leaves it, so -204 is the one row counted.
			other.submit(() -> sql.write("palio", "insert into P_OBJECTS (ID, CODE) values (?, ?)", new Object[] { -204L, "sqltest.other" })).get();
			sql.rollback();
			sql.transactionStop();
			assertEquals(1, count(sql));
		} finally {
			other.shutdown();
			// Ends a transaction left open when an assert failed before it was stopped.
			sql.transactionStop();
			sql.write("palio", "delete from P_OBJECTS where CODE like ?", new Object[] { "sqltest.%" });
		}
	}
}
