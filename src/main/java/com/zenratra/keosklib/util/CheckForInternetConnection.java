package com.zenratra.keosklib.util;

import com.zenratra.keosklib.AsyncTaskThreadPool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks the internet connection against a remote server thru an async task
 * 
 */
public class CheckForInternetConnection extends AsyncTaskThreadPool<Void, Void, Boolean>
{
	/**
	 * A listener for a result of an internet connection
	 *
	 */
	public interface InternetConnectionListener
	{
		/**
		 * Called when the internet connection check is finished
		 * @param isConnected true if connected to the server
		 */
		public void onInternetConnectionCheckFinished(boolean isConnected);
	}
	
	private InternetConnectionListener mListener;
	
	public void setListener(final InternetConnectionListener listener)
	{
		mListener = listener;
	}

	private boolean checkInternetConnection()
	{
		URL myurl;
		URLConnection url_connection = null;
		try
		{
			// Only an HTTP 200 from this probe counts as connected.
			myurl = new URL("http://www.connectivity-check.example/ping.htm");
			url_connection = myurl.openConnection();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// The connect and read timeouts are 3 s each, so a dead network reports false after at
		// most about 6 s.
		url_connection.setConnectTimeout(3000);
		url_connection.setReadTimeout(3000);

		// Stays -1 when the request throws, which leads to the false branch.
		int responseCode = -1;
		final HttpURLConnection httpConnection = (HttpURLConnection) url_connection;

		try
		{
			responseCode = httpConnection.getResponseCode();
		} catch (final IOException e)
		{
			Log.e("CheckForInternetConnection", e.getLocalizedMessage());
		}

		if (responseCode == HttpURLConnection.HTTP_OK)
		{
			return true;
		} else
		{
			httpConnection.disconnect();
			return false;
		}
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		return checkInternetConnection();
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// The listener is optional; a result arriving before setListener() has been called is
		// dropped.
		if (mListener != null)
		{
			mListener.onInternetConnectionCheckFinished(result);
		}
	}
}
