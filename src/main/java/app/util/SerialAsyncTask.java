/*
 * Extends AsyncTask with its own executors. executeOnPool runs a task on an unbounded thread pool.
 * SERIAL_EXECUTOR queues tasks so that one runs at a time, handing each to that same pool only
 * after the previous one finishes. Pool threads are numbered as they are created, and idle ones
 * stop after five seconds.
 */
package app.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask on Serial
 */
public abstract class SerialAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * to execute the task, it is a replacement of execute() method on AsyncTask.
     * Below API 11 it falls back to execute(), otherwise the task runs on this
     * class's THREAD_POOL_EXECUTOR.
     */
    public final AsyncTask<Params, Progress, Result> executeOnPool(Params... params) {
        // executeOnExecutor does not exist below API 11, so those versions use the default
        // execute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.execute(params);
        } else {
            return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        }
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 3 + 1;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // One counter is shared by all pool threads, giving names such as "MyAsyncTask #1" and
            // "MyAsyncTask #2".
            return new Thread(r, "MyAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(512);

    /**
     * An {@link java.util.concurrent.Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * With zero core threads, no upper limit and a SynchronousQueue, each task goes straight to an
     * idle thread or a new thread is started, so tasks never wait in a queue.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            5L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), THREAD_FACTORY);

    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable activeRunnable;

        /**
         * Synchronized together with execute so that the deque and activeRunnable always change as
         * a pair.
         */
        protected synchronized void scheduleNext() {
            Runnable r = tasks.poll();
            activeRunnable = r;
            if (r != null) {
                THREAD_POOL_EXECUTOR.execute(r);
            }
        }

        /**
         * Each command is wrapped so that its finally block starts the next queued task even if
         * the command throws. A null activeRunnable means nothing is running, so this call starts
         * the chain itself.
         */
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (activeRunnable == null) {
                scheduleNext();
            }
        }
    }
}
