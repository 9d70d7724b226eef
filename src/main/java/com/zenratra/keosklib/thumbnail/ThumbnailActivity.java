/*
 * Shows a magazine's pages as a grid of two-page spreads and returns the tapped page number to the
 * caller. onCreate checks disk usage under the app root and builds the spread list from the page
 * count. If the thumbnails folder already holds files, the grid is shown at once. Otherwise a zip
 * is downloaded and extracted into that folder behind a progress dialog, then a spinner, and the
 * grid appears when the download completes. A timing event started in onCreate is stopped when the
 * grid appears, on back, or on error.
 */
package com.zenratra.keosklib.thumbnail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.settings.Constants;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailActivity extends Activity {

    /**
     * Milliseconds during which grid clicks are ignored after a configuration change.
     */
    private static final int ORIENTATION_CHANGED_RESET_TIME_DELAY = 1000;

    private ZipFileDownloader mZipFileDownloader;

    /**
     * Set in onConfigurationChanged and cleared by a delayed Runnable; while it is true the click
     * handler does nothing.
     */
    private boolean mConfigurationChanged;

    private GridView mThumbnailsGrid;

    private ThumbnailsListAdapter mImageAdapter;

    /**
     * Id returned by TrackingManager when timing starts, passed back to each stopTimeTrakingEvent
     * call.
     */
    String mTrackId;

    /**
     * Byte total built up by totalSizeDirectory; verifySpaceSize resets it before each scan.
     */
    private long mTotalSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thumbnails_layout);

        // Timing starts before any disk or network work, so the measured time includes the
        // download.
        mTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_THUMBNAILS, null);

        // Only warns: loading continues whether or not the out-of-space dialog appears.
        verifySpaceSize();

        mThumbnailsGrid = (GridView) findViewById(R.id.thumbnails_grid_view);
        mThumbnailsGrid.setVerticalSpacing(10);
        mThumbnailsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (v != null) {
                    // Drops clicks that arrive within ORIENTATION_CHANGED_RESET_TIME_DELAY of a
                    // configuration change.
                    if (!mConfigurationChanged) {
                        ThumbnailItem currentItem = (ThumbnailItem) v.getTag();
                        ThumbnailItemView view = (ThumbnailItemView) v;
                        // The side comes from the last touch recorded by ThumbnailItemView. If
                        // that half is empty, the other half's page is used. For example, tapping
                        // the empty left half of a first item that holds only page 1 still returns
                        // 1.
                        ThumbnailItemView.TouchSide side = view.getTouchSide();
                        int page;
                        if (side == ThumbnailItemView.TouchSide.LEFT_SIDE_TOUCH) {
                            page = currentItem.getLeftPageNumber();
                            if (page == ThumbnailItem.INVALID_PAGE_NUMBER) {
                                page = currentItem.getRightPageNumber();
                            }
                        } else {
                            page = currentItem.getRightPageNumber();
                            if (page == ThumbnailItem.INVALID_PAGE_NUMBER) {
                                page = currentItem.getLeftPageNumber();
                            }
                        }
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("page", page);
                        Intent mIntent = new Intent();
                        mIntent.putExtras(mBundle);
                        // The caller gets the chosen page in the "page" extra with RESULT_OK.
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                }
            }
        });

        Bundle extras = getIntent().getExtras();

        int ownerId = extras.getInt("ownerId");
        final String magId = extras.getString("magId");
        int numPages = extras.getInt("mNumPages");
        boolean startWith2Pages = extras.getBoolean("startWith2Pages");
        // the grid item of the page (an item holds a double page)
        final int page = startWith2Pages ? (extras.getInt("page") - 1) / 2 : extras.getInt("page") / 2;

        final List<ThumbnailItem> thumbnailItemList = generateThumbnailsList(numPages, startWith2Pages, magId);
        final File thumbnailsDir;
        try {
            thumbnailsDir = Paths.createFolder(Paths.getPath(this,
                    Paths.PathType.MAG_THUMBNAILS, String.valueOf(magId)));
            // Any file in the folder counts as already downloaded and skips the download entirely.
            int files = Paths.getFolderContentCount(thumbnailsDir);
            if (files == 0) {
                // Two dialogs take turns. loadingDialog shows byte progress while downloading, and
                // the spinner covers the time between the last byte arriving and
                // onDownloadComplete.
                final ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.loading));
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinner.setCanceledOnTouchOutside(false);
                spinner.setCancelable(true);
                final Dialog loadingDialog = new Dialog(this);
                loadingDialog.setContentView(R.layout.thumbnails_loading_layout);
                final ProgressBar loadingProgress = (ProgressBar) loadingDialog.findViewById(R.id.magazine_download_progress_bar);
                loadingDialog.setTitle(R.string.loading);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
                // Cancelling the download dialog behaves like back: the result is cancelled, the
                // activity finishes, and onDestroy cancels the download.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                loadingDialog.show();
                DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {
                    @Override
                    public void onBytesReceived(int received, int total) {
                        loadingProgress.setMax(total);
                        loadingProgress.setProgress(received);
                        // On the last byte, the progress dialog is swapped for the spinner. The
                        // spinner is not shown if the activity is already finishing.
                        if (received == total) {
                            loadingDialog.dismiss();
                            if (!isFinishing()) {
                                spinner.show();
                            }
                        }
                    }

                    @Override
                    public void onDownloadComplete(Void result, boolean isCacheHit) {
                        spinner.dismiss();
                        showThumbnailGrid(thumbnailItemList, thumbnailsDir, page);
                    }

                    @Override
                    public void onDownloadAbort(boolean abortedByUser, String errorMessage) {
                        // A user abort shows no error dialog; only other failures close the
                        // dialogs and report.
                        if (!abortedByUser) {
                            if (spinner != null) {
                                spinner.dismiss();
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            showErrorDialog();
                        }
                    }
                };
                // Kept in a field so onDestroy can cancel the download.
                mZipFileDownloader = new ZipFileDownloader();
                mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(ownerId, magId), zipFileDownloadListener, thumbnailsDir);
            } else {
                showThumbnailGrid(thumbnailItemList, thumbnailsDir, page);
            }
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
            showErrorDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The Runnable clears the flag after the delay, so clicks in the meantime are ignored.
        mConfigurationChanged = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mConfigurationChanged = false;
            }
        }, ORIENTATION_CHANGED_RESET_TIME_DELAY);
        // The adapter exists only once the grid is shown. Auto-fit columns are reapplied for the
        // new width, and the grid scrolls back to the adapter's first grid position.
        if (mImageAdapter != null) {
            mThumbnailsGrid.setNumColumns(GridView.AUTO_FIT);
            mThumbnailsGrid.setSelection(mImageAdapter.getFirstGridPosition());
        }
    }

    @Override
    public void onBackPressed() {
        // Passes true, as the error path does; only the success path in showThumbnailGrid passes
        // false.
        TrackingManager.getInstance().stopTimeTrakingEvent(mTrackId, true);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops thumbnail loading and any zip download so neither keeps running after the activity
        // is gone.
        if (mImageAdapter != null) {
            mImageAdapter.stopDownloads();
        }
        if (mZipFileDownloader != null) {
            mZipFileDownloader.cancelDownloads(false);
        }
        super.onDestroy();
    }

    /**
     * The adapter also serves as the grid's scroll listener. page is an item index, not a page
     * number, and timing ends here with false.
     */
    private void showThumbnailGrid(List<ThumbnailItem> thumbnailItemList, File thumbnailsDir, int page) {
        mThumbnailsGrid.setVisibility(View.VISIBLE);
        mThumbnailsGrid.setNumColumns(GridView.AUTO_FIT);
        mImageAdapter = new ThumbnailsListAdapter(getApplicationContext(), thumbnailItemList, thumbnailsDir);
        mThumbnailsGrid.setAdapter(mImageAdapter);
        mThumbnailsGrid.setSelection(page);
        mThumbnailsGrid.setOnScrollListener(mImageAdapter);
        TrackingManager.getInstance().stopTimeTrakingEvent(mTrackId, false);
    }

    /**
     * The dialog cannot be dismissed without OK, which finishes with no result set, so the caller
     * sees RESULT_CANCELED.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.download_failed);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok_btn_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        TrackingManager.getInstance().stopTimeTrakingEvent(mTrackId, true);
    }

    /**
     * Pairs pages into grid items. Page 1 sits alone on the right unless startWith2Pages is set
     * and there are at least 2 pages, and a trailing odd page sits alone on the left. An empty
     * side has a null file name, an empty label and INVALID_PAGE_NUMBER. Examples: 5 pages, not
     * two-page start, gives [_,1][2,3][4,5]; 4 pages with two-page start gives [1,2][3,4]. A page
     * count of 0 still yields one item for page 1.
     */
    private static List<ThumbnailItem> generateThumbnailsList(int pages, boolean startWith2Pages, String magId) {
        ArrayList<ThumbnailItem> thumbnailItemList = new ArrayList<ThumbnailItem>();
        int pageNumLeft = 1;
        if (startWith2Pages && (pages > 1)) {
            int pageNumRight = 2;
            thumbnailItemList.add(new ThumbnailItem(getThumbnailFileName(pageNumLeft),
                    getThumbnailFileName(pageNumRight), Integer.toString(pageNumLeft),
                    Integer.toString(pageNumRight), pageNumLeft, pageNumRight));
            pageNumLeft += 2;
        } else {
            thumbnailItemList.add(new ThumbnailItem(null,
                    getThumbnailFileName(pageNumLeft), "", Integer.toString(pageNumLeft), ThumbnailItem.INVALID_PAGE_NUMBER, pageNumLeft));
            pageNumLeft++;
        }
        while (pageNumLeft <= pages) {
            int pageNumRight;
            if (pageNumLeft + 1 <= pages) {
                pageNumRight = pageNumLeft + 1;
                thumbnailItemList.add(new ThumbnailItem(getThumbnailFileName(pageNumLeft),
                        getThumbnailFileName(pageNumRight), Integer.toString(pageNumLeft),
                        Integer.toString(pageNumRight), pageNumLeft, pageNumRight));
                pageNumLeft += 2;
            } else {
                thumbnailItemList.add(new ThumbnailItem(getThumbnailFileName(pageNumLeft),
                        null, Integer.toString(pageNumLeft), "", pageNumLeft, ThumbnailItem.INVALID_PAGE_NUMBER));
                pageNumLeft++;
            }
        }
        return thumbnailItemList;
    }

    /**
     * Bare file name with no extension or folder, e.g. "page_7" for page 7.
     */
    private static String getThumbnailFileName(int pageNum) {
        return "page_" + pageNum;
    }

    /**
     * Adds up the size of everything under the app root and compares it with the configured limit.
     * If it is over, a dialog's Yes button opens Settings at the storage section, and No just
     * closes it. If storage is not mounted, mTotalSize stays 0.
     */
    private void verifySpaceSize() {
        mTotalSize = 0;
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("load_section_extra", Constants.SETTINGS_SECTION.STORAGE);
                Intent mIntent = new Intent(ThumbnailActivity.this, SettingsActivity.class);
                mIntent.putExtras(mBundle);
                ThumbnailActivity.this.startActivity(mIntent);
            }
        };
        try {
            File location = Paths.createFolder(Paths.getPath(this, Paths.PathType.APP_ROOT, null));
            totalSizeDirectory(location);
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        long totalSpaceLimit = Util.getTotalSpaceLimit(this);
        if (mTotalSize > totalSpaceLimit) {
            showAlertDialog(getString(R.string.out_of_space_dialog), getString(R.string.yes),
                    getString(R.string.no), null, dialogClick, null, null);
        }
    }

    /**
     * Recurses depth first and adds length() for every entry, directories included, into
     * mTotalSize.
     */
    private void totalSizeDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                totalSizeDirectory(child);
            }
        }
        mTotalSize += dir.length();
    }

    /**
     * Only buttons with non-null text are added. The message goes in the title, not the body.
     */
    private void showAlertDialog(String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(message);
		if (positiveText != null) {
			dialog.setButton(dialog.BUTTON_POSITIVE, positiveText, positiveListener);
		}
		if (negativeText != null) {
			dialog.setButton(dialog.BUTTON_NEGATIVE, negativeText, negativeListener);
		}
		if (neutralText != null) {
			dialog.setButton(dialog.BUTTON_NEUTRAL, neutralText, neutralListener);
		}

		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.show();

	}

}
