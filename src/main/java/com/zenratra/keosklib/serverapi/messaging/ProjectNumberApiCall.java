package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import org.json.JSONException;

/**
 * the purpose of this class is to retrieve the project number used for push messaging
 * from the server
 */
public class ProjectNumberApiCall extends AbstractGenericAPICall<ProjectNumberApiCall.ProjectNumberResponse> {


  /**
   * construct a project number api call
   * @param context needed for HTTP requests
   */
  public ProjectNumberApiCall(Context context) {

    super(context);

    setUrlString(Util.getServerUrlBase() + "/clientapi/v1/google/project_number");
  }

  @Override
  protected boolean shouldDownloadData() {
    return true;
  }

  @Override
  protected void onResponseReceived(String result, int statusCode) {

    // check if the data did come from the server
    if (result != null && !result.equals("")) {

      // This stays null if parsing throws. The listener then still gets the real status code, with
      // no project number.
      ProjectNumberResponse response = null;

      try {
        // parse json
        response = parseJSON(result);

      } catch (JSONException | JsonParseException e) {
        e.printStackTrace();
      }

      if (getGenericListener()!= null) {
        // The listener is told on every non-empty body, whether parsing worked or not.
        getGenericListener().onCallFinished(getUrlString(), response, statusCode);
      }
    } else if (getGenericListener()!= null) {
      // A null or empty body also reaches the listener, with a null response and the original
      // status code.
      getGenericListener().onCallFinished(getUrlString(), null, statusCode);
    }

  }


  /**
   * parse the json that came with project number call.
   * @param content the JSON content
   * @return  the project number as a ProjectNumberResponse object
   */
  public ProjectNumberResponse parseJSON(String content) throws JSONException {

    // create gson parser
    Gson gson = new Gson();

    // map json content to a ProjectNumberResponse object
    ProjectNumberResponse response = gson.fromJson(content, ProjectNumberResponse.class);

    return response;

  }

  //data model classes to save to gson

  public static class ProjectNumberResponse {
    /**
     * Gson fills this field by its exact name, so renaming it stops "project_number" from being
     * read.
     */
    private String project_number;

    public String getProjectNumber() {
      return project_number;
    }

    public void setProjectNumber(String projectNumber) {
      this.project_number = projectNumber;
    }
  }

}
