/*
 * Stand-in for the designer server framework's thread helper (outside code that cannot be had):
 * runs a task on a new named thread.
 */
package torn.omea.utils;

public class Threads {

	public static Thread startAsynchronous(String name, boolean daemon, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
}
