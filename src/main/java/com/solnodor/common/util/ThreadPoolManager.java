/*
 * Holds one lazily created cached thread pool for the whole process; execute hands each runnable
 * to that pool.
 */
package com.solnodor.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理 (单例)
 */
public class ThreadPoolManager {
    private static volatile ThreadPoolManager instance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        // Double-checked locking: the volatile field publishes the built instance, and the recheck
        // under the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * 在线程池中执行任务
     */
    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
