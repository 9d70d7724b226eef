/*
 * Fetches, on every call, the list of providers a user can activate a PAK with. A response with
 * any status other than 403 reaches onPrintAboConnApiCallResponseReceived through the parent
 * class. There the top-level JSON array is mapped element by element with Gson into
 * ProvidersDetailesResponse objects, and the list goes to the generic listener.
 * ProvidersDetailesResponse has no logic of its own; its field names must equal the JSON keys for
 * Gson to fill them.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends a GET request to the server to receive a list of providers
 * with some details which are needed for the PAK activation of the user.
 *
 */
public class PrintAboConnectionListProviders extends AbstractGenericPrintAboConnApiCall<List<PrintAboConnectionListProviders.ProvidersDetailesResponse>>{

    public PrintAboConnectionListProviders(Context context){
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsubs/app");
    }

    @Override
    protected boolean shouldDownloadData(){
        // No cache is used: each instance asks the server afresh.
        return true;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode){
        // An empty body triggers neither onCallFinished nor onCallAborted.
        if("".equals(result) == false){
            try {
                List<ProvidersDetailesResponse> data = parseJSON(result);
                if(getGenericListener() != null){
                    getGenericListener().onCallFinished(getUrlString(), data, statusCode);
                }
            } catch (JSONException e) {
                // Only a JSONException, such as a body that is not a JSON array, is turned into
                // onCallAborted; any partly built list is discarded.
                e.printStackTrace();
                if(getGenericListener() != null){
                    getGenericListener().onCallAborted(getUrlString(), false, statusCode,  e.getLocalizedMessage());
                }
            }
        }
    }

    private List<ProvidersDetailesResponse> parseJSON(String json) throws JSONException {
        Gson gson = new Gson();
        // The top-level value must be an array of objects; each object is re-serialised and mapped
        // on its own, so a key absent from one object leaves that field null only in that entry.
        JSONArray jsonArray = new JSONArray(json);
        final List<ProvidersDetailesResponse> providerDetailesList = new ArrayList<ProvidersDetailesResponse>();

        for(int i=0; i<jsonArray.length(); i++) {
            ProvidersDetailesResponse details = gson.fromJson(jsonArray.getJSONObject(i).toString(), ProvidersDetailesResponse.class);

            providerDetailesList.add(details);
        }

        return providerDetailesList;
    }

    /**
     * Plain holder that Gson fills by reflection on its fields, not through the setters.
     */
    public class ProvidersDetailesResponse {

        /**
         * Field names are the JSON keys from the server; renaming one stops Gson from filling it.
         */
        private String provider_id;
        private String provider_name;
        private String code_param_name;
        private String code_name;
        private String headline;
        private String web_button;
        private String web_button_label;
        private String web_description;
        private String web_button_url;
        private String description;
        private String button_label;
        private String button_label_text;

        /**
         * getProviderId/setProviderId and the underscore-named getProvider_id/setProvider_id below
         * read and write the same field, as do the pairs for provider_name and code_param_name.
         */
        public String getProviderId() {
            return provider_id;
        }

        public void setProviderId(String pProvider_id) {
            this.provider_id = pProvider_id;
        }

        public String getProviderName() {
            return provider_name;
        }

        public void setProviderName(String pProvider_name) {
            this.provider_name = pProvider_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }

        public void setCodeParamName(String pCode_param_name) {
            this.code_param_name = pCode_param_name;
        }

        /**
         * Same field as getProviderId; either accessor pair gives the same value.
         */
        public String getProvider_id() {
            return provider_id;
        }

        public void setProvider_id(String provider_id) {
            this.provider_id = provider_id;
        }

        public String getProvider_name() {
            return provider_name;
        }

        public void setProvider_name(String provider_name) {
            this.provider_name = provider_name;
        }

        public String getCode_param_name() {
            return code_param_name;
        }

        public void setCode_param_name(String code_param_name) {
            this.code_param_name = code_param_name;
        }

        /**
         * code_name, like the other String fields here, is null when the provider entry has no
         * such key.
         */
        public String getCode_name() {
            return code_name;
        }

        public void setCode_name(String code_name) {
            this.code_name = code_name;
        }

        public String getHeadline() {
            return headline;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        /**
         * button_label and button_label_text are separate keys and are filled independently.
         */
        public String getButton_label() {
            return button_label;
        }

        public void setButton_label(String button_label) {
            this.button_label = button_label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getButton_label_text() {
            return button_label_text;
        }

        public void setButton_label_text(String button_label_text) {
            this.button_label_text = button_label_text;
        }

        /**
         * The web_ fields come from keys of their own and are not derived from the non-web button
         * and description fields.
         */
        public String getWeb_button() {
            return web_button;
        }

        public void setWeb_button(String web_button) {
            this.web_button = web_button;
        }

        public String getWeb_button_label() {
            return web_button_label;
        }

        public void setWeb_button_label(String web_button_label) {
            this.web_button_label = web_button_label;
        }

        public String getWeb_description() {
            return web_description;
        }

        public void setWeb_description(String web_description) {
            this.web_description = web_description;
        }

        /**
         * Returned as received; the URL string is not checked or parsed here.
         */
        public String getWeb_button_url() {
            return web_button_url;
        }

        public void setWeb_button_url(String web_button_url) {
            this.web_button_url = web_button_url;
        }
    }
}
