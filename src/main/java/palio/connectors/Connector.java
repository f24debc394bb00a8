/*
 * Base for named connectors to databases and other services, chosen by URL. getConnector either
 * builds an explicitly given class through its (String, Properties) constructor or tries the
 * built-in connector types in a fixed order, then runs init(name). The properties drive
 * configuration: "refresh" in minutes becomes a millisecond interval that init() registers for
 * periodic refresh, "scheduler" sets a flag, and the trace flags build a shared log configuration
 * that one thread at a time can override for itself. A connector is bound to an instance once, can
 * persist or remove its definition through another connector, and logs through helpers that prefix
 * its name.
 */
package palio.connectors;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;

public abstract class Connector {
    
    @Deprecated
    public static Connector getConnector(Class connectorClass, String name, String url, Properties properties, int refresh,
            boolean traceRead, boolean traceWrite, boolean traceExecute) throws PalioException {
        if (refresh != 0) {
            properties.setProperty("refresh", String.valueOf(refresh));
        }
        if (traceRead) {
            properties.setProperty("traceRead", String.valueOf(traceRead));
        }
        if (traceWrite) {
            properties.setProperty("traceWrite", String.valueOf(traceWrite));
        }
        if (traceExecute) {
            properties.setProperty("traceExecute", String.valueOf(traceExecute));
        }
        return getConnector(connectorClass, name, url, properties);
    }
    
    public static Connector getConnector(Class connectorClass, String name, String url, Properties properties) throws PalioException {
        final Connector connector;
        
        // An explicit class takes precedence over URL matching. It needs a public (String,
        // Properties) constructor, and any reflective failure is rethrown as a PalioException.
        if (connectorClass != null) {
            try {
                connector = (Connector)connectorClass
                            .getConstructor(String.class, Properties.class)
                            .newInstance(url, properties);
            } catch(NoSuchMethodException ex) {
                throw new PalioException(ex);
            } catch(InstantiationException ex) {
                throw new PalioException(ex);
            } catch(IllegalAccessException ex) {
                throw new PalioException(ex);
            } catch(InvocationTargetException ex) {
                throw new PalioException(ex);
            }
            
        } else if (PalioConnector.acceptsURL(url)) {
            connector = new PalioConnector(url, properties);
            
        } else if (RemoteConnector.acceptsURL(url)) {
            connector = new RemoteConnector(url, properties);
            
        } else if (OracleConnector.acceptsURL(url)) {
            connector = new OracleConnector(url, properties);
            
        } else if (HSQLDBConnector.acceptsURL(url)) {
            connector = new HSQLDBConnector(url, properties);
            
        } else if (PostgreSQLConnector.acceptsURL(url)) {
            connector = new PostgreSQLConnector(url, properties);
            
        } else if (MySQLConnector.acceptsURL(url)) {
            connector = new MySQLConnector(url, properties);
            
        } else if (TCPConnector.acceptsURL(url)) {
            connector = new TCPConnector(url, properties);
            
        } else if (LDAPConnector.acceptsURL(url)) {
            connector = new LDAPConnector(url, properties);
            
        } else if (FTPConnector.acceptsURL(url)) {
            connector = new FTPConnector(url, properties);
        } else if (DB2SQLConnector.acceptsURL(url)) {
            connector = new DB2SQLConnector(url, properties);
        } else if (JTDSConnector.acceptsURL(url)) {
            connector =  new JTDSConnector(url, properties);
        } else if (MSSQL2k5Connector.acceptsURL(url)) {
            connector =  new MSSQL2k5Connector(url, properties);
        } else if (MSSQL2kConnector.acceptsURL(url)) {
            connector = new MSSQL2kConnector(url, properties);
            
        } else if (SybaseConnector.acceptsURL(url)) {
            connector = new SybaseConnector(url, properties);
        } else if (UcanaccessConnector.acceptsURL(url)) {
            connector = new UcanaccessConnector(url, properties);
            
        } else if (ClusterConnector.acceptsURL(url)) {
            connector = new ClusterConnector(url, properties);
            
        } else if (LinkConnector.acceptsURL(url)) {
            connector = new LinkConnector(url, properties);
        } else {
            connector = null;
        }
        
        // init(name) runs after construction in both branches. connectorClass stays null for
        // built-in matches, and save then stores a null driver.
        if (connector != null) {
            connector.init(name);
            connector.connectorClass = connectorClass;
            return connector;
        }
        throw new PalioException("No Driver can service this URL: " + url);
    }
    
    protected ClusterConnector cluster = null;
    
    /**
     * A connector belongs to at most one cluster. Passing null always clears the link, but setting
     * a new cluster while one is set throws.
     */
    void setCluster(ClusterConnector connector) {
        if (cluster != null && connector != null) {
            throw new RuntimeException("Connector can be only in one cluster");
        }
        cluster = connector;
    }
    
    protected String name;
    protected Class  connectorClass;
    
    protected ConnectorLogConfiguration sharedConfiguration;
    /**
     * A per-thread override of the shared log configuration; when it is unset the shared one is
     * used.
     */
    private final ThreadLocal<ConnectorLogConfiguration> customConfigurations = new ThreadLocal<ConnectorLogConfiguration>();
    
    protected Instance    instance;
    
    protected String      url;
    protected Properties  properties;
    protected boolean     scheduler = false;
    
    /**
     * Refresh period in milliseconds; zero or less means init() registers no periodic refresh.
     */
    protected int refreshInterval = 0;
    
    /**
     * Completes configuration at once, unlike the two-argument constructor, which leaves name and
     * the log configuration unset until init(name).
     */
    protected Connector(String url, String name, Properties properties) {
        this.url = url;
        this.properties = properties != null ? properties : new Properties();
        init(name);
    }
    
    @Deprecated
    protected Connector(String url, Properties properties) {
        this.url = url;
        this.properties = properties != null ? properties : new Properties();
    }
    
    @Deprecated
    public void init(String name, int refresh, boolean traceRead, boolean traceWrite, boolean traceExecute) throws PalioException {
        if (refresh != 0) {
            properties.setProperty("refresh", String.valueOf(refresh));
        }
        if (traceRead) {
            properties.setProperty("traceRead", String.valueOf(traceRead));
        }
        if (traceWrite) {
            properties.setProperty("traceWrite", String.valueOf(traceWrite));
        }
        if (traceExecute) {
            properties.setProperty("traceExecute", String.valueOf(traceExecute));
        }
        init(name);
    }
    
    @Deprecated
    public void init(String name) {
        this.name = name;
        
        String refreshS = properties.getProperty("refresh");
        if (refreshS != null) {
            this.refreshInterval = 1000*60*Integer.parseInt(refreshS);
        }

        String traceRead    = properties.getProperty("traceRead");
        String traceWrite   = properties.getProperty("traceWrite");
        String traceExecute = properties.getProperty("traceExecute");
        
        String schedulerUse = properties.getProperty("scheduler");
        this.scheduler = schedulerUse != null ? Boolean.parseBoolean(schedulerUse) : false;
        
         // TODO poprawic aby eliminowac niepotrzebne sprawdzania w razie braku tych atrybutow
        sharedConfiguration = new ConnectorLogConfiguration("Connector " + name + " | ", "connector." + name, "connector." + name + ".error", 
                                             traceRead != null    ? Boolean.parseBoolean(traceRead)    : false,
                                             traceWrite != null   ? Boolean.parseBoolean(traceWrite)   : false,
                                             traceExecute != null ? Boolean.parseBoolean(traceExecute) : false);
    }

    public boolean scheduler() {
        return scheduler;
    }

    protected ConnectorLogConfiguration getLogConfiguration() {
        // A value set for the current thread wins over the shared configuration.
        ConnectorLogConfiguration customConfiguration = customConfigurations.get();
        return customConfiguration != null ? customConfiguration : sharedConfiguration;
    }
    
    /**
     * Metoda powinna byc wywolywana per watek.
     */
    public void setDedicatedLogConfiguration(ConnectorLogConfiguration customLogConfiguration) {
        // Affects only the calling thread; passing null makes that thread use the shared
        // configuration again.
        customConfigurations.set(customLogConfiguration);
    }
    
    public abstract void close();
    
    public void init() throws PalioException {
        // Registers the refresh method by name at refreshInterval, passing whatever instance is
        // set when this runs.
        if (refreshInterval > 0) {
            PalioServer.registerMethod(this, "refresh", instance, refreshInterval);
        }
    }
    
    public abstract void refresh() throws PalioException;
    
    public final void setInstance(Instance instance) throws PalioException {
        // The instance can be bound only once; a second call throws, even with the same instance.
        if (this.instance != null) {
            throw new PalioException(sharedConfiguration.getNameForLog() + " Method setInstance can be only once initialized");
        }
        this.instance = instance;
    }
    
    public final Instance getInstance() {
        return instance;
    }
    
    public final String getName() {
        return name;
    }
    
    public final String getUrl() {
        return url;
    }
    
    public Connector getConnector() {
        return this;
    }
    
    public PalioConnectable getAsPalioConnector() {
        // Throws ClassCastException for connectors that do not implement PalioConnectable.
        return (PalioConnectable)this;
    }
    
    public void delete(PalioConnectable pconn) throws PalioException {
        // Removes only the P_CONNECTORS row with this name; the statement does not touch
        // P_CONNECTORS_PROPS.
        Object[] params = new Object[] { name };
        pconn.write("delete from P_CONNECTORS where NAME = ?", params);
    }
    
    /**
     * Inserts the main row, with the explicit class name or null as driver, then one
     * P_CONNECTORS_PROPS row per property, including any refresh or trace values written by the
     * deprecated overloads.
     */
    public void save(PalioConnectable pconn) throws PalioException {
				String driver = null;
				if (connectorClass != null) {
						driver = connectorClass.getName();
				}
        Object[] params = new Object[] { name, url, driver };
        pconn.write("insert into P_CONNECTORS (NAME, URL, DRIVER) values(?, ?, ?)", params);
        
        for (Map.Entry<Object, Object> prop : properties.entrySet()) {
            params = new Object[] { name, prop.getKey(), prop.getValue() };
            pconn.write("insert into P_CONNECTORS_PROPS (P_CONN_NAME, NAME, VALUE) values(?, ?, ?)", params);
        }
    }
    
    protected final void log(String message) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.info(instance, configuration.getFileLog(), configuration.getNameForLog() + message, true);
    }
    
    protected final void logError(String message) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        // Each error goes both to the connector's own log and to the general log.
        Logger.error(instance, configuration.getFileLog(), configuration.getNameForLog() + message, null, true);
        Logger.error(instance, configuration.getNameForLog() + message);
    }
    
    protected final void logError(String message, Throwable ex) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.error(instance, configuration.getFileLog(), configuration.getNameForLog() + message, ex, true);
        Logger.error(instance, configuration.getNameForLog() + message, ex);
    }
    
    protected final void logDebug(String message) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.debug(instance, configuration.getFileLog(), configuration.getNameForLog() + message, null, true);
        Logger.debug(instance, configuration.getNameForLog() + message);
    }
    
    protected final void logWarning(String message) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        Logger.warn(instance, configuration.getFileLog(), configuration.getNameForLog() + message, null, true);
        Logger.warn(instance, configuration.getNameForLog() + message);
    }
    
    /**
     * Builds one line per statement. For query "select 1", params {5}, start 0, resultCount 1 and
     * time 12 it gives: Connector db | ["select 1"] | [5] |  Result count 1 | Thread 7 | Time 12).
     * The row range is added only when start > 0, and the result count only when resultCount > -1.
     */
    final void log(String query, Object[] params, long start, int count, int resultCount, long time, String option) {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        StringBuilder buf = new StringBuilder(query.length() + 1024).
                append(configuration.getNameForLog());
        
        if (option != null) {
            buf.append(option).append(" | ");
        }
        
        // query
        buf.append("[\"").append(query).append("\"] | ");
        
        // params
        if (params != null) {
            buf.append('[');
            
            int len = params.length;
            // The separator goes only between elements, so an empty array prints "[]".
            int lastIndex = len - 1;
            
            for (int i = 0; i < len; ++i) {
                if (params[i] instanceof Date) {
                    // Dates are printed with the shared timestamp format; other values use their
                    // string form, and null prints as "null".
                    buf.append(Utils.timeStampFormat1.format((Date)params[i]));
                } else {
                    buf.append(params[i]);
                }
                
                if (i != lastIndex) {
                    buf.append(" ; ");
                }
            }
            
            buf.append("] | ");
        }
        
        // start, count
        if (start > 0) {
            buf.append("Rows: from ").append(start).append(", count ").append(count).append(" | ");
        }
        
        // result count
        if (resultCount > -1) {
            buf.append(" Result count ").append(resultCount).append(" | ");
        }
            
        // thread
        buf.append("Thread ").append(Thread.currentThread().getId()).append(" | ");
        
        // time
        buf.append("Time ").append(time).append(")\n");
        
        Logger.info(instance, configuration.getFileLog(), buf.toString(), true);
    }
    
    public Object[] getInfo() {
        // Eight slots, of which only name and simple class name are filled here; the rest stay
        // null.
        Object[] info = new Object[8];
        
        info[0] = name;
        info[1] = getClass().getSimpleName();
        
        return info;
    }
    
    public String info() {
        // Always four HTML table cells: the two from info(builder), then two empty cells.
        StringBuilder builder = new StringBuilder(64);
        info(builder);
        
        builder.append("<td>&nbsp;</td>");
        builder.append("<td>&nbsp;</td>");
        
        return builder.toString();
    }
    
    protected void info(StringBuilder builder) {
        // Name and class name are each padded with non-breaking spaces inside their own cell.
        builder.append("<td>&nbsp;").append(name).append("&nbsp;</td>")
               .append("<td>&nbsp;").append(getClass().getSimpleName()).append("&nbsp;</td>");
    }
}
