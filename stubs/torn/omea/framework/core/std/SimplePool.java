/*
 * Stand-in for the designer server framework (outside code that cannot be had): a named pool of
 * objects whose ids are keys.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;

public class SimplePool {
	private final String id;

	public SimplePool(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Id getObjectId(Object key) {
		return new Id(this, key);
	}

	public static class Id implements OmeaObjectId {
		private final SimplePool pool;
		private final Object key;

		public Id(SimplePool pool, Object key) {
			this.pool = pool;
			this.key = key;
		}

		public SimplePool getPool() {
			return pool;
		}

		public Object getKey() {
			return key;
		}
	}
}
