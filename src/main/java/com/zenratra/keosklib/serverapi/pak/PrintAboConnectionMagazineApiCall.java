/*
 * Submits a user's PAK for one magazine as a PUT request and turns the server's status code into a
 * PrintAboConnectionResponseListener callback. The constructor fixes the URL and the PUT
 * parameters. The parent class diverts a 403 to reauthentication, so every other status reaches
 * onPrintAboConnApiCallResponseReceived. By then the listener passed to
 * setPrintAboConnResponseListener must already be set.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a PUT request to the server in order to verify the users PAK
 * and enable the third party abo for the indicated magazine.
 *
 */
public class PrintAboConnectionMagazineApiCall extends AbstractGenericPrintAboConnApiCall<Void>{

    private PrintAboConnectionResponseListener mAboConnectionResponseListener;

    /**
     * The only public status constant here; 204 means success with no response body.
     */
    public static final int SUCCES = 204;
    private static final int CODE_INVALID_FOR_MAGAZINE = 463;
    private static final int TRY_AGAIN_LATER = 462;
    private static final int OPERATION_FAILED = 461;
    private static final int CODE_ALREADY_ASSIGNED = 464;

    public PrintAboConnectionMagazineApiCall(Context context, String externalMagId, String pak, String optionalParameter, boolean reassignCode){
        super(context);

        // set pak code and optional parameter to be URLencoded
        String pakCode = "";
        // If UTF-8 encoding throws, both values stay empty strings and the request still goes out.
        String pakOptionalParameter = "";
        try {
            pakCode = URLEncoder.encode(pak, "UTF-8");
            if(optionalParameter != null) {
                pakOptionalParameter = URLEncoder.encode(optionalParameter, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // externalMagId is concatenated unencoded, so it must already be valid in a URL path.
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsub/magazines/" + externalMagId + "/code");

        setRequestMethod("PUT");
        getPutParameters().put("code", pakCode);
        // code_param is sent only when an optional parameter was given, even if that parameter
        // encodes to an empty string.
        if(optionalParameter != null) {
            getPutParameters().put("code_param", pakOptionalParameter);
        }
        if(reassignCode){
            // if the code reassignment is allowed, it is tried now
            getPutParameters().put("reassign_code", "true");
        }
    }

    public void setPrintAboConnResponseListener(PrintAboConnectionResponseListener listener){
        this.mAboConnectionResponseListener = listener;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode){
        // The error text is extracted before branching and reused by the 463, 462, 461 and
        // fallback branches.
        final String error = Util.parseErrorJson(result);

        if(statusCode == SUCCES){
            mAboConnectionResponseListener.onSuccess();
        }
        else if(statusCode == CODE_ALREADY_ASSIGNED){
            String errorString = null;
            boolean codeReasigmentAllowed = false;
            try {
                // A 464 body is parsed here for the error and code_reassignment_allowed keys; if a
                // lookup fails, whatever was read so far is passed on, with null and false as the
                // defaults.
                JSONObject errorParseObject = new JSONObject(result);
                errorString = errorParseObject.getString("error");
                codeReasigmentAllowed = errorParseObject.getBoolean("code_reassignment_allowed");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mAboConnectionResponseListener.onCodeAlreadyAssigned(errorString, codeReasigmentAllowed);
        }
        else if(statusCode == CODE_INVALID_FOR_MAGAZINE){
            mAboConnectionResponseListener.onCodeInvalidForMagazine(error);
        }
        else if(statusCode == TRY_AGAIN_LATER){
            mAboConnectionResponseListener.onTryAgainLater(error);
        }
        else if(statusCode == OPERATION_FAILED){
            mAboConnectionResponseListener.onOperationFailed(error);
        }
        else{
            // default is to try again later
            mAboConnectionResponseListener.onTryAgainLater(error);
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        // Every instance sends its request; nothing is cached.
        return true;
    }
}
