package com.zenratra.keosklib.settings.fragments;

import static com.zenratra.keosklib.settings.Constants.SETTINGS_SECTIONS;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.Constants;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;

/**
 * A list fragment representing a list of settings sections. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection. This helps indicate which section is currently being
 * viewed in a ContentFragment.
 * <p>
 * Activities containing this fragment MUST implement the
 * {@link SectionSelectedListener} interface.
 */
public class SettingsSections extends ListFragment {
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	public static final String ARG_SECTION_ID = "sectionID";

	/**
	 * The current activated item position.
	 */
	private int mSectionID = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface SectionSelectedListener {

		public void onSectionSelected(int sectionID);
	}

	/**
	 * The callback that all activities containing this fragment must implement.
	 */
	private SectionSelectedListener mSectionCallback;


	public SettingsSections() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get potential arguments
		Bundle arguments = getArguments();
        if (arguments != null) {
        	// A saved instance state, applied next, takes precedence over the arguments.
        	mSectionID = arguments.getInt(ARG_SECTION_ID);
        }

		if (savedInstanceState != null) {
			mSectionID = savedInstanceState.getInt(ARG_SECTION_ID);
		}

		// The adapter reads SETTINGS_SECTIONS on every call, so it always reflects the current
		// array.
		setListAdapter(new SectionsAdapter());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = super.onCreateView(inflater, container,
				savedInstanceState);
		myView.setBackgroundColor(this.getResources().getColor(
				R.color.gray_dark));
		return myView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		try {
			mSectionCallback = (SectionSelectedListener) activity;
		} catch (ClassCastException e) {
			// The exception is rethrown with a message naming the activity that lacks the
			// interface.
			throw new ClassCastException(
					activity.toString()
							+ " must implement SectionSelectedListener");
		}


	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Only the two-pane layout highlights a choice. performItemClick goes through
		// onListItemClick, so a preset or restored position also loads its content on start.
		if (getActivity().findViewById(R.id.content_fragment_container) != null) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Pre-select the item if necessary
			if (mSectionID != ListView.INVALID_POSITION) {
				ListView listView = getListView();
				listView.performItemClick(listView, mSectionID, listView.getItemIdAtPosition(mSectionID));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Restored in onCreate, so rotation keeps the highlighted section.
		outState.putInt(ARG_SECTION_ID, mSectionID);
	}

	@Override
	public void setSelection(int position) {
		mSectionID = position;

		super.setSelection(position);
	}
	
	public void setSelection(SETTINGS_SECTION section) {
		// A section missing from the active array resolves to position 0.
		mSectionID = getSectionIndex(section);
		
		super.setSelection(mSectionID);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mSectionID = position;
		mSectionCallback.onSectionSelected(position);
	}

	/**
	 * ********* The adapter for the list items
	 * *************************
	 */


	private final class SectionsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SETTINGS_SECTIONS.length;
		}

		@Override
		public Object getItem(int position) {
			return getString((SETTINGS_SECTIONS[position]
					.getStringResourceID()));
		}

		@Override
		public long getItemId(int position) {
			// The id equals the position, which is what performItemClick passes in onStart.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused and only its text is replaced.
			if (convertView == null) {
				int layoutID = R.layout.simple_list_item;
				convertView = getActivity().getLayoutInflater().inflate(
						layoutID, null);
			}

			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);

			String text = getString(SETTINGS_SECTIONS[position]
					.getStringResourceID());
			textView.setText(text);

			return convertView;
		}

	}
	
	/**
	 * Returns the first matching position, or 0 when the section is not in the active list.
	 */
	private int getSectionIndex(SETTINGS_SECTION section) {
		SETTINGS_SECTION currentSection;
		int index = 0;
		for (int i = 0; i < Constants.SETTINGS_SECTIONS.length; i++) {
			currentSection = Constants.SETTINGS_SECTIONS[i];
			if (currentSection == section) {
				index = i;
				break;
			}
		}
		return index;
	}
}
