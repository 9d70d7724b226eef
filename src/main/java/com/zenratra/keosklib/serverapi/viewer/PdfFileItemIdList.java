package com.zenratra.keosklib.serverapi.viewer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenratra.keosklib.misc.Util;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * List object as parsing result from json.
 * Top level object in json
 */
public class PdfFileItemIdList {
	
	
	/**
	 * Gson fills these fields by their names as JSON keys.
	 */
	private List <PdfFileItemIdObject> pages;
	
	
	private List <PdfFileItem> back_objects;
	
	
	
	public List<PdfFileItemIdObject> getPages(){
		
		return pages;
		
	}
	
	/**
	 * pageNumber starts at 1 and page ids start at 0. For example, pageNumber 3 looks for id 2,
	 * first at position 2 and then by search. An out-of-range number or no matching id gives an
	 * empty list. Items without a file item id are included.
	 */
	public List <PdfFileItem> getPageFileItemIds(int pageNumber) {
		
		// Helper list.
		List <PdfFileItem> retList = new ArrayList<PdfFileItem>();
		
		// Checking, if there are files to work with.
		int index = pageNumber - 1;

		// pageNumber must be at least 1. 0 would make the index -1 and get(-1) throws.
		if(pages.size()>index){
			
			// check current index for symmetry.
			// It is possible, that pages list from response is not in order, so we check for current object
			if(pages.get(index).getId() != index ){
				
				// if the given index is not "symmetrical" we search for the "id", which is the same as index
				for(int i =0; i < pages.size(); i++){
					if(pages.get(i).getId()==index){
						
						recursiveAdd(retList, pages.get(i).getItems(), true);
						
						return retList;
					}
				}
				
				// no page with a matching id was found
				return retList;
			}else{
				
				// in case of symmetry
				recursiveAdd(retList, pages.get(index).getItems(), true);
			}
			
		}
		
		return retList;
	}
	
	
	/**
	 * Leaf items of all pages in list order, including those without a file item id.
	 */
	public List <PdfFileItem> getPageFileItemIds() {
		
		// Helper list.
		List <PdfFileItem> retList = new ArrayList<PdfFileItem>();

		for(int i =0; i < pages.size(); i++){
			recursiveAdd(retList, pages.get(i).getItems(), true);
		}
		
		return retList;
	}
	
	
	
	/**
	 * A missing back_objects array gives an empty list.
	 */
	public List <PdfFileItem> getBackObjectsFileItemIds() {
		
		// Helper list.
		List <PdfFileItem> retList = new ArrayList<PdfFileItem>();
		recursiveAdd(retList, back_objects, true);		
		return retList;
	}
	
	
	
	/**
	 * Only leaf items with a file item id, first from pages and then from back objects. Duplicates
	 * are removed through equals, which compares file item ids.
	 */
	public ArrayList<PdfFileItem> getAllDistinctFileItemIds() {
		
		// Helper list.
		ArrayList <PdfFileItem> retList = new ArrayList<PdfFileItem>();
		
		// Checking, if there are files to work with.
		int index = 0;

		// index is 0 here, so this only checks that pages is not empty.
		if(pages.size()>index){

			for(int j =0; j < pages.size(); j++){
					
				recursiveAdd(retList, pages.get(j).getItems(), false);
			}
		}

		recursiveAdd(retList, back_objects, false);
		
		Util.removeDuplicatesFromList(retList);
		return retList;
	}
	
	
	
	/**
	 * Helper function for recursive adding of items to
	 * destination list
	 * @param retList List where recursive items should be added to
	 * @param items source list of items that are put in then retList
	 * @param canAddNull true when items without a file item id should be put to return list, too
	 * 							false, when only items with a file item id should be added
	 */
	private void recursiveAdd(List <PdfFileItem> retList, List <PdfFileItem> items, boolean canAddNull){
		// A null list adds nothing.
		if(items != null){
			for(int k=0; k<items.size(); k++){
				
				PdfFileItem currentItem = items.get(k);
				
					
				// An item made from a JSON array only groups children, so its leaves are added and
				// never the item itself. For [[a,b],c] this gives a, b, c.
				if(currentItem.getPdfFileItems() != null){
					recursiveAdd(retList, currentItem.getPdfFileItems(), canAddNull);
				}else{
					// This amounts to: add when canAddNull is true or the item has a file item id.
					if((currentItem.getFileItemId() == null && canAddNull) || currentItem.getFileItemId() != null){
						retList.add(currentItem);
					}
					
				}
			}
		}
	}
	
	
	
	/**
	 * Inner class which holds info for one single JSON object
	 * in the list.
	 */
	public static class PdfFileItem implements Serializable{
		
		private int height;
		private int width;
		private String type;
		private double id;
		private String file_item_id;
		
		private List <PdfFileItem> items;
		
		/**
		 * Setter used by deserializer to set objects when there are arrays in json which hold 
		 * simple items (children) as direct child elements 
		 * @param items the objects in the array that this object is filled with
		 */
		void setPdfFileItems(List <PdfFileItem> items){
			this.items = items;
		}
		
		
		public int getHeight() {
			return height;
		}
		
		
		public int getWidth() {
			return width;
		}
		
		
		public String getType() {
			return type;
		}
		
		
		public double getId() {
			return id;
		}
		
		
		public String getFileItemId() {
			return file_item_id;
		}
		
		
		public List <PdfFileItem> getPdfFileItems(){
			return items;
		}


		/**
		 * Items count as equal when their file item ids match. An argument without a file item id
		 * is never equal.
		 */
		@Override
		public boolean equals(Object o){
			boolean result = false;
			if(o != null && o instanceof PdfFileItem){
				PdfFileItem item = (PdfFileItem)o;
				if(item.getFileItemId() != null){
					result = this.file_item_id.equals(item.getFileItemId());
				}
			}
			return result;
		}
	}
	
	
	/**
	 * Represents one object of pages list
	 */
	static class PdfFileItemIdObject {		
		private String thumbnail_url;
		
		private int id;
		
		private List <PdfFileItem> items;
		
		public List <PdfFileItem> getItems() {
			return items;
		}
		
		public int getId(){
			return id;
		}
	}
	
	
	
	/**
	 * This deserializer is used for deserialization of JSON objects in pages or back objects without a name.
	 */
	static class PdfFileItemDeserializer implements JsonDeserializer<PdfFileItem> {

	   @Override
	   public  PdfFileItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		   
		   PdfFileItem pdfFileItem;
		   if (json.isJsonArray()) {
			   // create gson for recursive deserialization
			   GsonBuilder builder = new GsonBuilder();
			   // This deserializer is registered again so that arrays nested to any depth are
			   // turned into containers.
			   builder.registerTypeAdapter(PdfFileItem.class, new PdfFileItemDeserializer());
			   Gson gson = builder.create();
			   
			   // when we get an array here, we first create a generic list and set it to
			   // generic object
			   List <PdfFileItem> items = gson.fromJson(json, new TypeToken<List <PdfFileItem>>(){}.getType());
			   pdfFileItem = new PdfFileItem();
			   pdfFileItem.setPdfFileItems(items);
			   
		   }else{
			   // A plain Gson is used here, because one with this adapter would call deserialize
			   // again for the same object without end.
			   pdfFileItem = new Gson().fromJson(json, PdfFileItem.class);
		   }
		
		   
		   return pdfFileItem;
	   }
	 }


	
	
}
