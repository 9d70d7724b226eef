/*
 * Keeps an ordered list of cover items with a current index and finds a cover by its magazine ID.
 */
package com.zenratra.keosklib.cover;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of cover items with a current index.
 * 
 */
public class CoverItemList implements Serializable {

	private static final long serialVersionUID = 3960224554447882199L;

	private final List<CoverItem> mCoverItems;
	private int mIndex;

	public CoverItemList() {
		mCoverItems = new ArrayList<CoverItem>();
	}

	public CoverItemList(List<CoverItem> coverItems) {
		mCoverItems = coverItems;
	}

	public List<CoverItem> getCoverItems() {
		return mCoverItems;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	/**
	 * Scans the list in order and returns the first cover whose magazine ID equals magID. It
	 * returns null when nothing matches or the list is null.
	 */
	public CoverItem getCoverForMagID(String magID) {
		CoverItem retCover = null;

		if (mCoverItems != null) {
			for (CoverItem cover : mCoverItems) {
				if (cover.getMagId().equals(magID)) {
					retCover = cover;
					break;
				}
			}
		}

		return retCover;
	}

}
