package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;

import palio.Instance;

/**
 * The Groovy engine of an instance: its class loader sees the server's classes and the classes
 * the instance defines in Groovy.
 */
public class GroovyEngine {
	private final GroovyClassLoader classLoader;

	public GroovyEngine(Instance instance) {
		classLoader = new GroovyClassLoader(Instance.class.getClassLoader());
	}

	public ClassLoader getGroovyClassLoader() {
		return classLoader;
	}
}
