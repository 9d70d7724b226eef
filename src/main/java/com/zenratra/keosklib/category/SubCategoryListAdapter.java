/*
 * Adapter that lists the direct children of one CategoryItem as SubCategoryItemView rows with
 * alternating backgrounds. Each row carries its CategoryItem as the view tag.
 */
package com.zenratra.keosklib.category;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;

public class SubCategoryListAdapter extends BaseAdapter {

	private static final int LIST_ITEM_EVEN_BACKGROUND = 0xff000000;
	private static final int LIST_ITEM_ODD_BACKGROUND = Color.rgb(46, 46, 46);

	private final LayoutInflater mInflater;
	private final CategoryItem mCategoryItem;

	public SubCategoryListAdapter(final Context context, final CategoryItem categoryItem) {
		mInflater = LayoutInflater.from(context);
		mCategoryItem = categoryItem;

	}

	@Override
	public int getCount() {
		return mCategoryItem.getSubCategories().size();
	}

	@Override
	public Object getItem(final int position) {
		// Always null. The row's CategoryItem is available from its view tag instead.
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final CategoryItem categoryItem = mCategoryItem.getSubCategories().get(position);
		final SubCategoryItemView subCategoryItemView;
		// A recycled view was already set up when it was first inflated, so only its contents are
		// refreshed.
		if (convertView != null) {
			subCategoryItemView = (SubCategoryItemView) convertView;
		} else {
			subCategoryItemView = (SubCategoryItemView) mInflater.inflate(R.layout.category_item_layout, null);
			subCategoryItemView.setup();
		}
		// The tag lets click handlers recover the category shown by this row.
		subCategoryItemView.setTag(categoryItem);

		// Even positions get black and odd positions get dark grey (46, 46, 46), so row 0 is black
		// and row 1 is grey.
		if (position % 2 == 0) {
			subCategoryItemView.setBackgroundColor(LIST_ITEM_EVEN_BACKGROUND);
		} else {
			subCategoryItemView.setBackgroundColor(LIST_ITEM_ODD_BACKGROUND);
		}

		subCategoryItemView.showSubCategoryItem(categoryItem);
		return subCategoryItemView;
	}
}
