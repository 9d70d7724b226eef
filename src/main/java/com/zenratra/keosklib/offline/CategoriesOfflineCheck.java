/*
 * Reads a cached category tree for one URL from the local database and builds CategoryItem objects
 * from it. getCategoryXml checks that a row exists and takes the first row's bytes.
 * localCategoryParssing decodes those bytes and parses them as JSON. It hands each entry of the
 * "categories" array to parseCategorie, which recurses into "sub_categories". The last parsed list
 * is kept in a field and returned again when a later lookup finds no row or fails.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesOfflineCheck implements XmlModel {

    /**
     * Stays null until a parse succeeds.
     */
    private List<CategoryItem> mCategoryItemList = null;
    private final CategoryXMLInterface mTempCategoryListXML;
    private final String mUrlString;


    /**
     * Constructor
     *
     * @param appContext - The context from calling activity
     * @param urlString The url string
     */
    public CategoriesOfflineCheck(Context appContext, String urlString) {
        final DatabaseManager dbManager = DatabaseManager.getInstance();
        mUrlString = urlString;
        this.mTempCategoryListXML = dbManager.getDAOFactory().getCategoryXMLDAO(appContext);
    }

    public List<CategoryItem> getCategoryXml() {


        // A non-empty result ensures that get(0) in getCategoryXmlFormDatabase finds a row; with
        // zero rows the parse is skipped.
        if (mTempCategoryListXML.select(mUrlString).size() != 0) {

            try {
                // Any failure, such as bytes that are not JSON or that lack a "categories" array,
                // is printed and leaves the field unchanged.
                mCategoryItemList = localCategoryParssing(getCategoryXmlFormDatabase());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return mCategoryItemList;

    }

    /**
     * Get the categories from the database
     *
     * @return categories xml-data in byte format.
     */
    private byte[] getCategoryXmlFormDatabase() {

        // Runs the same lookup again and uses only the first row when several match.
        final byte[] data = mTempCategoryListXML.select(mUrlString).get(0).getXml();

        return data;
    }

    /**
     * Every key is optional, so an object with only "name" gives an item with just its name set. A
     * value of the wrong type throws JSONException, which stops filling at that key, and the
     * partly filled item is still returned.
     */
    CategoryItem parseCategorie(JSONObject obj) {


        final CategoryItem cat = new CategoryItem();

        try {
            if (obj.has("magazine_count")) {
                cat.setMagazineCount(obj.getInt("magazine_count"));
            }
            if (obj.has("category_id")) {
                cat.setCategoryId(obj.getInt("category_id"));
            }
            if (obj.has("name")) {
                cat.setName(obj.getString("name"));
            }
            if (obj.has("parent_categorie_id")) {
                cat.setParentCategorieId(obj.getInt("parent_categorie_id"));
            }


            if (obj.has("sub_categories")) {
                final JSONArray subCat = obj.getJSONArray("sub_categories");
                // Each sub category goes through this same method, so nesting of any depth is
                // followed: a root with two children, each with one child, gives five items.
                for (int i = 0; i < subCat.length(); i++) {
                    cat.addSubcategorie(parseCategorie(subCat.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cat;
    }

    private List<CategoryItem> localCategoryParssing(byte[] jsonString) throws Exception {
        final List<CategoryItem> rootCategoriesList = new ArrayList<>();

        final InputStream is = new ByteArrayInputStream(jsonString);
        // The bytes are decoded with the platform default charset, and readLine drops line breaks.
        final BufferedReader in = new BufferedReader(new InputStreamReader(is));

        final StringBuilder total = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            total.append(line);
        }


        JSONObject reader;
        reader = new JSONObject(total.toString());

        // The top level must be an object holding a "categories" array; otherwise getJSONArray
        // throws to the caller.
        final JSONArray cat = reader.getJSONArray("categories");
        for (int i = 0; i < cat.length(); i++) {

            final CategoryItem rootCat = parseCategorie(cat.getJSONObject(i));
            rootCategoriesList.add(rootCat);
        }


        return rootCategoriesList;
    }

}
