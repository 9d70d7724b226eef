/*
 * Shows the settings menu as a list of sections plus the content of the selected section, in
 * either a single-pane layout (one settings_fragment_container whose list is replaced by content)
 * or a two-pane layout (a sections fragment beside content_fragment_container). onCreate first
 * lets manifest meta-data replace the shared static Constants.SETTINGS_SECTIONS array. That array
 * is also read by SettingsSections' adapter and by onSectionSelected, so list positions and
 * section lookups agree. Selections from the list and swap requests from content fragments both
 * end in swapContentFragment.
 */
package com.zenratra.keosklib.settings.activity;

import static com.zenratra.keosklib.settings.Constants.SETTINGS_SECTIONS;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.Constants;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.fragments.SettingsSections;
import com.zenratra.keosklib.settings.fragments.SettingsSections.SectionSelectedListener;
import com.zenratra.keosklib.settings.fragments.contents.ContentCreator;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment.ContentFragmentCallback;
import com.zenratra.keosklib.util.Log;

/**
 * An activity representing the settings menu.
 * 
 * On handset-sized layouts, the list of sections takes up the whole screen.
 * Selecting a section replaces the list with the content of that section.
 * 
 * On tablet-sized layouts, the list of sections and the content of the
 * selected section are shown side by side.
 */

public class SettingsActivity extends ActionBarActivity implements
		SectionSelectedListener, ContentFragmentCallback {

	/**
	 * Intent extra holding a SETTINGS_SECTION enum value, read back with getSerializableExtra,
	 * that names the section to open directly.
	 */
	public static final String LOAD_SECTION_EXTRA = "load_section_extra";

	/**
	 * Manifest meta-data key whose value is a comma-separated list of enum constant names, e.g.
	 * "HELP,ABOUT" yields the two-entry array [HELP, ABOUT].
	 */
	private static final String SETTINGS_SECTIONS_META_DATA = "com.zenratra.settings.sections";
	private static final String LOG_TAG = SettingsActivity.class
			.getSimpleName();
	/**
	 * Section preselected in the two-pane layout when the intent names none.
	 */
	private static final SETTINGS_SECTION DEFAULT_SECTION = SETTINGS_SECTION.STORAGE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// Must run before any section is resolved by index, because it replaces the static array
		// that list positions refer to.
		if (!getMetaData())
			Log.d(LOG_TAG,
					"Settings section were not specified in AndroidManifest. Using the default sections.");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Null when the intent carries no such extra.
		SETTINGS_SECTION loadSection = (SETTINGS_SECTION) getIntent()
				.getSerializableExtra(LOAD_SECTION_EXTRA);

		// Only the single-pane layout has this container; on recreation the restored fragments are
		// kept, hence the early return below.
		if (findViewById(R.id.settings_fragment_container) != null) {
			// Check that the activity is using the layout version with
			// the fragment_container FrameLayout
			if (savedInstanceState != null)
				return;

			// Create an instance of sectionsFragment
			SettingsSections sectionsFragment = new SettingsSections();

			// Add the fragment to the 'fragment_container' FrameLayout
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.settings_fragment_container, sectionsFragment);
			transaction.commit();

			// A second transaction keeps the list commit separate, so only the content replacement
			// goes on the back stack and Back reveals the list.
			transaction = getSupportFragmentManager().beginTransaction();

			if (loadSection != null) {
				ContentFragment contentFragment = ContentCreator
						.getContent(loadSection);
				contentFragment.setContentFragmentCallback(this);

				transaction.replace(R.id.settings_fragment_container,
						contentFragment);
				transaction.addToBackStack(null);
			}

			transaction.commit();
		} else {
			SettingsSections sectionsFragment = (SettingsSections) getSupportFragmentManager()
					.findFragmentById(R.id.sections_fragment);

			// On recreation SettingsSections restores its own selection, so it is not overwritten
			// here.
			if (sectionsFragment != null && savedInstanceState == null) {
				if (loadSection != null)
					sectionsFragment.setSelection(loadSection);
				else
					sectionsFragment.setSelection(DEFAULT_SECTION);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean success = false;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up simply closes the activity.
			finish();
			success = true;
			break;

		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}

	/**
	 * ****************** Implementation of SettingsSections.SectionSelectedListener
	 * ************************
	 */

	@Override
	public void onSectionSelected(int sectionID) {
		// sectionID is a list position and indexes the same array the adapter shows; a null
		// fragment from ContentCreator is ignored by swapContentFragment.
		ContentFragment contentFragment = ContentCreator
				.getContent(SETTINGS_SECTIONS[sectionID]);
		// In single pane the content replaces the list, so it is added to the back stack; in two
		// pane it is not.
		boolean singlePaneLayout = false;

		if (findViewById(R.id.settings_fragment_container) != null)
			singlePaneLayout = true;

		swapContentFragment(contentFragment, singlePaneLayout);
	}

	@Override
	public void onSwapContentFragment(ContentFragment newFragment) {

		// Swaps requested by content fragments are always stacked, so Back returns to the previous
		// content.
		swapContentFragment(newFragment, true);

	}

	private void swapContentFragment(ContentFragment contentFragment,
			boolean addToBackStack) {
		if (contentFragment != null) {
			contentFragment.setContentFragmentCallback(this);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (findViewById(R.id.settings_fragment_container) != null)
				transaction
						.replace(R.id.settings_fragment_container, contentFragment);
			else
				transaction.replace(R.id.content_fragment_container,
						contentFragment);
			// When not stacking, everything from the first back stack entry inclusive is popped,
			// so stale stacked content is not returned to with Back.
			if (addToBackStack)
				transaction.addToBackStack(null);
			else if (getSupportFragmentManager().getBackStackEntryCount() > 0) // Clean up the back stack
				getSupportFragmentManager()
						.popBackStack(
								getSupportFragmentManager()
										.getBackStackEntryAt(0).getId(),
								FragmentManager.POP_BACK_STACK_INCLUSIVE);

			transaction.commit();
		}
	}
	
	private boolean getMetaData() {
		boolean metaDataFound = false;
		// Retrieve the sections from the meta-data and save them in the statics
		try {
			ActivityInfo ai = getPackageManager().getActivityInfo(
					getComponentName(), PackageManager.GET_META_DATA);
			Object sectionsObject = ai.metaData != null ? ai.metaData
					.get(SETTINGS_SECTIONS_META_DATA) : null;
			if (sectionsObject != null) {
				// Each name must match an enum constant exactly, with no surrounding spaces;
				// valueOf throws IllegalArgumentException otherwise, e.g. "HELP, ABOUT" yields "
				// ABOUT".
				String sectionsString = (String) sectionsObject;
				String[] sectionsStringArray = sectionsString.split(",");
				int size = sectionsStringArray.length;
				// The replaced array stays in the static field, so it is what later readers of the
				// array use.
				Constants.SETTINGS_SECTIONS = new Constants.SETTINGS_SECTION[size];
				for (int i = 0; i < size; i++) {
					Constants.SETTINGS_SECTIONS[i] = Constants.SETTINGS_SECTION
							.valueOf(sectionsStringArray[i]);
				}
				metaDataFound = true;
			}
		} catch (NameNotFoundException e) {
			// Lookup failure leaves the default sections in place and returns false.
			e.printStackTrace();
		}
		return metaDataFound;
	}

	

}
