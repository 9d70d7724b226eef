package com.zenratra.keosklib.magazine.search;

/**
 * Contains one search data item.
 * 
 */
public class SearchItem {
	/** The url of the search image. */
	private final String mImageUrl;
	/** the page number. */
	private final int mPageNumber;
	/** the occurences of term, */
	private final int mSearchOccurences;
	/** few pieces of text where term was found */
	private final String mSearchResultPreview;

	/**
	 * SearchXml passes "page_" plus the page number as imageUrl, e.g. page 12 gives "page_12".
	 */
	public SearchItem(String imageUrl, int pageNumber, int searchOccurences,
			String searchResultPreview) {
		mImageUrl = imageUrl;
		mPageNumber = pageNumber;
		mSearchOccurences = searchOccurences;
		mSearchResultPreview = searchResultPreview;
	}

	/**
	 * Returns the url to the search image.
	 * 
	 * @return the url as String
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * Returns the page number.
	 * 
	 * @return the page number
	 */
	public Integer getPageNumber() {
		// The int is boxed to Integer, which lets SearchXml sort with compareTo. It is never null.
		return mPageNumber;
	}

	/**
	 * Returns number of occurences of search term on searched image.
	 * 
	 * @return number of occurences
	 */
	public Integer getSearchOccurences() {
		return mSearchOccurences;
	}

	/**
	 * Returns few pieces of text where the search term was found.
	 * 
	 * @return few pieces of text from searched image
	 */
	public String getSearchResultPreview() {
		return mSearchResultPreview;
	}
}
