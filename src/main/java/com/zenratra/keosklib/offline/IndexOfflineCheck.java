/*
 * Reads a cached magazine index from the local database and deserializes it into an IndexItemList
 * with Simple XML. The row key is the URL string followed directly by the magazine external id.
 * getIndexXml checks that a row exists and passes the first row's bytes to localIndexParssing.
 * That method reads an IndexListWrapper and copies its owner and magazine ids onto every item. The
 * last parsed list is kept and returned when a later lookup finds nothing or fails.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexListWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class IndexOfflineCheck implements XmlModel {

    private final Serializer mXmlSerializer = new Persister();
    private IndexItemList mIndexItemList = null;
    private final MagListXMLInterface mTempMagListXML;
    private final String mUrlString;
    private String mMagExtId;

    /**
     * Constructor
     * @param appContext - The context from calling activity
     * @param urlString The url string
     * @param magExtId - The magazine external id
     */
    public IndexOfflineCheck(Context appContext, String urlString, String magExtId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance();
        this.mUrlString = urlString;
        this.mMagExtId = magExtId;
        this.mTempMagListXML = dbManager.getDAOFactory().getMagListXMLDAO(appContext);
    }

    public IndexItemList getIndexXml() {

        // Plain concatenation: a URL "list" and id "42" give the key "list42"; the size check
        // keeps get(0) below from failing.
        if (mTempMagListXML.select(mUrlString + mMagExtId).size() != 0) {

            try {
                mIndexItemList = localIndexParssing(getIndexXmlFormDatabase());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return mIndexItemList;
    }

    /**
     * Get the index from the database
     * @return index xml-data in byte format.
     */
    private byte[] getIndexXmlFormDatabase() {

        final byte[] data = mTempMagListXML.select(mUrlString + mMagExtId).get(0).getXml();

        return data;
    }




    private IndexItemList localIndexParssing(byte[] xmlString) throws Exception {


        final InputStream is = new ByteArrayInputStream(xmlString);

        // Non-strict read: XML elements or attributes with no matching field are ignored instead
        // of failing the parse.
        final IndexListWrapper ilx = mXmlSerializer.read(IndexListWrapper.class, is, false);

        final IndexItemList indexList = ilx.getIndexItemList();

        //Set ownerId and magId in each entry
        for(IndexItem indexItem : indexList.getIndexItemList()) {
            indexItem.setOwnerId(ilx.getOwnerId());
            indexItem.setMagId(ilx.getMagId());
        }



        is.close();

        return indexList;
    }

}
