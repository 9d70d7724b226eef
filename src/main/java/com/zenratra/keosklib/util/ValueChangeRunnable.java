package com.zenratra.keosklib.util;

import android.os.Handler;

import java.util.Date;

/**
 * A class similar to a runnable but executing a callback on a value change instead of starting a thread.
 * 
 * @param <T>
 *            The data type of the value to observer the change upon
 */
public class ValueChangeRunnable<T> implements Runnable
{
	/**
	 * Callback checking whether the observed values changed compared to the start values.
	 * 
	 * @param <T>
	 *            The type of the value to observer a change upon
	 */
	public interface ValueChangeCallback<T>
	{
		/**
		 * Will be called as long as the timeout of the runnable has not yet been exceeded. If it returns false, the runnable posts itself again and
		 * continues checking until the timeout has been exceeded (or it is stopped manually). If it returns true, the checking ends.
		 * 
		 * @param compareValues
		 *            The original values to compare to
		 * @return true if a change was detected, false to check again
		 */
		public boolean valuesChanged(T... compareValues);
	}

	/** The maximum time of the runnable before a result is expected to be reported back */
	private final long mTimeout = 3000;
	/** The datatype value set */
	private final T[] mStartValues;
	/** A message handler */
	private final Handler mHandler;
	/** The {@link ValueChangeCallback} callback to interact with upon change or last value */
	private volatile ValueChangeCallback<T> mCallback;
	/** The starting timestamp in milliseconds (positive) (0 if not initialized) */
	private long mTimestamp = 0;
	/** Flag to cancel the running */
	private volatile boolean mStop = false;

	/**
	 * Creates a new instance using the given {@link Handler}
	 * 
	 * @param handler
	 *            The message handler
	 * @param callback
	 *            The {@link ValueChangeCallback} to call upon a finished running
	 * @param startValues
	 *            The set of objects to compare to at t1 = t0
	 */
	public ValueChangeRunnable(final Handler handler, final ValueChangeCallback<T> callback, final T... startValues)
	{
		// The start values array is kept as given and passed unchanged to every callback call.
		mHandler = handler;
		mCallback = callback;
		mStartValues = startValues;
	}

	@Override
	public void run()
	{
		if (!mStop)
		{
			// The timeout counts from the first run, not from construction.
			if (mTimestamp == 0)
			{
				mTimestamp = new Date().getTime();
			} else
			{
				final long now = new Date().getTime();
				// Once 3000 ms have passed, the runnable stops reposting without telling the
				// callback. mTimestamp is never reset, so running the same instance again returns
				// immediately.
				if ((now - mTimestamp) >= mTimeout)
				{
					return;
				}
			}

			// Re-posted with no delay, so the callback is polled on the handler's thread on every
			// loop turn until it reports a change or the timeout ends. The null check covers
			// stop() being called after the mStop check.
			if (mCallback != null && !mCallback.valuesChanged(mStartValues))
			{
				mHandler.post(this);
			}
		}
	}

	/**
	 * Stops the runnable without calling the callback.
	 */
	public void stop()
	{
		// Irreversible. A run that is already posted exits without calling the callback.
		mCallback = null;
		mStop = true;
	}
}
