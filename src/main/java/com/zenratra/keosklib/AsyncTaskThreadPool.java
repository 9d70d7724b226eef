package com.zenratra.keosklib;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * 使用THREAD_POOL_EXECUTOR的AsyncTask
 *
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	/**
	 * 使用THREAD_POOL_EXECUTOR執行；HONEYCOMB之前的版本改用execute
	 * 
	 * @param params
	 */
	@SuppressLint("NewApi") 
    public AsyncTask<Params, Progress, Result> executeOnThreadPool(Params... params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        else
            return execute(params);
    }
}
