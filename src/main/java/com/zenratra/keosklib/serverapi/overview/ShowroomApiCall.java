/*
 * Builds the showroom magazine request from URL-encoded customer credentials and optional paging,
 * and lets callers bypass the cache check that CoverDownloadApiCall would otherwise make.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.net.Uri;

import com.zenratra.keosklib.misc.Util;

import java.util.Locale;

/**
 * Subclass for showroom downloading of 3dflip keosk library
 *
 */
public class ShowroomApiCall extends CoverDownloadApiCall {
    /**
     * True by default, so the first constructor always defers to the parent's cache check.
     */
    private boolean mUseCache = true;

    public ShowroomApiCall(Context context, String userId, String userPw, int pageStart, int pageLength) {
        super(context, null);
        // Encoding first keeps characters such as & or = in the credentials from splitting the
        // query string.
        userId = Uri.encode(userId);
        userPw = Uri.encode(userPw);

        final String url;
        // A pageLength of 0 drops both paging parameters; pageStart 20 with pageLength 10 appends
        // &page_start=20&page_length=10, and Locale.US keeps those digits ASCII.
        if (pageLength != 0) {
            url = String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s&page_start=%d&page_length=%d", userId, userPw, pageStart, pageLength);
        } else {
            url = String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s", userId, userPw);
        }
        setUrlString(url);
    }

    public ShowroomApiCall(Context context, String userId, String userPw, int pageStart, int pageLength, boolean useCache) {
        super(context, null);

        mUseCache = useCache;
        userId = Uri.encode(userId);
        userPw = Uri.encode(userPw);

        final String url;
        if (pageLength != 0) {
            url = String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s&page_start=%d&page_length=%d", userId, userPw, pageStart, pageLength);
        } else {
            url = String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s", userId, userPw);
        }
        setUrlString(url);
    }

    @Override
    protected boolean shouldDownloadData(){
        // With the cache disabled every call goes to the network; otherwise CoverDownloadApiCall
        // decides.
        if(!mUseCache){
            return true;
        }
        return super.shouldDownloadData();
    }
}
