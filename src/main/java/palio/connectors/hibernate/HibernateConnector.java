package palio.connectors.hibernate;

import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.ThreadLocalSessionContext;

import palio.PalioException;

/**
 * A Hibernate connector made at run time, with its name. Its transactions are those of the
 * session its SessionFactory binds to the thread (hibernate.current_session_context_class=thread),
 * so the Sql module's transactions reach Hibernate's.
 */
public class HibernateConnector extends palio.connectors.HibernateConnector {

	/** how long a caller waits for the SessionFactory, which is built in the background */
	private static final long READY_TIMEOUT = 120000;

	public HibernateConnector(String url, String name, Properties properties) {
		super(url, properties);
		init(name);
	}

	/**
	 * The SessionFactory, once built; waits for it while it is being built.
	 */
	public SessionFactory getReadySessionFactory() throws PalioException {
		long end = System.currentTimeMillis() + READY_TIMEOUT;
		while (getSessionFactory() == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				break;
			}
		}
		if (getSessionFactory() == null) {
			throw new PalioException("Hibernate connector " + name + " is not initialized");
		}
		return getSessionFactory();
	}

	public void close() {
		super.close();
		if (getSessionFactory() != null) {
			getSessionFactory().close();
		}
	}

	public Session currentSession() throws PalioException {
		return getReadySessionFactory().getCurrentSession();
	}

	public void transactionStart() throws PalioException {
		currentSession().beginTransaction();
	}

	public void commit() throws PalioException {
		Session session = currentSession();
		if (session.getTransaction().isActive()) {
			session.getTransaction().commit();
		}
	}

	public void rollback() throws PalioException {
		Session session = currentSession();
		if (session.getTransaction().isActive()) {
			session.getTransaction().rollback();
		}
	}

	/**
	 * Ends the thread's session: what was not committed is rolled back (which also closes it).
	 */
	public void transactionStop() throws PalioException {
		Session session = ThreadLocalSessionContext.unbind(getReadySessionFactory());
		if (session != null && session.isOpen()) {
			try {
				if (session.getTransaction().isActive()) {
					session.getTransaction().rollback();
				}
			} finally {
				if (session.isOpen()) {
					session.close();
				}
			}
		}
	}
}
