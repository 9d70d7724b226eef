/*
 * Fetches the tile URLs of one PDF file item and hands them to a PdfTilesListener as a
 * PdfTilesObject. The raw JSON is cached in the MagListXML table, keyed by the request URL.
 * shouldDownloadData decides whether the network is needed, an empty response is answered from the
 * cached row, and a fresh 2xx body that parses replaces that row.
 */
package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.misc.Util;

import database.MagListXML;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * This call gets the tile urls of a pdf file item
 */
public class PdfTilesApiCall extends AbstractGenericViewerApiCall <Object>{

	
	// MEMBERS
	private PdfTilesListener mPdfTilesListener;
	
	/**
	 * 600000 ms; a row that is 11 minutes (660000 ms) old is stale and forces a download.
	 */
	private static final int CACHE_LIFETIME = 10*60*1000; // 10 minutes in milliseconds
	
	/**
	 * Cache DAO; rows are keyed by the full request URL, so each file item id has its own entry.
	 */
	private MagListXMLInterface mTempMagListXML = null;
	
	
	/**
	 * Constructor
	 * @param context a valid context
	 * @param pdfFileItem the pdf file item whose tiles are requested
	 */
	public PdfTilesApiCall(Context context, PdfFileItemIdList.PdfFileItem pdfFileItem){
		super(context);
		
		mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
		String finalUrlString = String.format(Locale.US, Util.getServerUrlBase()+"/clientapi/v1/pdf/%s/tiles", pdfFileItem.getFileItemId());
		setUrlString(finalUrlString);
	}
	
	
	/**
	 * Add a listener to this object, which gets notified when data of api call is available
	 * @param listener a PdfTilesListener
	 */
	public void setPdfTilesListener(PdfTilesListener listener){
		mPdfTilesListener = listener;
	}
	
	
	@Override
	protected void onViewerApiCallResponseReceived(String response, int statusCode) {
		
		PdfTilesObject result = null;
		
		try {
			// An empty response string is served from the cached row for this URL; with no row,
			// result stays null and the listener gets onError.
			if("".equals(response)){
				String urlString = getUrlString();
				List <MagListXML> magList = mTempMagListXML.select(urlString);
				if (magList.size() != 0) {					
					result = parseJson( new String(magList.get(0).getXml()) );
				}
			}else if(statusCode >= 200 && statusCode < 300){//if a response was received
				result = parseJson(response);
			}
			
			// Cache hits are not written back, and a body that threw while parsing never gets here
			// to replace the stored row.
			if(!"".equals(response) && result != null){				
				insertIntoDatabase(response.getBytes());
			}
			if(mPdfTilesListener != null){
				if(result != null){
					mPdfTilesListener.onSuccess(result);
				}else{
					mPdfTilesListener.onError();
				}
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			// Malformed JSON reported by Gson lands here; unlike the JSONException branch, the
			// listener hears about it.
			e.printStackTrace();
			if(mPdfTilesListener != null){
				mPdfTilesListener.onError();
			}
		}
	}
	
	
	
	private PdfTilesObject parseJson(String jsonString) throws JSONException{
		
		//parse json
		Gson gson = new Gson();
		// Kept as a generic JsonObject because PdfTilesObject reads the tile keys, such as 0x0 and
		// 1x1_png, by name.
		JsonObject json = gson.fromJson(jsonString, JsonObject.class);		
		return  new PdfTilesObject(json);
	}
	
	
	
	
	@Override
	protected boolean shouldDownloadData(){
		// Download when no row exists for the URL or the first row is older than CACHE_LIFETIME; a
		// row exactly 600000 ms old still counts as fresh, since the test is strictly greater.
		boolean result = false;
		String urlString = getUrlString();
		
		List <MagListXML> magList = mTempMagListXML.select(urlString);
		if (magList.size() == 0) {
			result = true;
		}else{
			MagListXML magListXML = magList.get(0);
			Date downloadDate = magListXML.getDownloadDate();
			Date currentDate = new Date();
			if(currentDate.getTime() - downloadDate.getTime() > CACHE_LIFETIME){
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Inserts json into database
	 */
	private void insertIntoDatabase( byte[] jsonContent ){
		// The checksum is stored as 0; the date written here is what shouldDownloadData later
		// compares against.
		long checksum = 0L;
		Date currentDate = new Date(System.currentTimeMillis());
				
		String urlString = getUrlString();	
		// Deleting first keeps one row per URL, which the get(0) lookups assume.
		if (mTempMagListXML.select(urlString).size() != 0) {	
			mTempMagListXML.delete(urlString);
		}
		mTempMagListXML.insert(urlString, jsonContent, checksum, currentDate);

	}
	
	
	
	// INNER CLASSES
	
	
	/**
	 * Listener for PdfTilesObject objects
	 */
	public interface PdfTilesListener{
		/**
		 * @param pdfTilesObject a PdfTilesObject with the tile urls received from the server
		 */
		public void onSuccess(PdfTilesObject pdfTilesObject);
		
		
		public void onError();
	}
	
	
	
	/**
	 * Tiles of a 2x2 grid keyed column x row: 1x0 is top right and 0x1 bottom left; the _png keys
	 * fill the transparent fields.
	 */
	public static class PdfTilesObject {		
		private String topLeft;
		private String topRight;
		private String bottomLeft;
		private String bottomRight;
		
		private String topLeftTransparent;
		private String topRightTransparent;
		private String bottomLeftTransparent;
		private String bottomRightTransparent;
		
		
		
		public PdfTilesObject(JsonObject json) {
			// Each value is the text https: followed by the server's string; a missing key leaves
			// the field null, so any getter may return null.
			this.topLeft = json.get("0x0")!=null ? "https:"+json.get("0x0").getAsString() : null;
			this.topRight = json.get("1x0") != null ? "https:"+json.get("1x0").getAsString() : null;
			this.bottomLeft = json.get("0x1") != null ? "https:"+json.get("0x1").getAsString() : null;
			this.bottomRight = json.get("1x1") != null ? "https:"+json.get("1x1").getAsString() : null;
			this.topLeftTransparent = json.get("0x0_png") != null ? "https:"+json.get("0x0_png").getAsString() : null;
			this.topRightTransparent = json.get("1x0_png") != null ? "https:"+json.get("1x0_png").getAsString() : null;
			this.bottomLeftTransparent = json.get("0x1_png") != null ? "https:"+json.get("0x1_png").getAsString() : null;
			this.bottomRightTransparent = json.get("1x1_png") != null ? "https:"+json.get("1x1_png").getAsString() : null;

		}
		
		
		public String getTopLeft() {
			return topLeft;
		}
		
		public String getTopRight() {
			return topRight;
		}
		
		public String getBottomLeft() {
			return bottomLeft;
		}
		
		public String getBottomRight() {
			return bottomRight;
		}

		public String getTopLeftTransparent() {
			return topLeftTransparent;
		}

		public String getTopRightTransparent() {
			return topRightTransparent;
		}

		public String getBottomLeftTransparent() {
			return bottomLeftTransparent;
		}

		public String getBottomRightTransparent() {
			return bottomRightTransparent;
		}


		@Override
		public String toString(){
			String result = "{";
		
			result += "topLeft: "+topLeft+" , ";
			result += "topRight: "+topRight+" , ";
			result += "bottomLeft: "+bottomLeft+" , ";
			result += "bottomRight: "+bottomRight+" ";
			result += "topLeftTransparent: "+topLeftTransparent+" , ";
			result += "topRightTransparent: "+topRightTransparent+" , ";
			result += "bottomLeftTransparent: "+bottomLeftTransparent+" , ";
			result += "bottomRightTransparent: "+bottomRightTransparent+"}";
			
			return result;
		}
		
	}
	
	
}
