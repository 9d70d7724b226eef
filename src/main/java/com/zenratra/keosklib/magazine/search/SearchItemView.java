package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows one result of a search in the magazine.
 * 
 */
public class SearchItemView extends RelativeLayout {

	/** The thumbnail view. */
	private ImageView mSearchImageView;
	/** The text view showing the page number. */
	private TextView mPageNumber;
	/** The text view showing how many times has the searched word appeared. */
	private TextView mOccurencesNumber;
	/** The text view showing the part of page where the searched word was found. */
	private TextView mSearchResultPreview;

	public SearchItemView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Sets up the search item view.
	 */
	public void setup() {
		// Must be called once after inflation, before showSearchItem or getImageView. Until then
		// the view fields are null.
		mSearchImageView = (ImageView) findViewById(R.id.search_image_view);
		mPageNumber = (TextView) findViewById(R.id.search_page_number);
		mOccurencesNumber = (TextView) findViewById(R.id.search_occurences_number);
		mSearchResultPreview = (TextView) findViewById(R.id.search_preview_result);
	}

	/**
	 * Updates the text view's according to the output of search.
	 * 
	 * @param searchItem
	 *            contains the data from the output of search.
	 */
	public void showSearchItem(SearchItem searchItem) {
		// A null item leaves the previous texts in place, which on a recycled view belong to
		// another row.
		if (searchItem != null) {
			mPageNumber.setText(Html.fromHtml(colorText("Page "
					+ searchItem.getPageNumber())));
			mOccurencesNumber.setText(Html.fromHtml(colorText(searchItem
					.getSearchOccurences() + " Results")));
			// Parsed as HTML so the font tags that SearchXml put around each match show in color.
			mSearchResultPreview.setText(Html.fromHtml(searchItem
					.getSearchResultPreview()));
		}
	}

	/**
	 * Transforms plane text in colored html text.
	 * 
	 * @param textToBeColored
	 *            the text to be transformed in html
	 * @return html formated text
	 */
	private String colorText(String textToBeColored) {
		// For example, "Page 3" becomes <font color='#0197cf'>Page 3</font>.
		return "<font color='#0197cf'>" + textToBeColored
				+ "</font>";
	}

	/**
	 * Returns the current ImageView of type image thumbnail.
	 * 
	 * @return the image view
	 */
	public ImageView getImageView() {
		return mSearchImageView;

	}

}
