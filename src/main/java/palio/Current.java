package palio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import palio.pelements.PSession;

/**
 * Execution context of one thread: its instance, client type, session, the running objects and
 * the params objects leave for their callers.
 */
public class Current {
	private final Instance instance;
	private final String clientType;
	private PSession session;
	private Long pageID;
	private String queryProtocol = "http";
	private String queryHost;
	private String allMap;
	private final LinkedList<ObjectExecutionContext> objects = new LinkedList<ObjectExecutionContext>();
	private final Map<String, Object> params = new HashMap<String, Object>();

	public Current(Instance instance) {
		this(instance, null);
	}

	public Current(Instance instance, String clientType) {
		this.instance = instance;
		this.clientType = clientType;
	}

	public Instance getInstance() {
		return instance;
	}

	public String getClientType() {
		return clientType;
	}

	public PSession getSession() {
		return session;
	}

	public void setSession(PSession session) {
		this.session = session;
	}

	public Long getPageID() {
		return pageID;
	}

	public String getQueryProtocol() {
		return queryProtocol;
	}

	public String getQueryHost() {
		return queryHost;
	}

	public void setQuery(String protocol, String host) {
		this.queryProtocol = protocol;
		this.queryHost = host;
	}

	/**
	 * From now on every connector name asked of the instance on this thread means the given
	 * connector (a scheduler task run on one user space).
	 */
	public void setAllMap(String connectorName) {
		this.allMap = connectorName;
	}

	public String getAllMap() {
		return allMap;
	}

	public ObjectExecutionContext getObjectExecutionContext() {
		return objects.peek();
	}

	public void pushObject(ObjectExecutionContext context) {
		objects.push(context);
	}

	public void popObject() {
		objects.pop();
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
