package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 *
 * This api call downloads the info of a single cover from the given url.

 */
public class CoverInfoDownloadApiCall extends CoverDownloadApiCall {

  /**
   * construct apicall
   * @param context see generic api call
   * @param urlString url of the cover info
   */
  public CoverInfoDownloadApiCall(Context context, String urlString) {
    // Inherits the ten-minute cache, keyed by this URL.
    super(context, urlString);
    setUrlString(urlString);
  }

  /**
   * Parse JSON content.
   *
   * @param content The JSON content of a single cover.
   * @return a list containing the one CoverItem object
   * @throws JSONException
   */
  @Override
  public CoverItemList parseJSON(String content) throws JSONException {

    // create gson parser
    Gson gson = new Gson();

    List<CoverItem> coverItemList = new ArrayList<CoverItem>();

    // map json content to a CoverItem object
    CoverItem cover;
    try {
      // The content is read as a single JSON object, not an array as in the parent.
      cover = gson.fromJson(content, CoverItem.class);
    } catch (JsonParseException e) {
      // Gson throws an unchecked exception. Rethrowing it as JSONException lets the inherited
      // handler call onCallAborted instead of letting it escape.
      throw new JSONException(e.getMessage());
    }

    // The result is always a list of exactly one item.
    coverItemList.add(cover);

    CoverItemList list = new CoverItemList(coverItemList);
    return list;
  }

}
