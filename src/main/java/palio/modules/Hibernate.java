/*
 * Module, registered under "hibernate" when its class loads, that hands out the Hibernate session
 * bound to the current thread for a named connector of the instance.
 */
package palio.modules;

import java.util.Properties;

import org.hibernate.Session;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.core.Module;

/**
 * Hibernate sessions of the instance's Hibernate connectors.
 */
public class Hibernate extends Module {
	private static final String VERSION = "1.0";

	static {
		ModuleManager.registerModule("hibernate", Hibernate.class, 3);
	}

	public Hibernate(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * The session of the connector bound to this thread.
	 */
	public Session getCurrentSession(String connectorName) throws PalioException {
		Connector connector = instance.getConnector(connectorName);
		// A missing connector also fails this test, so unknown names and connectors that are not
		// Hibernate ones raise the same PalioException.
		if (!(connector instanceof HibernateConnector)) {
			throw new PalioException("No Hibernate connector " + connectorName);
		}
		return ((HibernateConnector)connector).currentSession();
	}
}
