package com.zenratra.keosklib.magazine.search;

import com.zenratra.keosklib.AsyncTaskThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class search in the given content
 */
public class SearchXml extends
		AsyncTaskThreadPool<Object, Void, List<SearchItem>> {

	/**
	 * Results collect in this field, so each instance must run only once; a second run would
	 * append to the first results.
	 */
	private final List<SearchItem> mSearchResultsList = new ArrayList<SearchItem>();
	private Map<Integer, String> mPageTexts;

	/**
	 * This Method finds the start and end indexes of each whole-word,
	 * case-insensitive occurence of the search term in the text.
	 * 
	 * @param stringToSearch
	 *            the term to search for
	 * @param text
	 *            orginal given text by text provider
	 * @return List of the found index ranges.
	 */
	private List<ResultContainer> findIndexesForKeyword(String stringToSearch,
			String text) {
		// "\\b" indicates word boundary
		Pattern keyPattern = Pattern.compile("\\b" + Pattern.quote(stringToSearch) + "\\b",
				Pattern.CASE_INSENSITIVE);
		// The quoted term is matched literally and case-insensitively, only as a whole word: "car"
		// matches "Car" but not "cart".
		Matcher matcher = keyPattern.matcher(text);
		List<ResultContainer> container = new ArrayList<ResultContainer>();
		while (matcher.find()) {
			int end = (matcher.end());
			int start = (matcher.start());
			ResultContainer results = new ResultContainer(start, end);
			container.add(results);
		}

		return container;
	}

	/**
	 * Searches every page of the given content and adds a search item for
	 * each page containing the search term.
	 * 
	 * 
	 */
	private void searchXmlContent(TextXmlMap content, String stringToSearch) {

		try {
			mPageTexts = content.getMap();
			Iterator<Integer> keyValueToIterate = mPageTexts.keySet()
					.iterator();
			int keyValue;
			while (keyValueToIterate.hasNext()) {
				keyValue = keyValueToIterate.next();
				final String value = mPageTexts.get(keyValue);
				if (value != null) {
					List<ResultContainer> indexes = findIndexesForKeyword(
							stringToSearch, value);
					// Only pages with at least one match produce an item, and the preview is built
					// around the first match only.
					if (indexes.size() > 0) {
						// a text without spaces around the term is taken whole
						int indexLeft = Math.max(0, value.indexOf(" ",
								(indexes.get(0).getStart() - 60)));
						// The window runs from the first space at or after start-60 to the last
						// space at or before end+60. For a match at 100 to 105 these are searched
						// from 40 and up to 165.
						int indexRight = value.lastIndexOf(" ",
								indexes.get(0).getEnd() + 60);
						indexRight = indexRight < indexLeft ? value.length() : indexRight;
						int pageNumber = keyValue;
						int numberOfOccurences = indexes.size();
						String matchedText = "";
						// Copies the first match with its casing as it appears on the page.
						for (int i = indexes.get(0).getStart(); i < indexes
								.get(0).getEnd(); i++) {
							if ((value.charAt(i) >= 65 && value.charAt(i) <= 90)) {
								matchedText = matchedText + (value.charAt(i));
							} else {
								matchedText = matchedText + (value.charAt(i));
							}
						}
						// Every case-insensitive occurrence in the window is wrapped, including
						// parts of longer words, all shown with the first match's casing.
						// quoteReplacement keeps "$" or "\" in that text literal.
						String searchReturn = "..."
								+ value.substring(indexLeft, indexRight)
										.replaceAll("(?i)" + Pattern.quote(stringToSearch),
												Matcher.quoteReplacement("<font color='#0197cf'>"
														+ matchedText + "</font>"))
								+ "...";
						SearchItem data = new SearchItem("page_" + pageNumber,
								pageNumber, numberOfOccurences, searchReturn);
						mSearchResultsList.add(data);
					}
				}
			}
		} catch (Exception jaXEx) {
			// Any exception ends the search and keeps the items collected so far.
			jaXEx.printStackTrace();
		}
	}

	@Override
	protected List<SearchItem> doInBackground(Object... params) {
		// params[0] must be the TextXmlMap and params[1] the search term; other types fail the
		// casts.
		TextXmlMap content = (TextXmlMap) params[0];
		String stringToSearch = (String) params[1];
		searchXmlContent(content, stringToSearch);
		// Sorted by page number because the map's iteration order is not relied on.
		Collections.sort(mSearchResultsList, new Comparator<SearchItem>() {

			@Override
			public int compare(SearchItem s1, SearchItem s2) {
				return s1.getPageNumber().compareTo(s2.getPageNumber());
			}
		});
		return mSearchResultsList;
	}
}
