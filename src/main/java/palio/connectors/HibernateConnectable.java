package palio.connectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import palio.PalioException;

/**
 * A connector that gives Hibernate sessions.
 */
public interface HibernateConnectable {

	SessionFactory getSessionFactory();

	Session getSession() throws PalioException;
}
