/*
 * A ListView that shows the sub-categories of a given category.
 */
package com.zenratra.keosklib.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SubCategoryListView extends ListView {
	public SubCategoryListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SubCategoryListView(final Context context) {
		super(context);
	}

	/**
	 * A new adapter is set on each call, so the list shows only the latest category's children.
	 */
	public void loadSubCategoryList(final CategoryItem categoryItem) {
		setAdapter(new SubCategoryListAdapter(getContext(), categoryItem));
	}
}
