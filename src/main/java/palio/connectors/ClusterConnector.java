/*
 * Groups connectors under one name: the URL lists member names, init looks each up through the
 * instance and links it back, and connection requests go to the first member listed.
 */
package palio.connectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import palio.PalioException;

/**
 * A group of connectors that stand for one: "cluster:a,b" names its members. Calls go to the
 * first member that is there.
 */
public class ClusterConnector extends Connector {
	private final List<String> memberNames = new ArrayList<String>();
	private final List<Connector> members = new ArrayList<Connector>();

	protected static boolean acceptsURL(String url) {
		return url.startsWith("cluster:");
	}

	public ClusterConnector(String url, Properties properties) {
		super(url, properties);
		// Skips the 8-character "cluster:" prefix; "cluster:a, b" yields members "a" and "b".
		for (String member : url.substring(8).split(",")) {
			memberNames.add(member.trim());
		}
	}

	public void init() throws PalioException {
		super.init();
		for (String memberName : memberNames) {
			Connector member = instance.getConnector(memberName);
			if (member == null) {
				throw new PalioException("No connector " + memberName + " for cluster " + name);
			}
			member.setCluster(this);
			members.add(member);
		}
	}

	/**
	 * Always the first member; needs init to have run and close not since, else get(0) throws on
	 * the empty list.
	 */
	public Connector getConnector() {
		return members.get(0).getConnector();
	}

	public PalioConnectable getAsPalioConnector() {
		return (PalioConnectable)getConnector();
	}

	/**
	 * Unlinks and forgets the members without closing them.
	 */
	public void close() {
		for (Connector member : members) {
			member.setCluster(null);
		}
		members.clear();
	}

	public void refresh() throws PalioException {
		for (Connector member : members) {
			member.refresh();
		}
	}
}
