package com.zenratra.keosklib.magazine.search;

import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The data structure if a Search Xml.
 * 
 */
@Root(name = "search")
public class TextXmlMap {

	/**
	 * Required by default, so a document without this attribute fails to parse.
	 */
	@Attribute(name = "success")
	private String mSuccess;

	/**
	 * Each inline <page id="n">text</page> becomes one entry keyed by its id, e.g. <page id="3">
	 * gives key 3.
	 */
	@ElementMap(inline = true, key = "id", attribute = true, entry = "page")
	private Map<Integer, String> mMap;

	/**
	 * Gets the success attribute of the Search XML.
	 * 
	 * @return the success attribute
	 */
	public String getSuccess() {
		return mSuccess;
	}

	/**
	 * Gets the Map Values from the Search XML Map.
	 * 
	 * @return map,as Map
	 */
	public Map<Integer, String> getMap() {
		return mMap;
	}
}
