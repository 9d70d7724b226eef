package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * the purpose of this class is to send and retrieve the preferences regarding push messages to
 * the server. As well as keep track of push settings that have been selected by the user

 */
public class PushConfigApiCall extends AbstractGenericAPICall<List<PushConfigApiCall.PushConfigResponse>> {

  /**
   * when GET request success
   */
  private static final int SUCCCES_GET_CONFIG = 200;

  /**
   * when PUT request success
   */
  private static final int SUCCCES_SET_CONFIG = 204;

  /**
   * construct a push config api call
   * @param context needed for HTTP requests
   */
  public PushConfigApiCall(Context context) {

    super(context);

    // No PUT parameters are set in this constructor. It only fetches the stored push config.
    setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");

  }


  /**
   * This constructor sends the user's selected settings to the same URL as a JSON array.
   */
  public PushConfigApiCall(Context context, List<PushConfigSetting> pushConfig) {

    super(context);

    setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");

    // the settings are passed to the server as JSON
    setPutParamDataType(PutParamDataType.JSON);

    // The whole JSON array string is stored as one value, under the enum's name as the key.
    getPutParameters().put(PutParamDataType.JSON.toString(), createJsonString(pushConfig));
  }


  @Override
  protected boolean shouldDownloadData() {
    return true;
  }

  @Override
  protected void onResponseReceived(String result, int statusCode) {

    // check if the list came from the server
    if (statusCode == SUCCCES_GET_CONFIG && result != null && !result.equals("")) {

      // This stays null if the array cannot be parsed. The listener then gets null with status
      // 200.
      List<PushConfigResponse> response = null;

      try {
        // parse json
        response = parseJSON(result);

      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (getGenericListener()!= null) {
        getGenericListener().onCallFinished(getUrlString(), response, SUCCCES_GET_CONFIG);
      }
    } else if (statusCode == SUCCCES_SET_CONFIG && getGenericListener()!= null) {
      // A 204 answers the settings PUT and carries no body, so null is passed on.
      getGenericListener().onCallFinished(getUrlString(), null, SUCCCES_SET_CONFIG);
    } else if (getGenericListener()!= null) {
      // Every other status, and a 200 with an empty body, reaches the listener with a null result.
      getGenericListener().onCallFinished(getUrlString(), null, statusCode);
    }

  }

  /**
   * Gson uses the field names (group_external_id, push_notification_settings) as JSON keys. An
   * empty list gives "[]". A null list becomes JSON null, and getAsJsonArray throws on it.
   */
  private String createJsonString(List<PushConfigSetting> pushConfig) {

    // create gson parser
    Gson gson = new Gson();

    // map data objects to json content
    JsonArray json = gson.toJsonTree(pushConfig).getAsJsonArray();

    return json.toString();
  }

  /**
   * parse the json that came with push config call.
   * @param content the JSON content
   * @return  config as a list of PushConfigResponse objects
   */
  public List<PushConfigResponse> parseJSON(String content) throws JSONException {

    // create gson parser
    Gson gson = new Gson();

    // parse json content to an JSONArray object. for each JSONObject create
    // one PushConfigResponse object
    JSONArray jsonContent = new JSONArray(content);
    List<PushConfigResponse> response = new ArrayList<>();
    // The body must be a JSON array of objects. Otherwise JSONArray or getJSONObject throws
    // JSONException, and no partial list is returned.
    for (int i = 0; i < jsonContent.length(); i++) {

      // map json content to a PushConfigResponse object
      response.add(gson.fromJson(jsonContent.getJSONObject(i).toString(), PushConfigResponse.class));
    }

    return response;

  }

  //data model classes to save to gson

  public static  class PushConfigResponse {

    /**
     * These field names must match the server's JSON keys, because Gson maps by field name.
     */
    private String group_external_id;
    private String group_title;
    private List<PushNotificationSettings> push_notification_settings;

    public String getGroupExternalId() {
      return group_external_id;
    }

    public void setGroup_external_id(String mGroupExternalId) {
      this.group_external_id = mGroupExternalId;
    }

    public String getGroupTitle() {
      return group_title;
    }

    public void setGroup_title(String mGroupTitle) {
      this.group_title = mGroupTitle;
    }

    public List<PushNotificationSettings> getPushNotificationSettings() {
      return push_notification_settings;
    }

    public void setPush_notification_settings(
        List<PushNotificationSettings> mPushNotificationSettings) {
      this.push_notification_settings = mPushNotificationSettings;
    }
  }

  public static  class PushConfigSetting {

    private String group_external_id;
    private List<PushNotificationSettings> push_notification_settings;

    public String getGroupExternalId() {
      return group_external_id;
    }

    public void setGroup_external_id(String mGroupExternalId) {
      this.group_external_id = mGroupExternalId;
    }

    public List<PushNotificationSettings> getPushNotificationSettings() {
      return push_notification_settings;
    }

    public void setPush_notification_settings(
        List<PushNotificationSettings> mPushNotificationSettings) {
      this.push_notification_settings = mPushNotificationSettings;
    }
  }

  /**
   * Used both when reading config and when sending settings, so the field names are the keys in
   * both directions.
   */
  public static  class PushNotificationSettings {

    private String key;

    /**
     * When the key is absent from the JSON, this keeps its default of false.
     */
    private boolean value;

    private String value_type;

    private String key_translation;

    public String getKey() {
      return key;
    }

    public void setKey(String mKey) {
      this.key = mKey;
    }

    public boolean isValue() {
      return value;
    }

    public void setValue(boolean mValue) {
      this.value = mValue;
    }

    public String getValueType() {
      return value_type;
    }

    public void setValueType(String mValueType) {
      this.value_type = mValueType;
    }

    public String getKeyTranslation() {
      return key_translation;
    }

    public void setKey_translation(String mKeyTranslation) {
      this.key_translation = mKeyTranslation;
    }
  }

}
