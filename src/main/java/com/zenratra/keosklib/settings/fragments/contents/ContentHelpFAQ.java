/*
 * Shows either one FAQ entry or a list of support actions, chosen by a question id that callers
 * set through setFaqQuestionId before the view is built and that survives recreation through the
 * saved instance state. For an FAQ id, the id indexes parallel question and answer string arrays.
 * For the support id, one row is inflated per support label and added to a plain LinearLayout.
 * Tapping the row whose label matches the first label opens the support website. Any other row
 * records a tracking event and then launches a support e-mail prefilled with device, storage,
 * version, language and app id details.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.settings.fragments.SettingsSections;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import database.User;

import java.util.Locale;

/**************************************
 *Includes Support, FAQ and Debug info*
 **************************************/
public class ContentHelpFAQ extends ContentFragment {
	/**
	 * Index into the FAQ arrays, or 3 for the support list; it is 0, the first question, when
	 * never set.
	 */
	private int mFaqQuestionId;
	private static final String KEY_FAQ_QUESTION_ID = "faq_question_id";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the id lets onCreateView rebuild the same page after the fragment is recreated,
		// because the field itself does not survive recreation.
		outState.putInt(KEY_FAQ_QUESTION_ID, mFaqQuestionId);
	}
	
	/** Setting FAQ id */
	public void setFaqQuestionId(int faqQuestionId) {
		mFaqQuestionId = faqQuestionId;
	}
	
	/** Shows either the answer of a FAQ question or the support list */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[] questionsArray = getResources().getStringArray(R.array.faq_questions);
        final String[] supportWebsiteStrings = getResources().getStringArray(R.array.support_website_strings);
		final String[] answersArray = getResources().getStringArray(R.array.faq_answers);
		View view;
		// A saved id takes precedence over one set through setFaqQuestionId; the current field is
		// only the fallback when the key is absent.
		if (savedInstanceState != null)
			mFaqQuestionId = savedInstanceState.getInt(KEY_FAQ_QUESTION_ID, mFaqQuestionId);
		
		// Id 3 selects the support list; every other id must be a valid index into both
		// faq_questions and faq_answers, which are read as parallel arrays.
		if (mFaqQuestionId != 3) {
			view = inflater.inflate(R.layout.settings_section_faq, null);
			TextView faqTitle = (TextView) view.findViewById(R.id.settings_faq_title);
			TextView faqContent= (TextView) view.findViewById(R.id.settings_faq_content);
			String title = questionsArray[mFaqQuestionId];
			String answer = answersArray[mFaqQuestionId];
			faqTitle.setText(title);
			faqContent.setText(answer);
		} else {
			view = inflater.inflate(R.layout.support_website_layout, null);
			final int listSize = getResources().getInteger(R.integer.help_list_size);
            final LinearLayout containingLayout = (LinearLayout) view.findViewById(R.id.settings_support_list_imitation);
            // Removes any children the inflated layout brings, so only the rows added below
            // remain.
            containingLayout.removeAllViews();

			// supportWebsiteStrings needs at least help_list_size entries, since row i takes label
			// i.
			for (int i = 0; i < listSize; i++) {
				boolean putListItem = false;
				// Get support website to decide whether to show the first line
				final String supportWebsite = getString(R.string.support_website_one);
				// Row 0 is added only when support_website_one is not blank after trimming, and
				// every later row is always added; with a blank website and a size of 3, only rows
				// 1 and 2 appear.
				if (i == 0)
					if (supportWebsite != null && supportWebsite.trim().length() > 0)
						putListItem = true;
				if (i != 0)
					putListItem = true;
				if (putListItem) {
					View listItem = inflater.inflate(R.layout.settings_section_help_faq_list_item, null);
					TextView textView = (TextView) listItem.findViewById(R.id.textView_faq_list_item);
					textView.setText(supportWebsiteStrings[i]);
					textView.setGravity(Gravity.CENTER);
					listItem.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Only a row that is still a child of the list acts. Positions shift
							// when row 0 is hidden, so the label text, not pos, picks the action
							// below.
							int pos = containingLayout.indexOfChild(view);
							if (pos == -1)
								return;
							String websiteText = ((TextView) view.findViewById(R.id.textView_faq_list_item)).getText().toString();
							if (websiteText.equals(supportWebsiteStrings[0])) {
								// Link to support website
								openWebsiteIntent(supportWebsite);
							} else {
								// Open e-mail for support; first clear the selection in the sections list
								SettingsSections sectionsFragment = (SettingsSections) getActivity().getSupportFragmentManager().findFragmentById(R.id.sections_fragment);
								// The sections fragment may not be in the current layout, hence
								// the null check before clearing its selection.
								if (sectionsFragment != null)
									sectionsFragment.setSelection(ListView.INVALID_POSITION);
								// Inserting information about free and total storage
								long bytesAvailable = 0, bytesTotal = 0;
								StatFs stat;
								// If the external storage path cannot be resolved, both counts
								// stay 0 and the mail reports 0MB for free and total space.
								try {
									String externalStoragePath = Paths.getPath(getActivity(), Paths.PathType.EXTERNAL_STORAGE_ROOT, null);
									stat = new StatFs(externalStoragePath);
									// Casting before multiplying keeps the product in long range:
									// 4096-byte blocks times 1,000,000 blocks is 4,096,000,000,
									// past the int maximum.
									bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
									bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
								} catch (Paths.MediaNotMountedException e1) {
									e1.printStackTrace();
								}
								// Get the APP ID
                                String appID = "";
                                User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
                                // Without an active user the App Id line of the mail stays empty.
                                if (activeUser != null)
                                    appID = ContentAppID.convertAppIDForUser(activeUser.getAppID());
                                long megAvailable = bytesAvailable / Util.BYTES_IN_MEGABYTE;
	    						long totalMemory = bytesTotal / Util.BYTES_IN_MEGABYTE;
	    			            // Get the app version
				    			String versionName = "";
				    			// If the package lookup fails, the version line is left empty and
				    			// the mail is still built.
				    			try {
				    				versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
				    			} catch (PackageManager.NameNotFoundException e) {
				    				e.printStackTrace();
				    			}

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
				    			// The message/rfc822 type narrows the app chooser toward mail
				    			// apps.
				    			emailIntent.setType("message/rfc822");
				    			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getActivity().getString(R.string.support_email)});
				    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
				    			emailIntent.putExtra(Intent.EXTRA_TEXT,  "Android version: " + Build.VERSION.RELEASE + "\n" +
				    														 "Device: " + Build.DEVICE + "\n" +
				    														 "Manufacturer: " + Build.MANUFACTURER + "\n" +
				    														 "Model: " + Build.MODEL + "\n" +
				    														 "Product: " + Build.PRODUCT + "\n" +
				    														 "Brand: " + Build.BRAND + "\n" +
				    														 "Free memory: " + megAvailable + "MB\n" +
				    														 "Total space: " + totalMemory + "MB\n" +
				    														 "App name: " + getString(R.string.app_name) + "\n" +
                                                                             "App version: " + versionName + "\n" +
				    														 "Language: " + Locale.getDefault().getDisplayLanguage() + "\n" +
                                                                             "App Id: " + appID + "\n\n" +
				        												 	 getString(R.string.please_do_not) + "\n\n" +
		        															 getString(R.string.write_below) +
				        															 "\n--------------------------------------------------------\n\n");
                                // The event is recorded before launching, so it is counted even
                                // when no mail app is found.
                                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HELP_SUPPORT_EMAIL_SENT, null, 0);
								try {
				    				// With no activity to handle the send intent, a short toast is
				    				// shown instead of the mail screen.
				    				startActivity(emailIntent);
								} catch (android.content.ActivityNotFoundException ex) {
				    				Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
					    		}
							}
						}
					});
					// Hide divider after last item
					if (i == listSize - 1)
						listItem.findViewById(R.id.faq_divider).setVisibility(View.GONE);
					containingLayout.addView(listItem);
				}
			}
		}
	    return view;
	}
	
	/**
	 * Called when support website is clicked
	 */
	private void openWebsiteIntent(String website) {
		// Any failure, including a missing browser or an unparsable address, is caught and ends
		// the call without feedback to the user.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
			startActivity(i);
		} catch (Exception e) {
			return;
		}
	}
    
}
