/*
 * Runs the subclass's work on a shared thread pool, and gives the work a cancel flag that it must
 * poll itself.
 */
package com.tortemex.selfdriving.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A unit of work that runs its doProcess() on a worker thread. The same instance may be scheduled
 * again; cancelModel() tells the running or finished work that its results are no longer wanted.
 */
public abstract class AbstractModel {

    /**
     * One pool for every model: idle threads are reused and new ones are made as needed, with no
     * upper bound.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * volatile, so a cancel from the UI thread is seen by the worker without locking.
     */
    private volatile boolean mCanceled = false;

    public abstract void doProcess();

    /** Queues doProcess() on a worker thread and returns at once. */
    public void scheduleAsyncTask() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doProcess();
            }
        });
    }

    public void cancelModel() {
        // Nothing is interrupted, and the flag is never reset, so a canceled instance stays
        // canceled if it is scheduled again.
        mCanceled = true;
    }

    protected boolean modelCanProcess() {
        return !mCanceled;
    }
}
