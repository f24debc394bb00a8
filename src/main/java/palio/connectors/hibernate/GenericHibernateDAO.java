package palio.connectors.hibernate;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Stores and reads the entities of one class in a Hibernate session.
 */
public class GenericHibernateDAO<T, ID extends Serializable> {
	private final Class<T> persistentClass;
	private Session session;

	@SuppressWarnings("unchecked")
	public GenericHibernateDAO() {
		this.persistentClass = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Saves a new entity or the changes of a known one, and gives it back.
	 */
	public T persist(T entity) {
		session.saveOrUpdate(entity);
		return entity;
	}

	/**
	 * The entity of the id, or null; with lock its row is locked for update.
	 */
	@SuppressWarnings("unchecked")
	public T getById(ID id, boolean lock) {
		return (T)(lock ? session.get(persistentClass, id, LockMode.UPGRADE) : session.get(persistentClass, id));
	}

	public boolean remove(T entity) {
		session.delete(entity);
		return true;
	}
}
