package com.zenratra.keosklib.magazine.download;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdApiCall;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;
import com.zenratra.keosklib.serverapi.viewer.PdfTilesApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the download of a magazine.
 * This class keeps the lists of files to download and synchronizes the downloaders with the
 * ProgressUpdate.
 *
 */
public class MagazineDownload {
    /**
     * Interval in milliseconds for Handler.postDelayed, so progress is reported about once per
     * second while the download runs.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    private static final boolean PROGRESS_CONTINUE_FROM_LAST_FILE = false;

    private Context mContext;

    private FileDownloader mFileDownloader;
    private ImageDownloader mImageDownloader;
    private File mRootDirectory;
    private String mFilepathRoot;
    private ArrayList<MagazineObjectDownload> mListOfFiles;
    private List<PdfFileItemIdList.PdfFileItem> mPdfTilesList;

    private int mFileToDownloadIndex;
    private boolean mMagazineDownloadIsPaused;
    private boolean mMagazineDownloadStoped;
    private int mNrOfDownloadedFiles;
    private int mTilesDownloadIndex;

    private final Handler mHandler;
    private final ProgressUpdate mUpdate;

    private int mMagazineSize;

    /** ID of the magazine (to start download with the id) */
    private final String mMagId;

    /** Title of the magazine */
    private final String mMagTitle;

    /** External id used for api calls */
    private final String mExternalMagId;

    /** App user id of the owner */
    private final int mOwnerId;

    /**
     * Creates a magazine download
     *
     * @param context the parent context
     * @param magTitle the title of the magazine
     * @param magId the id which to download
     * @param ownerId the id of the owner
     * @param update the progress update to notify about status
     * @param magazineSize the size of the magazine
     * @param magazineExternalId the external id of the magazine used for api calls
     * @throws Paths.MediaNotMountedException if the directory is not available
     */
    public MagazineDownload(Context context, String magTitle, String magId, int ownerId,
            ProgressUpdate update, int magazineSize, String magazineExternalId) throws Paths.MediaNotMountedException {
        mFileToDownloadIndex = 0;
        mMagazineDownloadIsPaused = false;
        mMagazineDownloadStoped = false;
        mNrOfDownloadedFiles = 0;

        mMagTitle = magTitle;
        mMagId = magId;
        mOwnerId = ownerId;
        mUpdate = update;
        mMagazineSize = magazineSize;
        mExternalMagId = magazineExternalId;

        mHandler = new Handler();
        mContext = context;
        mTilesDownloadIndex = 0;

        // The path ends with a separator so that entry filenames can be appended directly, as
        // returnFirstFileToDownloadIndex does.
        mFilepathRoot = Paths.getPath(context, Paths.PathType.MAGAZINE, String.valueOf(magId)) + File.separator;
        mRootDirectory = Paths.createFolder(mFilepathRoot);

        // getNumberOfFiles always returns 0, so the progress runnable reports just the current
        // index.
        mNrOfDownloadedFiles = getNumberOfFiles(mFilepathRoot);
        mListOfFiles = new ArrayList<MagazineObjectDownload>();

        mFileDownloader = new FileDownloader();
        mImageDownloader = new ImageDownloader(true, mRootDirectory, 50, 30, -1, null);
    }

    /**
     * Image downloader listener object
     */
    private final ImageDownloader.SimpleImageDownloadListener mImageDownloadListener =
            new ImageDownloader.SimpleImageDownloadListener() {

                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadFinished(ImageView image) {
                    onFileDownloadComplete();
                }

                @Override
                public void onDownloadAborted(boolean isCanceled, String errorMessage) {
                    onFileDownloadAborted(isCanceled);
                }
            };

    /**
     * File downloader listener object
     */
    private final DataDownloadListener<Void> mFileDownloaderListener =
            new DataDownloadListener<Void>() {

                @Override
                public void onBytesReceived(int mIntProgress, int mIntMax) {/* Not needed */}

                @Override
                public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloadTask) {}

                @Override
                public void onDownloadComplete(Void result, boolean fromMemCache) {
                    onFileDownloadComplete();
                }

                @Override
                public void onDownloadAbort(boolean isCanceled,
                        String errorMessage) {
                    onFileDownloadAborted(isCanceled);
                }
            };

    /**
     * Called when a file download is complete, default for all downloads
     */
    private void onFileDownloadComplete() {

        // Success always advances by one; only the last entry ends the run, reports the full list
        // size and fires the statistics and tracking events.
        if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
            mFileToDownloadIndex++;
            downloadFile();
        } else {
            // The progress loop is removed before completion is reported so no further
            // updateProgress call follows magazineDownloadComplete.
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadComplete(mMagId, mListOfFiles.size());

            Statistics.getInstance().magazineDownloadedEvent(mContext, mMagId, String.valueOf(mOwnerId));
            OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, mMagTitle, mContext);
        }
    }

    /**
     * Called if a download was aborted, default for all downloads
     *
     * @param cancelled whether it was cancelled via stopDownload
     */
    private void onFileDownloadAborted(boolean cancelled) {
        // With no connection the run pauses and waits for resumeDownload instead of skipping the
        // file.
        if (!Util.checkForInternetConnection()) {
            mMagazineDownloadIsPaused = true;
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadInterupted(mMagId);
            // Decrement that the current item is not counted in progress
            if (mFileToDownloadIndex > 0) {
                // resumeDownload restarts at this decremented index, so the entry before the
                // aborted one is fetched again; at index 0 the same entry is retried.
                mFileToDownloadIndex--;
            }
        } else {
            // A cancel comes from stopDownload, which has already reported the stop, so the index
            // stays put for a later resume.
            if (cancelled) {
                return;
            }
            // Online failures skip the file. A run with failures still reports completion, but
            // without the statistics and tracking events of the success path.
            if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
                mFileToDownloadIndex++;
                downloadFile();
            } else {
                mHandler.removeCallbacks(mUpdateRunnable);
                mUpdate.magazineDownloadComplete(mMagId, mListOfFiles.size());
            }
        }
    }

    /**
     * Runnable to update the progress for the indicator
     */
    private final Runnable mUpdateRunnable = new Runnable() {

        @Override
        public void run() {

            // The runnable re-posts itself each interval until the download is stopped or a
            // callback removes it. Progress is the larger of the current index and the count found
            // on disk.
            if (mMagazineDownloadStoped == false) {
                int progress = mFileToDownloadIndex;
                if (mFileToDownloadIndex < mNrOfDownloadedFiles)
                    progress = mNrOfDownloadedFiles;

                mUpdate.updateProgress(mMagId, progress, mListOfFiles.size());
                mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Returns the number of already downloaded files; always 0, as the download does not
     * continue from the last file
     *
     * @param dirPath the path
     * @return the number of files
     */
    private int getNumberOfFiles(String dirPath) {
        return 0;
    }

    /**
     * Checks if download is paused/aborted
     *
     * @return isPaused
     */
    public boolean isDownloadPaused() {
        return mMagazineDownloadIsPaused;
    }

    /**
     * Stops the download of the magazine
     */
    public void stopDownload(String magId) {
        // mUpdate may be null; the stop flag and the cancellations are applied either way.
        if (mUpdate != null) {
            mUpdate.magazineDownloadStopped(magId);
        }
        mMagazineDownloadStoped = true;
        mFileDownloader.cancelDownloads(false);
        mImageDownloader.cancelDownloads(false);
    }

    /**
     * Resumes the download
     *
     * @param magId the magazine id to resume download
     */
    public void resumeDownload(String magId) {
        if (mUpdate != null) {
            mUpdate.magazineDownloadRestarted(magId);
        }
        // Both flags are cleared so the progress loop keeps running and a later
        // listOfFilesToDownloadCreated is not blocked.
        mMagazineDownloadStoped = false;
        mMagazineDownloadIsPaused = false;
        downloadFile();
        mHandler.post(mUpdateRunnable);
    }

    /**
     * Returns the magazine owners id
     *
     * @return ownerId
     */
    public int getOwnerId() {
        return mOwnerId;
    }

    /**
     * Returns the magazine size
     *
     * @return magazineSize
     */
    public int getMagazineSize() {
        return mMagazineSize;
    }

    /**
     * Downloads a single file. The method uses the fileDownloader or the imageDownloader
     * depending on what kind of file it is.
     */
    private void downloadFile() {
        // An index past the end, including an empty list, ends the run through stopDownload, which
        // reports a stop rather than completion.
        if (mListOfFiles.size() > mFileToDownloadIndex) {
            // Tell the file downloader whether this file may be encrypted
            if (mListOfFiles.get(mFileToDownloadIndex).getMustNotEncrypt()) {
                // Do not encrypt files to ensure playback
                mFileDownloader.setMustNotEncrypt(true);
            } else {
                mFileDownloader.setMustNotEncrypt(false);
            }

            // For covers and tiles this "filename" holds a URL.
            String filename = mListOfFiles.get(mFileToDownloadIndex).getFilename();
            // The order matters: a PDF entry also carries a filename, so it must be recognised
            // before falling through to the content URL branch.
            if (mListOfFiles.get(mFileToDownloadIndex).isPdfDownloadFile()) {
                // Download a pdf file when the URL is given
                mFileDownloader.downloadFile(mListOfFiles.get(mFileToDownloadIndex).getUrl(),
                        mFileDownloaderListener, mRootDirectory, filename);
            } else if (mListOfFiles.get(mFileToDownloadIndex).isCoverFile()) {
                // Use the image downloader if the file is an image like a cover
                mImageDownloader.downloadImage(filename, null, null, null,
                        mImageDownloadListener, 0);
            } else if (mListOfFiles.get(mFileToDownloadIndex).isTileFile()) {
                // It is a tile, get url
                mImageDownloader.downloadImage(mListOfFiles.get(mFileToDownloadIndex).getUrl(), null, null, null,
                        mImageDownloadListener, 0);
            } else {
                // Use file downloader for all other data files
                mFileDownloader.downloadFile(
                        Util.getContentFilePathUrl(mOwnerId, mMagId) + filename,
                        mFileDownloaderListener, mRootDirectory, filename);
            }
        } else {
            stopDownload(mMagId);
        }
    }

    /**
     * Downloads all necessary magazine files
     *
     * @param coverItem the item with the cover to download with the magazine
     * @param magazineContent the main content of the magazine
     */
    public void downloadMagazine(CoverItem coverItem, MagazineContent magazineContent) {
        // Returns at once; the page list and tiles are gathered in the background and the download
        // starts in listOfFilesToDownloadCreated.
        createDataList(coverItem, magazineContent);
    }

    /**
     * Creates a data list with all content files that need to be downloaded. The list is stored
     * in mListOfFiles, at first, the cover files are added.
     * @param coverItem the item with the cover images
     * @param dataObj the main content of the magazine
     */
    private void createDataList(final CoverItem coverItem, final MagazineContent dataObj) {
        // First check and download the cover images
        mListOfFiles.add(createDownloadObject(coverItem.getLargeCoverUrl(), null, false, false, true, false));
        mListOfFiles.add(createDownloadObject(coverItem.getSmallCoverUrl(), null, false, false, true, false));

        mListOfFiles.add(createDownloadObject(coverItem.getXLargeCoverUrl(), null, false, false, true, false));
        mListOfFiles.add(createDownloadObject(coverItem.getXSmallCoverUrl(), null, false, false, true, false));

        mListOfFiles.add(createDownloadObject(coverItem.getMediumCoverUrl(), null, false, false, true, false));

        AsyncTaskThreadPool<Void, Void, Void> createListAsync =
                new AsyncTaskThreadPool<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // With no content, the list holds only the covers and any tiles.
                        if (dataObj != null) {
                            if (dataObj.getPageList() != null) {
                                // Loop through array to download all files
                                int pageListSize = dataObj.getPageList().size();
                                for (int i = 0; i < pageListSize; i++) {
                                    ArrayList<MagazinePageObject> objList = dataObj.getPageList().get(i).getObjectList();
                                    if (objList != null) {
                                        int objListSize = objList.size();
                                        for (int j = 0; j < objListSize; j++) {
                                            MagazinePageObject magazinePageObject = objList.get(j);
                                            if (magazinePageObject != null) {
                                                // Content boxes are containers; their children are
                                                // added recursively instead of the box itself.
                                                if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                                    addContentBoxObjectToDownload(magazinePageObject);
                                                } else {
                                                    // Add supported data objects to first download list
                                                    addFileToDownload(magazinePageObject);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Back objects are added after all pages, so they are downloaded after
                            // every page file.
                            MagazinePage backObjectPage = dataObj.getBackObjects();
                            if (backObjectPage != null && backObjectPage.getObjectList() != null
                                    && backObjectPage.getObjectList().size() > 0) {
                                int numberOfBackObjects = backObjectPage.getObjectList().size();
                                for (int k = 0; k < numberOfBackObjects; k++) {
                                    MagazinePageObject backMagazinePageObject = backObjectPage.getObjectList().get(k);
                                    if (backMagazinePageObject != null) {
                                        if (backMagazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                            addContentBoxObjectToDownload(backMagazinePageObject);
                                        } else {
                                            // Add supported data objects to first download list
                                            addFileToDownload(backMagazinePageObject);
                                        }
                                    }
                                }
                            }
                        }

                        // Get tiles list...
                        createTilesDataList();
                        return null;
                    }

                };

        createListAsync.executeOnThreadPool();

    }

    // Create tiles
    private void createTilesDataList() {
        // The tile lookup uses the external id, not mMagId.
        final PdfFileItemIdApiCall apiCall = new PdfFileItemIdApiCall(mContext, mExternalMagId);
        apiCall.setPdfFileItemIdListener(new PdfFileItemIdApiCall.PdfFileItemIdListener() {
            @Override
            public void onSuccess(PdfFileItemIdList parsedList) {
                // Get id list
                mPdfTilesList = parsedList.getAllDistinctFileItemIds();

                // Get tiles
                mTilesDownloadIndex = 0;
                addTilesToDownload();
            }

            @Override
            public void onError() {
                // If the id list cannot be fetched, downloading starts without any tiles.
                listOfFilesToDownloadCreated();
            }
        });

        apiCall.executeOnThreadPool();
    }

    /**
     * The tile requests are chained: each success or error moves to the next file item, so only
     * one request runs at a time. A file item adds four quadrant tiles, plus up to four
     * transparent ones, giving 4 to 8 entries.
     */
    private PdfTilesApiCall.PdfTilesListener mPdfTilesListener = new PdfTilesApiCall.PdfTilesListener() {
        @Override
        public void onSuccess(PdfTilesApiCall.PdfTilesObject tiles) {
            // Add tiles to download
            mListOfFiles.add(createDownloadObject(tiles.getTopLeft(), null, false, true, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getTopRight(), null, false, true, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getBottomLeft(), null, false, true, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getBottomRight(), null, false, true, false, false));

            if (tiles.getTopLeftTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getTopLeftTransparent(), null,false, true, false, false));
            }
            if (tiles.getTopRightTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getTopRightTransparent(), null,false, true, false, false));
            }
            if (tiles.getBottomLeftTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getBottomLeftTransparent(), null,false, true, false, false));
            }
            if (tiles.getBottomRightTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getBottomRightTransparent(), null,false, true, false, false));
            }

            // Add other tiles...
            mTilesDownloadIndex++;
            addTilesToDownload();
        }

        @Override
        public void onError() {
            // go on without the tiles of this file item
            mTilesDownloadIndex++;
            addTilesToDownload();
        }
    };

    private void addTilesToDownload() {
        // When the id list is null or exhausted, the file list is complete and downloading starts.
        if (mPdfTilesList != null && mPdfTilesList.size() > mTilesDownloadIndex) {
            PdfTilesApiCall apiCall = new PdfTilesApiCall(mContext, mPdfTilesList.get(mTilesDownloadIndex));

            apiCall.setPdfTilesListener(mPdfTilesListener);

            apiCall.executeOnThreadPool();
        } else {
            listOfFilesToDownloadCreated();
        }
    }


    /**
     * Adds all data objects of a content box object to the download list
     *
     * @param magazinePageObject the content box object
     */
    private void addContentBoxObjectToDownload(MagazinePageObject magazinePageObject) {
        // Recurses through nested content boxes, so files at any depth are included.
        if (magazinePageObject.getObjectList() != null) {
            for (int i = 0; i < magazinePageObject.getObjectList().size(); i++) {
                MagazinePageObject contentBoxPageObject = magazinePageObject.getObjectList().get(i);
                if (contentBoxPageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                    addContentBoxObjectToDownload(contentBoxPageObject);
                } else {
                    addFileToDownload(contentBoxPageObject);
                }
            }
        }
    }

    /**
     * Adds a magazine item file for download
     *
     * @param magazinePageObject the magazine item to add
     */
    private void addFileToDownload(MagazinePageObject magazinePageObject) {

        // First file is linked to the object
        if (magazinePageObject.getFileName() != null
                && !magazinePageObject.getFileName().equals("") && !magazinePageObject.getFileName().endsWith(".pdf")) {
            mListOfFiles.add(createDownloadObject(magazinePageObject.getFileName(), magazinePageObject,
                    true, false, false, false));
        }

        // Second file of the object
        if (magazinePageObject.getFile2() != null
                && !magazinePageObject.getFile2().equals("")) {
            // The second file is always added with mustNotEncrypt false.
            mListOfFiles.add(createDownloadObject(magazinePageObject.getFile2(), magazinePageObject,
                    false, false, false, false));
        }

        if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.IMAGE) {
            if (magazinePageObject.getLink() != null && magazinePageObject.getLink().endsWith(".pdf")) {
                // Download pdf as file to view the pdf
                String url = magazinePageObject.getLink();
                // Keeps the part after the last slash, e.g. "x/y/report.pdf" gives "report.pdf".
                // With no slash, lastIndexOf returns -1 and the whole link is kept.
                String pdfFilename = url.substring(url.lastIndexOf("/") + 1, url.length());

                mListOfFiles.add(createDownloadObject(pdfFilename, magazinePageObject,
                        true, false, false, true));
            }
        }

        if (magazinePageObject.getGalleryImageList() != null) {

            // Add all the gallery images to the download list
            int galleryImageListSize = magazinePageObject.getGalleryImageList().size();
            // Gallery images are added with mustNotEncrypt false.
            for (int k = 0; k < galleryImageListSize; k++) {
                mListOfFiles.add(createDownloadObject(magazinePageObject.getGalleryImageList().get(k).getFileName(),
                        magazinePageObject, false, false, false, false));
            }
        }
    }

    /**
     * Returns the index of the file to download first, based on if it was downloaded or not
     *
     * @return e.g. 50 if files are missing between 0 and 50. If all files are downloaded, -1 is returned
     */
    private int returnFirstFileToDownloadIndex() {
        // Entries with a null filename are never chosen. A file that exists but has length 0
        // counts as missing.
        for (int i = 0; i < mListOfFiles.size(); i++) {
            if (mListOfFiles.get(i).getFilename() != null) {
                File file = new File(mFilepathRoot + mListOfFiles.get(i).getFilename());
                if (!file.exists() || file.length() == 0) {
                    return i;
                }
            }
        }
        // A -1 here means listOfFilesToDownloadCreated starts nothing, so no completion callback
        // is sent.
        return -1;
    }

    /**
     * Creates a download object for the file list download
     *
     * @param filename     the filename (or url in case of tiles) to use for download
     * @param magazinePageObject the magazine item the file belongs to, may be null
     * @param mustNotEncrypt whether encryption must be prevented for this download
     * @param isTile whether the entry is a tile (filepath will change)
     * @param isCoverFile whether the entry is a cover image
     * @param isPdfDownload whether the entry is a pdf downloaded from its link
     * @return the newly created download object
     */
    private MagazineObjectDownload createDownloadObject(String filename,
            MagazinePageObject magazinePageObject, boolean mustNotEncrypt, boolean isTile, boolean isCoverFile, boolean isPdfDownload) {
        MagazineObjectDownload downloadObject = new MagazineObjectDownload();
        downloadObject.setFilename(filename);

        // Encryption is prevented only when the caller asks for it and the object is audio, video
        // or a PDF download. Entries without a page object, such as covers and tiles, keep the
        // default false.
        if (magazinePageObject != null) {
            // Check if "mustNotEncrypt" must be set for successful playback of the object
            if (((magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.AUDIO
                    || magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.VIDEO || isPdfDownload)
                    && mustNotEncrypt)) {
                // Audio and video files must not be encrypted, the player cannot handle it, also e.g. pdf
                downloadObject.setMustNotEncrypt(true);
            } else {
                downloadObject.setMustNotEncrypt(false);
            }
        }

        // downloadFile fetches PDF entries from this URL rather than from the content file path.
        if (isPdfDownload && magazinePageObject != null && magazinePageObject.getLink() != null) {
            // The file is a PDF download file, so it has to be downloaded differently, add the url
            downloadObject.setUrl(magazinePageObject.getLink());
        }

        // For tiles the filename argument is the URL itself.
        if (isTile) {
            downloadObject.setUrl(filename);
        }

        downloadObject.setIsTileFile(isTile);
        downloadObject.setIsCoverFile(isCoverFile);
        downloadObject.setIsPdfDownloadFile(isPdfDownload);

        return downloadObject;
    }

    /**
     * Object containing a single downloadable file in the magazine
     *
     */
    private class MagazineObjectDownload {
        private String mFilename;
        private boolean mMustNotEncrypt;
        private boolean mIsCoverFile;
        private boolean mIsTileFile;
        private String mUrl;
        private boolean mIsPdfDownload;

        /**
         * Defaults describe a plain data file fetched from the content file path.
         */
        public MagazineObjectDownload() {
            mFilename = null;
            mMustNotEncrypt = false;
            mIsCoverFile = false;
            mIsTileFile = false;
            mIsPdfDownload = false;
            mUrl = null;
        }

        public void setFilename(String mFilename) {
            this.mFilename = mFilename;
        }

        void setIsPdfDownloadFile(boolean isPdfDownload) {
            mIsPdfDownload = isPdfDownload;
        }

        boolean isPdfDownloadFile() {
            return mIsPdfDownload;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        void setIsCoverFile(boolean isCover) {
            mIsCoverFile = isCover;
        }

        void setIsTileFile(boolean isTileFile) {
            mIsTileFile = isTileFile;
        }

        void setMustNotEncrypt(boolean mustNotEncrypt) {
            mMustNotEncrypt = mustNotEncrypt;
        }

        public String getFilename() {
            return mFilename;
        }

        boolean isCoverFile() {
            return mIsCoverFile;
        }

        boolean getMustNotEncrypt() {
            return mMustNotEncrypt;
        }

        boolean isTileFile() {
            return mIsTileFile;
        }
    }

    ;

    /**
     * Method to start the file list creation if the download of the magazine information has
     * been completed. The method checks if all files of the list were already downloaded, if not
     * it starts from the first file that was not downloaded.
     */
    private void listOfFilesToDownloadCreated() {
        int index = returnFirstFileToDownloadIndex();
        // A stop during list building wins; nothing is started and the index is left unchanged.
        if (index != -1 && !mMagazineDownloadStoped) {
            mFileToDownloadIndex = index;
            // Start download at first missing file
            mHandler.post(mUpdateRunnable);
            downloadFile();
        }
    }

}
