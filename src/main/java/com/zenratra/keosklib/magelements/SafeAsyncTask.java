package com.zenratra.keosklib.magelements;

import android.annotation.SuppressLint;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.util.concurrent.RejectedExecutionException;

/**
 * <p>
 * An AsyncTask extension which is safe to use for automatic / strict task execution. This means that
 * the task is guaranteed to be executed, without ever having a RejectedExecutionException. The task can utilize
 * the default computation thread pool or the main thread instead.
 * </p>
 *
 * <p>
 * In case that the thread pool rejects the task, this task will be executed on the main thread.
 * </p>
 *
 * <p>It has a stop() method which cancels the task.
 * </p>
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
@SuppressLint("NewApi")
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTaskThreadPool<Params,
                                                                                                Progress, Result> {

    private SafeAsyncTaskListener<Params, Progress, Result> mListener;

    protected abstract void onPostExecuteHook(Result result);

    protected abstract void onStopHook();

    public SafeAsyncTaskListener<Params, Progress, Result> getListener() {
        return mListener;
    }

    public void setListener(final SafeAsyncTaskListener<Params, Progress, Result> listener) {
        mListener = listener;
    }

    /**
     * Execution method of the task which uses the provided (static) Threadpool of the {@link AsyncTaskThreadPool}.
     * If the task gets rejected by the thread pool it gets executed on the
     * calling thread immediately.
     *
     * @param params  task parameters
     */
    public void safeExecute(Params... params) {
        try {
            executeOnThreadPool(params);
        } catch (RejectedExecutionException e) {
            // The fallback runs synchronously on the calling thread and blocks it until
            // doInBackground returns. The thread pool is not tried again.
            Log.i("SafeAsyncTask", "execute task on main thread: " + toString());
            // Mirrors the normal lifecycle: pre-execute, then either cancellation or the
            // background work followed by post-execute.
            onPreExecute();
            // A cancel that happens before or during onPreExecute skips the work entirely.
            if (isCancelled()) {
                onCancelled();
            } else {
                // Cancellation is not checked again after doInBackground, so onPostExecute runs
                // regardless.
                onPostExecute(doInBackground(params));
            }
        }
    }

    /**
     * Stop the thread.
     *
     * @return   false if the task could not be cancelled, true otherwise.
     */
    public boolean stop(boolean mayInterruptIfRunning) {
         return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void onPostExecute(Result result) {
        // The order is base class first, then the subclass hook, then the listener, so the
        // listener sees the hook's effects.
        super.onPostExecute(result);
        onPostExecuteHook(result);
        if (mListener != null) {
            mListener.onPostExecuteFinished(this);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        // The cancel path uses a different order: listener first, then onStopHook, then the base
        // class.
        if (mListener != null) {
            mListener.onCancelledFinished(this);
        }
        onStopHook();
        super.onCancelled(result);
    }

    /**
     * Listener to get notified if this task was finished or cancelled.
     *
     * @param <Params>
     * @param <Progress>
     * @param <Result>
     */
    public interface SafeAsyncTaskListener<Params, Progress, Result> {

        /**
         * Method which gets called by the SafeAsyncTask when the onPostExecute() was executed.
         *
         * @param task   safe asynchronous task
         */
        public void onPostExecuteFinished(final SafeAsyncTask<Params, Progress, Result> task);

        /**
         * Method which gets called by the SafeAsyncTask when the task was cancelled.
         *
         * @param task    safe asynchronous task
         */
        public void onCancelledFinished(final SafeAsyncTask<Params, Progress, Result> task);
    }
}
