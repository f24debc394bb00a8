/*
 * Immutable holder of a session's id, key, user id and connector name. Session logs are filed by
 * connector, id and user id: session 42 of user 7 on connector palio writes
 * sessions/palio/s42_u7.log.
 */
package palio.pelements;

/**
 * A user's session: a row of P_SESSIONS.
 */
public class PSession {
	private final Long id;
	private final String key;
	private final Long userID;
	private final String connectorName;

	public PSession(Long id, String key, Long userID, String connectorName) {
		this.id = id;
		this.key = key;
		this.userID = userID;
		this.connectorName = connectorName;
	}

	public Long getID() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public Long getUserID() {
		return userID;
	}

	public String getConnectorName() {
		return connectorName;
	}
}
