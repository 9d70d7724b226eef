package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The XML downloader for text search.
 * 
 */
public class MagazineTextXmlDownloader extends
		AbstractXmlDownloader<TextXmlMap> {

	/** The xml serializer that maps data to the XML file. */
	private final Serializer mXmlSerializer = new Persister();
	/** The interface to the MagListXml SQLite table. */
	private final MagListXMLInterface mMagListXMLInterface;
	/**
	 * The age after which a cached file counts as expired and will be
	 * redownloaded.
	 */
	private static final int CACHE_FILE_AGE = 300;
	private String mUrl;

	@Override
	public void downloadXml(String url,
			DataDownloadListener<TextXmlMap> downloadListener) {
		// Stored before the superclass starts, because deserializeFromInputStream uses it as the
		// database key.
		mUrl = url;
		super.downloadXml(url, downloadListener);

	}

	/**
	 * Default constructor.
	 * 
	 * @param cacheDir
	 *            the cache directory where the xml will be stored
	 * @param context
	 *            the application context
	 */
	public MagazineTextXmlDownloader(File cacheDir, Context context) {
		super(cacheDir, CACHE_FILE_AGE, true);
		mMagListXMLInterface = DatabaseManager.getInstance().getDAOFactory()
				.getMagListXMLDAO(context);
	}

	@Override
	protected TextXmlMap deserializeFromInputStream(InputStream is)
			throws Exception {
		// The stream is read fully into bytes so the same content can be both parsed and stored.
		byte[] xmlContent = Util.readBytes(is);
		InputStream serverXML = new ByteArrayInputStream(xmlContent);
		// A non-strict read ignores XML elements and attributes that TextXmlMap does not map.
		TextXmlMap textXmlMap = mXmlSerializer.read(TextXmlMap.class,
				serverXML, false);
		// Runs only after a successful parse; a parse exception skips the insert.
		insertIntoDatabase(xmlContent);
		serverXML.close();
		return textXmlMap;
	}

	private void insertIntoDatabase(byte[] xmlContent) {
		Date currentDate = new Date();
		// Any existing entry for this url is deleted before the new content is inserted.
		if (mMagListXMLInterface.select(mUrl).size() != 0) {
			mMagListXMLInterface.delete(mUrl);
			mMagListXMLInterface.insert(mUrl, xmlContent, 0L, currentDate);
		} else {
			mMagListXMLInterface.insert(mUrl, xmlContent, 0L, currentDate);
		}
	}

}
