package palio.connectors;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import palio.PalioException;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.generators.AbstractSQLGenerator;

/**
 * A connector to an SQL database over JDBC. Connections come from a pool; a thread that starts a
 * transaction keeps its connection until transactionStop.
 */
public class SQLPalioConnector extends Connector implements SQLConnector, PalioConnectable {

	protected Driver driver;

	private final ConcurrentLinkedDeque<SQLConnection> idle = new ConcurrentLinkedDeque<SQLConnection>();
	private final ThreadLocal<SQLConnection> bound = new ThreadLocal<SQLConnection>();

	public SQLPalioConnector(String url, Properties properties, Driver driver) {
		super(url, properties);
		this.driver = driver;
	}

	public SQLPalioConnector(String url, Properties properties) {
		this(url, properties, null);
	}

	/**
	 * The connection of this thread: the one its transaction or an outer use holds, else one from
	 * the pool. Each call is one use, ended by the connection's reset.
	 */
	public Object getConnection() throws PalioException {
		SQLConnection conn = bound.get();
		if (conn == null) {
			conn = lend();
			bound.set(conn);
		}
		conn.uses++;
		return conn;
	}

	/**
	 * A connection of the pool that no thread holds, given back by its reset.
	 */
	SQLConnection lend() throws PalioException {
		SQLConnection conn = idle.poll();
		if (conn == null) {
			conn = new SQLConnection(this);
		}
		try {
			if (conn.connection == null || conn.connection.isClosed()) {
				newConnection(conn);
			}
		} catch (SQLException ex) {
			throw getLogConfiguration().createException(ex);
		}
		return conn;
	}

	/**
	 * Opens a new JDBC connection in place of the one the pooled connection had.
	 */
	public void newConnection(Object pooled) throws PalioException {
		SQLConnection conn = (SQLConnection)pooled;
		try {
			if (conn.connection != null) {
				conn.connection.close();
			}
		} catch (SQLException ignore) {
			// ignore
		}
		try {
			Properties info = new Properties();
			if (properties.getProperty("user") != null) {
				info.setProperty("user", properties.getProperty("user"));
			}
			if (properties.getProperty("password") != null) {
				info.setProperty("password", properties.getProperty("password"));
			}
			if (driver == null) {
				driver = DriverManager.getDriver(url);
			}
			conn.connection = driver.connect(url, info);
			if (conn.connection == null) {
				throw new SQLException("Driver does not accept URL " + url);
			}
		} catch (SQLException ex) {
			logError("Unable to connect", ex);
			throw getLogConfiguration().createException(ex);
		}
	}

	void release(SQLConnection conn) {
		if (bound.get() == conn) {
			bound.remove();
		}
		idle.push(conn);
	}

	private SQLConnection take() throws PalioException {
		return (SQLConnection)getConnection();
	}

	public void close() {
		SQLConnection conn;
		while ((conn = idle.poll()) != null) {
			try {
				conn.connection.close();
			} catch (Exception ignore) {
				// ignore
			}
		}
	}

	/**
	 * Drops the idle connections; the next use connects anew.
	 */
	public void refresh() throws PalioException {
		close();
	}

	public void transactionStart() throws PalioException {
		SQLConnection conn = take();
		try {
			conn.connection.setAutoCommit(false);
			conn.transaction = true;
		} catch (SQLException ex) {
			conn.reset();
			throw getLogConfiguration().createException(ex);
		}
	}

	public void commit() throws PalioException {
		SQLConnection conn = bound.get();
		if (conn != null && conn.transaction) {
			try {
				conn.connection.commit();
			} catch (SQLException ex) {
				throw getLogConfiguration().createException(ex);
			}
		}
	}

	public void rollback() throws PalioException {
		SQLConnection conn = bound.get();
		if (conn != null && conn.transaction) {
			try {
				conn.connection.rollback();
			} catch (SQLException ex) {
				throw getLogConfiguration().createException(ex);
			}
		}
	}

	/**
	 * Ends the transaction of this thread; what was not committed is rolled back.
	 */
	public void transactionStop() throws PalioException {
		SQLConnection conn = bound.get();
		if (conn != null && conn.transaction) {
			conn.transaction = false;
			try {
				conn.connection.rollback();
				conn.connection.setAutoCommit(true);
			} catch (SQLException ex) {
				throw getLogConfiguration().createException(ex);
			} finally {
				conn.reset();
			}
		}
	}

	public int fastRead(SQLConnectable.QueryReader reader, String selectQuery, Object... params) throws PalioException {
		long time = System.currentTimeMillis();
		SQLConnection conn = take();
		try {
			PreparedStatement st = conn.connection.prepareStatement(selectQuery);
			try {
				setParams(st, params);
				ResultSet rs = st.executeQuery();
				int columns = rs.getMetaData().getColumnCount();
				int count = 0;
				while (rs.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; ++i) {
						row[i] = convert(rs.getObject(i + 1), null);
					}
					reader.read(row);
					++count;
				}
				if (getLogConfiguration().isTraceRead()) {
					log(selectQuery, params, 0, 0, count, System.currentTimeMillis() - time, "read");
				}
				return count;
			} finally {
				st.close();
			}
		} catch (SQLException ex) {
			logError(selectQuery, ex);
			throw getLogConfiguration().createException(ex);
		} finally {
			conn.reset();
		}
	}

	public LinkedList read(String selectQuery) throws PalioException {
		return read(selectQuery, null);
	}

	public LinkedList read(String selectQuery, Object[] params) throws PalioException {
		final LinkedList<Object[]> rows = new LinkedList<Object[]>();
		fastRead(new SQLConnectable.QueryReader() {
			public void read(Object[] row) {
				rows.add(row);
			}
		}, selectQuery, params);
		return rows;
	}

	/**
	 * The first row, or null; each value is turned into the type named at its index ("Long",
	 * "Date", "String"), or left as read where the name is null.
	 */
	public Object[] readLine(String selectQuery, Object[] params, Object[] inTypeParams) throws PalioException {
		LinkedList<Object[]> rows = read(selectQuery, params);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.getFirst();
		try {
			for (int i = 0; inTypeParams != null && i < row.length && i < inTypeParams.length; ++i) {
				row[i] = convert(row[i], (String)inTypeParams[i]);
			}
		} catch (SQLException ex) {
			throw getLogConfiguration().createException(ex);
		}
		return row;
	}

	public Object[] readLine(String selectQuery, Object[] params) throws PalioException {
		return readLine(selectQuery, params, null);
	}

	public Integer write(String writeQuery, Object[] params) throws PalioException {
		long time = System.currentTimeMillis();
		SQLConnection conn = take();
		try {
			PreparedStatement st = conn.connection.prepareStatement(writeQuery);
			try {
				setParams(st, params);
				int count = st.executeUpdate();
				if (getLogConfiguration().isTraceWrite()) {
					log(writeQuery, params, 0, 0, count, System.currentTimeMillis() - time, "write");
				}
				return count;
			} finally {
				st.close();
			}
		} catch (SQLException ex) {
			logError(writeQuery, ex);
			throw getLogConfiguration().createException(ex);
		} finally {
			conn.reset();
		}
	}

	/**
	 * Calls a stored procedure, e.g. "APPEND(?,?)", with in parameters only.
	 */
	public Object[] executeProcedure(String procedureName, Object[] params, Object[] resultTypes) throws PalioException {
		long time = System.currentTimeMillis();
		SQLConnection conn = take();
		try {
			CallableStatement st = conn.connection.prepareCall("{call " + procedureName + "}");
			try {
				setParams(st, params);
				st.execute();
				if (getLogConfiguration().isTraceExecute()) {
					log(procedureName, params, 0, 0, -1, System.currentTimeMillis() - time, "execute");
				}
				return new Object[0];
			} finally {
				st.close();
			}
		} catch (SQLException ex) {
			logError(procedureName, ex);
			throw getLogConfiguration().createException(ex);
		} finally {
			conn.reset();
		}
	}

	public Long getSequence(String sequenceName) throws PalioException {
		Object[] row = readLine(getSequenceQuery(sequenceName), getSequenceParams(sequenceName), new Object[] { "Long" });
		return (Long)row[0];
	}

	/**
	 * The query giving the next value of a sequence, PostgreSQL's by default.
	 */
	protected String getSequenceQuery(String sequenceName) {
		return "select nextval(?)";
	}

	protected Object[] getSequenceParams(String sequenceName) {
		return new Object[] { sequenceName };
	}

	/**
	 * The DDL generator of this connector's database, or null when there is none.
	 */
	protected AbstractSQLGenerator getSQLGenerator() {
		return null;
	}

	/**
	 * Creates the tables and sequences of the module's schema that the database lacks (see
	 * AutomaticScriptFactory.createOrUpdate). A failure is logged. The property utf8DB ("true" by
	 * default) tells the factory whether the database is in UTF-8.
	 */
	public void createOrUpdateDatabaseForModule(boolean needModuleInstall, String moduleName, String moduleVersion,
			AutomaticScriptFactory asf) {
		AbstractSQLGenerator generator = getSQLGenerator();
		if (generator == null) {
			logError("No SQL generator for " + url + ": tables of module " + moduleName + " not checked");
			return;
		}
		try {
			int count = asf.createOrUpdate(this, generator, !"false".equals(properties.getProperty("utf8DB")), needModuleInstall, moduleVersion);
			log("Tables of module " + moduleName + " " + moduleVersion + " checked, " + count + " statements run");
		} catch (Exception ex) {
			logError("Tables of module " + moduleName + " " + moduleVersion + " not created", ex);
		}
	}

	private static void setParams(PreparedStatement st, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; ++i) {
			Object value = params[i];
			if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
				value = new Timestamp(((Date)value).getTime());
			}
			st.setObject(i + 1, value);
		}
	}

	/**
	 * Whole numbers become Long, LOBs become String or byte[]; a type name asks for Long, Date or
	 * String.
	 */
	static Object convert(Object value, String typeName) throws SQLException {
		if (value instanceof Clob) {
			Clob clob = (Clob)value;
			value = clob.getSubString(1, (int)clob.length());
		} else if (value instanceof Blob) {
			Blob blob = (Blob)value;
			value = blob.getBytes(1, (int)blob.length());
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger
				|| value instanceof BigDecimal && ((BigDecimal)value).scale() <= 0) {
			value = ((Number)value).longValue();
		}
		if (value == null || typeName == null) {
			return value;
		}
		if ("Long".equals(typeName) && value instanceof Number) {
			return ((Number)value).longValue();
		}
		if ("String".equals(typeName)) {
			return value.toString();
		}
		return value;
	}
}
