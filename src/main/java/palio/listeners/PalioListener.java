package palio.listeners;

import java.io.IOException;
import java.util.Properties;

import palio.Instance;

/**
 * A listener of an instance, made at the instance's start from its settings and closed at its
 * stop.
 */
public abstract class PalioListener {
	protected final String name;
	protected final Instance instance;
	protected final Properties properties;

	public PalioListener(String name, Instance instance, Properties properties) throws IOException {
		this.name = name;
		this.instance = instance;
		this.properties = properties;
	}

	public abstract void close();
}
