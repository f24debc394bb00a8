package palio;

/**
 * States of an instance, in the order it passes them.
 */
public enum InstanceLifeCycleState {
	STOPPED, STARTING, RUNNING
}
