package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Reads a magazine's search text XML cached under the url string. The cache counts as missing once
 * it is over an hour old and the device is online.
 */
public class MagazineOfflineTextCheck implements XmlModel {

    private static final String LOG_TAG = MagazineOfflineTextCheck.class.getSimpleName();
    //download cache assumed to be valid for maximum x milliseconds, otherwise download is needed if an internet connection is available
    private static final int CACHE_AGE_IN_MILLISECONDS = 3600000; //ONE HOUR

    private final Serializer mXmlSerializer = new Persister();
    private TextXmlMap mTextItemList = null;
    private final String mUrlString;
    private final MagListXMLInterface mTempMagListXML;

    /**
     * Constructor
     * @param appContext - The context from calling activity
     * @param urlString The url string
     */
    public MagazineOfflineTextCheck(Context appContext, String urlString) {
        final DatabaseManager dbManager = DatabaseManager.getInstance();
        this.mUrlString = urlString;
        this.mTempMagListXML = dbManager.getDAOFactory().getMagListXMLDAO(appContext);
    }

    public TextXmlMap getTextXml() {

        if (mTempMagListXML.select(mUrlString).size() != 0) {

            try {
                mTextItemList = localTextParsing(getMagazineTextXmlFormDatabase());
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }

        }

        return mTextItemList;
    }

    /**
     * Get the magazine xml from the database
     * @return magazine text xml in byte format.
     */
    private byte[] getMagazineTextXmlFormDatabase() {

        byte[] data = mTempMagListXML.select(mUrlString).get(0).getXml();

        // A row without a download date throws here, and getTextXml logs the exception.
        final Date lastDownload = mTempMagListXML.select(mUrlString).get(0).getDownloadDate();
        final Date now = new Date();

        //check cache age, if too old, force download of new magazine xml
        if (now.getTime()-lastDownload.getTime() > CACHE_AGE_IN_MILLISECONDS && Util.checkForInternetConnection()) {
            // Null bytes make the parser throw. getTextXml logs it and returns its previous value,
            // which is null on the first call.
            data = null;
        }
        return data;
    }

    private TextXmlMap localTextParsing(byte[] xmlString) throws Exception {
        final InputStream is = new ByteArrayInputStream(xmlString);
        final TextXmlMap list = mXmlSerializer.read(TextXmlMap.class, is, false);

        is.close();

        return list;
    }
}
