package palio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;

import palio.compiler.groovy.GroovyEngine;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PObject;
import palio.pelements.PSession;

/**
 * One application of the server: its connectors, modules and listeners, started from the
 * instance's part of the settings file (the keys after "&lt;name&gt;.").
 */
public class Instance {
	public static final String PALIO_CONNECTOR = "palio";

	private static final ThreadLocal<Current> current = new ThreadLocal<Current>();

	private final String name;
	private final Properties settings;
	private final Map<String, Connector> connectors = new ConcurrentHashMap<String, Connector>();
	private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
	private final List<PalioListener> listeners = new ArrayList<PalioListener>();
	private final Map<Long, PObject> objects = new ConcurrentHashMap<Long, PObject>();
	private final String sid;
	private volatile GroovyEngine groovyEngine;
	private volatile InstanceLifeCycleState state = InstanceLifeCycleState.STOPPED;

	public static Current getCurrent() {
		return current.get();
	}

	public static void setCurrent(Current c) {
		current.set(c);
	}

	public Instance(String name, Properties settings) {
		this.name = name;
		this.settings = settings;
		this.sid = settings.getProperty("sid", java.util.UUID.randomUUID().toString());
	}

	/**
	 * Starts the palio connector, the connectors stored in P_CONNECTORS, the modules and the
	 * listeners. A connector or module that fails is logged and the rest start.
	 */
	public void start() throws PalioException {
		state = InstanceLifeCycleState.STARTING;
		Current previous = getCurrent();
		setCurrent(new Current(this));
		try {
			Connector palio = Connector.getConnector(null, PALIO_CONNECTOR, settings.getProperty("palio.url"), subset("palio."));
			palio.setInstance(this);
			palio.init();
			connectors.put(PALIO_CONNECTOR, palio);
			loadConnectors();
			groovyEngine = new GroovyEngine(this);
			loadModules();
			loadListeners();
			state = InstanceLifeCycleState.RUNNING;
			Logger.info(this, "Instance " + name + " started");
		} finally {
			setCurrent(previous);
		}
	}

	private void loadConnectors() throws PalioException {
		PalioConnectable pconn = getPalioConnector();
		List<Connector> loaded = new ArrayList<Connector>();
		for (Object o : pconn.read("select NAME, URL, DRIVER from P_CONNECTORS")) {
			Object[] row = (Object[])o;
			String connectorName = (String)row[0];
			try {
				Properties props = new Properties();
				for (Object p : pconn.read("select NAME, VALUE from P_CONNECTORS_PROPS where P_CONN_NAME = ?", new Object[] { connectorName })) {
					Object[] prop = (Object[])p;
					props.setProperty((String)prop[0], prop[1] != null ? prop[1].toString() : "");
				}
				Class driver = row[2] != null ? Class.forName((String)row[2]) : null;
				Connector connector = Connector.getConnector(driver, connectorName, (String)row[1], props);
				connector.setInstance(this);
				connectors.put(connectorName, connector);
				loaded.add(connector);
			} catch (Exception ex) {
				Logger.error(this, "Connector " + connectorName + " not loaded", ex);
			}
		}
		for (Connector connector : loaded) {
			try {
				connector.init();
			} catch (Exception ex) {
				connectors.remove(connector.getName());
				Logger.error(this, "Connector " + connector.getName() + " not started", ex);
			}
		}
	}

	private void loadModules() {
		String classes = settings.getProperty("modules", "");
		for (String className : classes.split(",")) {
			className = className.trim();
			if (className.length() == 0) {
				continue;
			}
			try {
				Class moduleClass = Class.forName(className);
				String moduleName = ModuleManager.getModuleName(moduleClass);
				if (moduleName == null) {
					throw new PalioException("Class " + className + " is not a registered module");
				}
				synchronized (modules) {
					modules.put(moduleName, ModuleManager.createModule(moduleName, this, subset("module." + moduleName + ".")));
				}
			} catch (Throwable ex) {
				Logger.error(this, "Module " + className + " not started", ex);
			}
		}
	}

	private void loadListeners() {
		for (String listenerName : settings.getProperty("listeners", "").split(",")) {
			listenerName = listenerName.trim();
			if (listenerName.length() == 0) {
				continue;
			}
			try {
				Properties props = subset("listener." + listenerName + ".");
				listeners.add((PalioListener)Class.forName(props.getProperty("class"))
						.getConstructor(String.class, Instance.class, Properties.class)
						.newInstance(listenerName, this, props));
			} catch (Throwable ex) {
				Logger.error(this, "Listener " + listenerName + " not started", ex);
			}
		}
	}

	/**
	 * The settings under the prefix, without it.
	 */
	private Properties subset(String prefix) {
		Properties props = new Properties();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				props.setProperty(key.substring(prefix.length()), settings.getProperty(key));
			}
		}
		return props;
	}

	public void stop() {
		state = InstanceLifeCycleState.STOPPED;
		for (PalioListener listener : listeners) {
			listener.close();
		}
		listeners.clear();
		synchronized (modules) {
			for (Module module : modules.values()) {
				module.close();
			}
			modules.clear();
		}
		for (Iterator<Connector> it = connectors.values().iterator(); it.hasNext();) {
			it.next().close();
			it.remove();
		}
	}

	public String getName() {
		return name;
	}

	public InstanceLifeCycleState getState() {
		return state;
	}

	/**
	 * The connector of the name, or null. While the thread's context maps all to a connector (a
	 * scheduler task run on a user space), the palio connector is that one.
	 */
	public Connector getConnector(String connectorName) {
		Current c = current.get();
		if (c != null && c.getAllMap() != null && PALIO_CONNECTOR.equals(connectorName) && connectors.containsKey(c.getAllMap())) {
			connectorName = c.getAllMap();
		}
		return connectors.get(connectorName);
	}

	/**
	 * Adds a connector made at run time; with save its definition is also written to
	 * P_CONNECTORS, so that the next start loads it.
	 */
	public void addConnector(String connectorName, Connector connector, boolean save) throws PalioException {
		if (save) {
			connector.save(getPalioConnector());
		}
		connectors.put(connectorName, connector);
	}

	/**
	 * The connectors whose "scheduler" property is true, in a new map.
	 */
	public Map<String, Connector> getSchedulerConnectors() {
		Map<String, Connector> scheduler = new ConcurrentHashMap<String, Connector>();
		for (Map.Entry<String, Connector> entry : connectors.entrySet()) {
			if (entry.getValue().scheduler()) {
				scheduler.put(entry.getKey(), entry.getValue());
			}
		}
		return scheduler;
	}

	public Module getModule(String moduleName) throws PalioException {
		synchronized (modules) {
			Module module = modules.get(moduleName);
			if (module == null) {
				throw new PalioException("Module " + moduleName + " is not started in instance " + name);
			}
			return module;
		}
	}

	public PalioConnectable getPalioConnector() {
		return getPalioOrgConnector().getAsPalioConnector();
	}

	public Connector getPalioOrgConnector() {
		return getConnector(PALIO_CONNECTOR);
	}

	/**
	 * The stored object of the id, or null. It is compiled again only when its code changed.
	 */
	public PObject getObject(Long id) throws PalioException {
		return getObject(getPalioConnector().readLine("select ID, CODE, CODE_TEXT from P_OBJECTS where ID = ?", new Object[] { id }, null));
	}

	public PObject getObject(String code) throws PalioException {
		return getObject(getPalioConnector().readLine("select ID, CODE, CODE_TEXT from P_OBJECTS where CODE = ?", new Object[] { code }, null));
	}

	private PObject getObject(Object[] row) {
		if (row == null) {
			return null;
		}
		PObject object = objects.get(row[0]);
		if (object == null || !object.getCode().equals(row[1]) || !String.valueOf(row[2]).equals(String.valueOf(object.getText()))) {
			object = new PObject(this, (Long)row[0], (String)row[1], (String)row[2]);
			objects.put((Long)row[0], object);
		}
		return object;
	}

	/**
	 * The session of the id and key, or null when there is none or it expired.
	 */
	public PSession getSession(Long id, String key) {
		try {
			Object[] row = getPalioConnector().readLine("select ID, SESSION_KEY, USER_ID, CONNECTOR_NAME from P_SESSIONS"
					+ " where ID = ? and SESSION_KEY = ? and (EXPIRES is null or EXPIRES > ?)", new Object[] { id, key, new java.util.Date() }, null);
			return row == null ? null : new PSession((Long)row[0], (String)row[1], (Long)row[2], (String)row[3]);
		} catch (PalioException ex) {
			Logger.error(this, "Session " + id + " not read", ex);
			return null;
		}
	}

	public GroovyEngine getGroovyEngine() {
		return groovyEngine;
	}

	public boolean isStateMinimumAt(InstanceLifeCycleState minimum) {
		return state.compareTo(minimum) >= 0;
	}

	/**
	 * Whether the instance serves the host name: any, unless the setting "servers" lists them.
	 */
	public boolean isEnabled(String serverName) {
		String servers = settings.getProperty("servers");
		if (servers == null || servers.trim().length() == 0) {
			return true;
		}
		for (String server : servers.split(",")) {
			if (server.trim().equalsIgnoreCase(serverName)) {
				return true;
			}
		}
		return false;
	}

	/** the secret that signs this instance's URLs: setting "sid", else one made at the start */
	public String getSID() {
		return sid;
	}

	/** setting "secure": its URLs are https */
	public boolean runSecure() {
		return "true".equals(settings.getProperty("secure"));
	}

	/** setting "host": the host of its URLs, or null for the one asked for */
	public String runHost() {
		return settings.getProperty("host");
	}

	/** setting "urlContext": its URLs hold the context path (true by default) */
	public boolean includeUrlContext() {
		return !"false".equals(settings.getProperty("urlContext"));
	}

	/** setting "sessionUrl": its URLs carry the session id and key (true by default) */
	public boolean isSessionUrl() {
		return !"false".equals(settings.getProperty("sessionUrl"));
	}

	public String getInstanceType() {
		return settings.getProperty("type", "default");
	}

	/**
	 * The log4j logger of this instance already made under that name, or null.
	 */
	public org.apache.log4j.Logger getLogger(String loggerName) {
		return LogManager.exists(name + "." + loggerName);
	}

	public String toString() {
		return name;
	}
}
