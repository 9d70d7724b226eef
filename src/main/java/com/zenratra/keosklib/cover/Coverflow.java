/*
 * Shows magazine covers in a horizontal coverflow, with a panel under the selected cover holding
 * its title, description, action buttons, media counts and download progress. Cover lists arrive
 * through onCoverflowDownload: while the fragment lacks an activity or a view they are stored and
 * replayed later, otherwise onCoverflowDownloadAction binds them, selects an item and fills the
 * panel. Gallery selection callbacks drive showMagazineDetails and showMediaIcons, which read the
 * download database and the in-progress list from downloadInProgressList. Clicks and paging
 * requests go to the datasource passed to setDataSource, which must be set before
 * onActivityCreated, since that calls it unconditionally. Adapter positions and datasource indices
 * differ by one whenever the adapter reports its less button shown, and the two convert methods
 * translate between them.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.ValueChangeRunnable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lint's NewApi check is silenced for the whole class, so calls such as setX, setY and
 * getActionBar are not flagged against the minimum API level.
 */
@SuppressLint("NewApi")
public class Coverflow extends Fragment implements MagazineOverviewInterface {

	public static final int PAGE_LENGTH = 15;

	/**
	 * The currently selected coverflow item.
	 */
	private int mSelectedItem = -1;

	/**
	 * The coverflow, displaying the covers of the magazines.
	 */
	private CoverFlowView mCoverFlowView;

	/**
	 * Cover list kept until the fragment is attached.
	 */
	private CoverItemList mCoverItemList;

	/**
	 * The listener to the UI.
	 */
	private MagazineOverviewDatasource mMagazineOverviewDatasource;

	/**
	 * Set when a new page of cover items has been loaded
	 */
	private boolean mCoverListChanged = false;

	/**
	 * LinearLayout that wraps the general Magazine information logo,description etc.
	 */
	private LinearLayout mMagazineInfoLayout;

	/**
	 * The download button's current text doubles as its state: the click listener compares it with
	 * the download, stop, unload and buy strings to decide what a press does.
	 */
	private Button mMagazineIndexBtn;
	private Button mMagazineEarlierIssuesBtn;
	private Button mMagazineReadBtn;
	private Button mMagazineDownloadBtn;

	/**
	 * The magazine information: title, description.
	 */
	private TextView mMagazineTitleText;
	private TextView mMagazineDetailsText;

	/**
	 * The magazine information icons: downloads, photos, video, etc
	 */
	private LinearLayout mCoverflowMediaIcons;
	/**
	 * One count label and one icon per media type; showMediaIcons hides all five pairs first and
	 * then shows only those whose count is above zero.
	 */
	private TextView mDownloadTextView;
	private TextView mGalleriesTextView;
	private TextView mWebLinksTextView;
	private TextView mAudioTextView;
	private TextView mVideoTextView;
	private ImageView mDownloadImageView;
	private ImageView mGalleriesImageView;
	private ImageView mWebLinksImageView;
	private ImageView mAudioImageView;
	private ImageView mVideoImageView;

	/**
	 * The database of downloaded magazines.
	 */
	private DownloadInterface mDownloadDatabase;

	/**
	 * Downloads in progress
	 */
	private ArrayList<String> mDownloadInProgress;

	/**
	 * Download progress views
	 */
	private LinearLayout mProgressLayout;
	/**
	 * Set indeterminate when a download is requested and switched to determinate by the first
	 * matching onUpdateProgress.
	 */
	private ProgressBar mProgressBar;

	/**
	 * Animation used to make the details layout appear
	 */
	private Animation mMagazineDetailsAnim;

	/**
	 * Animation used to make the media icons layout appear
	 */
	private Animation mMediaLayoutAnim;

	/**
	 * Set when a paging item was clicked to load another page of covers.
	 */
	private boolean mPageChanged;

	/**
	 * The cover view whose details were shown last.
	 */
	private View mPreviousCoverView;
	/**
	 * A configuration change that arrived while mCoverFlowView was still null;
	 * onCoverflowDownloadAction replays it after binding covers and then clears it.
	 */
	private Configuration mNewConfiguration;
	/**
	 * The latest orientation watcher, kept so onDestroyView can stop it.
	 */
	private RespondToOrientationChange mRespondToOrientationChange;
	/**
	 * Set together with mCoverItemList, mSelection and mPaging when covers arrive before the
	 * fragment has both an activity and a view, so the load can be replayed later.
	 */
	private boolean mShouldLoadCoversWhenAttached;
	private int mSelection;
	private boolean mPaging;
	/**
	 * Magazine id of the cover last handled by onItemSelectedAction; each download callback
	 * compares its id with this one so that only the centred magazine's button and progress bar
	 * change.
	 */
	private String mCenterMagId;
	/**
	 * When true, showMagazineDetails hides the earlier-issues button for every cover.
	 */
	private boolean mIsBrandedApp;


	/**
	 * Polls through a Handler on the constructing thread until the selected cover's top differs
	 * from the value captured before the configuration change, then repositions the coverflow and
	 * panel and refreshes the selected item's details. Until then it re-posts itself after every
	 * check. It gives up 10000 ms after its first run, or once stop() has been called.
	 */
	private class RespondToOrientationChange implements Runnable {
		private final int mOldTop;
		private final Handler mHandler;
		private boolean mStop = false;
		/**
		 * Milliseconds, counted from the first run rather than from construction.
		 */
		private final long mTimeout = 10000;
		private long mTimestamp = 0;

		public RespondToOrientationChange(int top) {
			mOldTop = top;
			mHandler = new Handler();
		}

		public void start() {
			mHandler.post(this);
		}

		@Override
		public void run() {
			// A timestamp of zero marks the first run, which only records the start time.
			if (!mStop) {

				if (mTimestamp == 0) {
					mTimestamp = new Date().getTime();
				} else {
					long timestamp = new Date().getTime();

					// Past the timeout the runnable returns without re-posting, leaving the layout
					// as it is.
					if (timestamp - mTimestamp >= mTimeout) {
						return;
					}

				}
				// No selected view, or an unchanged top, means the new layout has not yet been
				// applied, so it checks again on the next message; for example, an old top of 120
				// that still reads 120 re-posts, while 80 proceeds.
				if (mCoverFlowView.getSelectedView() == null) {
					mHandler.post(this);
				} else if (mCoverFlowView.getSelectedView().getTop() == mOldTop) {
					mHandler.post(this);
				} else {
					setCoverflowAndInfoLayoutOffset();
					CoverItem coverItem = null;
					// The empty catch covers an index outside the list, such as -1 before any
					// selection; the details are then simply not refreshed.
					try {
						coverItem = requestCoverItems().getCoverItems().get(convertSelectedItemForDataSource(mSelectedItem));
					} catch (IndexOutOfBoundsException e) {
					}
					if (coverItem != null) {
						showMagazineDetails(coverItem);
						showMediaIcons(coverItem);
					}
					// A synthetic down-move-up gesture is sent to the coverflow after the
					// relayout, as onUpdateProgress does for a null id.
					fakeDownDragEvent();
				}
			}
		}

		/**
		 * The flag is checked at the start of each run, so a run that is already queued executes
		 * but returns without re-posting.
		 */
		public void stop() {
			mStop = true;
		}
	}


	/**
	 * Clears the selection and then performs any cover load stored while the fragment had no view.
	 * onCreateView has run by now, so onCoverflowDownload goes straight to
	 * onCoverflowDownloadAction.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSelectedItem = -1;
		if (mShouldLoadCoversWhenAttached) {
			mShouldLoadCoversWhenAttached = false;
			onCoverflowDownload(mCoverItemList, mSelection, mPaging);
		}
		mMagazineOverviewDatasource.runPendingDownloads();
	}

	/**
	 * Inflates the layout, looks up every view the other methods use and wires the coverflow and
	 * button listeners. Most of these fields are later used without null checks, so callbacks that
	 * touch them assume this has already run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cover_flow_layout, container, false);

		// Logged on each view creation, not once per fragment instance.
		TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.APPLICATION_LAUNCHED,
				TrackingManager.TrackingActionLaunch.COVERFLOW.getTrackingActionString(), 0);

		// Used by showMagazineDetails to check whether the selected magazine is already stored for
		// the active user.
		mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(getActivity());

		mProgressLayout = (LinearLayout) rootView.findViewById(R.id.magazine_download_progress_layout);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.magazine_download_progress_bar);
		Util.setProgressBarBackground(mProgressBar);

		// Starts empty; downloadInProgressList later assigns the datasource's list to this field.
		mDownloadInProgress = new ArrayList<>();
		mCoverFlowView = (CoverFlowView) rootView.findViewById(R.id.cover_flow_view);

		/* Set the spacing between each item */
		mCoverFlowView.setSpacing(CoverflowItemValues.getMagazineOverlapSize(getActivity()));

		/* When an item of the coverflow is clicked show the currently selected magazine to the Viewer. */
		mCoverFlowView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// A click counts as a click on the centred cover when its centre lies within about a
			// third of the item width of the coverflow's centre, and that cover is then opened.
			// Other clicks act only on a paging item, one with no cover item. Example: parent 1000
			// px wide and a view 300 px wide at left 400 give centres 550 and 500, a distance of
			// 50, and 50 - 10 = 40 < 100, so the click is central.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				/**
				 * The center of the view.
				 */
				int centerView = view.getLeft() + view.getWidth() / 2;

				/**  The center of the coverlfow */
				int centerCoverflow = parent.getWidth() / 2;

				/** The distance between the center of the clicked view and the center of the coverflow */
				int distanceFromParentView = Math.abs(centerView - centerCoverflow);

				/* Check if the clicked view is the center view of the Coverflow */
				if (distanceFromParentView - 10 < view.getWidth() / 3) {

					CoverItem selectedCoverItem = ((CoverItemView) view).getCoverItem();
					if (selectedCoverItem != null) {
						TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVERFLOW_COVER, null, 0);
						mMagazineOverviewDatasource.onReadMagazineRequest(selectedCoverItem);
					}

				} else {

					CoverItem selectedCoverItem = ((CoverItemView) view).getCoverItem();

					if (selectedCoverItem == null) {
						// The flag stops the selection listener from moving off paging items while
						// the new page loads, and enables the one-time position restore in
						// onItemSelectedAction; onNothingSelected clears it.
						mPageChanged = true;
						if (mCoverflowMediaIcons != null) {
							mCoverflowMediaIcons.setVisibility(View.INVISIBLE);
						}
						if (mMagazineInfoLayout != null) {
							mMagazineInfoLayout.setVisibility(View.INVISIBLE);
						}

						// Position 0 passes false and every other paging position passes true.
						boolean isUp = position == 0 ? false : true;
						mMagazineOverviewDatasource.downloadCoversPart(isUp);
					}

				}

			}
		});

		/* When an new Item in the gallery is selected. */
		mCoverFlowView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			/* Bool values that checks weather a left or right fling is performed. */
			private boolean mLeftFling = false;
			private boolean mRightFling = false;

			// The fling flags are captured in onNothingSelected and passed on with the next
			// selection; mPos and mLastPos keep the last selected position and last adapter index
			// for onNothingSelected.
			private int mPos;
			private int mLastPos;

			// A real cover hands off to onItemSelectedAction. A paging item hides both panels and,
			// unless a page change is pending, moves the selection to the neighbouring item, so
			// scrolling alone does not come to rest on it. Example: with 17 items, selecting
			// position 16 moves the selection to 15.
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {

				// The gallery can report a selection before a view exists for it; nothing is done
				// then.
				if (view == null)
					return;

				mLastPos = parent.getCount() - 1;
				mPos = position;

				CoverItem selectedCoverItem = ((CoverItemView) view).getCoverItem();

				if (selectedCoverItem != null) {
					onItemSelectedAction(view, position, mLastPos, mRightFling, mLeftFling, selectedCoverItem);
				} else {

					if (mCoverflowMediaIcons != null) {
						mCoverflowMediaIcons.setVisibility(View.INVISIBLE);
					}

					if (mMagazineInfoLayout != null) {
						mMagazineInfoLayout.setVisibility(View.INVISIBLE);
					}

					if (position == 0 && !mPageChanged) {

						mCoverFlowView.setSelection(1);

					} else if (position >= mCoverFlowView.getCount() - 1 && !mPageChanged) {
						mCoverFlowView.setSelection(mCoverFlowView.getCount() - 2);
					}

				}
			}

			// CoverFlowView reports its last fling as the string "left" or "right". The flags set
			// here are also passed to the next onItemSelected.
			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {

				mLeftFling = "left".equals(mCoverFlowView.getFlingDirection());
				mRightFling = "right".equals(mCoverFlowView.getFlingDirection());
				mPageChanged = false;

				onNothingSelectedAction(mPos, mLastPos, mRightFling, mLeftFling);
			}

		});

		/**
		 * Compute the left position of the LinearLayout that wraps the media icons.
		 */
		int leftXCoordonate = Util.getScreenWidth(getActivity()) / 2 - CoverflowItemValues.getMagazineWidth(getActivity()) / 2;
		// The media icons start horizontally centred under a cover; for example, a 1080 px screen
		// and a 400 px cover give an x of 340. setCoverflowAndInfoLayoutOffset later replaces this
		// x.
		mCoverflowMediaIcons = (LinearLayout) rootView.findViewById(R.id.coverflow_media_info_layout);
		mCoverflowMediaIcons.setX(leftXCoordonate);
		mDownloadTextView = (TextView) rootView.findViewById(R.id.coverflow_download_text);
		mGalleriesTextView = (TextView) rootView.findViewById(R.id.coverflow_gallery_text);
		mWebLinksTextView = (TextView) rootView.findViewById(R.id.coverflow_link_text);
		mAudioTextView = (TextView) rootView.findViewById(R.id.coverflow_audio_text);
		mVideoTextView = (TextView) rootView.findViewById(R.id.coverflow_video_text);
		mDownloadImageView = (ImageView) rootView.findViewById(R.id.coverflow_download_icon);
		mGalleriesImageView = (ImageView) rootView.findViewById(R.id.coverflow_gallery_icon);
		mWebLinksImageView = (ImageView) rootView.findViewById(R.id.coverflow_link_icon);
		mAudioImageView = (ImageView) rootView.findViewById(R.id.coverflow_audio_icon);
		mVideoImageView = (ImageView) rootView.findViewById(R.id.coverflow_video_icon);

		mMagazineInfoLayout = (LinearLayout) rootView.findViewById(R.id.magazine_info_layout);

		/* Set the button listeners */
		mMagazineReadBtn = (Button) rootView.findViewById(R.id.magazine_read_button);
		mMagazineReadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoverItem selectedCover = mCoverFlowView.getSelectedCoverItem();
				if (selectedCover != null) {
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MAG_PREVIEW, null, 0);
					mMagazineOverviewDatasource.onReadMagazineRequest(selectedCover);
				}
			}
		});

		mMagazineDownloadBtn = (Button) rootView.findViewById(R.id.magazine_download_button);
		// The action is chosen by comparing the button text with localized strings, so whatever
		// last set the text decides the next press. Only the download branch shows progress at
		// once, in indeterminate mode until numbers arrive; unload resets the text to download
		// without waiting for a callback.
		mMagazineDownloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoverItem selectedCover = mCoverFlowView.getSelectedCoverItem();
				if (selectedCover != null) {
					if (mMagazineDownloadBtn.getText().equals(getActivity().getString(R.string.download_btn))) {
						mProgressBar.setIndeterminate(true);
						mProgressLayout.setVisibility(View.VISIBLE);
						mMagazineOverviewDatasource.onDownloadButtonPressed(selectedCover);
					} else if (mMagazineDownloadBtn.getText().equals(getString(R.string.stop_btn))) {
						mMagazineOverviewDatasource.onStopButtonPressed(selectedCover);
					} else if (mMagazineDownloadBtn.getText().equals(getString(R.string.unload_btn))) {
						mMagazineOverviewDatasource.onUnloadButtonPressed(selectedCover);
						mMagazineDownloadBtn.setText(getString(R.string.download_btn));
					} else if (mMagazineDownloadBtn.getText().equals(getString(R.string.buy_btn))) {
						mMagazineOverviewDatasource.onBuyButtonPressed(selectedCover);
					}
				}
			}
		});

		// The index and earlier-issues buttons are shown or hidden per cover in
		// showMagazineDetails; their clicks act on whichever cover is selected at the time of the
		// click.
		mMagazineIndexBtn = (Button) rootView.findViewById(R.id.magazine_index_button);
		mMagazineIndexBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoverItem selectedCover = mCoverFlowView.getSelectedCoverItem();
				if (selectedCover != null) {
					mMagazineOverviewDatasource.onIndexButtonPressed(selectedCover);
				}
			}
		});

		mMagazineEarlierIssuesBtn = (Button) rootView.findViewById(R.id.magazine_earlier_editions_button);
		mMagazineEarlierIssuesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoverItem selectedCover = mCoverFlowView.getSelectedCoverItem();
				if (selectedCover != null) {
					mMagazineOverviewDatasource.onShowPastIssuesPressed(selectedCover);
				}
			}
		});

		mMagazineTitleText = (TextView) rootView.findViewById(R.id.magazine_title_text);
		mMagazineDetailsText = (TextView) rootView.findViewById(R.id.magazine_details_text);

		// Loaded once here and restarted each time the panel or the icon row is shown.
		mMagazineDetailsAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_in_from_up);
		mMediaLayoutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_from_down);
		return rootView;
	}

	/**
	 * Records position as the current selection, passes its data index to the datasource and
	 * refreshes the panel unless that panel already shows this same view. After a paging load the
	 * gallery may select a position other than the one just set; that first mismatching selection
	 * is dropped and the stored position is selected again, which calls back here with the
	 * matching position.
	 */
	private void onItemSelectedAction(View view, int position, int lastPos, boolean rightFling, boolean leftFling, CoverItem selectedCover) {
		// check to see if the coverlist has been changed and the position needs to be kept!
		if (mCoverListChanged && mSelectedItem != position && mPageChanged) {
			// Cleared before reselecting, so the callback caused by setSelection passes through
			// normally.
			mCoverListChanged = false;
			mCoverFlowView.setSelection(mSelectedItem);
			return;
		}

		/** The new position of the selected item */
		mSelectedItem = position;
		
		// The datasource receives the data index, not the adapter position: with the less button
		// shown, adapter position 5 becomes 4.
		mMagazineOverviewDatasource.onItemSelectionChanged(convertSelectedItemForDataSource(mSelectedItem));
		mCenterMagId = selectedCover.getMagId();

		if (mMagazineInfoLayout.getVisibility() == View.VISIBLE && mPreviousCoverView == view) {
			/*
			 * The details of this cover view are already showing, nothing to do.
			 */
		} else {

			/* If a new cover item has been selected, handle the animation. */
			mProgressLayout.setVisibility(View.INVISIBLE);
			// Positioning is applied 50 ms later, while the texts, buttons and icon counts are
			// filled in immediately.
			setCoverflowAndInfoLayoutOffset();
			showMagazineDetails(selectedCover);
			showMediaIcons(selectedCover);

			// Stored so that reselecting the same view while the panel is visible skips the
			// refresh and its animation.
			mPreviousCoverView = view;
		}

	}

	/**
	 * Removes the panel and icons (GONE) when a scroll leaves nothing selected. At the first or
	 * last item they are removed only after a fling towards that end. A single-item list, where 0
	 * equals lastPos, never removes them. Example: with lastPos 9, position 0 and a right fling,
	 * nothing is hidden.
	 */
	private void onNothingSelectedAction(int position, int lastPos, boolean rightFling, boolean leftFling) {
		/*
		 * Hide the details while scrolling; at the first or last item only after a fling towards it.
		 */
		if (leftFling && position == 0 && position != lastPos) {
			/* Left user Fling to the first item. */
			mMagazineInfoLayout.setVisibility(View.GONE);
			mCoverflowMediaIcons.setVisibility(View.GONE);

		} else if (rightFling && position == lastPos && position != 0) {
			/* Right user fling to the last item. */
			mMagazineInfoLayout.setVisibility(View.GONE);
			mCoverflowMediaIcons.setVisibility(View.GONE);

		} else if (position != 0 && position != lastPos) {
			mMagazineInfoLayout.setVisibility(View.GONE);
			mCoverflowMediaIcons.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the top of the window's first content view, or 0 without an activity.
	 */
	private int getTitleBarHeight() {
		Activity parentActivity = getActivity();
		if (parentActivity == null) {
			return 0;
		}

		ViewGroup v = (ViewGroup) parentActivity.getWindow().getDecorView().getRootView();
		ViewGroup w = (ViewGroup) v.getChildAt(0);
		// The result is the top offset, in pixels, of the first child of the decor view's first
		// child.
		return w.getChildAt(0).getTop();
	}

	/**
	 * Moves the coverflow vertically and places the details panel under the selected cover,
	 * working from positions read 50 ms after the call. It returns early if the fragment is no
	 * longer added or nothing is selected. Each call posts its own runnable, so several calls in
	 * quick succession each run.
	 */
	public void setCoverflowAndInfoLayoutOffset() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mCoverFlowView != null) {

					if (!isAdded()) {
						return;
					}
					if (mCoverFlowView.getSelectedView() == null) {
						return;
					}

					/** Set the Y coordonate of the coverflow */
					int yCoordonate = CoverflowItemValues.getMagazineCoverflowYCoordonate(getActivity(), getActivity() != null ? getActivity().getActionBar().getHeight() : 48);
					// The coverflow's y depends on the height of the activity's action bar.
					mCoverFlowView.setY(yCoordonate);

					/** The x coordonate of the MagazineInfoLayout and mCoverflowMediaIcons */
					int xCoordonate = CoverflowItemValues.getMagazineInfoXCoordonate(getActivity(), mCoverFlowView.getWidth());
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMagazineInfoLayout.getLayoutParams();

					params.leftMargin = xCoordonate;
					int imageHeight = ((ImageView) mCoverFlowView.getSelectedView()).getHeight();
					int[] selVcoord = new int[2];
					((ImageView) mCoverFlowView.getSelectedView()).getLocationOnScreen(selVcoord);
					int top = selVcoord[1];
					// get margin top position
					int topMargin = top + imageHeight + Util.dpToPx(10) - Util.getStatusBarHeight(getActivity());

					// The margin is the cover's screen top, plus its height, plus 10 dp, minus the
					// status bar height, which moves from screen to layout coordinates. Example: a
					// top of 300, a height of 500, 10 dp = 30 px and a 75 px status bar give 755.
					params.topMargin = topMargin;
					mMagazineInfoLayout.setLayoutParams(params);

					mCoverflowMediaIcons.setX(xCoordonate);
					mCoverFlowView.setSpacing(CoverflowItemValues.getMagazineOverlapSize(getActivity()));
				}
			}
		}, 50);

	}

	/**
	 * The detail information about the active cover item are shown and animated in this method.
	 * 
	 * @param coverItem
	 */
	private void showMagazineDetails(CoverItem coverItem) {

		// Returns without touching any view when there is no item or no activity; otherwise it
		// sets the button states and texts and starts the slide-in animation.
		Context appContext = getActivity();

		if (coverItem == null || appContext == null) {
			return;
		}

		/** Set the text of the read Button accordingly */
		mMagazineReadBtn.setText(R.string.read_btn);

		/** Set the text of the download button according to the state of the magazine */
		if (mDownloadDatabase.select(DatabaseFacade.getActiveUserID(appContext), coverItem.getMagId()).size() != 0) {
			// The order of checks matters: a magazine stored for the active user shows unload even
			// if it is also in progress or for sale; only after that are in-progress and then
			// for-sale checked.
			mMagazineDownloadBtn.setText(R.string.unload_btn);
			mProgressLayout.setVisibility(View.GONE);
		} else if (mDownloadInProgress.contains(coverItem.getMagId())) {
			mMagazineDownloadBtn.setText(R.string.stop_btn);
			/* Check if it's for sale, and show buy button. */
		} else if (coverItem.isForSale()) {
			mMagazineDownloadBtn.setText(R.string.buy_btn);
		} else {
			mMagazineDownloadBtn.setText(R.string.download_btn);
		}

		mMagazineIndexBtn.setVisibility(coverItem.hasIndex() ? View.VISIBLE : View.GONE);
		// Both conditions must hold: the cover has earlier issues and the app is not branded.
		mMagazineEarlierIssuesBtn.setVisibility(coverItem.hasEarlierIssues() && !mIsBrandedApp ? View.VISIBLE : View.GONE);
		
		mMagazineTitleText.setText(coverItem.getTitle());
		mMagazineDetailsText.setText(coverItem.getDescription());
		mMagazineInfoLayout.setVisibility(View.VISIBLE);
		mMagazineInfoLayout.startAnimation(mMagazineDetailsAnim);

		/** Force a layout pass of the info layout */
		Handler h = new Handler();
		// Posting runs the layout request in a later message, after the visibility change and the
		// animation start.
		h.post(new Runnable() {

			@Override
			public void run() {
				mMagazineInfoLayout.requestLayout();
			}
		});

	}

	/**
	 * Set the Y coordonate of the media icons linear layout
	 */
	private void setMediaYCoordonate() {

		// A drawable with no intrinsic size reports -1. In that case a ValueChangeRunnable
		// starting from -1 watches the intrinsic height and positions the icons on the first
		// difference; otherwise they are positioned at once.
		if (mCoverFlowView != null) {

			if (mCoverFlowView.getSelectedView() == null) {
				return;
			}

			/** The center image width and height of the loaded drawable */
			int intrinsicWidth = ((ImageView) mCoverFlowView.getSelectedView()).getDrawable().getIntrinsicWidth();
			int intrinsicHeight = ((ImageView) mCoverFlowView.getSelectedView()).getDrawable().getIntrinsicHeight();

			if (intrinsicWidth == -1 || intrinsicHeight == -1) {
				/**
				 * The drawable has no size yet: wait until its intrinsic height changes, then position the icons.
				 */
				Handler handler = new Handler();
				// The callback returns true after positioning and when the coverflow is gone, and
				// false while no selected view exists or the height is unchanged.
				ValueChangeRunnable<Integer> changeHeightListener = new ValueChangeRunnable<>(handler, new ValueChangeRunnable.ValueChangeCallback<Integer>() {

					@Override
					public boolean valuesChanged(Integer... startValues) {

						if (mCoverFlowView != null) {

							if ((ImageView) mCoverFlowView.getSelectedView() == null) {
								return false;
							}

							// An Integer compared with an int is unboxed, so this is a numeric
							// comparison.
							if (startValues[0] != ((ImageView) mCoverFlowView.getSelectedView()).getDrawable().getIntrinsicHeight()) {
								positionAndShowMediaIcons();
								return true;
							} else {
								return false;
							}

						} else {
							return true;
						}

					}
				}, -1);
				handler.post(changeHeightListener);

			} else {
				positionAndShowMediaIcons();
			}
		}

	}

	/**
	 * Places the icon row relative to the drawn image inside the selected view. When the
	 * drawable's aspect ratio is wider than the view's, its drawn height is intrinsicHeight *
	 * viewWidth / intrinsicWidth; otherwise it is the full view height. The band above the image
	 * is taken as the view height minus the drawn height, which fits an image aligned to the
	 * bottom of its view.
	 */
	private void positionAndShowMediaIcons() {
		int intrinsicWidth = ((ImageView) mCoverFlowView.getSelectedView()).getDrawable().getIntrinsicWidth();
		int intrinsicHeight = ((ImageView) mCoverFlowView.getSelectedView()).getDrawable().getIntrinsicHeight();

		int viewWidth = ((ImageView) mCoverFlowView.getSelectedView()).getWidth();
		int viewHeight = ((ImageView) mCoverFlowView.getSelectedView()).getHeight();

		if (getActivity() == null) {
			return;
		}

		/** The displayed height of the drawable, then the space above it */
		int newTop = 0;

		/* Compute the new view height */
		if (((float) intrinsicWidth / intrinsicHeight) > ((float) viewWidth / viewHeight)) {
			newTop = (int) Math.floor(((double) intrinsicHeight * viewWidth / intrinsicWidth));
		} else {
			newTop = viewHeight;
		}

		// Example: a 600x800 drawable in a 400x600 view gives 0.75 > 0.667, a drawn height of
		// floor(533.3) = 533 and a band of 67. With a screen top of 300 and a 75 px status bar, y
		// is 292.
		newTop = viewHeight - newTop;

		/** The y coordonate of the media layout */
		int yCoordonate = 0;
		int[] selVcoord = new int[2];
		((ImageView) mCoverFlowView.getSelectedView()).getLocationOnScreen(selVcoord);

		int top = selVcoord[1];
		yCoordonate = newTop + top - Util.getStatusBarHeight(getActivity());

		/* Set the top margin and set visible */
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The row sits 20 dp above the computed y. Fresh WRAP_CONTENT params replace the earlier
		// ones, including any rules they held, while the x set through setX is kept.
		params.topMargin = yCoordonate - Util.dpToPx(20);
		mCoverflowMediaIcons.setLayoutParams(params);
		mCoverflowMediaIcons.setVisibility(View.VISIBLE);
		mCoverflowMediaIcons.startAnimation(mMediaLayoutAnim);
	}

	/**
	 * Resets all five count and icon pairs, shows those with positive counts and then positions
	 * the row. The row is set GONE here and becomes visible only in positionAndShowMediaIcons,
	 * which may run later once the cover image has a size. setMediaYCoordonate runs even for a
	 * null item.
	 */
	private void showMediaIcons(CoverItem selectedCover) {

		/** Check if the object is null.. */
		if (selectedCover != null) {

			mCoverflowMediaIcons.setVisibility(View.GONE);

			/** Reset visibility */
			mDownloadTextView.setVisibility(View.GONE);
			mGalleriesTextView.setVisibility(View.GONE);
			mWebLinksTextView.setVisibility(View.GONE);
			mAudioTextView.setVisibility(View.GONE);
			mVideoTextView.setVisibility(View.GONE);

			mDownloadImageView.setVisibility(View.GONE);
			mGalleriesImageView.setVisibility(View.GONE);
			mWebLinksImageView.setVisibility(View.GONE);
			mAudioImageView.setVisibility(View.GONE);
			mVideoImageView.setVisibility(View.GONE);

			if (selectedCover.getVideo() > 0) {
				// String concatenation turns the count into its decimal text, for example 3
				// becomes "3".
				mVideoTextView.setText("" + selectedCover.getVideo());
				mVideoTextView.setVisibility(View.VISIBLE);
				mVideoImageView.setVisibility(View.VISIBLE);
			}

			if (selectedCover.getAudio() > 0) {
				mAudioTextView.setText("" + selectedCover.getAudio());
				mAudioTextView.setVisibility(View.VISIBLE);
				mAudioImageView.setVisibility(View.VISIBLE);
			}

			if (selectedCover.getLink() > 0) {
				mWebLinksTextView.setText("" + selectedCover.getLink());
				mWebLinksTextView.setVisibility(View.VISIBLE);
				mWebLinksImageView.setVisibility(View.VISIBLE);
			}

			if (selectedCover.getGallery() > 0) {
				mGalleriesTextView.setText("" + selectedCover.getGallery());
				mGalleriesTextView.setVisibility(View.VISIBLE);
				mGalleriesImageView.setVisibility(View.VISIBLE);
			}

			if (selectedCover.getDownload() > 0) {
				mDownloadTextView.setText("" + selectedCover.getDownload());
				mDownloadTextView.setVisibility(View.VISIBLE);
				mDownloadImageView.setVisibility(View.VISIBLE);
			}
		}

		setMediaYCoordonate();

	}

	@Override
	public void onDestroy() {
		// Null when no view was ever created; CoverflowItemValues.onDestroy is still called.
		if (mCoverFlowView != null)
			mCoverFlowView.stopCoverImageDownloads();

		CoverflowItemValues.onDestroy();
		super.onDestroy();
	}

	/**
	 * Map the selected item to the adapters item Index
	 */
	private void convertSelectedItemForCoverFlow() {
		// Converts mSelectedItem in place from a data index to an adapter position: it adds one
		// whenever the less button is shown, whatever the more button reports, because the
		// condition reduces to lessIsVisible. Example: data index 3 becomes adapter position 4.
		GalleryAdapter galleryAdapter = (GalleryAdapter) mCoverFlowView.getAdapter();
		boolean moreIsVisible = galleryAdapter.isMoreButtonShown();
		boolean lessIsVisible = galleryAdapter.isLessButtonShown();
		if ((lessIsVisible && moreIsVisible) || lessIsVisible) {
			mSelectedItem++;
		}
	}

	/**
	 * Map the adapters item Index to the data source index
	 */
	private int convertSelectedItemForDataSource(int selectedIndex) {
		// The inverse mapping: with the less button shown, adapter position 4 gives 3 and position
		// 0 gives -1; without it, the index is returned unchanged.
		GalleryAdapter galleryAdapter = (GalleryAdapter) mCoverFlowView.getAdapter();
		boolean moreIsVisible = galleryAdapter.isMoreButtonShown();
		boolean lessIsVisible = galleryAdapter.isLessButtonShown();
		if ((lessIsVisible && moreIsVisible) || lessIsVisible) {
			return selectedIndex - 1;
		}
		return selectedIndex;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getActivity is set by now but getView is still null, so this replay only stores the
		// values again and sets the flag back; onActivityCreated then performs the load.
		if (mShouldLoadCoversWhenAttached) {
			mShouldLoadCoversWhenAttached = false;
			onCoverflowDownload(mCoverItemList, mSelection, mPaging);
		}
	}

	/**
	 * Shows the given covers in the coverflow and selects the given item.
	 * 
	 * @param coverItemList
	 * @param selection
	 * @param paging
	 */
	private void onCoverflowDownloadAction(final CoverItemList coverItemList, final int selection, final boolean paging) {

		// A null list hides the coverflow and both panels and leaves the previously bound covers
		// in place.
		if (coverItemList == null) {
			mMagazineInfoLayout.setVisibility(View.GONE);
			mCoverflowMediaIcons.setVisibility(View.GONE);
			mCoverFlowView.setVisibility(View.GONE);
			return;
		}

		// Only paging loads arm the one-time selection restore in onItemSelectedAction.
		if (paging) {
			mCoverListChanged = true;
		}

		mCoverFlowView.setCoverItemList(getActivity(), coverItemList, mMagazineOverviewDatasource);

		final GalleryAdapter galleryAdapter = ((GalleryAdapter) mCoverFlowView.getAdapter());

		galleryAdapter.notifyDataSetChanged();

		// When the adapter reports its first item loaded, the panel is placed and filled, but only
		// if that object is the currently selected data item, compared by identity. A selected
		// view of zero height means layout has not happened yet; a ValueChangeRunnable then starts
		// from that height and calls notifyDataSetChanged on each unchanged check.
		galleryAdapter.setItemLoadListener(new GalleryAdapter.GalleryItemLoadListener() {

			@Override
			public void onFirstItemLoaded(final Object o) {
				Log.d("CoverFlow", " onFirstItemLoaded, getselected view height = " + mCoverFlowView.getSelectedView().getHeight() + " " + mCoverFlowView.getSelectedItemPosition());

				if (mCoverFlowView.getSelectedView().getHeight() == 0) {

					Handler mHandler = new Handler();

					ValueChangeRunnable<Integer> heightChangeListener = new ValueChangeRunnable<Integer>(mHandler, new ValueChangeRunnable.ValueChangeCallback<Integer>() {
						@Override
						public boolean valuesChanged(Integer... values) {
							if (mCoverFlowView != null) {
								Log.d("CoverFlow", "onFirstItemLoaded, start value = " + values[0] + " selected height = " + mCoverFlowView.getSelectedView().getHeight());
								if (values[0] != mCoverFlowView.getSelectedView().getHeight()) {

									setCoverflowAndInfoLayoutOffset();
									// The selected adapter position is mapped back to a data
									// index; for example, position 1 with the less button shown
									// reads item 0.
									if (coverItemList.getCoverItems().get(convertSelectedItemForDataSource(mSelectedItem)) == o) {
										showMagazineDetails((CoverItem) o);
										showMediaIcons((CoverItem) o);
									}
									return true;
								} else {
									galleryAdapter.notifyDataSetChanged();
									return false;
								}
							}
							return true;
						}
					}, mCoverFlowView.getSelectedView().getHeight());

					mHandler.post(heightChangeListener);
				} else {
					setCoverflowAndInfoLayoutOffset();
					if (coverItemList.getCoverItems().get(convertSelectedItemForDataSource(mSelectedItem)) == o) {
						showMagazineDetails((CoverItem) o);
						showMediaIcons((CoverItem) o);
					}
				}

			}
		});

		mCoverFlowView.setVisibility(View.VISIBLE);

		// The selection arrives as a data index and is converted to an adapter position before
		// setSelection.
		mSelectedItem = selection;
		galleryAdapter.getCount();
		
		convertSelectedItemForCoverFlow();

		Handler handler = new Handler();

		// Posted, so the selection is applied in a later message than the data change above.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCoverFlowView.setSelection(mSelectedItem);
			}
		});

		// An empty list hides everything. Otherwise the details are shown at once only when the
		// converted index is within the list; for example, 10 items and index 10 show nothing. The
		// first-item callback may refresh them again.
		if (coverItemList.getCoverItems() == null || coverItemList.getCoverItems().size() == 0) {
			mMagazineInfoLayout.setVisibility(View.GONE);
			mCoverflowMediaIcons.setVisibility(View.GONE);
			mCoverFlowView.setVisibility(View.GONE);
		} else if (coverItemList.getCoverItems().size() > convertSelectedItemForDataSource(mSelectedItem)) {
			CoverItem selectedCoverItem = coverItemList.getCoverItems().get(convertSelectedItemForDataSource(mSelectedItem));
			setCoverflowAndInfoLayoutOffset();
			showMagazineDetails(selectedCoverItem);
			showMediaIcons(selectedCoverItem);
		}

		// The datasource is told the data index even when nothing was shown.
		mMagazineOverviewDatasource.onItemSelectionChanged(convertSelectedItemForDataSource(mSelectedItem));

		/** Apply a configuration change that arrived before the coverflow existed. */
		if (mNewConfiguration != null) {
			onConfigurationChanged(mNewConfiguration);
			mNewConfiguration = null;
		}
	}

	/**
	 * Shows the covers now, or keeps them until the fragment is attached and its view is created.
	 * 
	 * @param coverItemList
	 * @param selection
	 * @param paging
	 */
	@Override
	public void onCoverflowDownload(CoverItemList coverItemList, int selection, boolean paging) {

		// Both an activity and a view are required because the action touches views. While either
		// is missing, the latest call wins and overwrites any list stored earlier.
		if (getActivity() != null && getView() != null) {

			onCoverflowDownloadAction(coverItemList, selection, paging);

		} else {
			mShouldLoadCoversWhenAttached = true;
			mCoverItemList = coverItemList;
			mSelection = selection;
			mPaging = paging;
		}

	}

	@Override
	public void setDataSource(MagazineOverviewDatasource magazineOverviewDatasource) {
		this.mMagazineOverviewDatasource = magazineOverviewDatasource;
	}

	@Override
	public CoverItemList requestCoverItems() {
		// Null before onCreateView has set the coverflow.
		return mCoverFlowView != null ? mCoverFlowView.getCoverItemList() : null;
	}

	@Override
	public void onUndevidedCoverflowDownload(CoverItemList coverItemList) {}

	/**
	 * Assigns the given list for later use by showMagazineDetails, and switches the button to stop
	 * with visible progress when the centred magazine is in it. This method only ever switches to
	 * stop; the failure, stop and finish callbacks switch back.
	 */
	@Override
	public void downloadInProgressList(ArrayList<String> downloadInProgress) {
		mDownloadInProgress = downloadInProgress;
		if (mDownloadInProgress.contains(mCenterMagId)) {
			mMagazineDownloadBtn.setText(getString(R.string.stop_btn));
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only when both ids are non-null and equal, so failures for other magazines leave the
	 * visible button alone; the button returns to download and the progress is hidden.
	 */
	@Override
	public void downloadFailedNoInternetConnection(String magId) {
		if (magId != null && mCenterMagId != null && mCenterMagId.equals(magId)) {
			mMagazineDownloadBtn.setText(getString(R.string.download_btn));
			mProgressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void downloadFailedXmlCorrupt(String magId) {
		// Same handling as a failed connection, for a corrupt XML result.
		if (magId != null && mCenterMagId != null && mCenterMagId.equals(magId)) {
			mMagazineDownloadBtn.setText(getString(R.string.download_btn));
			mProgressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void downloadFinished(String magId) {
		// Fills the bar and hides it; the button becomes unload, which matches what
		// showMagazineDetails shows for a stored magazine.
		if (magId != null && mCenterMagId != null && mCenterMagId.equals(magId)) {
			mMagazineDownloadBtn.setText(getString(R.string.unload_btn));
			mProgressBar.setProgress(mProgressBar.getMax());
			mProgressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUnloadFinished(String magId) {
		// Ignores magId and refreshes the panel for whichever cover is selected;
		// showMagazineDetails reads the database again to choose the button text.
		if (mCoverFlowView.getSelectedCoverItem() != null) {
			showMagazineDetails(mCoverFlowView.getSelectedCoverItem());
			showMediaIcons(mCoverFlowView.getSelectedCoverItem());
		}
	}

	@Override
	public void downloadStopped(String magId) {
		if (magId != null && mCenterMagId != null && mCenterMagId.equals(magId)) {
			mMagazineDownloadBtn.setText(getString(R.string.download_btn));
			mProgressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUpdateProgress(String magId, int downloaded, int total) {

		// A null id only triggers the synthetic gesture; no progress is updated.
		if (magId == null) {
			fakeDownDragEvent();
		}

		if (magId != null && mCenterMagId != null && mCenterMagId.equals(magId)) {
			// The first matching update leaves indeterminate mode, and the maximum is reset on
			// every call; for example, 3 of 12 fills a quarter of the bar.
			if (mProgressBar.isIndeterminate()) {
				mProgressBar.setIndeterminate(false);
			}
			mProgressBar.setMax(total);
			mProgressBar.setProgress(downloaded);
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Without a coverflow the change is kept for onCoverflowDownloadAction. Otherwise a new
		// watcher starts from the selected view's current top, or from 0 when nothing is selected.
		super.onConfigurationChanged(newConfig);
		// Wait until the top of the selected view changes, then reposition the coverflow and its details.
		if (mCoverFlowView == null) {
			mNewConfiguration = newConfig;
		} else {
			if (mCoverFlowView.getSelectedView() != null) {
				mRespondToOrientationChange = new RespondToOrientationChange(mCoverFlowView.getSelectedView().getTop());
			} else {
				// if still null, show covers anyways.
				mRespondToOrientationChange = new RespondToOrientationChange(0);
			}
			mRespondToOrientationChange.start();
		}

	}

	@Override
	public int getSelectedPosition() {
		// Returns 0 before the view exists, the same value as a real first position.
		return mCoverFlowView != null ? mCoverFlowView.getSelectedItemPosition() : 0;
	}

	@Override
	public void onRequestRefresh() {}

	@Override
	public void onDestroyView() {
		// Stopping the watcher keeps it from touching views after they are torn down.
		if (mRespondToOrientationChange != null) {
			mRespondToOrientationChange.stop();
		}
		super.onDestroyView();
	}

	/**
	 * Sends a down, a move 50 pixels lower and an up at the screen centre to the coverflow,
	 * recycling each event right after dispatch; for example, a 1080x1920 screen gives (540, 960)
	 * moving to (540, 1010). Each event takes its own uptimeMillis timestamp.
	 */
	private void fakeDownDragEvent() {
		float x = Util.getScreenWidth(getActivity()) / 2;
		float y = Util.getScreenHeight(getActivity(), true) / 2;

		android.view.MotionEvent event_down = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		mCoverFlowView.dispatchTouchEvent(event_down);
		event_down.recycle();

		android.view.MotionEvent event_drag = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y + 50, 0);
		mCoverFlowView.dispatchTouchEvent(event_drag);
		event_drag.recycle();

		android.view.MotionEvent event_up = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y + 50, 0);
		mCoverFlowView.dispatchTouchEvent(event_up);
		event_up.recycle();

	}

	@Override
	public void isBrandedApp(boolean isBrandedApp) {
		// Read the next time showMagazineDetails runs; the panel already showing is not updated
		// here.
		mIsBrandedApp = isBrandedApp;
	}

}
