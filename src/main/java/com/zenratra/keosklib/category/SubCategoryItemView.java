/*
 * A list row that shows a category's name with its magazine count, plus a marker when the category
 * has children.
 */
package com.zenratra.keosklib.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class SubCategoryItemView extends RelativeLayout {
	private ImageView mSubcategorySign;
	private TextView mCategoryName;

	public SubCategoryItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run once after inflation and before showSubCategoryItem, which uses the two views found
	 * here.
	 */
	public void setup() {
		mCategoryName = (TextView) findViewById(R.id.name_of_category);
		mSubcategorySign = (ImageView) findViewById(R.id.subcategory_image);
	}

	public void showSubCategoryItem(final CategoryItem categoryItem) {
		// A category "News" with 12 magazines shows as "News (12)".
		mCategoryName.setText(categoryItem.getName() + " (" + categoryItem.getMagazineCount() + ")");
		if (categoryItem.getSubCategories().size() > 0) {
			mSubcategorySign.setVisibility(View.VISIBLE);
		} else {
			mSubcategorySign.setVisibility(View.GONE);
		}
	}

}
