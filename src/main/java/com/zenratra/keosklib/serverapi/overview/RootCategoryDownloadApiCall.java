/*
 * Loads the category tree for the device language, serving it from a database cache keyed by the
 * request URL when one exists. shouldDownloadData asks for a network request only when no row is
 * stored under that URL. onOverviewApiCallResponseReceived then parses either the fresh body or,
 * when the result is empty, the cached bytes. Fresh bodies are written back through
 * insertIntoDatabase, which first removes any existing row for the URL. parseJSON reads the
 * top-level categories array and parseCategorie builds each item, recursing into its
 * sub-categories, before the list is wrapped in a RootCategoryDownloadResponse for the generic
 * listener.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.misc.Util;

import database.CategoryXML;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a list of categories from our servers and stores it in the database.
 *
 */
public class RootCategoryDownloadApiCall extends AbstractGenericOverviewApiCall<RootCategoryDownloadApiCall.RootCategoryDownloadResponse>{

    /**
     * DAO for the cached category rows; every read and write uses getUrlString() as the key.
     */
    private CategoryXMLInterface mTempCategoryListXML = null;

    public RootCategoryDownloadApiCall(Context context){
        super(context);
        // The language code is part of the URL and so part of the cache key: a device language of
        // de gives a key ending in ?_LOCALE_=de, and each language gets its own cache row.
        setUrlString(Util.getCategoryXmlUrl() + "?_LOCALE_=" + context.getResources().getConfiguration().locale.getLanguage());
        // use a DAO for all database admittances
        mTempCategoryListXML = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(context);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode){
        List<CategoryItem> rootCategoriesList = null;
        try {
            // An empty result means there is no new body, so the first row cached under this URL
            // is parsed instead; with no row the list stays null and the listener still receives a
            // response holding null.
            if("".equals(result)){
                List<CategoryXML> temp = mTempCategoryListXML.select(getUrlString());
                if(temp.size() != 0){
                    rootCategoriesList = parseJSON(new String(temp.get(0).getXml()));
                }
            }
            // data were downloaded, content has to be parsed + checked if its valid
            else {
                rootCategoriesList = parseJSON(result);
            }
            // only insert if it's a correct server response, otherwise
            // the cache will be invalidated
            if("".equals(result) == false){
                // A body without a categories array makes parseJSON above throw, so such a body
                // never reaches this insert and the existing cache row is kept.
                insertIntoDatabase(result.getBytes());
            }

            if(getGenericListener() != null){
                RootCategoryDownloadResponse response = new RootCategoryDownloadResponse() ;
                response.setRootCategoriesList(rootCategoriesList);
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            }
        } catch (Exception e) {
            // Any failure, including a parse error, is reported through onCallAborted with the
            // exception's message and the status code, and no response object is sent.
            e.printStackTrace();
            if(getGenericListener() != null){
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        boolean download = false;

        // download only if there is no cached entry in the database
        List<CategoryXML> temp = mTempCategoryListXML.select(getUrlString());
        // Returns true only for an empty select result, so once a row exists for this URL the
        // cached copy is used instead of the network.
        if(temp.size() == 0){
            download = true;
        }
        return download;
    }

    private List<CategoryItem> parseJSON(String json) throws JSONException {

        List<CategoryItem> rootCategoriesList = new ArrayList<>();

        JSONObject jObject = new JSONObject(json);

        JSONArray cat = jObject.getJSONArray("categories");

        for( int i=0; i < cat.length(); i++) {

            CategoryItem rootCat = parseCategorie(cat.getJSONObject(i));
            rootCategoriesList.add(rootCat);
        }

        return rootCategoriesList;
    }


    /**
     * Every field is optional; a value of the wrong type throws a JSONException that is caught
     * here, so the item keeps the fields set before it while later fields and sub-categories are
     * skipped.
     */
    private CategoryItem parseCategorie(JSONObject obj){

        CategoryItem cat = new CategoryItem();

        try {

            // optional fields
            if(obj.has("magazine_count")) {
                cat.setMagazineCount(obj.getInt("magazine_count"));
            }

            if(obj.has("category_id")) {
                cat.setCategoryId(obj.getInt("category_id"));
            }

            if(obj.has("name")) {
                cat.setName(obj.getString("name"));
            }

            if(obj.has("parent_categorie_id")) {
                cat.setParentCategorieId(obj.getInt("parent_categorie_id"));
            }

            // contains subcategories
            if(obj.has("sub_categories")) {
                JSONArray subCat = obj.getJSONArray("sub_categories");

                for( int i=0; i < subCat.length(); i++) {
                    // Recursion gives each sub-category the same field handling, to whatever depth
                    // the JSON nests.
                    cat.addSubcategorie(parseCategorie(subCat.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cat;
    }

    private void insertIntoDatabase(byte[] xmlContent){
        // Deleting the old row first leaves a single row per URL, which the select(...).get(0)
        // read of the cached path relies on.
        if(mTempCategoryListXML.select(getUrlString()).size() != 0){
            mTempCategoryListXML.delete(getUrlString());
        }
        mTempCategoryListXML.insert(getUrlString(), xmlContent);
    }

    // Class which buffers the response data of a RootCategoryDownloadApiCall
    public static class RootCategoryDownloadResponse {
        private List<CategoryItem> rootCategoriesList;

        public List<CategoryItem> getRootCategoriesList() {
            return rootCategoriesList;
        }

        public void setRootCategoriesList(List<CategoryItem> rootCategoriesList) {
            this.rootCategoriesList = rootCategoriesList;
        }
    }
}
