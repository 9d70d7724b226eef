package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.misc.Util;

import database.MagListXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This api call fetches the size of the branded app or showroom magazine list and stores it
 * in the shared preferences under the given type
 */
public class MagazineListSizeApiCall extends AbstractGenericOverviewApiCall<Integer> {

    /**
     * the cached list size is downloaded again only after 10 minutes
     */
    private static final int CACHE_LIFETIME = 10 * 60 * 1000; // milliseconds = 10 minutes
    private MagListXMLInterface mTempMagListXML = null;
    private SharedPreferences.Editor mEditor;
    private String mType;

    /**
     * construct api call
     * @param context
     */
    public MagazineListSizeApiCall(Context context, String listType, String customer, String key) {

        super(context);

        String urlString = "";
        // listType also becomes the shared-preferences key the size is stored under.
        if ("magazineListSize".equals(listType)) {
            urlString = Util.getServerUrlBase() + "/clientapi/v1/magazines/branded_app/list_size";
        } else if ("showroomMagazineListSize".equals(listType)) {
            // customer and key are URI-encoded so that characters like '&' or '=' cannot split the
            // query.
            urlString = String.format(Locale.US, Util.getServerUrlBase() +
                    "/clientapi/v1/groups/showroom/magazines/list_size?customer=%s&key=%s", Uri.encode(customer), Uri.encode(key));
        } else {
            // Any other type leaves the URL, editor, type and cache table unset. Only the two
            // types above can be used.
            return;
        }
        setUrlString(urlString);

        SharedPreferences prefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        mEditor = prefs.edit();
        mType = listType;

        //get access to temporal database table
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {

        int listSize = 0;
        try {
            if ("".equals(result)) {
                //no network connection
                List<MagListXML> listSizeXML = mTempMagListXML.select(getUrlString());
                if (listSizeXML.size() != 0) {
                    // Offline with no cached row, listSize stays 0.
                    listSize = bytesToInt(listSizeXML.get(0).getXml());
                }
            } else {
                // The body must be a plain integer such as "42". Anything else lands in the catch.
                listSize = Integer.parseInt(result);
                // The cache is written only after the number parsed.
                insertIntoDatabase(intToBytes(listSize));
            }
        } catch (Exception e) {
            // -1 marks any failure, such as a bad body or an unreadable cache, as apart from 0.
            listSize = -1;
        }

        // list_size received
        mEditor.putInt(mType, listSize);
        // commit writes synchronously. A value is stored on every path, including 0 and -1.
        mEditor.commit();
    }

    /**
     * check if the content needs to be downloaded from the server
     *
     * @return true, if there is no cached value or it is older than CACHE_LIFETIME
     */
    @Override
    protected boolean shouldDownloadData() {

        boolean shouldDownload;
            List<MagListXML> tmpList = mTempMagListXML.select(getUrlString());
            if (tmpList.size() == 0) {
                shouldDownload = true;
            } else {
                MagListXML tmpElement = tmpList.get(0);
                Date tmpDate = tmpElement.getDownloadDate();
                Date currentDate = new Date();

                // Same rule as the cover cache: a row 11 minutes old (660,000 > 600,000 ms) is
                // downloaded again.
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
        //if ok, update the cached version of the list size
        List<MagListXML> tmpList = mTempMagListXML.select(getUrlString());
        // Delete before insert keeps one row per URL.
        if (tmpList.size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }

        //insert current file
        mTempMagListXML.insert(getUrlString(), xmlContent, 0, new Date(System.currentTimeMillis()));
    }

    /**
     * Written through Java object serialization. The value 42 takes 10 bytes: a 4-byte stream
     * header, a 2-byte block marker and length, and the 4-byte int. bytesToInt must read the same
     * format.
     */
    private byte[] intToBytes(int inValue) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(byteOut);
        out.writeInt(inValue);
        out.close();
        byte[] buffer = byteOut.toByteArray();
        byteOut.close();
        return buffer;
    }


    /**
     * Throws on bytes not written by intToBytes. The caller turns that into -1.
     */
    private int bytesToInt(byte[] inBuffer) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(inBuffer);
        ObjectInputStream in = new ObjectInputStream(byteIn);
        int result = in.readInt();
        in.close();
        return result;
    }

}
