package palio.modules.core;

import java.util.Properties;

import palio.Instance;

/**
 * A module of an instance, made at the instance's start with the parameters its settings give.
 */
public abstract class Module {
	protected Instance instance;
	protected final Properties parameters;

	public Module(Instance instance, Properties parameters) {
		this.instance = instance;
		this.parameters = parameters != null ? parameters : new Properties();
	}

	public String getConfigParam(String name) {
		return parameters.getProperty(name);
	}

	public abstract String getVersion();

	/**
	 * Called when the instance stops.
	 */
	public void close() {
	}
}
