/*
 * Module, registered as "sql", that forwards reads, writes, sequences and procedure calls to a
 * named connector's SQLPalioConnector. It also keeps a per-thread transaction over several
 * connectors, with nesting counted as a depth. transactionStart raises the depth, and
 * transactionAdd starts each connector at most once per transaction. commit and rollback act only
 * at depth 1. The transactionStop that brings the depth to 0 stops all joined connectors and
 * clears the thread's state.
 */
package palio.modules;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;

/**
 * SQL on the instance's named connectors, with transactions that nest: transactionStart and
 * transactionAdd open one on the named connectors, and only the outermost commit, rollback and
 * transactionStop act.
 */
public class Sql extends Module {
	private static final String VERSION = "1.0";

	static {
		ModuleManager.registerModule("sql", Sql.class, 3);
	}

	/** depth and connectors of the transaction of each thread */
	private static class Transaction {
		int depth;
		final Set<String> connectors = new LinkedHashSet<String>();
	}

	/**
	 * Held per module instance and per thread; after remove(), initialValue makes a fresh, empty
	 * Transaction.
	 */
	private final ThreadLocal<Transaction> transaction = new ThreadLocal<Transaction>() {
		protected Transaction initialValue() {
			return new Transaction();
		}
	};

	public Sql(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	public String getVersion() {
		return VERSION;
	}

	private SQLPalioConnector getSqlConnector(String connectorName) throws PalioException {
		Connector connector = instance.getConnector(connectorName);
		if (connector == null) {
			throw new PalioException("No such connector: " + connectorName);
		}
		// Throws ClassCastException if the underlying connector is not an SQLPalioConnector.
		return (SQLPalioConnector)connector.getConnector();
	}

	public void transactionStart() {
		// Only counts the depth; no connector is touched until transactionAdd names it.
		transaction.get().depth++;
	}

	public void transactionAdd(String... connectorNames) throws PalioException {
		Transaction t = transaction.get();
		if (t.depth == 0) {
			throw new PalioException("No transaction started");
		}
		for (String connectorName : connectorNames) {
			// The set makes a repeated name, in this call or a later one, start its connector only
			// once.
			if (!t.connectors.contains(connectorName)) {
				getSqlConnector(connectorName).transactionStart();
				t.connectors.add(connectorName);
			}
		}
	}

	public void commit() throws PalioException {
		Transaction t = transaction.get();
		// For example, after start, start and add("a"), a commit sees depth 2 and does nothing.
		// After one transactionStop the depth is 1, and commit then commits a. The transaction
		// stays open until the outer stop.
		if (t.depth == 1) {
			for (String connectorName : t.connectors) {
				getSqlConnector(connectorName).commit();
			}
		}
	}

	public void rollback() throws PalioException {
		Transaction t = transaction.get();
		if (t.depth == 1) {
			for (String connectorName : t.connectors) {
				getSqlConnector(connectorName).rollback();
			}
		}
	}

	/**
	 * Ends one level; the outermost ends the connectors' transactions, dropping what was not
	 * committed.
	 */
	public void transactionStop() throws PalioException {
		Transaction t = transaction.get();
		// Stops beyond the number of starts are ignored.
		if (t.depth == 0) {
			return;
		}
		// The finally clears the thread's state even if a connector's transactionStop throws, so
		// the next transactionStart begins at depth 0 with no connectors.
		if (--t.depth == 0) {
			try {
				for (String connectorName : t.connectors) {
					getSqlConnector(connectorName).transactionStop();
				}
			} finally {
				transaction.remove();
			}
		}
	}

	public List<Object[]> read(String connectorName, String selectQuery, Object[] params) throws PalioException {
		return getSqlConnector(connectorName).read(selectQuery, params);
	}

	public Object[] readLine(String connectorName, String selectQuery, Object[] params) throws PalioException {
		return getSqlConnector(connectorName).readLine(selectQuery, params);
	}

	public Integer write(String connectorName, String writeQuery, Object[] params) throws PalioException {
		return getSqlConnector(connectorName).write(writeQuery, params);
	}

	public Long getSequence(String connectorName, String sequenceName) throws PalioException {
		return getSqlConnector(connectorName).getSequence(sequenceName);
	}

	public String getUrl(String connectorName) throws PalioException {
		return getSqlConnector(connectorName).getUrl();
	}

	public Object[] executeProcedure(String connectorName, String procedureCall, Object[] params) throws PalioException {
		return getSqlConnector(connectorName).executeProcedure(procedureCall, params, null);
	}
}
