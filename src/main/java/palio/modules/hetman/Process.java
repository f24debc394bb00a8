package palio.modules.hetman;

/**
 * A process of the Hetman module: its name, and the prefix of the codes of its stored objects
 * (&lt;prefix&gt;.view, .error, .break).
 */
public class Process {
	private final String name;
	private final String prefix;

	public Process(String name, String prefix) {
		this.name = name;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public String getPrefix() {
		return prefix;
	}
}
