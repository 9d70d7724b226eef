/*
 * Builds the FAQ list by inflating one row per question into a LinearLayout, taking the count from
 * an integer resource and the text from a string array. Tapping a row, or the support text,
 * creates ContentHelpFAQ with a question index and hands it to the host through the content
 * callback.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class ContentHelp extends ContentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_section_help, null);
		// Must not exceed the length of R.array.faq_questions, or the array lookup below throws
		// ArrayIndexOutOfBoundsException.
		final int listSize = getResources().getInteger(R.integer.faq_list_size);
		final LinearLayout containingLayout = (LinearLayout) view
				.findViewById(R.id.settings_help_faq_list_imitation);
		// Clearing the layout first means it holds only the rows added here, so a child's index
		// equals its question index.
		containingLayout.removeAllViews();

		for (int i = 0; i < listSize; i++) {

			// Create new list item
			View listItem = inflater.inflate(
					R.layout.settings_section_help_faq_list_item, null);
			TextView textView = (TextView) listItem
					.findViewById(R.id.textView_faq_list_item);
			textView.setText(getResources().getStringArray(
					R.array.faq_questions)[i]);

			// Add access to detail fragment when the item is pressed
			listItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The index is read from the layout at click time instead of being captured
					// from i; it is -1 only when the row is no longer in the layout.
					int pos = containingLayout.indexOfChild(v);

					if (pos != -1) {
						ContentFragment contentFragment = new ContentHelpFAQ();

						// Without a callback the tap does nothing.
						if (getContentFragmentCallback() != null) {
							((ContentHelpFAQ) contentFragment)
									.setFaqQuestionId(pos);
							getContentFragmentCallback().onSwapContentFragment(
									contentFragment);
						}
					}
				}
			});

			// Remove the last one's divider
			if (i == listSize - 1) {
				// Only the row at index listSize - 1 hides its divider.
				listItem.findViewById(R.id.faq_divider).setVisibility(View.GONE);
			}

			// Add to the list
			containingLayout.addView(listItem);
		}

		// Enable to press on the support text
		TextView supportView = (TextView) view
				.findViewById(R.id.textview_support_website);

		supportView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Zero-based, so this opens the fourth question in the FAQ array.
				int questionPosition = 3;

				ContentFragment contentFragment = new ContentHelpFAQ();

				if (getContentFragmentCallback() != null) {
					((ContentHelpFAQ) contentFragment)
							.setFaqQuestionId(questionPosition);
					getContentFragmentCallback().onSwapContentFragment(
							contentFragment);
				}
			}
		});

		return view;
	}

}
