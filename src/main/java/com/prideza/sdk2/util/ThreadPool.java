/*
 * Lazily creates one shared executor and one main-thread Handler, each built at most once under
 * the class lock through double-checked locking. Callers need no setup call, because the first
 * submit or onMainScheduler creates what it uses. The submit methods return null for a null task.
 */
package com.prideza.sdk2.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private static volatile ExecutorService pool;
    private static Handler handler;

    /**
     * Binds the Handler to the main Looper, so anything posted to it runs on the main thread.
     */
    private static Handler getHandler() {
        if (handler == null) {
            synchronized (ThreadPool.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

    /**
     * With no core threads, no thread cap and a SynchronousQueue, each task goes straight to an
     * idle thread or a new one. Idle threads end after 60 seconds, so a burst of ten tasks can run
     * on ten threads.
     */
    private static ExecutorService getPool() {
        if (pool == null) {
            synchronized (ThreadPool.class) {
                if (pool == null) {
                    ThreadFactory threadFactory = new ThreadFactory() {

                        private final AtomicInteger threadNumber = new AtomicInteger(1);
                        private static final String NAME_PREFIX = "pool-";

                        private final ThreadGroup group;

                        {
                            group = new ThreadGroup("PrinterSdk");
                        }

                        @Override
                        public Thread newThread(Runnable r) {
                            // Names run pool-1, pool-2 and so on from the counter. Stack size 0
                            // means the platform default, and daemon status and priority are reset
                            // because a new thread inherits them from its creator.
                            Thread t = new Thread(group, r,
                                    NAME_PREFIX + threadNumber.getAndIncrement(),
                                    0);
                            if (t.isDaemon())
                                t.setDaemon(false);
                            if (t.getPriority() != Thread.NORM_PRIORITY)
                                t.setPriority(Thread.NORM_PRIORITY);
                            return t;
                        }
                    };
                    pool = new ThreadPoolExecutor(0,
                            Integer.MAX_VALUE,
                            60L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            threadFactory);
                }
            }
        }
        return pool;
    }

    public static void onMainScheduler(Runnable runnable) {
        // On the main thread the runnable runs before this method returns; on any other thread it
        // is posted and runs later.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            getHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    public static Future<?> submit(Runnable task) {
        if (task == null) return null;
        return getPool().submit(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        if (task == null) return null;
        return getPool().submit(task);
    }
}
