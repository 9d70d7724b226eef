package com.zenratra.keosklib.cover;

import android.content.Context;
import android.widget.ImageView;

/**
 * View which displays the magazine cover image.
 * 
 */
public class CoverItemView extends ImageView {

	private CoverItem mCoverItem;

	public CoverItemView(Context context)
	{
		super(context);
	}
	

	/**
	 * Layout requests are ignored.
	 */
	@Override
	public void requestLayout()
	{}

	public CoverItem getCoverItem() {
		return mCoverItem;
	}

	public void setCoverItem(CoverItem coverItem) {
		mCoverItem = coverItem;
	}
}
