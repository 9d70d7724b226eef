package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * This call gets a list with pdf file items for pages and back objects
 * of a magazine
 */
public class PdfFileItemIdApiCall extends AbstractGenericViewerApiCall <Object>{

	
	// MEMBERS
	private PdfFileItemIdListener mPdfFileItemIdListener;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms. A cached entry older than this is downloaded again.
	 */
	private static final int CACHE_LIFETIME = 10 * 60 * 1000; //10 minutes in milliseconds
	
	private MagListXMLInterface mTempMagListXML = null;
	
	
	/**
	 * Constructor
	 * @param context a valid context
	 * @param externalMagId the external id of the magazine
	 */
	public PdfFileItemIdApiCall(Context context, String externalMagId){
		super(context);
		// Responses are cached per URL string, so this URL is the cache key.
		mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
		String finalUrlString = String.format(Locale.US, Util.getServerUrlBase()+"/clientapi/v2/magazines/%s/libraryitems", externalMagId);
		setUrlString(finalUrlString);
	}
	
	
	/**
	 * Add a listener to this object, which gets notified when data of api call is available
	 * @param listener a PdfFileItemIdListener
	 */
	public void setPdfFileItemIdListener(PdfFileItemIdListener listener){
		mPdfFileItemIdListener = listener;
	}
	
	
	@Override
	protected void onViewerApiCallResponseReceived(String response, int statusCode) {
		
		PdfFileItemIdList result = null;
		
		try {
			// An empty response is served from the cache row of this URL. With no row the result
			// stays null and the listener gets onError.
			if("".equals(response)){
				String urlString = getUrlString();
				List <MagListXML> magList = mTempMagListXML.select(urlString);
				if (magList.size() != 0) {					
					result = parseJson( new String(magList.get(0).getXml()) );
				}
			}else if(statusCode >= 200 && statusCode < 300){//if a response was received
				result = parseJson(response);
			}
			
			// Only a freshly downloaded response that parsed is stored. Cache reads are not
			// written back, so the age is still measured from the real download.
			if(!"".equals(response) && result != null){				
				insertIntoDatabase(response.getBytes());
			}
			if(mPdfFileItemIdListener != null){
				if(result != null){
					mPdfFileItemIdListener.onSuccess(result);
				}else{
					mPdfFileItemIdListener.onError();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	protected boolean shouldDownloadData(){
		boolean result = false;
		String urlString = getUrlString();
		
		List <MagListXML> magList = mTempMagListXML.select(urlString);
		if (magList.size() == 0) {
			result = true;
		}else{
			MagListXML magListXML = magList.get(0);
			Date downloadDate = magListXML.getDownloadDate();
			Date currentDate = new Date();
			// For example, a download 11 minutes ago gives 660000 > 600000, so it is fetched
			// again. At exactly 10 minutes the cached copy is still used.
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
		long checksum = 0L;
		Date currentDate = new Date(System.currentTimeMillis());
				
		String urlString = getUrlString();	
		// Any row for this URL is replaced, so get(0) in the readers finds this content.
		if (mTempMagListXML.select(urlString).size() != 0) {	
			mTempMagListXML.delete(urlString);
		}
		mTempMagListXML.insert(urlString, jsonContent, checksum, currentDate);

	}
	
	
	
	
	
	private PdfFileItemIdList parseJson(String jsonString) throws JSONException{
		
		//parse json
		GsonBuilder builder = new GsonBuilder();
		// The custom deserializer is needed because item lists may hold unnamed nested arrays.
		builder.registerTypeAdapter(PdfFileItemIdList.PdfFileItem.class, new PdfFileItemIdList.PdfFileItemDeserializer());
		Gson gson = builder.create();
		try {
			return gson.fromJson(jsonString, PdfFileItemIdList.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			// Malformed JSON yields null, which the caller reports as onError.
			return null;
		}
	}
	
	
	
	
	// INNER CLASSES
	
	
	/**
	 * Listener for PdfFileItemIdList objects
	 */
	public interface PdfFileItemIdListener{
		/**
		 * @param pdfFileItemIdList a PdfFileItemIdList object received from the server
		 */
		public void onSuccess(PdfFileItemIdList pdfFileItemIdList);
		
		
		public void onError();
	}
}
