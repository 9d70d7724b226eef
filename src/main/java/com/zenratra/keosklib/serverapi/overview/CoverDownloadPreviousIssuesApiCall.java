package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

/**
 *
 * This api call downloads the covers of the previous issues of a group.

 */
public class CoverDownloadPreviousIssuesApiCall extends CoverDownloadApiCall {

    /**
     * construct apicall
     *
     * @param context         see generic api call
     * @param groupExternalId group whose previous issues are downloaded
     * @param start           examples: first cover is 0, second is 1, third is 2, etc
     * @param maxCovers       amount of how many covers the server should return
     */
    public CoverDownloadPreviousIssuesApiCall(Context context, String groupExternalId, int start, int maxCovers) {
        // The -1 category and the parent's URL only satisfy the parent constructor. The URL set
        // below is the one used for requests.
        super(context, -1, start, maxCovers);
        String urlString = Util.getPreviousIssuesUrl(groupExternalId);

        // This URL is also the key for the ten-minute cache inherited from CoverDownloadApiCall.
        setUrlString(urlString);
  }

  /**
   * construct apicall
   *
   * @param context   see generic api call
   * @param urlString url to be used instead of the one given
   *                  by Util.getPreviousIssuesUrl(groupExternalId)
   */
  public CoverDownloadPreviousIssuesApiCall(Context context, String urlString) {
    super(context, urlString);
    setUrlString(urlString);
  }

}
