package com.zenratra.keosklib.magazine.search;

/**
 * The start and end index of one match of the search term in a text.
 */
public class ResultContainer {

	private final int mStart;
	private final int mEnd;

	public ResultContainer(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public int getStart() {
		return mStart;
	}

	public int getEnd() {
		return mEnd;
	}
}
