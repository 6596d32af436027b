/*
 * Callers submit work through four methods over two queues. The enqueRequest overloads share one
 * worker thread. enqueueDownloadRequest uses a second worker thread running at minimum priority,
 * so a long download does not hold up general tasks. Each queue keeps submission order.
 */
package org.gallalio.anymallog.services;

import de.soltevo.concurrent.PriorityAwareThreadFactory;
import de.soltevo.services.ServiceProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Service to provide single-threaded executors within the application:
 * one for general background tasks and one (low priority) for downloads.
 * Tasks of each executor are run one by one.
 */
public class BackgroundExecutor implements ServiceProvider.ServiceBase {

    private ExecutorService backgroundexecutor = null;
    private ExecutorService downloadExecutor = null;

    /**
     * C'tor.
     */
    public BackgroundExecutor() {
        backgroundexecutor = Executors.newSingleThreadExecutor();
        downloadExecutor = Executors.newSingleThreadExecutor(new PriorityAwareThreadFactory(Thread.MIN_PRIORITY));
    }

    @Override
    public void postInitialize() {
    }

    /**
     * The Future yields the callable's result, or its exception wrapped in an ExecutionException.
     */
    public <T> Future<T> enqueRequest(Callable<T> requestRunnable) {
        return backgroundexecutor.submit(requestRunnable);
    }

    public Future<?> enqueRequest(Runnable requestRunnable) {
        return backgroundexecutor.submit(requestRunnable);
    }

    public Future<?> enqueueDownloadRequest(Runnable requestRunnable) {
        return downloadExecutor.submit(requestRunnable);
    }

    public <T> Future<T> enqueueDownloadRequest(Callable<T> requestRunnable) {
        return downloadExecutor.submit(requestRunnable);
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts the running background task and drops queued ones, while shutdown
        // lets queued downloads finish but accepts no new ones.
        backgroundexecutor.shutdownNow();
        downloadExecutor.shutdown();
    }
}
