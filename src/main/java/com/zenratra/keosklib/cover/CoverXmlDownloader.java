package com.zenratra.keosklib.cover;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Helper class to download the cover list from the server.
 * 
 */
public class CoverXmlDownloader extends AbstractXmlDownloader<CoverItemList>
		implements XmlModel {

	private static final int COVER_XML_MAX_CACHE_FILE_AGE = 60 * 5; // =5min in
																	// seconds

	private MagListXMLInterface mTempMagListXML = null;
	private String mUrl;

	/**
	 * Instantiate an XML downloader
	 * 
	 * @param cacheDir
	 *            the directory in which the temporary cache files are being
	 *            stored
	 */
	public CoverXmlDownloader(File cacheDir, Context context) {
		// constructor: maximum age of cached xml=5 min
		super(cacheDir, COVER_XML_MAX_CACHE_FILE_AGE, false);

		mTempMagListXML = DatabaseManager.getInstance().getDAOFactory()
				.getMagListXMLDAO(context);

	}

	/**
	 * @see com.zenratra.keosklib.download.AbstractXmlDownloader#downloadXml(java.lang.String,
	 *      DataDownloadListener)
	 * 
	 * sets the mUrl to url.
	 */
	@Override
	public void downloadXml(String url,
			DataDownloadListener<CoverItemList> downloadListener) {
		// The url has to be stored before the download starts, because insertIntoDatabase uses it
		// as the key for the stored content.
		this.mUrl = url;
		super.downloadXml(url, downloadListener);
	}

	@Override
	protected CoverItemList deserializeFromInputStream(InputStream is)
			throws Exception {
		// use Google's GSON to parse JSON

		// the stream is read fully into a byte array first, so the same
		// content can be parsed and then stored in the database

		byte[] jsonContent = Util.readBytes(is);

		InputStream input = new ByteArrayInputStream(jsonContent);

		BufferedReader r = new BufferedReader(new InputStreamReader(input,
				"UTF-8"));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops the line breaks, so the lines are joined with no separator. The JSON
		// parser does not need whitespace between tokens.
		while ((line = r.readLine()) != null) {
			total.append(line);
		}

		JSONArray jsonArray = new JSONArray(total.toString());

		List<CoverItem> coverItems = new ArrayList<CoverItem>();
		Gson gson = new Gson();
		// Every array element must be a JSON object, otherwise getJSONObject throws and the
		// exception leaves this method. An empty array gives an empty list.
		for (int i = 0; i < jsonArray.length(); i++) {
			coverItems.add(gson.fromJson(jsonArray.getJSONObject(i).toString(),
					CoverItem.class));

		}
		CoverItemList coverItemList = new CoverItemList(coverItems);

		// The content is stored only after the whole array has parsed, so input that fails to
		// parse leaves the previously stored entry untouched.
		insertIntoDatabase(jsonContent);

		return coverItemList;

	}

	/**
	 * Stores the downloaded content for the current url, replacing any
	 * previous entry.
	 * 
	 * @param jsonContent
	 *            the raw downloaded content
	 */
	private void insertIntoDatabase(byte[] jsonContent) {

		// An existing row is deleted before the insert, so each url keeps a single stored copy
		// stamped with the current time.
		if (mTempMagListXML.select(mUrl).size() != 0) {
			// update
			mTempMagListXML.delete(mUrl);
			mTempMagListXML.insert(mUrl, jsonContent, 0L, new Date(
					System.currentTimeMillis()));

		} else {

			// insert
			mTempMagListXML.insert(mUrl, jsonContent, 0L, new Date(
					System.currentTimeMillis()));
		}

	}

}
