package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class represents a generic API call
 */
public abstract class AbstractGenericAPICall<ResponseObject> extends AsyncTaskThreadPool<Void, Void, String> {
    private static final String LOG_TAG = AbstractGenericAPICall.class.getSimpleName();
	/**
	 * url of the API method
	 */
	private String mUrlString;

	/**
	 * how the parameters should be formatted? Defaults to x-www-form-urlencoded
	 */
	private PutParamDataType mPutParamDataType  = PutParamDataType.XWwwFormUrlencoded;

	/**
	 * POST params
	 */
	private final HashMap<String, String> mPutParameters;
	
	/**
	 * listener to communicate with other components
	 */
	private GenericApiCallListener<ResponseObject> mGenericListener;
	
    /**
     * which type of request will we do? GET, POST, etc.
     */
    private String mRequestMethod = "GET";
    
	/**
	 * context which is used for sending requests
	 */
	private final Context mContext;
	
	protected Context getContext() { return mContext; }
	
    /**
     * The status code of the call if available.
     */
    protected int mStatusCode;
    
    /**
     * There is no status code available at the moment.
     */
    public static final int NO_STATUS_CODE = -1;

    /**
     * Listener interface for this generic API call
     *
     * @param <ResponseObject>
     */
	public interface GenericApiCallListener<ResponseObject> {

		/**
		 * The call was successfully executed, a valid answer was received.
		 *
		 * @param url url of the call
		 * @param response server response
		 * @param responseCode http response code
		 */
		void onCallFinished(String url, ResponseObject response, int responseCode);
		
		/**
		 * The call was aborted. Probably there was an error during execution or the call was canceled due to other reasons.
		 * 
		 * @param urlString url that was called
		 * @param timeout call was aborted due to timeout issues.
         * @param responseCode response code of the server for this request. If not applicable - {@link #NO_STATUS_CODE}
         * @param message message from the server, if the call was not successful (response code >= 400)
		 */
		void onCallAborted(String urlString, boolean timeout, int responseCode, String message);

        /**
         * The call was prepared, but for some reason (time issues, for example) it needs to be sent again. This listener informs about that.
         *
         * @param urlString url that was called
         */
        void onCallNeedsToBeSentAgain(String urlString);
	}
	
	/** data type that is used for PUT parameters while sending API requests */
	public enum PutParamDataType {
		/** classical parameters of the form key1=value1&key2=value2...keyN=valueN */
		XWwwFormUrlencoded,
		/** parameters are given in JSON format */
		JSON,
        /** parameters are given in POST format */
        POST
	};

    /**
     * Constructor
     *
     * @param context context that can be used to send API requests
     */
	public AbstractGenericAPICall(Context context) {
		mContext = context;
		// A single map is created per call and filled by subclasses through getPutParameters
		// before execution.
		mPutParameters = new HashMap<String, String>();
	}
	
	public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String urlString) {
        this.mUrlString = urlString;
    }

    /**
     * Determine how the PUT parameters will be formatted, it can be formatted as {@link PutParamDataType#XWwwFormUrlencoded}, {@link PutParamDataType#JSON} or {@link PutParamDataType#POST}
     *
     * @param type type of parameters which will be used. {@link PutParamDataType#XWwwFormUrlencoded} by default.
     */
    public void setPutParamDataType(PutParamDataType type) {
        // Only decides which parameter helper doInBackground runs; it has effect only if set
        // before execution.
        mPutParamDataType = type;
    }

    /**
     * set the HTTP request method that should be used
     *
     * @param requestMethod GET, POST, DELETE, etc.
     */
    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    protected HashMap<String, String> getPutParameters() {
        return mPutParameters;
    }
	
	public void setListener(GenericApiCallListener<ResponseObject> listener) {
		mGenericListener = listener;
	}
	
	public GenericApiCallListener<ResponseObject> getGenericListener() {
		return mGenericListener;
	}

    /**
     * realize the actual call to the server
     *
     * @param params ignored
     * @return String with server response
     */
	@Override
	protected String doInBackground(Void... params) {
        Log.i(LOG_TAG, "starting api call for: " + mUrlString);
        URL url;
		HttpsURLConnection urlConnection = null;
		BufferedReader br = null;
		InputStream is = null;
    	InputStreamReader isr = null;
    	PrintWriter out = null;
    	StringBuffer answer;
    	String line = null;
    	String response = "";
    	
    	if(shouldDownloadData()) {
	    	try {
                url = new URL(mUrlString);
	    		// The cast requires an https URL; any other scheme throws ClassCastException,
	    		// which the IOException handler does not catch.
	    		urlConnection = (HttpsURLConnection) url.openConnection();
                // HttpURLConnection follows redirects only within the same protocol.
                urlConnection.setInstanceFollowRedirects(true);

	    		// The request method must be set before getResponseCode connects. With a non-empty
	    		// parameter map, each helper forces PUT or POST and ignores mRequestMethod; with
	    		// an empty map, it uses mRequestMethod.
	    		switch(mPutParamDataType) 
	    		{
	    		case JSON:
	    			addJsonPutParams(urlConnection);
	    			break;
	    		case XWwwFormUrlencoded:
	    			addPutParams(urlConnection);
	    			break;
                case POST:
                    addPostParams(urlConnection);
                    break;
	    		}

                // disconnect and stop, if the current task was canceled by someone
                if(isCancelled())
                {
                    Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                    urlConnection.disconnect();
                    return null;
                }
                else {
                    // This call sends the request if it has not been sent yet and blocks until the
                    // status line arrives.
                    mStatusCode = urlConnection.getResponseCode();
                    Log.i(LOG_TAG, "api call response code received for: " + mUrlString + "; response code: " + mStatusCode);

                    // Codes below 400 are read from the input stream. Otherwise the error stream
                    // is read, which can be null when there is no body; the empty stream then lets
                    // the reader run and yields "".
                    if(mStatusCode < 400) {
                        is = urlConnection.getInputStream();
                    }
                    else {
                        is = urlConnection.getErrorStream();
                        if (is == null) {
                            is = new ByteArrayInputStream(new byte[0]);
                        }
                    }

                    answer = new StringBuffer();

                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);

                    // readLine drops line terminators, so lines are joined without separators: a
                    // body "a\nb" becomes "ab".
                    while ((line = br.readLine()) != null) {
                        // Cancellation is checked once per line, so a long body stops early and
                        // null is returned instead of a partial response.
                        if (isCancelled()) {
                            Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                            is.close();
                            isr.close();
                            br.close();
                            return null;
                        } else {
                            answer.append(line);
                        }
                    }

                    response = answer.toString();
                    Log.i(LOG_TAG, "api call response received for: " + mUrlString + "; response: " + response);

                    // stop, if the current task was canceled by someone
                    if (isCancelled()) {
                        Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                        is.close();
                        isr.close();
                        br.close();
                        return null;
                    }
                }
	    	} catch (IOException e) {
				e.printStackTrace();
                Log.i(LOG_TAG, "api call failed for:" + mUrlString + "; error: " + e.getLocalizedMessage());
	    	}
	        finally {
				// The finally block runs on every return inside the try, including the
				// cancellation returns above.
				if(urlConnection != null)
					urlConnection.disconnect();

				try {
				    if(is != null) {
				        is.close();
					}
				}
				catch (IOException e) {
				    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
				}
				
				try {
					if(isr != null) {
					    isr.close();
					}
				}
				catch (IOException e) {
				    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
				}
				
				try {
					if(br != null) {
					    br.close();
					}
				}
				catch (IOException e) {
				    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
			
				}
				
				if(out != null)
				{
					out.flush();
					out.close();
				}
			}
    	}
        else {
            Log.i(LOG_TAG, "api call denied by subclass for: " + mUrlString);
            return "";
        }

        Log.i(LOG_TAG, "api call finished for :" + mUrlString);

		return response;
	}
	
	/**
	 * send the API call result to the main thread
	 * 
	 * @param response string given back by the server
	 */
	@Override
	protected void onPostExecute(String response) {
		// A status code that was never read reaches the subclass as 0, not NO_STATUS_CODE.
		onResponseReceived(response, mStatusCode);

		super.onPostExecute(response);
	}

    @Override
    protected void onCancelled() {
        if(mGenericListener != null) {
            // Every cancellation is reported as a timeout with NO_STATUS_CODE. Nothing is reported
            // when no listener is set.
            mGenericListener.onCallAborted(mUrlString, true, NO_STATUS_CODE, null);
        }

        super.onCancelled();
    }

    /**
	 * if PUT params are given they will be sent x-www-form-urlencoded -> add them via this method
	 * 
	 * @param urlConnection current connection
	 */
	private void addPutParams(HttpsURLConnection urlConnection) {
		OutputStream os = null;
		try {
			if(mPutParameters.size() > 0) 
			{
                Log.i(LOG_TAG, "put params:");
				int putParamsCount = mPutParameters.size();
				int paramsProcessed = 0;
				
				StringBuffer putParams = new StringBuffer();
				// Keys and values are written as given, without URL encoding. HashMap order is
				// unspecified, so parameter order in the body can vary.
				for(Map.Entry<String, String> entry : mPutParameters.entrySet()) {
					paramsProcessed++;
					
					putParams.append(String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue()));
					// Puts "&" only between entries: {a=1, b=2} gives "a=1&b=2", with no trailing
					// separator.
					if(paramsProcessed < putParamsCount)
						putParams.append("&");

                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
				}
				
				// Any parameters make this a PUT, overriding setRequestMethod.
				urlConnection.setRequestMethod("PUT");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// getOutputStream connects, so method, doOutput and headers must be set before it.
				os = urlConnection.getOutputStream();
				os.write(putParams.toString().getBytes("UTF-8"));
			}
			else {
				urlConnection.setRequestMethod(mRequestMethod);				
			}
		} catch (final ProtocolException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * if POST params are given and will be sent as such or via POST -> add them via this method
     *
     * @param urlConnection current connection
     */
    private void addPostParams(HttpsURLConnection urlConnection) {
        OutputStream os = null;
        try {
            if(mPutParameters.size() > 0)
            {
                Log.i(LOG_TAG, "post params:");
                int putParamsCount = mPutParameters.size();
                int paramsProcessed = 0;

                StringBuffer putParams = new StringBuffer();
                for(Map.Entry<String, String> entry : mPutParameters.entrySet()) {
                    paramsProcessed++;

                    putParams.append(String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue()));
                    if(paramsProcessed < putParamsCount)
                        putParams.append("&");

                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
                }

                // Any parameters make this a POST, overriding setRequestMethod.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = urlConnection.getOutputStream();
                os.write(putParams.toString().getBytes("UTF-8"));
            }
            else {
                urlConnection.setRequestMethod(mRequestMethod);
            }
        } catch (final ProtocolException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * if PUT params are given and will be sent via JSON -> add them via this method
	 * 
	 * @param urlConnection current connection
	 */
	private void addJsonPutParams(HttpsURLConnection urlConnection) {
		OutputStream os = null;
		try {
			if(mPutParameters.size() > 0) 
			{
                Log.i(LOG_TAG, "put params:");
				urlConnection.setRequestMethod("PUT");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				os = urlConnection.getOutputStream();
				// The body is the single value stored under the key "JSON", the enum constant's
				// name; all other map entries are not sent.
				os.write(mPutParameters.get(mPutParamDataType.toString()).getBytes("UTF-8"));
			}
			else {
				urlConnection.setRequestMethod(mRequestMethod);				
			}
		} catch (final ProtocolException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * called right before the call will be executed<br>
	 * - override if you want to check some stuff before call is executed
	 * 
	 * @return {@code true} if the call should be downloaded
	 */
	protected abstract boolean shouldDownloadData();
	
	/**
	 * Method is called when we receive a response from the server.<br>
	 * - override if you want to do some stuff in case of a response from the server
	 * 
	 * @param response the response, empty if the call failed
	 * @param responseCode code of the response
	 */
	protected abstract void onResponseReceived(String response, int responseCode);
	
}
