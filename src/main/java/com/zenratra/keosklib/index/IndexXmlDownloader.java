package com.zenratra.keosklib.index;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Downloader used to retrieve the magazine index XML. The raw XML content is stored
 * in the database and the owner ID and magazine ID are set on every parsed
 * {@link com.zenratra.keosklib.index.IndexItem}.
 */
public class IndexXmlDownloader extends AbstractXmlDownloader<IndexItemList> {
    
    /**
     * Passed to the superclass as the maximum age of a cached index file; the unit is defined
     * there.
     */
    private final static int INDEX_XML_MAX_CACHE_FILE_AGE = 300;
    
    private String mUrl;
    
    private final Serializer mXmlSerializer = new Persister();
    
    private final MagListXMLInterface mMagListXMLInterface;
    
    /**
     * Constructor for the index xml downloader.
     * @param cacheDir the cache dir for the downloaded files
     * @param context the Android {@link android.content.Context}
     * @param magExtId the external magazine ID for which the index should get downloaded
     */
    public IndexXmlDownloader(File cacheDir, Context context, String magExtId) {
        //set index xml max cache age
        super(cacheDir, INDEX_XML_MAX_CACHE_FILE_AGE, false);

        //set POST
        this.setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);

        //add 1st put parameter (external ID of mag for which index file is to load)
        this.getPutParameters().put("mag_un_id", magExtId);

        //add 2nd put parameter (version number)
        this.getPutParameters().put("vn", "1.4.08");
        
        //add 3rd put parameter
        this.getPutParameters().put("d", "2");

        //initialize database members
        this.mMagListXMLInterface = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    /**
     * The URL is stored before delegating because insertIntoDatabase builds the database record ID
     * from it.
     */
    @Override
    public void downloadXml(String url, DataDownloadListener<IndexItemList> downloadListener) {
        //set URL
        this.mUrl = url;

        //call super class
        super.downloadXml(url, downloadListener);
    }
    
    
    /**
     * The stream is read fully into memory once, and the same bytes are both parsed and stored.
     * Parsing comes before the database write, so XML that fails to parse throws before anything
     * is stored.
     */
    @Override
    protected IndexItemList deserializeFromInputStream(
            InputStream is) throws Exception {
        //read the content of the inputStream
        byte[] xmlContent = Util.readBytes(is);
        
        //here use the read byte content, since after having deserialized the stream, the input stream can not be read more
        InputStream input = new ByteArrayInputStream(xmlContent);
        
        //LOG
        Log.d(this.getClass().getSimpleName(), "index xml: "+new String(xmlContent));
        
        //deserialize & map via SF annotations xml to object using SimpleFramework XML framework
        IndexListWrapper indexListWrapper = this.mXmlSerializer.read(IndexListWrapper.class, input, false);
        
        //insert into database
        this.insertIntoDatabase(xmlContent);

        //get the index item list
        IndexItemList indexItemList = indexListWrapper.getIndexItemList();
        
        //set the owner ID and magazine ID for all IndexItems
        for(IndexItem indexItem : indexItemList.getIndexItemList()) {
            // Every item gets the wrapper's owner and magazine ID, replacing any value the item
            // had before.
            indexItem.setOwnerId(indexListWrapper.getOwnerId());
            indexItem.setMagId(indexListWrapper.getMagId());
        }
        return indexItemList;
    }

    /**
     * Insert the provided index xml content into the database using the
     * index file URL as ID.
     * @param xml the index xml content as byte array
     */
    private void insertIntoDatabase(byte[] xml) {

        //the index file ID consists of the URL and the external magId, if there is one
        String magExtId = null;
        // The record ID is the URL with the external magazine ID appended and no separator. For
        // example, a URL ending in "/index" and ID "M42" give ".../indexM42".
        if (this.getPutParameters() != null) {
            magExtId = this.getPutParameters().get("mag_un_id");
        }
        String indexFileId = this.mUrl;
        if (magExtId != null) {
            indexFileId += magExtId;
        }

        //upsert in database (insert/update depending on if magazine xml file is already in the database)
        List<?> dbMagListXmlObjectList = this.mMagListXMLInterface.select(indexFileId);
        // Upsert: an empty result means a plain insert. Otherwise the old row is deleted first so
        // only one row is left per ID. Both branches store the same bytes.
        if (dbMagListXmlObjectList.size() == 0) {
            this.mMagListXMLInterface.insert(indexFileId, xml, 0L, null);
        }
        else {
            this.mMagListXMLInterface.delete(indexFileId);
            this.mMagListXMLInterface.insert(indexFileId, xml, 0L, null);
        }
    }
}
