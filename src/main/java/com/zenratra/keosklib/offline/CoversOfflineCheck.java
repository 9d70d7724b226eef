package com.zenratra.keosklib.offline;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Builds the cover list from the JSON array cached in the database under the url string. The
 * result is null when no row exists or parsing fails.
 */
public class CoversOfflineCheck implements XmlModel {

    private final Serializer mXmlSerializer = new Persister();
    private CoverItemList mCoverItemList = null;
    private final String mUrlString;
    private final MagListXMLInterface mTempMagListXML;

    /**
     * Constructor
     * @param appContext - The context from calling activity
     * @param urlString The url string
     */
    public CoversOfflineCheck(Context appContext, String urlString) {

        final DatabaseManager dbManager = DatabaseManager.getInstance();
        this.mUrlString = urlString;
        this.mTempMagListXML = dbManager.getDAOFactory().getMagListXMLDAO(appContext);
    }

    public CoverItemList getCoverXml() {


        if (mTempMagListXML.select(mUrlString).size() != 0) {

            try {
                // A failure keeps the previous value: null on the first call, otherwise the last
                // good list.
                mCoverItemList = localCoverParssing(getCoverXmlFormDatabase());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return mCoverItemList;
    }

    /**
     * Get the covers from the database
     * @return covers xml-data in byte format.
     */
    private byte[] getCoverXmlFormDatabase() {

        final byte[] data = mTempMagListXML.select(mUrlString).get(0).getXml();

        return data;
    }

    private CoverItemList localCoverParssing(byte[] jsonString) throws Exception {

        final CoverItemList clx;

        final InputStream is = new ByteArrayInputStream(jsonString);
        final BufferedReader in = new BufferedReader(new InputStreamReader(is));

        final StringBuilder total = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            total.append(line);
        }


        // Unlike the categories cache, the stored text must be a bare JSON array of objects, not a
        // wrapping object.
        final JSONArray jsonArray = new JSONArray(total.toString());
        final List<CoverItem> coverItems = new ArrayList<CoverItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is turned back into text so Gson can map it onto CoverItem by field
            // name.
            coverItems.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), CoverItem.class));
        }

        // An empty array gives an empty list, not null.
        clx = new CoverItemList(coverItems);



        return clx;
    }
}
