package com.zenratra.keosklib.settings;

import com.zenratra.keosklib.R;

/**
 * SETTINGS_SECTIONS is a mutable static that SettingsActivity may replace from manifest meta-data.
 * Section IDs are indices into whichever array is current, so read positions from it at the time
 * they are used.
 */
public class Constants {

	// The available sections of the settings menu with their title resources.
	public static enum SETTINGS_SECTION {
		/**
		 * The declaration order here does not set the menu order; the list follows
		 * SETTINGS_SECTIONS.
		 */
		STORAGE(R.string.storage), HELP(R.string.help), POWERED_BY(
				R.string.powered_by), RESTORE_PURCHASES(
				R.string.restore_purchases), LEGAL(R.string.legal_information), ABOUT(
				R.string.about_title), PRIVACY(R.string.privacy_title), SHOWROOM(
				R.string.showroom_title), RECOMMEND(
				R.string.recommend_center_title), FEEDBACK(
				R.string.feedback_center_title), APP_IMPROVEMENT(
				R.string.app_improvement_title), APP_ID(R.string.app_id_title);

		private final int mTitleResourceID;

		private SETTINGS_SECTION(int titleResourceID) {
			this.mTitleResourceID = titleResourceID;
		}

		public int getStringResourceID() {
			return this.mTitleResourceID;
		}
	}

	// The standard sections, with SETTINGS_SECTIONS being the active ones which
	// might be reduced through meta-data in the AndroidManifest
	public static SETTINGS_SECTION[] SETTINGS_SECTIONS = { SETTINGS_SECTION.STORAGE,
			SETTINGS_SECTION.HELP, SETTINGS_SECTION.ABOUT,
			SETTINGS_SECTION.RECOMMEND, SETTINGS_SECTION.LEGAL,
			SETTINGS_SECTION.APP_IMPROVEMENT, SETTINGS_SECTION.SHOWROOM,
			SETTINGS_SECTION.POWERED_BY, SETTINGS_SECTION.FEEDBACK,
			SETTINGS_SECTION.PRIVACY };

}
