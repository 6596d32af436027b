package de.soltevo.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates threads like {@link Executors#defaultThreadFactory()}, but running at the priority given
 * to the constructor (e.g. {@link Thread#MIN_PRIORITY} for downloads).
 */
public class PriorityAwareThreadFactory implements ThreadFactory {
	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	private final int priority;

	/**
	 * @param priority The priority of every thread created, between {@link Thread#MIN_PRIORITY}
	 *            and {@link Thread#MAX_PRIORITY}.
	 */
	public PriorityAwareThreadFactory(int priority) {
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		final Thread thread = defaultFactory.newThread(runnable);
		thread.setPriority(priority);
		return thread;
	}
}
