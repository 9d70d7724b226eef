/*
 * Shows how much storage the app uses and lets the user cap it with a seek bar and clear its
 * files. onCreateView inflates the layout, and displaySizes measures the app root folder and the
 * free space on external storage, then fills both labels and sets up the seek bar. While the user
 * drags, the seek bar's position is mapped to steps of 100 MB and then whole GB and shown in a
 * label; on release the limit is saved in bytes to shared preferences. The clear button asks for
 * confirmation, then a background task removes magazine records and files and calls displaySizes
 * again. displaySizes writes mUsedSpace and mRelativeFreeSpace, and the listener and the seek bar
 * maths read them.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import database.Download;
import database.Magazine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ContentStorage builds the storage fragment layout. It handles the caching storage settings of
 * the app
 *
 */
public class ContentStorage extends ContentFragment {
    private TextView mTextViewUsedSpace, mTextViewUsableSpace;
    private SeekBar mSeekBarUsableSpace;
    private Button mButtonClearCache;
    private List<Download> mMagazineList;
    private List<String> mDownloadedMagazinePaths;
    private DownloadInterface mDownloadDatabase;
    private MagazineInterface mMagazineDatabase;
    private TempInterface mTempDownload;
    /**
     * Bytes under the app root folder, counted recursively. It is set by displaySizes and is zero
     * if the media is not mounted.
     */
    private long mUsedSpace;
    /**
     * Free bytes on external storage plus mUsedSpace. It caps both the displayed and the saved
     * limit and sets the seek bar's range.
     */
    private long mRelativeFreeSpace;
    private static final long MB_STEP = 100; // Each step is worth 100mb
    private static final long MB_POSITIONS = 8; // The last step index in the mb range (steps cover 100MB to 900MB)
    private static final int SEEK_BAR_SCALE = 200; // The overall scale of each step  (increase to enable finer adjustments on the seekbar)

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.settings_section_storage, null);

        mTextViewUsedSpace = (TextView)layout.findViewById(R.id.textView_usedSpace);
        mTextViewUsableSpace = (TextView)layout.findViewById(R.id.textView_usableSpace);
        mSeekBarUsableSpace = (SeekBar)layout.findViewById(R.id.seekBar_usableSpace);

        mButtonClearCache = (Button)layout.findViewById(R.id.button_clearCache);

        // This must run before the listener is attached so that setting the initial progress does
        // not fire it.
        displaySizes();

        mSeekBarUsableSpace.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // If user tries to lower limit beyond limit of downloaded magazines, set new minimum
                if(fromUser){
                    // Flooring the used space gives the step just below it. Adding one step makes
                    // the lowest step the user may choose one 100 MB step above used space rounded
                    // down: 350 MB used gives 400 here and a floor of 600, which is step 3 or 400
                    // MB.
                    int currentlyUsedPosition = calculateSeekbarMinPosition(mUsedSpace); // The minimum seekbar position
                    if(progress < currentlyUsedPosition + SEEK_BAR_SCALE){
                        // Moving the thumb here fires this listener again with fromUser false,
                        // which redraws the label; the return stops this call from drawing it as
                        // well.
                        seekBar.setProgress(currentlyUsedPosition + SEEK_BAR_SCALE);
                        return;
                    }
                }

                String usableSuffix;

                // Integer division turns a raw progress into a step index, so each index covers
                // SEEK_BAR_SCALE positions of thumb travel.
                long seekValue = progress / SEEK_BAR_SCALE;
                long usableSpaceLimit = 0;
                long usableSpaceBytes;

                // Indexes 0 to 8 mean (index+1)×100 MB, so index 4 is 500 MB.
                if (seekValue <= MB_POSITIONS) {
                    usableSuffix = "MB";
                    usableSpaceLimit = (seekValue+1)*MB_STEP;
                    usableSpaceBytes = usableSpaceLimit * Util.BYTES_IN_MEGABYTE; // Convert to bytes

                } else {
                    usableSuffix = "GB";
                    // Indexes above MB_POSITIONS count whole GB: index 9 is 1 GB and index 11 is 3
                    // GB.
                    usableSpaceLimit = seekValue-MB_POSITIONS;
                    usableSpaceBytes = usableSpaceLimit * Util.BYTES_IN_GIGABYTE; // Convert to bytes
                }

                // Make sure user does not exceed actual free space
                if (usableSpaceBytes <= mRelativeFreeSpace) {
                    // The position is within free space, so the label shows the chosen step
                    // itself.
                    updateUsableSpaceTextView(usableSpaceLimit, usableSuffix);
                } else {
                    // If we exceed actual free space, keep the limit at the scrollbar's max value
                    updateUsableSpaceTextView(getDisplayableSize(mRelativeFreeSpace), getSizeSuffix(mRelativeFreeSpace));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed on user action
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Mode 0 is a private preferences file. The key and file name here must match
                // wherever the limit is read.
                SharedPreferences preference = getActivity().getSharedPreferences("MyDataDocument", 0);
                SharedPreferences.Editor editor = preference.edit();

                // The step-to-bytes mapping repeats the one in onProgressChanged, so the saved
                // value matches the label.
                int seekValue = seekBar.getProgress() / SEEK_BAR_SCALE;
                long usableSpaceLimit;

                if (seekValue <= MB_POSITIONS) {
                    usableSpaceLimit = (seekValue+1)*MB_STEP; // Steps of 100MB
                    usableSpaceLimit *= Util.BYTES_IN_MEGABYTE; // Convert to bytes
                } else {
                    usableSpaceLimit = seekValue-MB_POSITIONS;
                    usableSpaceLimit *= Util.BYTES_IN_GIGABYTE; // Convert to bytes
                }

                // Do we exceed actual free space? If so, keep the limit at the scrollbar's max value
                if (usableSpaceLimit <= mRelativeFreeSpace){
                    // The limit is stored in bytes. When the chosen step would exceed free space,
                    // mRelativeFreeSpace is stored instead.
                    editor.putLong("TotalSpaceLimit", usableSpaceLimit);
                } else {
                    // Keep at absolute maximum
                    editor.putLong("TotalSpaceLimit", mRelativeFreeSpace);
                }

                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_LIMIT_SET, null, 0);

                // commit writes synchronously on the UI thread, so the value is on disk before the
                // next read.
                editor.commit();
            }
        });

        // These are fetched after the listeners are set up but before any click can happen; the
        // clear task needs all three.
        mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(getActivity());
        mMagazineDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(getActivity());
        mTempDownload = DatabaseManager.getInstance().getDAOFactory().getTempDAO(getActivity());


        mButtonClearCache.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                boolean isDownloadActive;
                // Any row in the temp table counts as an active download, and then the click does
                // nothing.
                if(mTempDownload.select(null).size()>0 )
                    isDownloadActive=true;
                else
                    isDownloadActive=false;

                if(!isDownloadActive) { // disable deletion if a downloadservice is active
                    try {
                        // The app root is created if it is missing and becomes the root the delete
                        // task walks. If the media is not mounted, no dialog appears.
                        File homeDir = Paths.createFolder(Paths.getPath(getActivity(), Paths.PathType.APP_ROOT, null));
                        createDialog(homeDir);
                    } catch(Paths.MediaNotMountedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return layout;
    }

    /**
     * Fills both labels and sets up the seek bar. It runs again after a clear.
     */
    private void displaySizes() {
        mUsedSpace = getUsedSpace();
        // This must come after getUsedSpace, because getRelativeFreeSpace adds mUsedSpace.
        mRelativeFreeSpace = getRelativeFreeSpace();

        updateUsedSpaceTextView(getDisplayableSize(mUsedSpace), getSizeSuffix(mUsedSpace));

        long totalSpaceLimit = Util.getTotalSpaceLimit(getActivity());
        updateUsableSpaceTextView(getDisplayableSize(totalSpaceLimit), getSizeSuffix(totalSpaceLimit));

        // The range must be set before the progress; otherwise a position beyond the old max would
        // be clamped.
        mSeekBarUsableSpace.setMax(calculateSeekBarMax());
        // The thumb sits on the step matching the saved limit: 500 MB gives 5 steps, minus one,
        // which is position 800 or step 4, shown as 500 MB.
        mSeekBarUsableSpace.setProgress(calculateSeekbarMinPosition(totalSpaceLimit));
    }

    /**
     * Walks the tree depth first and adds File.length of every entry, directories included, into
     * the one shared accumulator. It returns that same accumulator.
     */
    private LongWrapper totalSizeDirectory(File fileOrDirectory, LongWrapper totalSize) {
        if(fileOrDirectory.isDirectory()) {
            for(File child : fileOrDirectory.listFiles())
                totalSizeDirectory(child, totalSize);
        }

        totalSize.setLong(totalSize.getLong() + fileOrDirectory.length());
        return totalSize;
    }

    /**
     * Confirming runs the deletion off the UI thread and shows a loading animation, which
     * onPostExecute stops. Declining does nothing.
     */
    private void createDialog(final File dir) {
        AlertDialog clearCacheDialog = new AlertDialog.Builder(getActivity()).create();
        clearCacheDialog.setTitle(getString(R.string.clear_confirmation));
        clearCacheDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                Util.startLoadingAnimation(getActivity());
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_CACHE_DELETED, null, 0);
                DeleteAsyncronus deleteAsyncronus = new DeleteAsyncronus();
                deleteAsyncronus.executeOnThreadPool(dir, getActivity());
            }
        });

        clearCacheDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Empty
            }
        });

        clearCacheDialog.show();
    }

    /**
     * Runs on a background thread. It first records which magazines have download rows so that
     * clear can spare their folders.
     */
    private void queryforDownloadMags(File file, Context context) {
        mMagazineList = mDownloadDatabase.selectAll();
        List<Magazine> magazines = mMagazineDatabase.selectAll();
        List<String> tempMagList = new ArrayList<String>();
        mDownloadedMagazinePaths = new ArrayList<String>();

        // The IDs are kept for the database pruning step. The folder paths are kept so clear can
        // skip those subtrees.
        for(int i=0; i<mMagazineList.size(); i++) {
            tempMagList.add(mMagazineList.get(i).getMagID());

            try {
                String path = Paths.getPath(context, Paths.PathType.MAGAZINE, String.valueOf(mMagazineList.get(i).getMagID()));
                mDownloadedMagazinePaths.add(i, path);
            } catch(Paths.MediaNotMountedException e) {
                e.printStackTrace();
            }
        }

        //check which magazine is available in tempMagList, otherwise it will be deleted
        for(int i=0; i<magazines.size(); i++) {
            // Magazine rows whose ID has no download row are deleted from the database.
            if(!tempMagList.contains(magazines.get(i).getMagID())) {
                mMagazineDatabase.delete(magazines.get(i).getMagID());
            }
        }

        // Clear the cache dir, then the app files
        Paths.deleteFilesAndFolders(context.getCacheDir());
        try {
            clear(file, context);
        } catch(Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, so directories are emptied before their own delete. Downloaded magazine
     * folders are skipped whole. The covers folder is skipped when there is no internet; when
     * there is, its contents are deleted but the folder itself is kept.
     */
    private void clear(File file, Context context) throws Paths.MediaNotMountedException {
        // Any directory holding a kept folder stays non-empty, so its File.delete fails and it
        // survives. The app root can survive this way.
        if(!mDownloadedMagazinePaths.contains(file.getAbsolutePath()) && (!file.getAbsolutePath().equals(Paths.getPath(context, Paths.PathType.COVERS, null)) || Util.checkForInternetConnection())) {
            if(file.isDirectory()) {
                for(File child : file.listFiles()) {
                    clear(child, context);
                }
            }
            if(!file.getAbsolutePath().equals(Paths.getPath(context, Paths.PathType.COVERS, null)))
                file.delete();
        }
    }

    /**
     * Uses available blocks, not total blocks. Both factors are cast to long before multiplying,
     * because their int product overflows on large media. If the media is not mounted, the result
     * is 0.
     */
    private long getRelativeFreeSpace() {
        long relativeFreeSize = 0;

        try {
            String path = Paths.getPath(getActivity(), Paths.PathType.EXTERNAL_STORAGE_ROOT, null);
            StatFs stat = new StatFs(path);
            relativeFreeSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();

            // Adding our currently used space reflects the actual amount of free space - it's what the usable space would
            // be if the user didn't put a limit on it
            relativeFreeSize += mUsedSpace;
        } catch(Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        return relativeFreeSize;
    }

    // Return relative free space on storage media as displayable text
    private String getRelativeFreeSpaceString() {
        // Calls StatFs again on every call, so each label update reads fresh free space.
        long relativeFreeSpace = getRelativeFreeSpace();
        String sizeSuffix = getSizeSuffix(relativeFreeSpace);
        long displayableSize = getDisplayableSize(relativeFreeSpace);

        return String.valueOf(displayableSize) + sizeSuffix;
    }

    /**
     * The app root folder is created if it is missing, and then measured.
     */
    private long getUsedSpace() {
        long usedAppSize = 0;

        try {
            File file = Paths.createFolder(Paths.getPath(getActivity(), Paths.PathType.APP_ROOT, null));
            LongWrapper usedSpaceWraped = totalSizeDirectory(file, new LongWrapper(0));
            usedAppSize = usedSpaceWraped.getLong();
        } catch(Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        return usedAppSize;
    }

    private String getSizeSuffix(long sizeInBytes) {
        String suffix;

        if (sizeInBytes >= Util.BYTES_IN_GIGABYTE) {
            suffix = " GB";
        } else {
            suffix = " MB";
        }

        return suffix;
    }

    /**
     * Integer division rounds down, so 1.9 GB shows as 1 and 999 MB shows as 999.
     */
    private long getDisplayableSize(long sizeInBytes) {
        if (sizeInBytes >= Util.BYTES_IN_GIGABYTE) {
            return sizeInBytes / Util.BYTES_IN_GIGABYTE;
        } else {
            return sizeInBytes / Util.BYTES_IN_MEGABYTE;
        }
    }

    /**
     * There is one position block per MB step, then one per whole free GB, plus one extra. For
     * example, 3 GB free gives (8+3+1)×200 = 2400.
     */
    private int calculateSeekBarMax() {
        long relativeFreeSpaceInGB = mRelativeFreeSpace / Util.BYTES_IN_GIGABYTE;
        int seekBarMaxPos = (int)(MB_POSITIONS + relativeFreeSpaceInGB + 1 /*For buffer*/) *  SEEK_BAR_SCALE;
        return seekBarMaxPos;
    }

    /**
     * Maps a byte size to the position of the step it floors to. In the GB branch, 1.5 GB gives
     * (8+1+1)×200 = 2000, and the step-back makes it 1800, which is index 9 or 1 GB.
     */
    private int calculateSeekbarMinPosition(long usedSpace) {
        int seekBarPosition;

        if (usedSpace >= Util.BYTES_IN_GIGABYTE) {
            long sizeInGB = (usedSpace / Util.BYTES_IN_GIGABYTE);
            seekBarPosition = (int)(MB_POSITIONS + 1 + sizeInGB) * SEEK_BAR_SCALE;
        } else {
            // 50 MB gives 0 steps. Position 0 is below SEEK_BAR_SCALE, so no step-back happens and
            // the result is step 0 or 100 MB.
            long mbSteps = (usedSpace / Util.BYTES_IN_MEGABYTE) / MB_STEP; // Number of whole MB_STEP steps
            seekBarPosition = (int)(mbSteps) * SEEK_BAR_SCALE;
        }

        // Step back by one position
        if (seekBarPosition >= SEEK_BAR_SCALE) {
            // The step-back is needed because step i stands for (i+1)×100 MB, so the step count
            // must drop by one.
            seekBarPosition -= SEEK_BAR_SCALE;
        }

        return seekBarPosition;
    }

    private void updateUsableSpaceTextView(long usableSpaceLimit, String sizeSuffix) {
        String displayString = getResources().getString(R.string.usable_space);
        // The resource string takes the limit, its suffix and the free-space text as format
        // arguments. The result is parsed as HTML.
        displayString = String.format(Locale.US, displayString, usableSpaceLimit, sizeSuffix, getRelativeFreeSpaceString());
        mTextViewUsableSpace.setText(Html.fromHtml(displayString));
    }

    private void updateUsedSpaceTextView(long usedSpace, String sizeSuffix) {
        String displayString = getResources().getString(R.string.used_space);
        displayString = String.format(Locale.US, displayString, usedSpace, sizeSuffix);
        mTextViewUsedSpace.setText(Html.fromHtml(displayString));
    }


    /**
     * A mutable long that is passed through the recursion so every level adds to one total.
     */
    private class LongWrapper {
        private long mLongNumber;

        public LongWrapper(long number) {
            mLongNumber = number;
        }

        public long getLong() {
            return mLongNumber;
        }

        public void setLong(long number) {
            mLongNumber = number;
        }
    }

    /**
     * Expects a File root and a Context in that order.
     */
    private class DeleteAsyncronus extends AsyncTaskThreadPool<Object, Void, Void> {
        private File mDir;

        @Override
        protected Void doInBackground(Object... params) {
            mDir = (File)params[0];
            queryforDownloadMags(mDir, (Context)params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Refresh all size values after deletion, if the page is still shown
            if (isAdded()) {
                displaySizes();
            }
            // The animation is stopped even when the fragment has been detached, because it was
            // started from the dialog.
            Util.stopLoadingAnimation();
        }
    }
}
