package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

/**
 *
 * This is the simplest api call of type coversDownload for the branded app. This api call just
 * downloads the number of covers given as an arguments in the constructor. No check is done if
 * the user is logged in into a certain group. No warning pops up or something

 */
public class CoverDownloadBrandedApiCall extends CoverDownloadApiCall {

  /**
   * construct apicall
   *
   * @param context   see generic api call
   * @param start     examples: first cover is 0, second is 1, third is 2, etc
   * @param maxCovers amount of how many covers the server should return
   */
  public CoverDownloadBrandedApiCall(Context context, int start, int maxCovers) {
    // The -1 category only satisfies the parent constructor. Its URL is replaced just below.
    super(context, -1, start, maxCovers);
    String urlString = Util.getCoverJSONUrlBrandedApp(start, maxCovers);

    // The branded URL is also the cache key from now on.
    setUrlString(urlString);
  }

    /**
     * construct apicall
     *
     * @param context   see generic api call
     * @param urlString url to be used instead of the one given
     *                  by Util.getCoverJSONUrlBrandedApp(start, maxCovers)
     */
    public CoverDownloadBrandedApiCall(Context context, String urlString) {
        super(context, urlString);
        setUrlString(urlString);
    }

}
