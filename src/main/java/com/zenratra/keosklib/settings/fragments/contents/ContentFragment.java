/*
 * Base class for the settings content screens; it holds an optional callback that a screen uses to
 * ask its host to replace it with another ContentFragment. The callback may be null, so callers
 * check it before use.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.support.v4.app.Fragment;

public class ContentFragment extends Fragment {

	private ContentFragmentCallback mContentFragmentCallback;

	public ContentFragmentCallback getContentFragmentCallback() {
		return mContentFragmentCallback;
	}

	public void setContentFragmentCallback(
			ContentFragmentCallback contentFragmentCallback) {
		mContentFragmentCallback = contentFragmentCallback;
	}

	public interface ContentFragmentCallback {

		public void onSwapContentFragment(ContentFragment fragment);
	}

}
