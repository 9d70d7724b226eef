/*
 * Turns a downloaded JSON category document into a list of root CategoryItem trees, with nested
 * sub-categories parsed recursively. After a successful parse, the raw bytes are also saved
 * through a category DAO under the URL last passed to downloadXml. Downloading and caching are
 * inherited, and this class only supplies the parsing and storage steps.
 */
package com.zenratra.keosklib.category;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryXmlDownloader extends AbstractXmlDownloader<List<CategoryItem>> implements XmlModel {

	private static final int CATEGORY_XML_MAX_CACHE_FILE_AGE = 300;
	private String mUrl;

	private CategoryXMLInterface mTempCategoryListXML = null;

	public CategoryXmlDownloader(final File fileCacheDir, final Context context) {
		// The cache age of 300 and the flag are passed to the base downloader, which decides what
		// they control.
		super(fileCacheDir, CATEGORY_XML_MAX_CACHE_FILE_AGE, true);
		mTempCategoryListXML = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(context);
	}

	@Override
	protected List<CategoryItem> deserializeFromInputStream(final InputStream is) throws Exception {
		final List<CategoryItem> rootCategoriesList = new ArrayList<CategoryItem>();
		// The stream is read fully into bytes once, so the same bytes can be parsed and then
		// stored.
		final byte[] jsonContent = Util.readBytes(is);
		final InputStream input = new ByteArrayInputStream(jsonContent);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		final StringBuilder total = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			total.append(line);
		}
		// A missing "categories" key throws, so nothing is stored and the exception leaves this
		// method.
		final JSONArray cat = new JSONObject(total.toString()).getJSONArray(CategoryItem.TAG_CATEGORIES);
		for (int i = 0; i < cat.length(); i++) {
			final CategoryItem rootCat = parseCategorie(cat.getJSONObject(i));
			rootCategoriesList.add(rootCat);
		}
		// Runs only after every root parsed, so content that fails to parse is never written.
		insertIntoDatabase(jsonContent);
		return rootCategoriesList;
	}

	@Override
	public void downloadXml(final String url, final DataDownloadListener<List<CategoryItem>> downloadListener) {
		// Recorded before the download starts, because insertIntoDatabase uses it as the storage
		// key.
		mUrl = url;
		super.downloadXml(url, downloadListener);
	}

	/**
	 * @param obj
	 * @return the categoryitem at this point
	 * 
	 */
	CategoryItem parseCategorie(final JSONObject obj) {
		// Keys that are missing leave their defaults, 0 or null. A JSONException stops reading the
		// remaining fields, and the item built so far is still returned.
		final CategoryItem cat = new CategoryItem();
		try {
			if (obj.has(CategoryItem.TAG_MAGAZINE_COUNT)) {
				cat.setMagazineCount(obj.getInt(CategoryItem.TAG_MAGAZINE_COUNT));
			}
			if (obj.has(CategoryItem.TAG_CATEGORIE_ID)) {
				cat.setCategoryId(obj.getInt(CategoryItem.TAG_CATEGORIE_ID));
			}
			if (obj.has(CategoryItem.TAG_NAME)) {
				cat.setName(obj.getString(CategoryItem.TAG_NAME));
			}
			if (obj.has(CategoryItem.TAG_PARENT_CATEGORIE_ID)) {
				cat.setParentCategorieId(obj.getInt(CategoryItem.TAG_PARENT_CATEGORIE_ID));
			}
			if (obj.has(CategoryItem.TAG_SUB_CATEOGORIES)) {
				final JSONArray subCat = obj.getJSONArray(CategoryItem.TAG_SUB_CATEOGORIES);
				for (int i = 0; i < subCat.length(); i++) {
					final CategoryItem act = parseCategorie(subCat.getJSONObject(i));
					cat.addSubcategorie(act);
				}
			}
		} catch (final JSONException e) {

			e.printStackTrace();
		}

		return cat;
	}

	/**
	 * Any existing content under the URL is deleted before the new bytes are inserted, so the
	 * stored copy is replaced.
	 */
	private void insertIntoDatabase(final byte[] xmlContent) {
		if (mTempCategoryListXML.select(mUrl).size() != 0) {
			mTempCategoryListXML.delete(mUrl);
			mTempCategoryListXML.insert(mUrl, xmlContent);
		} else {
			mTempCategoryListXML.insert(mUrl, xmlContent);
		}
	}
}
