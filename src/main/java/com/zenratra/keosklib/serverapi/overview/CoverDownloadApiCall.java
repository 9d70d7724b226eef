package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.misc.Util;

import database.MagListXML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *
 * This is the simplest api call of type coversDownload. This api call just downloads the number
 * of covers given as an arguments in the constructor. No check is done if the user is logged in
 * into a certain group. No warning pops up or something
 */
public class CoverDownloadApiCall extends AbstractGenericOverviewApiCall<CoverDownloadApiCall.CoverDownloadResponse> {
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final int CACHE_LIFETIME = 10 * 60 * 1000; // milliseconds = 10 minutes;
    /**
     * Table of cached responses, keyed by the URL string.
     */
    private MagListXMLInterface mTempMagListXML = null;

    /**
   * construct apicall
   *
   * @param context   see generic api call
   * @param categoryId category of the covers that we want to download
   * @param start     examples: first cover is 0, second is 1, third is 2, etc
   * @param maxCovers amount of how many covers the server should return
   */
  public CoverDownloadApiCall(Context context, int categoryId, int start, int maxCovers) {
    super(context);
    String urlString = Util.getCoverJSONUrl(categoryId, start, maxCovers);
    // The URL is also the cache key. Subclasses replace it in their own constructors, before any
    // cache lookup.
    setUrlString(urlString);

    //get access to temporal database table
    mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
  }

    /**
     * construct apicall
     *
     * @param context   see generic api call
     * @param urlString url to be used instead of the one given
     *                  by Util.getCoverJSONUrl(categoryId, start, maxCovers)
     */
    public CoverDownloadApiCall(Context context, String urlString) {
        super(context);
        setUrlString(urlString);

        //get access to temporal database table
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {

        CoverItemList coverItemList = null;

        try {
            // An empty result is treated as no connection, and the cached copy is used instead.
            // Without a cached row, the listener gets a response whose list is null.
            if ("".equals(result)) {
                //no network connection
                //try to load cover from tmp database
                List<MagListXML> tmpList = mTempMagListXML.select(getUrlString());
                if (tmpList.size() != 0) {
                    // Bytes are decoded with the platform charset. The same charset encoded them
                    // in insertIntoDatabase, so the text round-trips on this device.
                    coverItemList = parseJSON(new String(tmpList.get(0).getXml()));
                }
            } else {
                coverItemList = parseJSON(result);
            }

            //insert only data when server is online
            if (!"".equals(result)) {
                // This runs only after parseJSON succeeded. A body that fails to parse throws
                // first and never replaces the cache.
                insertIntoDatabase(result.getBytes());
            }

            if (getGenericListener() != null) {
                CoverDownloadResponse response = new CoverDownloadResponse();

                response.setCoverItemList(coverItemList);

                // The status code is passed unchanged, also when the list came from the cache.
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            }
        } catch (JSONException e) {
            // Only JSONException is handled here, which is why CoverInfoDownloadApiCall wraps Gson
            // errors into it.
            e.printStackTrace();
            if (getGenericListener() != null) {
                // log to the user that something went wrong
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

  /**
   * Parse JSON content.
   *
   * @param content The JSON content.
   * @return a list of CoverItem objects
   * @throws JSONException
   */
  public CoverItemList parseJSON(String content) throws JSONException {

    // create gson parser
    Gson gson = new Gson();

    // parse json content to an JSONArray object. for each JSONObject create
    // one CoverItem object
    JSONArray jsonContent = new JSONArray(content);
    List<CoverItem> coverItemList = new ArrayList<CoverItem>();
    // Every entry must be a JSON object. An empty array gives an empty CoverItemList.
    for (int i = 0; i < jsonContent.length(); i++) {

      // map json content to a CoverItem object
      CoverItem cover = gson.fromJson(jsonContent.getJSONObject(i).toString(), CoverItem.class);

      coverItemList.add(cover);
    }

    return new CoverItemList(coverItemList);
  }

  public static class CoverDownloadResponse {
    private CoverItemList coverItemList;

    public CoverItemList getCoverItemList() {
      return coverItemList;
    }

    public void setCoverItemList(CoverItemList coverItemList) {
      this.coverItemList = coverItemList;
    }
  }

  /**
   *
   * check if the content needs to be downloaded from the server
   *
   * @return true, if we should download the content from the server
   */
  @Override
  protected boolean shouldDownloadData() {
    boolean shouldDownload;

    // Only the first cached row for this URL is looked at.
    List<MagListXML> tmpList = mTempMagListXML.select(getUrlString());
    if (tmpList.size() == 0) {
      shouldDownload = true;
    } else {
      MagListXML tmpElement = tmpList.get(0);
      Date tmpDate = tmpElement.getDownloadDate();
      Date currentDate = new Date();

      // Example: cached 9 minutes ago, 540,000 ms is not greater than 600,000, so there is no
      // download. At 11 minutes, 660,000 ms triggers one. Exactly 10 minutes still counts as
      // fresh.
      shouldDownload = ((currentDate.getTime() - tmpDate.getTime()) > CACHE_LIFETIME);
    }

    return shouldDownload;
  }

  /**
   * simple insert method for the very simple temporal DB
   * first delete and then insert the current content
   *
   * @param xmlContent
   */
  private void insertIntoDatabase(byte[] xmlContent) {
    //if ok, update the cached version of the magazine list
    List<MagListXML> tmpList = mTempMagListXML.select(getUrlString());
    // Deleting first keeps a single row per URL, so select(...).get(0) always sees the newest
    // copy.
    if (tmpList.size() != 0) {
      mTempMagListXML.delete(getUrlString());
    }

    //insert current file
    mTempMagListXML.insert(getUrlString(), xmlContent, 0, new Date(System.currentTimeMillis()));
  }

}
