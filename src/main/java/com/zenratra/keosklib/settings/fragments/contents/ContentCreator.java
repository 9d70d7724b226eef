/*
 * Maps a settings section to a new instance of its content fragment, creating a new fragment on
 * each call. Sections without a case return null, and a null section throws NullPointerException
 * when the switch runs.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import com.zenratra.keosklib.settings.Constants;

public class ContentCreator {

	public static ContentFragment getContent(Constants.SETTINGS_SECTION section) {

		ContentFragment fragment = null;

		switch (section) {

		case STORAGE:
			fragment = new ContentStorage();
			break;

		case HELP:
			fragment = new ContentHelp();
			break;

		case POWERED_BY:
			fragment = new ContentPoweredBy();
			break;

		case RESTORE_PURCHASES:
			fragment = new ContentRestorePurchases();
			break;

		case LEGAL:
			fragment = new ContentLegal();
			break;

		case ABOUT:
			fragment = new ContentAbout();
			break;

		case PRIVACY:
			fragment = new ContentPrivacy();
			break;

		case SHOWROOM:
			fragment = new ContentShowroom();
			break;

		case RECOMMEND:
			fragment = new ContentRecommendAppCenter();
			break;

		case FEEDBACK:
			fragment = new ContentFeedbackCenter();
			break;

		case APP_IMPROVEMENT:
			fragment = new ContentAppImprovement();
			break;

		case APP_ID:
			fragment = new ContentAppID();
			break;

		// Callers receive null here and must handle it.
		default:

			break;
		}

		return fragment;
	}
}
