/*
 * Sends one visit-tracking request to the statistics server and hands the parsed XML reply to a
 * listener. Each setter URL-encodes its value as UTF-8 when called, and a null value leaves that
 * parameter out. When the task runs, doInBackground makes an HTTPS POST whose form body comes from
 * getPostParameters, and parseXML stores the reply in mResponseData. onPostExecute then passes
 * mResponseData to the listener. Setters and the listener must be set before the task runs,
 * because the body is built while it runs.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The String result type is not used to carry data: doInBackground returns null and the reply
 * travels through mResponseData instead.
 */
public class VisitRequest extends AsyncTaskThreadPool<Void, Void, String> implements XmlModel {

    /**
     * Log tag, used only for the warning written when closing streams fails.
     */
    private final String mTAG = VisitRequest.class.getSimpleName();

    /**
     * Endpoint is fixed when the instance is created, from the statistics base URL plus the
     * versioned API path.
     */
    private final String mVisitRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_visit.php";

    /**
     * Simple XML Persister that parseXML uses to map the reply onto VisitResponseObject.
     */
    private final Serializer mSerializer;

    /**
     * This field and the request fields below hold values that are already percent-encoded, or
     * null to leave the parameter out of the body.
     */
    private String mUid;

    private String mMagid;

    private String mUrl;

    private String mRef;

    private String mClient;

    private String mClientVersion;

    private String mDevice;

    private String mOS;

    private String mOsVersion;

    private String mResolution;

    private String mFlash;

    private String mJs;

    private String mMvm;

    /**
     * May stay null, in which case the result is simply dropped.
     */
    private VisitRequestListener mVisitRequestListener;

    /**
     * Null until a reply parses successfully, so the listener sees null after any network or parse
     * failure.
     */
    VisitResponseObject mResponseData;

    public interface VisitRequestListener {

        void onVisitRequestFinished(VisitResponseObject result);
    }

    /**
     * Every request parameter starts as null, so an unconfigured request sends none of them.
     */
    public VisitRequest() {
        super();
        mUid = null;
        mMagid = null;
        mUrl = null;
        mRef = null;
        mClient = null;
        mClientVersion = null;
        mDevice = null;
        mOS = null;
        mOsVersion = null;
        mResolution = null;
        mFlash = null;
        mJs = null;
        mMvm = null;
        mSerializer = new Persister();
        mResponseData = null;
    }

    public void setVisitRequestListener(VisitRequestListener listener) {
        mVisitRequestListener = listener;
    }

    public void setUid(String uid) {
        mUid = encode(uid);
    }

    public void setMagid(String magId) {
        mMagid = encode(magId);
    }

    public void setUrl(String url) {
        mUrl = encode(url);
    }

    public void setRef(String ref) {
        mRef = encode(ref);
    }

    public void setClient(String client) {
        mClient = encode(client);
    }

    public void setClientVersion(String clientVersion) {
        mClientVersion = encode(clientVersion);
    }

    public void setDevice(String device) {
        mDevice = encode(device);
    }

    public void setOs(String os) {
        mOS = encode(os);
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = encode(osVersion);
    }

    public void setResolution(String resolution) {
        mResolution = encode(resolution);
    }

    public void setFlash(String flash) {
        mFlash = encode(flash);
    }

    public void setJs(String js) {
        mJs = encode(js);
    }

    public void setMvm(String mvm) {
        mMvm = encode(mvm);
    }

    /**
     * Null passes through so the field stays absent. Otherwise form encoding applies, e.g. "a b&c"
     * becomes "a+b%26c". UTF-8 is always available, so the catch only rewraps the checked
     * exception.
     */
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Performs the whole request synchronously here; the outcome is left in mResponseData, not
        // in the return value.
        getSessionId();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Reports even when the request failed; the listener must handle a null result.
        if (mVisitRequestListener != null) {
            mVisitRequestListener.onVisitRequestFinished(mResponseData);
        }
    }

    /**
     * strict=false lets the reply carry elements or attributes that VisitResponseObject does not
     * map. Any parse error is printed and leaves mResponseData as it was.
     */
    private void parseXML(InputStream inputStream) {
        try {
            mResponseData = mSerializer.read(VisitResponseObject.class, inputStream, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the POST and the parse. setDoOutput(true) makes the connection send a request body, and
     * the body must be written before getInputStream, which sends the request and waits for the
     * reply. Errors are printed, not rethrown.
     */
    private void getSessionId() {
        HttpsURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(mVisitRequestUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The values are already percent-encoded, so encoding the body as UTF-8 only turns
            // ASCII text into bytes.
            outputStream.write(getPostParameters().getBytes("UTF-8"));
            inputStream = connection.getInputStream();
            parseXML(inputStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on both success and failure; each resource is closed only if it was
            // actually opened.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException io) {
                Log.w(mTAG, "Error while trying to close OutputStream");
            }
        }
    }

    /**
     * Joins the non-null fields in a fixed order as key=value pairs separated by "&"; only the
     * first pair has no leading "&". The url field goes out under the key urlString. Example: with
     * only uid "42" and os "android" set, the result is "uid=42&os=android". Returns null when no
     * field is set.
     */
    private String getPostParameters() {
        String postParameters = null;
        if (mUid != null) {
            postParameters = "uid=" + mUid;
        }
        if (mMagid != null) {
            if (postParameters != null) {
                postParameters += "&magid=" + mMagid;
            } else {
                postParameters = "magid=" + mMagid;
            }
        }
        if (mUrl != null) {
            if (postParameters != null) {
                postParameters += "&urlString=" + mUrl;
            } else {
                postParameters = "urlString=" + mUrl;
            }
        }
        if (mRef != null) {
            if (postParameters != null) {
                postParameters += "&ref=" + mRef;
            } else {
                postParameters = "ref=" + mRef;
            }
        }
        if (mClient != null) {
            if (postParameters != null) {
                postParameters += "&client=" + mClient;
            } else {
                postParameters = "client=" + mClient;
            }
        }
        if (mClientVersion != null) {
            if (postParameters != null) {
                postParameters += "&client_version=" + mClientVersion;
            } else {
                postParameters = "client_version=" + mClientVersion;
            }
        }
        if (mDevice != null) {
            if (postParameters != null) {
                postParameters += "&device=" + mDevice;
            } else {
                postParameters = "device=" + mDevice;
            }
        }
        if (mOS != null) {
            if (postParameters != null) {
                postParameters += "&os=" + mOS;
            } else {
                postParameters = "os=" + mOS;
            }
        }
        if (mOsVersion != null) {
            if (postParameters != null) {
                postParameters += "&os_version=" + mOsVersion;
            } else {
                postParameters = "os_version=" + mOsVersion;
            }
        }
        if (mResolution != null) {
            if (postParameters != null) {
                postParameters += "&resolution=" + mResolution;
            } else {
                postParameters = "resolution=" + mResolution;
            }
        }
        if (mFlash != null) {
            if (postParameters != null) {
                postParameters += "&flash=" + mFlash;
            } else {
                postParameters = "flash=" + mFlash;
            }
        }
        if (mJs != null) {
            if (postParameters != null) {
                postParameters += "&js=" + mJs;
            } else {
                postParameters = "js=" + mJs;
            }
        }
        if (mMvm != null) {
            if (postParameters != null) {
                postParameters += "&mvm=" + mMvm;
            } else {
                postParameters = "mvm=" + mMvm;
            }
        }
        return postParameters;
    }
}
