/*
 * Adds one shared pool of two threads, with an unbounded queue, on which image tasks can be run so
 * that no more than two run at once.
 */
package com.tortemex.selfdriving.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The AsyncTask contract, with a two-thread executor for loading images.
 */
public abstract class JBAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
