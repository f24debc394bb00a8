/*
 * Runs registered no-argument methods on one daemon thread. registerMethod looks the method up by
 * name, stores target, method and instance together, and starts the thread on the first
 * registration. The run loop sleeps the delay once. Each round then gives each method a fresh
 * Current for its instance, invokes it, logs any failure and clears the context. Entries whose
 * instance has stopped are dropped, and the thread sleeps the interval before the next round.
 */
package palio;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One thread that calls each registered method every interval, in the context of the method's
 * instance, until that instance stops. The first round runs after the delay.
 */
public class GroupThread extends Thread {
	private final int interval;
	private final int delay;
	/**
	 * Copy-on-write, so run can iterate a snapshot while registerMethod adds entries and while
	 * stopped entries are removed inside the loop.
	 */
	private final List<Object[]> methods = new CopyOnWriteArrayList<Object[]>();

	public GroupThread(String name, int interval, int delay) {
		super("evvoTix - " + name);
		this.interval = interval;
		this.delay = delay;
		setDaemon(true);
	}

	public synchronized void registerMethod(Object target, String methodName, Instance instance) {
		try {
			Method method = target.getClass().getMethod(methodName);
			methods.add(new Object[] { target, method, instance });
		} catch (NoSuchMethodException ex) {
			throw new IllegalArgumentException(ex);
		}
		if (getState() == State.NEW) {
			start();
		}
	}

	public void run() {
		try {
			sleep(delay);
			while (true) {
				for (Object[] entry : methods) {
					Instance instance = (Instance)entry[2];
					if (instance.getState() == InstanceLifeCycleState.STOPPED) {
						methods.remove(entry);
						continue;
					}
					Instance.setCurrent(new Current(instance));
					try {
						((Method)entry[1]).invoke(entry[0]);
					} catch (Throwable ex) {
						Logger.error(instance, getName() + ": " + ((Method)entry[1]).getName(), ex);
					} finally {
						Instance.setCurrent(null);
					}
				}
				sleep(interval);
			}
		} catch (InterruptedException ex) {
			// stopped
		}
	}
}
