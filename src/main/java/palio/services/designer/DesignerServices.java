/*
 * Keeps one designer ServerContext per instance, made on first request. computeIfAbsent on the
 * concurrent map means callers racing on one instance share a single context.
 */
package palio.services.designer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;

import torn.omea.framework.server.ServerContext;

/**
 * The designer server context of each instance.
 */
public class DesignerServices {
	private static final Map<Instance, ServerContext> servers = new ConcurrentHashMap<Instance, ServerContext>();

	public static ServerContext getPalioDesignerServer(Instance instance) {
		return servers.computeIfAbsent(instance, i -> new ServerContext());
	}
}
