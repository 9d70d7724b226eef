package com.zenratra.keosklib.cover;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Helper class used to build button based tab navigation
 * 
 */
public class TabManager {

	private final LinearLayout mContainerLinearLayout;
	private final ArrayList<TabViewAndListener> mTabViewsAndListeners;
	/**
	 * -1 means no tab is selected.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Only ever grows, so tabs keep the widest width measured so far.
	 */
	private int mMaxTabWidth = 0;

	/**
	 * Constructs the tab manager.
	 * 
	 * @param containerLinearLayout
	 *            the container linear layout that contains the tabs
	 */
	public TabManager(LinearLayout containerLinearLayout) {
		mContainerLinearLayout = containerLinearLayout;
		mTabViewsAndListeners = new ArrayList<TabViewAndListener>();

		// Auto-arrange tabs to equal sizes
		mContainerLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						final int count = mContainerLinearLayout
								.getChildCount();
						for (int i = 0; i < count; ++i) {
							View child = mContainerLinearLayout.getChildAt(i);
							int width = child.getMeasuredWidth();
							if (width > mMaxTabWidth) {
								mMaxTabWidth = width;
							}
						}

						for (int i = 0; i < count; ++i) {
							View child = mContainerLinearLayout.getChildAt(i);
							child.getLayoutParams().width = mMaxTabWidth;
							child.requestLayout();
						}
					}
				});
	}

	/**
	 * Add a tab with a listener.
	 * 
	 * @param tabView
	 *            the tab view
	 * @param tabListener
	 *            the tab listener
	 */
	public void addTab(View tabView, TabListener tabListener) {
		TabViewAndListener tabViewAndListener = new TabViewAndListener();
		tabViewAndListener.tabView = tabView;
		tabViewAndListener.tabListener = tabListener;
		mTabViewsAndListeners.add(tabViewAndListener);
		// Tabs are added to the list and to the container in the same order, so list indices match
		// child positions.
		tabView.setOnTouchListener(new TabViewOnTouchListener());
		mContainerLinearLayout.addView(tabView);
	}

	/**
	 * Removes a tab and its listener.
	 * 
	 * @param tabView
	 *            the tab view to remove
	 */
	public void removeTab(View tabView) {
		TabViewAndListener result = null;
		// Matches by identity. An unknown view leaves result null and nothing is removed.
		for (TabViewAndListener tabViewAndListener : mTabViewsAndListeners) {
			if (tabViewAndListener.tabView == tabView) {
				result = tabViewAndListener;
				break;
			}
		}
		removeTabViewAndListener(result);
	}

	/**
	 * Removes a tab and its listener.
	 * 
	 * @param position
	 *            the tab view's position to be removed
	 */
	public void removeTab(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list.
		TabViewAndListener tabViewAndListener = mTabViewsAndListeners
				.get(position);
		removeTabViewAndListener(tabViewAndListener);
	}

	/**
	 * Removes a tab and its listener.
	 * 
	 * @param tabViewAndListener
	 *            the tab and its listener to be removed
	 */
	private void removeTabViewAndListener(TabViewAndListener tabViewAndListener) {
		if (tabViewAndListener != null) {
			// The index is read before removal so the selection can follow it. Removing the
			// selected tab clears the selection; removing an earlier tab shifts it down, for
			// example from 3 to 2.
			int index = mTabViewsAndListeners.indexOf(tabViewAndListener);
			mTabViewsAndListeners.remove(tabViewAndListener);
			mContainerLinearLayout.removeView(tabViewAndListener.tabView);
			if (index == mSelectedPosition) {
				mSelectedPosition = -1;
			} else if (index < mSelectedPosition) {
				--mSelectedPosition;
			}
		}
	}

	/**
	 * Removes all tabs and their listeners.
	 */
	public void removeAllTabs() {
		// Views are removed without sending onTabUnselected to any listener.
		for (TabViewAndListener tabViewAndListener : mTabViewsAndListeners) {
			mContainerLinearLayout.removeView(tabViewAndListener.tabView);
		}
		mTabViewsAndListeners.clear();
		mSelectedPosition = -1;
	}

	/**
	 * Sets the selected the tab.
	 * 
	 * @param position
	 *            the tab view's position to be selected
	 */
	public void setSelectedTab(int position) {
		TabViewAndListener tabViewAndListener = mTabViewsAndListeners
				.get(position);
		setSelectedTab(tabViewAndListener, position, true);
	}

	/**
	 * Sets the same tab currently selected.
	 * 
	 * @param position
	 *            The tab number to be reselected
	 */
	public void reselectSelectedTab(int position) {
		TabViewAndListener tabViewAndListener = mTabViewsAndListeners
				.get(position);
		// Passing false makes an already selected tab receive onTabSelected again instead of
		// onTabReselected. For another tab this behaves like setSelectedTab.
		setSelectedTab(tabViewAndListener, position, false);
	}

	/**
	 * Sets the selected tab.
	 * 
	 * @param tabViewAndListener
	 *            the TabViewAndListener object to be selected
	 * @param position
	 *            the Tab view's position to be selected
	 * @param reselect
	 *            whether an already selected tab gets a reselect event
	 *            instead of a select event
	 */
	private void setSelectedTab(TabViewAndListener tabViewAndListener,
			int position, boolean reselect) {

		if (tabViewAndListener != null) {
			if (position != mSelectedPosition) {
				TabViewAndListener currentlySelected = null;
				// With -1 or a stale index, get throws, which here means there is no previous tab
				// to unselect.
				try {
					currentlySelected = mTabViewsAndListeners
							.get(mSelectedPosition);
				} catch (IndexOutOfBoundsException e) {
					// no tab selected yet, or it has been removed
				}
				// The old tab is unselected before the new one is selected, so listeners see the
				// events in that order.
				if (currentlySelected != null) {
					currentlySelected.tabListener.onTabUnselected(
							currentlySelected.tabView, mSelectedPosition);
					currentlySelected.tabView.setSelected(false);
				}
				tabViewAndListener.tabListener.onTabSelected(
						tabViewAndListener.tabView, position);
				tabViewAndListener.tabView.setSelected(true);
				// Updated only after the callbacks, so during onTabSelected the field still holds
				// the previous index.
				mSelectedPosition = position;
			} else {
				if (reselect) {
					tabViewAndListener.tabListener.onTabReselected(
							tabViewAndListener.tabView, position);
				} else {
					tabViewAndListener.tabListener.onTabSelected(
							tabViewAndListener.tabView, position);
				}
			}
		}
	}

	/**
	 * Listener for tab view events.
	 */
	public interface TabListener {

		public void onTabSelected(View tabView, int position);

		public void onTabUnselected(View tabView, int position);

		public void onTabReselected(View tabView, int position);

	}

	/**
	 * Private class representing a tab and its listener.
	 *
	 */
	private final class TabViewAndListener {
		public View tabView;
		public TabListener tabListener;
	}

	/**
	 * Private class that handles touches on the tab view.
	 * 
	 */
	private final class TabViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only ACTION_UP selects a tab. Returning true consumes every touch event, so the
			// view's own touch handling does not receive them.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				TabViewAndListener tabViewAndListener = null;
				int position = 0;
				for (TabViewAndListener items : mTabViewsAndListeners) {
					if (items.tabView == view) {
						tabViewAndListener = items;
						break;
					}
					++position;
				}
				if (tabViewAndListener != null) {
					setSelectedTab(tabViewAndListener, position, true);
				}
				break;
			}
			return true;
		}

	}

}
