/*
 * Runs only the latest submitted task, after a delay, on one background thread. Each new task
 * replaces a pending one but keeps its remaining wait. A burst of calls within the delay therefore
 * leads to one run of the last task, due when the first would have been. A runner loop takes due
 * tasks from a DelayQueue until shutdown.
 */
package org.gallalio.anymallog.concurrent;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class SingleWaitExecutor {

	private static Logger log = Logger
			.getLogger(SingleWaitExecutor.class.getName());

	/**
	 * addRunnable clears this before each add, so a new task replaces whatever is still pending.
	 */
	private DelayQueue<DelayedRunnable> runnables;
	private ExecutorService executor;
	private volatile boolean shutdown;
	private long delayInMilliseconds;

	public SingleWaitExecutor() {
		runnables = new DelayQueue<DelayedRunnable>();
		executor = Executors.newSingleThreadExecutor();
		shutdown = false;
		delayInMilliseconds = 200;
		executor.submit(new DelayedRunner());
	}

	public SingleWaitExecutor(long delayInMillis) {
		this();
		// Set after this() has started the runner; getDelay reads the field on every call, so
		// queued items use the new value.
		delayInMilliseconds = delayInMillis;
	}

	public void addRunnable(Runnable toRun) {
		// peek returns the head even after its delay has run out, for example while the runner is
		// busy. With 200 ms and -50 ms left, the new item is due at once.
		DelayedRunnable currentRunnable = runnables.peek();
		runnables.clear();
		if (currentRunnable != null) {
			// With a 200 ms delay, replacing an item that has 150 ms left gives a new wait of
			// 150 ms.
			runnables.add(new DelayedRunnable(toRun, currentRunnable
					.getDelay(TimeUnit.MILLISECONDS)));
		} else {
			runnables.add(new DelayedRunnable(toRun));
		}
	}

	/**
	 * executor.shutdownNow interrupts the runner, so a blocked take() returns and the loop ends.
	 */
	public void shutdown() {
		log.fine("SingleWaitExecutor is shutting down... ");
		this.shutdown = true;
		executor.shutdownNow();
	}

	private class DelayedRunnable implements Delayed {

		private long creationTime = 0;
		private Runnable runnable = null;

		public DelayedRunnable(Runnable runnable) {
			this.runnable = runnable;
			creationTime = System.currentTimeMillis();
		}

		public DelayedRunnable(Runnable runnable, long offset) {
			this(runnable);
			creationTime = System.currentTimeMillis()
					- (delayInMilliseconds - offset);
		}

		/**
		 * A null argument sorts this item first; the millisecond difference is cast to int.
		 */
		@Override
		public int compareTo(Delayed delayedToCompare) {
			long result = -1;
			if (delayedToCompare != null) {
				result = this.getDelay(TimeUnit.MILLISECONDS)
						- delayedToCompare.getDelay(TimeUnit.MILLISECONDS);
			}
			return (int) result;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// The due time is creationTime plus the delay, so the offset constructor shifts it back
			// by delayInMilliseconds - offset.
			long delay = (creationTime + delayInMilliseconds)
					- System.currentTimeMillis();
			return unit.convert(delay, TimeUnit.MILLISECONDS);
		}
	}

	private class DelayedRunner implements Runnable {

		@Override
		public void run() {
			try {
				while (!shutdown) {
					// take blocks until the head is due; tasks run one after another on the single
					// thread, so a slow task delays the next.
					DelayedRunnable toRun = runnables.take();
					if (toRun.runnable != null) {
						toRun.runnable.run();
					}
				}
			} catch (InterruptedException iexc) {
				// An interrupt from shutdown ends the loop here.
				log.severe("Delayed runner interrupted: " + iexc);
			}
		}
	}

}
