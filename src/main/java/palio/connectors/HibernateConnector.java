/*
 * Deprecated SQL connector that adds Hibernate sessions on top of SQLPalioConnector. The
 * constructor copies plain credentials and the URL into Hibernate property keys and sets up a
 * per-instance Hibernate logger. init loads the JDBC driver, opens a connection and starts a
 * background thread that waits for the instance's Groovy engine, builds the SessionFactory and
 * only then registers this connector in the static per-instance map. Static lookups fail until
 * that registration happens. Sessions taken with getSession(EntityMode) hold a pooled connection
 * and an open transaction, and must be handed back through putSession.
 */
package palio.connectors;

import java.io.File;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.connection.DriverManagerConnectionProvider;

import palio.ClassMapping;
import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.groovy.GroovyEngine;

import torn.omea.utils.Threads;

@Deprecated
public class HibernateConnector extends SQLPalioConnector implements HibernateConnectable
{
	/**
	 * One Hibernate logger per Instance, filled by configureHibernateLogger; a plain HashMap with
	 * no locking.
	 */
	public static Map<Instance, Logger> loggers = new HashMap<Instance, Logger>();
	/**
	 * Value of the mappingMethod property that selects annotation-based mapping; any other value
	 * uses mapping resources.
	 */
	private static final String MAPPING_ANNOTATION = "annotation";
	/**
	 * Plain credential keys copied to the Hibernate keys below when those are absent.
	 */
	private static final String PROPERTY_USERNAME = "user";
	private static final String PROPERTY_PASSWORD = "password";
	private static final String PROPERTY_HIB_USERNAME = "hibernate.connection.username";
	private static final String PROPERTY_HIB_PASSWORD = "hibernate.connection.password";
	/**
	 * When this key is present the constructor leaves credentials to the config file and does not
	 * copy them.
	 */
	private static final String PROPERTY_CONFIG_FILE = "configFile";
	
	/**
	 * Written by the init background thread and read by request threads, hence a concurrent map;
	 * an instance appears here only after its SessionFactory is built.
	 */
	private static Map<Instance, HibernateConnector> hibernateInstances = new ConcurrentHashMap<Instance, HibernateConnector>();
	
	private Configuration cfg;
	private SessionFactory sessionFactory;
	/**
	 * Maps each session from getSession(EntityMode) to the connection it uses, so putSession can
	 * reset that connection.
	 */
	private HashMap<Session, SQLConnection> sessionPool;
	/**
	 * Session reused by getSession() while it stays open and connected.
	 */
	private Session currentSession = null;

	/**
	 * Takes the factory's current session for the calling thread's instance and replaces it with a
	 * fresh one from openSession when closed. Before the instance is registered the map lookup
	 * gives null, and the resulting NullPointerException reaches the caller wrapped in
	 * PalioException.
	 */
	public static Session getCurrentSession() throws PalioException
	{
		try
		{
			Instance instance = Instance.getCurrent().getInstance();
			if(instance == null)
			{
				return null;
			}
			
			Session session = hibernateInstances.get(instance).sessionFactory.getCurrentSession();
			if (!session.isOpen())
			{
				session = openSession();
			}
			
			return session;
		}
		catch(Exception ex)
		{
			throw new PalioException(ex);
		}
	}

	public HibernateConnector(String URL, Properties properties)
	{
		// Passes null as the third superclass argument, so the parent gets nothing for it.
		super(URL, properties, null);
		
		String loggerLevel = properties.getProperty("hibernateLoggerLevel");
		// The properties object passed in is modified in place. For example user=app with no
		// hibernate.connection.username gains hibernate.connection.username=app, but an explicit
		// Hibernate key is never overwritten.
		if(!properties.containsKey(PROPERTY_CONFIG_FILE))
		{
			if(properties.containsKey(PROPERTY_USERNAME) && !properties.containsKey(PROPERTY_HIB_USERNAME))
			{
				properties.put(PROPERTY_HIB_USERNAME, properties.get(PROPERTY_USERNAME));
			}
			if(properties.containsKey(PROPERTY_PASSWORD) && !properties.containsKey(PROPERTY_HIB_PASSWORD))
			{
				properties.put(PROPERTY_HIB_PASSWORD, properties.get(PROPERTY_PASSWORD));
			}
		}
		// Without hibernateLoggerLevel the logger level falls back to ERROR.
		if(loggerLevel != null)
		{
			configureHibernateLogger(loggerLevel);
		}
		else
		{
			configureHibernateLogger("ERROR");
		}
		// A non-empty URL always overrides any hibernate.connection.url already in the properties.
		if(URL != null && !URL.isEmpty())
		{
			properties.put("hibernate.connection.url", URL);
		}
	}

	@Override
	public void init() throws PalioException
	{
		// The parent init runs first; the driver class then comes from the driver property, and a
		// missing property or unloadable class reaches the catch below.
		super.init();
		try
		{
			sessionPool = new HashMap<Session, SQLConnection>();
			driver = (Driver)Class.forName(properties.getProperty("driver")).newInstance();
			// The thread polls every 500 ms with no limit until the instance has a Groovy engine.
			// Any Throwable from initHibernate ends the loop without an error being rethrown, and
			// the instance is then never registered in hibernateInstances.
			Threads.startAsynchronous("evvoTix - " + instance.getName() + " - Hibernate initializing", true,
			new Runnable()
			{
				public void run()
				{
					palio.Logger.info("HibernateConnector@config (start)");
					try
					{
						/*
						 * Wait until the Groovy engine of the instance is available.
						 */
						for(;;)
						{
							GroovyEngine engine = instance.getGroovyEngine();
							if(engine != null)
							{
								initHibernate();
								hibernateInstances.put(instance, HibernateConnector.this);
								break;
							}
							else
							{
								Thread.sleep(500);
							}
						}
					}
					catch(Throwable e)
					{
						
					}
					palio.Logger.info("HibernateConnector@config (end)");
				}
			});
			// Runs on the calling thread, so the JDBC connection opens while the SessionFactory
			// may still be building.
			newConnection(getConnection());
		}
		catch(Throwable e)
		{
			logError("Unable to initialize connector:" + name, e);
			throw PalioException.putException(e);
		}
	}
	
	public SessionFactory getSessionFactory()
	{
		return sessionFactory;
	}
	
	/**
	 * Always throws; sequences cannot be read through this connector.
	 */
	public Long getSequence(String seqName) throws PalioException
	{
		throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
	}

	/**
	 * Opens a new session on the current instance's factory; it throws NullPointerException if
	 * there is no current context or the instance is not yet registered.
	 */
	public static Session openSession()
	{
		Instance instance = Instance.getCurrent().getInstance();
		return hibernateInstances.get(instance).sessionFactory.openSession();
	}
	
	/**
	 * refreshConnection first replaces a closed JDBC connection. A new session is then opened on
	 * that connection when none is cached or the cached one is closed or disconnected; otherwise
	 * the cached session is returned unchanged.
	 */
	public Session getSession() throws PalioException
	{
		refreshConnection();
		if(currentSession == null)
		{
			SQLConnection conn = (SQLConnection) getConnection();
			currentSession = sessionFactory.openSession(conn.getConnection());
		}
		else
		{
			boolean connected = currentSession.isConnected();
			boolean open = currentSession.isOpen();
			if (!connected || !open)
			{
				SQLConnection conn = (SQLConnection) getConnection();
				currentSession = sessionFactory.openSession(conn.getConnection());
			}
		}
		
		return currentSession;
	}
	
	/**
	 * transactionStart comes before getConnection so the session is bound to the transaction's
	 * connection. If opening fails, the connection is reset and the transaction stopped before
	 * rethrowing, so a failed call leaves no transaction open.
	 */
	public Session getSession(EntityMode entityMode) throws PalioException
	{
		synchronized(sessionPool)
		{
			transactionStart();
			SQLConnection conn = (SQLConnection) getConnection();
			try
			{
				Session newSession = sessionFactory.openSession(conn.getConnection()).getSession(entityMode);
				sessionPool.put(newSession, conn);
				return newSession;
			}
			catch(RuntimeException e)
			{
				conn.reset();
				transactionStop();
				throw e;
			}
		}
	}
	
	/**
	 * The session must come from getSession(EntityMode); its pooled connection is looked up, then
	 * the session is closed, the connection reset and the transaction ended in that order.
	 */
	public void putSession(Session session) throws PalioException
	{
		synchronized(sessionPool)
		{
			SQLConnection conn = sessionPool.remove(session);
			session.close();
			conn.reset();
			transactionStop();
		}
	}
	
	public int getType()
	{
		// Type code reported for this connector kind.
		return 6;
	}

	/**
	 * Only a closed JDBC connection is replaced; an open one is left as is.
	 */
	protected void refreshConnection() throws PalioException
	{
		SQLConnection conn = (SQLConnection) getConnection();
		try
		{
			if(conn.getConnection().isClosed())
			{
				newConnection(getConnection());
			}
		}
		catch(SQLException e)
		{
			throw PalioException.putException(e);
		}
	}
	
	private void initHibernate() throws PalioException
	{
		// Locking on this keeps two builds from overlapping on cfg and sessionFactory.
		synchronized(this)
		{
			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			try
			{
				// The background thread has no request context, so one is created for this
				// instance when missing.
				if(Instance.getCurrent() == null)
				{
					Instance.setCurrent(new Current(instance));
				}
				// Hibernate resolves mapped classes through the context class loader, so the
				// Groovy loader is installed and restored in finally even when the build fails.
				Thread.currentThread().setContextClassLoader(instance.getGroovyEngine().getGroovyClassLoader());
				String mappingMethod = properties.getProperty("mappingMethod");
				if(MAPPING_ANNOTATION.equals(mappingMethod))
				{
					cfg = createAnnotationConfiguration();
				}
				else
				{
					cfg = createStandardConfiguration();
				}
				// The provider class is set after the plain properties so it replaces any provider
				// given there; a config file, applied afterwards, is read last.
				cfg.setProperties(properties);
				cfg.setProperty("hibernate.connection.provider_class", DriverManagerConnectionProvider.class.getName());
				String configFile = properties.getProperty("configFile");
				// A configFile path that does not exist is only logged at debug level and the
				// build goes ahead without it.
				if(configFile != null && configFile.length() > 0)
				{
					File file = new File(configFile);
					if (file.exists())
					{
						cfg = cfg.configure(file);
						palio.Logger.debug("HibernateConnector@Loading config file " + configFile);
					}
					else
					{
						palio.Logger.debug("HibernateConnector@Loading FILE DOES NOT EXIST: " + configFile);
					}
				}
				
				sessionFactory = cfg.buildSessionFactory();
				
				palio.Logger.debug("HibernateConnector@SessionFactory " + sessionFactory + " at instance " + instance);
			}
			catch(Throwable ex)
			{
				logError("Unable to initialize hibernate connection:" + name, ex);
				palio.Logger.debug("HibernateConnector@Unable to initialize hibernate connection:" + name, ex);
				throw PalioException.putException(ex);
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(currentClassLoader);
			}
		}
	}

	private Configuration createAnnotationConfiguration()
	{
		// mapClasses is split on semicolons and each name trimmed, so "a.B; C" yields "a.B" and
		// "C". Each name is tried with Class.forName first, then through ClassMapping; names that
		// resolve to neither are logged and skipped.
		AnnotationConfiguration cfg = new AnnotationConfiguration();
		String mapClasses = properties.getProperty("mapClasses");
		if(mapClasses != null && mapClasses.length() > 0)
		{
			String[] classNames = mapClasses.split(";");
			for(String className : classNames)
			{
				Class<?> clazz = null;
				String trimmedClassName = className.trim();
				try
				{
					clazz = Class.forName(trimmedClassName);
				}
				catch(ClassNotFoundException e)
				{
					
				}
				if(clazz == null)
				{
					clazz = ClassMapping.palioToJavaClass(trimmedClassName);
				}
				if(clazz != null)
				{
					cfg.addAnnotatedClass(clazz);
					palio.Logger.debug("HibernateConnector@configure " + clazz);
				}
				else
				{
					palio.Logger.debug("HibernateConnector@configure CLASS NOT FOUND" + className);
				}
			}
		}
		
		return cfg;
	}

	private Configuration createStandardConfiguration()
	{
		Configuration cfg = new Configuration();
		String mappingString = properties.getProperty("mappings");
		if(mappingString != null && mappingString.length() > 0)
		{
			// Resource names are split on semicolons and not trimmed, so spaces around a name stay
			// part of it.
			String[] mappings = mappingString.split(";");
			for(String mappingFile : mappings)
			{
				cfg.addResource(mappingFile);
				palio.Logger.debug("HibernateConnector@configure " + mappingFile);
			}
		}
		
		return cfg;
	}

	private void configureHibernateLogger(String level)
	{
		try
		{
			// Only the first call for an instance creates its logger, so a later level never
			// replaces the first one. A creation failure is only logged.
			Logger hibernateLogger = loggers.get(instance);
			if(hibernateLogger != null)
			{
				return;
			}
			hibernateLogger = palio.Logger.createLogger("org","hibernate", null, level, null, null, false);
			loggers.put(instance, hibernateLogger);
		}
		catch(Exception ex)
		{
			palio.Logger.debug("HibernateConnector@Logger Cannot create Hibernate logger ", ex);
		}
	}
}
