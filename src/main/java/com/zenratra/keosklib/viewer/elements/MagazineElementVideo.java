/*
 * Shows a magazine page video element as a thumbnail that either plays the video inline, opens it
 * fullscreen in VideoActivity, or hands a YouTube link to the YouTube app or the browser.
 * preloadContent reuses or downloads the thumbnail file (file2), and ThumbImageDownloadListener
 * passes the opened file to SetImageWorker. That worker decrypts and decodes the image in the
 * background, then on the main thread sizes the element and builds the thumbnail. On the inline
 * path it also builds the CustomVideoView and a VideoController, which owns play, pause and seek
 * state and reports start, resume and stop to Statistics. mAutostartRequested carries an autostart
 * request from onVisibilityChanged until the video view exists. unloadContent removes pending
 * workers, cancels downloads and tears down the video view and controller.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.effect.MagazineElementEffectAnimation;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.video.CustomVideoView;
import com.zenratra.keosklib.viewer.video.VideoActivity;
import com.zenratra.keosklib.viewer.video.VideoThumbImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Page element for one video page object; the play mode is chosen from the YouTube link, the
 * fullscreen flag and the API level.
 */
public class MagazineElementVideo extends MagazineElement {

    public static final String LOG_TAG = MagazineElementVideo.class.getSimpleName();

    /**
     * Base size of a YouTube element before scaling; the constructor multiplies it by scaleX/100
     * and scaleY/100, so a scaleX of 50 gives a width of 180.
     */
    private static int sYoutubeDefaultHeight = 200;
    private static int sYoutubeDefaulWidth = 360;

    // string keys for passing video link and statistics data to VideoActivity
    public final static String VIDEO_LINK = "videoLink";
    public final static String STATISTICS_REQUIRED_DETAILS = "statisticsReq";
    public final static String STATISTICS_FOR_SALE = "statisticsForSale";
    public final static String STATISTICS_VIDEO_ID = "statisticsVideoId";

    /**
     * Inline player. SetImageWorker creates it only on the inline path and unloadContent sets it
     * back to null, so null means no inline playback is set up.
     */
    private CustomVideoView mVideoView;
    /**
     * Created right after mVideoView and released together with it, so the code treats it as
     * non-null whenever mVideoView is non-null.
     */
    private VideoController mVideoController;
    /**
     * Created lazily by createThumbImage and reused across unload and reload, so its touch
     * listener and play-button choice are fixed at first creation.
     */
    private VideoThumbImageView mThumbImage;
    /**
     * Kept so unloadContent can remove a queued SetImageWorker before its main-thread step runs.
     */
    private LoadManager.LoadManagerTask mSetImageTask;

    /** Alpha value to be set in setAlphaPreHoneycomb() if drawable has not been set */
    private int mPreHoneycombAlphaValueChange = -1;

    /**
     * Width/height ratio of the unscaled element, captured when the video view is created.
     * calculateVideoPaddingXY compares it with the video's own ratio.
     */
    private float mElementWidthHeightRatio;

    /**
     * Set when autostart is wanted but mVideoView does not exist yet. SetImageWorker clears it
     * once it starts the video or launches VideoActivity.
     */
    private boolean mAutostartRequested = false;
    /**
     * Set to false for exactly one startVideo call, the one repeated from onPrepared. The first
     * startVideo call has already recorded the statistics event, so the repeat does not record it
     * again; startVideo then sets the flag back to true.
     */
    private boolean mShouldSendEvent = true;

    /**
     * Constructor
     * @param context Application Context
     * @param pageObject Parameter object for this element
     * @param magazineObjectsContainerParent Parent container
     */
    public MagazineElementVideo(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, magazineObjectsContainerParent, outerElement, false, aboveMagazine);

        // Starts at 0x0. An element with a thumbnail and no YouTube link keeps this size until
        // SetImageWorker sets it from the decoded image.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);

        // set position and dimensions according to values in pageObject
        layoutParams.leftMargin = (int) super.mPageObject.getX();
        // Page coordinates are floats and are truncated toward zero by the int cast.
        layoutParams.topMargin = (int) super.mPageObject.getY();

        // certain situations require special params
        if (((super.mPageObject.getFile2() == null) || ("".equals(super.mPageObject.getFile2())))) {
            // no thumb image file
            layoutParams.width = (int) super.mPageObject.getWidth();
            // Without a thumbnail there is no image to size from, so the page object's own width
            // and height are used.
            layoutParams.height = (int) super.mPageObject.getHeight();
        }
        // Checked after the thumbnail case, so a YouTube size overrides it. Only null is tested
        // here, while preloadContent also requires the link to be non-empty.
        if (super.mPageObject.getYoutubeLink() != null) {
            // youtube video, use default size
            layoutParams.width = (int) (sYoutubeDefaulWidth * (super.mPageObject.getScaleX() / 100f));
            // Example: a scaleY of 150 gives 200 * 1.5 = 300 pixels high.
            layoutParams.height = (int) (sYoutubeDefaultHeight * (super.mPageObject.getScaleY() / 100f));
        }
        layoutParams.gravity = Gravity.TOP;
        
        // apply layout parameters to this view
        super.setLayoutParams(layoutParams);
        super.setBackgroundColor(Color.TRANSPARENT);
        // The page object stores alpha as a percentage, so 80 becomes 0.8.
        super.setAlphaValue(super.mPageObject.getAlpha() / 100f);
    }

    /**
     * No background work is done. The main-thread step reports the element loaded right away only
     * when there is no thumbnail file; otherwise the thumbnail pipeline reports it later, on every
     * branch of SetImageWorker or on a failed download.
     */
    protected void loadContent() {
        // instantaneous, but act in load worker
        LoadManager.WorkerCallable loadWorker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {

            @Override
            public void doOnMainThread(Object result) {
                if ((MagazineElementVideo.super.mPageObject.getFile2() == null) || ("".equals(MagazineElementVideo.super.mPageObject.getFile2()))) {
                    MagazineElementVideo.super.mObjectLoadedListener.objectLoaded(MagazineElementVideo.this);
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }

        };
        // Stored in the superclass task field so unloadContent can remove it if the element is
        // unloaded before the worker runs.
        super.mLoadTask = ((MagazineContainerInterface)getContext()).getLoadManager().executeLoadWorker(loadWorker);
    }

    /**
     * Queues a preload worker that picks one of two sources on the main thread. A thumbnail file
     * is reused when present and downloaded when not; otherwise a non-empty YouTube link gets a
     * bundled placeholder. With neither, nothing is shown.
     */
    protected void preloadContent() {
        LoadManager.WorkerCallable preloadWorker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {

            @Override
            public void doOnMainThread(Object result) {
                // preload first image
                if ((MagazineElementVideo.super.mPageObject.getFile2() != null) && (!"".equals(MagazineElementVideo.super.mPageObject.getFile2()))) {
                    // local video
                    File verificationFile = new File(MagazineElementVideo.super.mDestinationDir + File.separator + MagazineElementVideo.super.mPageObject.getFile2());
                    // A missing or zero-byte file counts as absent. The download URL is the
                    // content path for the owner and magazine id plus the file name, and the
                    // result is saved under mDestinationDir with the same name.
                    if ((!verificationFile.exists()) || (verificationFile.length() <= 0)) {
                        MagazineElementVideo.super.mFileDownloader.downloadFile(
                                Util.getContentFilePathUrl(((MagazineContainerInterface)getContext()).getMagazineContent().getOwnerId(), ((MagazineContainerInterface)getContext()).getMagazineContent().getMagId()) + MagazineElementVideo.super.mPageObject.getFile2(),
                                mFileDownloadListener, MagazineElementVideo.super.mDestinationDir, MagazineElementVideo.super.mPageObject.getFile2());
                    } else {
                        // The file is already on disk, so the listener's completion step is called
                        // directly with no data and no memory-cache hit, taking the same path as
                        // after a fresh download.
                        mFileDownloadListener.onDownloadComplete(null, false);
                    }
                } else if ((MagazineElementVideo.super.mPageObject.getYoutubeLink() != null) && (!"".equals(MagazineElementVideo.super.mPageObject.getYoutubeLink()))) {
                    // youtube video
                    Bitmap bitmap = BitmapFactory.decodeResource(MagazineElementVideo.this.getResources(), R.drawable.youtube_placeholder);
                    // Here the thumbnail shows a play button. No loaded report is made in this
                    // branch, because loadContent already reports elements without a thumbnail
                    // file.
                    createThumbImage(bitmap, true);
                    // createThumbImage reuses the same view on repeated preloads, so it is added
                    // only when it has no parent yet.
                    if (mThumbImage.getParent() == null) {
                        addView(mThumbImage);
                    }
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }

        };
        super.mPreloadTask = ((MagazineContainerInterface)getContext()).getLoadManager().executeLoadWorker(preloadWorker);
    }

    /**
     * Removes queued workers first so none of them reaches its main-thread step after the views
     * below are released. Then it cancels downloads and finally drops the bitmap and the inline
     * player.
     */
    protected void unloadContent() {
        LoadManager loadManager = ((MagazineContainerInterface)getContext()).getLoadManager();

        // remove tasks
        if (super.mLoadTask != null) {
            loadManager.removeLoadWorker(super.mLoadTask);
        }
        if (super.mPreloadTask != null) {
            loadManager.removeLoadWorker(super.mPreloadTask);
        }
        if (mSetImageTask != null) {
            loadManager.removeLoadWorker(mSetImageTask);
        }

        // stop any possibly running downloads
        super.mFileDownloader.cancelDownloads(false);

        if (mThumbImage != null) {
            // Only the bitmap is dropped; the thumbnail view itself stays for reuse by
            // createThumbImage on the next preload.
            mThumbImage.setImageBitmap(null);
            mThumbImage.clearAnimation();
        }
        if (mVideoView != null) {
            // Playback is stopped before the view is removed. The controller's overlay is detached
            // from this element, and both references are nulled so the next SetImageWorker run
            // builds fresh ones through its mVideoView == null check.
            mVideoView.stopPlayback();
            removeView(mVideoView);
            mVideoView = null;
            mVideoController.removeFromAnchorView();
            mVideoController = null;
        }
    }

    /**
     * Outer elements are unloaded exactly like normal ones.
     */
    protected void unloadOuterElementContent() {
        unloadContent();
    }

    /**
     * After a configuration change, the thumbnail effect is set again directly when the element is
     * not animated by the superclass.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // set the animation effect manually if it is not animated otherwise
        if (!mMustAnimate) {
            MagazineElementEffectAnimation.setAnimationEffect(mThumbImage, mPageObject.getEffectType());
        }
    }

    /**
     * When the element is hidden and playing, a stop event is recorded first, because resetVideo
     * and stopVideo record none. When it becomes visible with autostart, playback starts if the
     * view is ready; otherwise the request is parked in mAutostartRequested.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Stop video when element becomes invisible
        if (!visible) {
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    stopVideoEvent(false, mVideoView.getCurrentPosition());
                }
                mVideoController.resetVideo();
            }
        } else {
            // Automatically start video, or request it until the video view exists
            if (super.mPageObject.getAutoStart()) {
                if (mVideoView != null) {
                    // An empty path means there is neither a local file nor an internet
                    // connection, so autostart is skipped.
                    if (!getVideoPath().equals("")) {
                        mVideoController.startVideo();
                    }
                } else {
                    mAutostartRequested = true;
                }
            }
        }
    }

    /**
     * Refits the inline player to the new zoom. calculateVideoPaddingXY runs without force, so it
     * reuses the padding from the last onVideoSizeChanged. The margins are taken as they are,
     * while the size is multiplied by scale.
     */
    public void onScaleChanged(float scale) {
        super.onScaleChanged(scale);
        if (mVideoView != null) {
            calculateVideoPaddingXY(false);

            FrameLayout.LayoutParams elementLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
            layoutParams.leftMargin = mVideoViewPaddingX;
            layoutParams.topMargin = mVideoViewPaddingY;
            // Example: an element of 400x300 at scale 1.5 gives a video view of 600x450.
            layoutParams.width = (int) (elementLayoutParams.width * scale);
            layoutParams.height = (int) (elementLayoutParams.height * scale);
            mVideoView.setLayoutParams(layoutParams);
            Log.d(LOG_TAG, String.format(Locale.US, "video scaled from (%d, %d) to (%d, %d) with scale %.2f",
                    elementLayoutParams.width, elementLayoutParams.height, layoutParams.width, layoutParams.height, scale));
            Log.d(LOG_TAG, String.format(Locale.US, "video size (%d, %d)", mVideoController.getVideoWidth(), mVideoController.getVideoHeight()));
        }
    }

    /**
     * Used where view alpha is not applied. A drawable alpha runs from 0 to 255, so 0.5 gives 127
     * after truncating 127.5. Without a drawable the value waits in mPreHoneycombAlphaValueChange
     * until SetImageWorker applies it.
     */
    protected void setAlphaPreHoneycomb(float alpha) {
        if ((mThumbImage != null) && (mThumbImage.getDrawable() != null)) {
            // modify drawable directly
            mThumbImage.getDrawable().setAlpha((int) (alpha * 255f));
        } else {
            // drawable not set yet, save value
            mPreHoneycombAlphaValueChange = (int) (alpha * 255f);
        }
    }

    /**
     * Start a new video event in Statistics
     */
    private void startVideoEvent() {
        // The owner id is sent as a string, and the page object id identifies the video.
        MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
        boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
        Statistics.getInstance().magazineVideoStartedEvent(getContext(), magazineContent.getMagId(), String.valueOf(magazineContent.getOwnerId()), isForSale, String.valueOf(mPageObject.getId()));
    }

    /**
     * Stop my video event in Statistics
     * @param completed True, if video was played all the way through, false otherwise
     * @param time Video playing time in milliseconds
     */
    private void stopVideoEvent(boolean completed, int time) {
        MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
        boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
        // Integer division truncates, so 65999 ms is reported as 65 seconds.
        int seconds = time / 1000;
        // The completed flag is sent as the string "true" or "false".
        Statistics.getInstance().magazineVideoStoppedEvent(getContext(), magazineContent.getMagId(), String.valueOf(magazineContent.getOwnerId()), isForSale,
                completed ? "true" : "false", String.valueOf(seconds), String.valueOf(mPageObject.getId()));
    }

    /**
     * Resume my video event in Statistics
     * @param time Video playing time in milliseconds
     */
    private void resumeVideoEvent(int time) {
        MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
        boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
        int seconds = time / 1000;
        Statistics.getInstance().magazineVideoResumedEvent(getContext(), magazineContent.getMagId(), String.valueOf(magazineContent.getOwnerId()), isForSale, String.valueOf(seconds), String.valueOf(mPageObject.getId()));
    }

    /**
     * Resolves where the video is played from. It returns the absolute path of a non-empty local
     * file in the magazine directory if there is one, otherwise the remote content URL if a
     * connection exists, and otherwise "", which every caller treats as unavailable. It uses
     * getFileName, not the thumbnail's file2, and checks again on every call.
     */
    public String getVideoPath() {
        String file = "";
        File mediaFile = null;
        int userId = ((MagazineContainerInterface) getContext()).getMagazineContent().getOwnerId();
        String magazineId = ((MagazineContainerInterface) getContext()).getMagazineContent().getMagId();

        // If storage is not mounted, mediaFile stays null and the method falls through to the
        // remote URL.
        try {
            mediaFile = new File(Paths.getPath(getContext(), Paths.PathType.MAGAZINE, String.valueOf(magazineId)) +
                    File.separator + mPageObject.getFileName());
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        if ((mediaFile != null) && (mediaFile.exists()) && (mediaFile.length() > 0)) {
            file = mediaFile.getAbsolutePath();
        } else {
            if (Util.checkForInternetConnection()) {
                file = Util.getContentFilePathUrl(userId, magazineId) + mPageObject.getFileName();
            }
        }
        return file;
    }

    /**
     * Cache for calculateVideoPaddingXY; it stays set until a forced recalculation.
     */
    private boolean mVideoPaddingCalculated = false;
    private int mVideoViewPaddingX = 0;
    private int mVideoViewPaddingY = 0;

    /**
     * Centers the video inside the unscaled element by adding side bars when the element is
     * relatively wider and top/bottom bars when it is taller; equal ratios leave both at 0. It
     * needs mVideoController, and its values only mean something after onVideoSizeChanged has
     * filled in the video size and forced a run.
     */
    private void calculateVideoPaddingXY(boolean force) {
        if (force || !mVideoPaddingCalculated) {
            FrameLayout.LayoutParams elementLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            mVideoViewPaddingX = 0;
            mVideoViewPaddingY = 0;

            if (mElementWidthHeightRatio > mVideoController.getVideoWidthHeightRatio()) {
                // Example: an element of 400x200 (ratio 2) and a video of 640x480 (ratio 1.33).
                // The fitted width is 200 / 480 * 640 = 266.7, so the padding is (400 - 266.7) / 2
                // = 66 pixels on each side.
                mVideoViewPaddingX = (int) ((elementLayoutParams.width - (((float) elementLayoutParams.height / mVideoController.getVideoHeight()) * mVideoController.getVideoWidth())) / 2);
            } else if (mElementWidthHeightRatio < mVideoController.getVideoWidthHeightRatio()) {
                // Same idea vertically: an element of 300x300 with a 1280x720 video fits to 300 /
                // 1280 * 720 = 168.75 high, giving (300 - 168.75) / 2 = 65.
                mVideoViewPaddingY = (int) ((elementLayoutParams.height - (((float) elementLayoutParams.width / mVideoController.getVideoWidth()) * mVideoController.getVideoHeight())) / 2);
            }

            mVideoPaddingCalculated = true;
        }
    }

    /**
     * The showPlayButton argument and the touch listener take effect only when the view is first
     * created; later calls only swap the bitmap.
     */
    private void createThumbImage(Bitmap bitmap, boolean showPlayButton) {
        if (mThumbImage == null) {
            mThumbImage = new VideoThumbImageView(getContext(), showPlayButton);
            mThumbImage.setBackgroundColor(Color.TRANSPARENT);
            mThumbImage.setOnTouchListener(new ThumbTouchListener(getContext()));
        }
        mThumbImage.setImageBitmap(bitmap);
    }

    /**
     * Turns the downloaded thumbnail file into the element's image. The background step decrypts
     * and decodes; the main-thread step sizes the element, picks the play mode and reports the
     * element loaded.
     */
    private class SetImageWorker extends LoadManager.WorkerCallable {
        /**
         * Raw file stream opened by ThumbImageDownloadListener; doInBackground closes it.
         */
        private final InputStream mInputStream;

        /**
         * Carries both the possibly downscaled bitmap and the image's size from the Point
         * out-parameter across threads, because the element is laid out from the original size,
         * not the bitmap's.
         */
        private class ImageAndSize {
            public Bitmap scaledImage;
            public int originalWidth;
            public int originalHeight;
        }

        public SetImageWorker(InputStream inputStream) {
            super(Priority.PRELOAD);
            mInputStream = inputStream;
        }

        @Override
        public Object doInBackground() {
            // decrypt image stream
            InputStream stream = Encryption.decryptInputStream(mInputStream);

            // decode input stream
            Point imageWidthHeight = new Point();
            // The Point is passed in to be filled; its x and y are later read as the original
            // width and height.
            Bitmap scaledImageBitmap = BitmapToolbox.decodeStreamForSafeSize(stream, imageWidthHeight);

            // Both the raw and the decrypted stream are closed. Close failures are only printed,
            // and the result is still returned.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ImageAndSize data = new ImageAndSize();
            data.scaledImage = scaledImageBitmap;
            data.originalWidth = imageWidthHeight.x;
            data.originalHeight = imageWidthHeight.y;
            return data;
        }

        @Override
        public void doOnMainThread(Object result) {
            // If data or its bitmap is null, the element is still reported loaded (see the two
            // else branches), so a failed decode does not hold up the container.
            ImageAndSize data = (ImageAndSize) result;
            if (data != null) {
                Bitmap bitmap = data.scaledImage;
                if (bitmap != null) {
                    float pageToFullScreenImageRatio;

                    // set original image size
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

                    // Example: an 800x600 image with a scale of 50 in both directions gives a
                    // 400x300 element.
                    layoutParams.width = (int) (data.originalWidth * (mPageObject.getScaleX() / 100.0));
                    layoutParams.height = (int) (data.originalHeight * (mPageObject.getScaleY() / 100.0));
                    setLayoutParams(layoutParams);

                    // adapt size
                    if ((!mPageObject.showVideoFullscreen()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                        // Inline path, taken only when the video is not marked fullscreen and the
                        // API level is at least Honeycomb. The thumbnail is created without a play
                        // button here.
                        createThumbImage(bitmap, false);

                        // set layout parameters for VideoView
                        if (mVideoView == null) {
                            // The black background fills the bars left around the centered video,
                            // and children may draw outside their bounds.
                            setBackgroundColor(Color.BLACK);
                            setClipChildren(false);
                            setClipToPadding(false);
                            mVideoView = new CustomVideoView(getContext());
                            layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                            // Taken from the unscaled size before scaling; 400x300 gives 1.333.
                            mElementWidthHeightRatio = (float) layoutParams.width / layoutParams.height;
                            float scale = getScale();
                            // Sized to the element at the current zoom, so at scale 2 a 400x300
                            // element gets an 800x600 video view.
                            layoutParams = new FrameLayout.LayoutParams((int) (layoutParams.width * scale), (int) (layoutParams.height * scale));
                            layoutParams.gravity = Gravity.FILL;
                            mVideoView.setLayoutParams(layoutParams);
                            addView(mVideoView);
                            // make video view transparent
                            mVideoView.setBackgroundColor(Color.TRANSPARENT);

                            // set thumb image, always in front of video view
                            if (mThumbImage.getParent() != null) {
                                // The thumbnail is removed and added again so it is the last child
                                // and is drawn above the video view.
                                removeView(mThumbImage);
                            }
                            // The thumbnail stays on top until ProgressHandler sees playback
                            // advance and removes it.
                            addView(mThumbImage);

                            // set video content
                            if (!getVideoPath().equals("")) {
                                // Without a path the URI stays unset; startPauseVideo sets it
                                // later if getVideoURI is still null.
                                mVideoView.setVideoURI(Uri.parse(getVideoPath()));
                            }

                            // add a controller to be able to control the video
                            mVideoController = new VideoController(mVideoView);
                            // The controller adds its controls overlay to this element as a child.
                            mVideoController.setAnchorView(MagazineElementVideo.this);

                            // Honors an autostart request that onVisibilityChanged made before the
                            // video view existed.
                            if (mAutostartRequested) {
                                mAutostartRequested = false;
                                if (!getVideoPath().equals("")) {
                                    mVideoController.startVideo();
                                }
                            }
                        }
                    } else {
                        // The ratio is only used to choose the play button: 1 (not fullscreen,
                        // below Honeycomb) shows it on the thumbnail, 2 (fullscreen) hides it.
                        pageToFullScreenImageRatio = 1f;
                        if (mPageObject.showVideoFullscreen()) {
                            pageToFullScreenImageRatio = 2f;
                        }
                        // On this path ThumbTouchListener handles a tap by opening VideoActivity.
                        createThumbImage(bitmap, (pageToFullScreenImageRatio == 1f));

                        if (mThumbImage.getParent() == null) {
                            addView(mThumbImage);
                        }

                        // Below Honeycomb the request is not consumed here, so mAutostartRequested
                        // stays true.
                        if (mAutostartRequested) {
                            // On Honeycomb and later this branch is only reached for fullscreen
                            // videos, so autostart opens VideoActivity with the video path and the
                            // statistics extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mAutostartRequested = false;

                                MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
                                boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
                                Intent intent = new Intent(getContext(), VideoActivity.class);
                                intent.putExtra(VIDEO_LINK, getVideoPath());
                                intent.putExtra(STATISTICS_REQUIRED_DETAILS, magazineContent);
                                intent.putExtra(STATISTICS_FOR_SALE, isForSale);
                                intent.putExtra(STATISTICS_VIDEO_ID, String.valueOf(mPageObject.getId()));
                                getContext().startActivity(intent);
                            }
                        }
                    }

                    // set previous alpha value for Pre-Honeycomb devices if drawable has been set
                    if (mPreHoneycombAlphaValueChange > -1) {
                        // Applies the alpha saved by setAlphaPreHoneycomb now that a drawable
                        // exists, then marks it as used with -1.
                        Drawable contentDrawable = mThumbImage.getDrawable();
                        if (contentDrawable != null) {
                            contentDrawable.setAlpha(mPreHoneycombAlphaValueChange);
                        }
                        mPreHoneycombAlphaValueChange = -1;
                    }

                    // Reported once per successful decode.
                    mObjectLoadedListener.objectLoaded(MagazineElementVideo.this);

                    // animate if necessary
                    if (!mMustAnimate) {
                        // When the superclass does not animate this element, the page object's
                        // effect is set on the thumbnail directly.
                        MagazineElementEffectAnimation.setAnimationEffect(mThumbImage, mPageObject.getEffectType());
                    }
                } else {
                    // The bitmap could not be decoded; the element still counts as loaded.
                    mObjectLoadedListener.objectLoaded(MagazineElementVideo.this);
                }
            } else {
                // No result at all from the background step; the element still counts as loaded.
                mObjectLoadedListener.objectLoaded(MagazineElementVideo.this);
            }
        }
    }

    /**
     * Runs inline playback for one CustomVideoView. It drives a controls overlay with a play/pause
     * button, a seek bar and a loading indicator, polls progress through ProgressHandler, fades
     * the controls, and records statistics events.
     */
    private class VideoController {
        private final String LOG_TAG = VideoController.class.getSimpleName();

        /**
         * Set by the first setAnchorView call only; later calls keep the first anchor.
         */
        private ViewGroup mAnchor;
        private final CustomVideoView mVideoView;
        private final FrameLayout mControlsView;
        private final ProgressBar mLoadingIndicator;
        private final ImageButton mPlayPauseButton;
        private final SeekBar mSeekBar;
        /**
         * Created on the main thread inside SetImageWorker's main-thread step, so its messages run
         * there too.
         */
        private final ProgressHandler mHandler;

        /**
         * True from onPrepared until resetVideo. While false, startVideo shows the loading
         * indicator instead of polling progress.
         */
        private boolean mVideoPrepared = false;
        /**
         * True while the user holds the seek bar. Progress polling pauses and setProgress returns
         * 0.
         */
        private boolean mDragging = false;
        /**
         * Set by startVideo so a later onPrepared knows to start again; cleared in onPrepared and
         * by stopVideo.
         */
        private boolean mStartRequested = false;
        /**
         * Set only when the first progress poll sees a non-zero position, not when start is
         * called. It gates single-tap toggling and the double-tap fullscreen.
         */
        private boolean mVideoIsPlaying = false;

        /**
         * Filled in by onVideoSizeChanged; all three stay 0 until then.
         */
        private int mVideoWidth;
        private int mVideoHeight;
        private float mVideoWidthHeightRatio;

        /**
         * Icons drawn on first use and then reused.
         */
        private Bitmap mPlayBitmap;
        private Bitmap mPauseBitmap;

        /**
         * Tracks whether the overlay is faded in. It starts true because the overlay is created
         * visible.
         */
        private boolean mShown = true;

        /**
         * Handles two message kinds: FADE_OUT hides the controls, and SHOW_PROGRESS updates the
         * seek bar and reschedules itself while playing.
         */
        private class ProgressHandler extends Handler {
            /**
             * Compared with the polled position. resetProgress sets it to 0, and this class sets
             * it nowhere else.
             */
            private int mPrevProgress = 0;

            public void resetProgress() {
                mPrevProgress = 0;
            }

            @Override
            public void handleMessage(Message msg) {
                int progressPosition;

                switch (msg.what) {
                    case FADE_OUT:
                        Log.d(LOG_TAG, "handler: fade out controls");
                        hide();
                        break;
                    case SHOW_PROGRESS:
                        Log.d(LOG_TAG, "handler: show progress");
                        progressPosition = setProgress();
                        // The first poll with a position other than mPrevProgress while not yet
                        // marked playing means playback has started. The thumbnail is swapped out
                        // and the controls switch to their playing state once.
                        if ((progressPosition != mPrevProgress) && !mVideoIsPlaying) {
                            // The thumbnail is removed only if it actually shows an image.
                            if (mThumbImage.getDrawable() != null) {
                                removeView(mThumbImage);
                            }

                            // With controls, the seek bar becomes visible and the pause icon
                            // replaces the play icon; without controls, both stay hidden.
                            if (mPageObject.getShowControls()) {
                                mSeekBar.setVisibility(View.VISIBLE);
                                showPlayButton(false);
                                showPauseButton(true);
                            } else {
                                mSeekBar.setVisibility(View.GONE);
                                showPlayButton(false);
                                showPauseButton(false);
                            }

                            mLoadingIndicator.setVisibility(View.GONE);

                            mVideoIsPlaying = true;
                        }
                        // Polls every 40 ms, about 25 times a second. The chain stops when the
                        // user drags or playback stops, and only a new SHOW_PROGRESS message
                        // restarts it.
                        if (!mDragging && mVideoView.isPlaying()) {
                            sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 40);
                        }
                        break;
                }
            }
        }

        /**
         * Message codes for ProgressHandler.
         */
        private static final int FADE_OUT = 1;
        private static final int SHOW_PROGRESS = 2;
        /**
         * Icon geometry in pixels on an 80x80 bitmap; ALPHA is 150 of 255 for the dark background
         * square.
         */
        private static final int STROKE_WIDTH = 3;
        private static final int RECTANGLE_HALF_WIDTH = 25;
        private static final int INSIDE_RECTANGLE_HALF_WIDTH = 24;
        private static final int TRIANGLE_HALF_WIDTH = 15;
        private static final int CORNER_ROUNDING_ANGLE = 7;
        private static final int ALPHA = 150;

        public int getVideoWidth() {
            return mVideoWidth;
        }

        public int getVideoHeight() {
            return mVideoHeight;
        }

        public float getVideoWidthHeightRatio() {
            return mVideoWidthHeightRatio;
        }

        /**
         * Inflates the controls layout, sets their starting visibility and wires touch, click,
         * media and seek listeners. It needs mPageObject and getContext from the outer element.
         */
        public VideoController(CustomVideoView videoView) {
            mVideoView = videoView;
            mControlsView = (FrameLayout) View.inflate(getContext(), R.layout.video_controls, null);
            mLoadingIndicator = (ProgressBar) mControlsView.findViewById(R.id.progressBar_video_loading);
            mPlayPauseButton = (ImageButton) mControlsView.findViewById(R.id.button_video_play_pause);
            mSeekBar = (SeekBar) mControlsView.findViewById(R.id.seekBar_video);
            mHandler = new ProgressHandler();

            // With controls, only the play button shows; the seek bar is INVISIBLE, so it keeps
            // its layout space until playback starts. Without controls the whole overlay is GONE
            // and receives no touches.
            if (mPageObject.getShowControls()) {
                showPlayButton(true);
                mLoadingIndicator.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.INVISIBLE);
            } else {
                mControlsView.setVisibility(View.GONE);
            }

            // Tells single taps from double taps with an 800 ms window. A tap that is not followed
            // by a second one toggles the controls while playing. A second tap inside the window
            // cancels the timer and, while playing, opens VideoActivity and resets the zoom. Every
            // event is consumed.
            mControlsView.setOnTouchListener(new View.OnTouchListener() {

                private static final int SINGLE_TAP = 0;
                private boolean mFirstTapReceived = false;

                // Created on the main thread, so the delayed single-tap message runs there.
                private final Handler singleTapHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mFirstTapReceived = false;
                        if (mVideoIsPlaying) {
                            showHide();
                        }
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Intent intent;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The first tap arms the 800 ms single-tap timer.
                            if (!mFirstTapReceived) {
                                mFirstTapReceived = true;
                                singleTapHandler.removeMessages(SINGLE_TAP);
                                Message message = singleTapHandler.obtainMessage(SINGLE_TAP);
                                singleTapHandler.sendMessageDelayed(message, 800);
                            } else {
                                // A second tap inside the window cancels the pending single tap.
                                singleTapHandler.removeMessages(SINGLE_TAP);

                                // The zoom is reset 500 ms later on the element's own handler
                                // while fullscreen playback opens.
                                if (mVideoIsPlaying) {
                                    // reset zoom after a double tap
                                    getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MagazineContainerInterface) getContext()).resetScale();
                                        }
                                    }, 500);

                                    MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
                                    boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
                                    intent = new Intent(getContext(), VideoActivity.class);
                                    intent.putExtra(VIDEO_LINK, getVideoPath());
                                    intent.putExtra(STATISTICS_REQUIRED_DETAILS, magazineContent);
                                    intent.putExtra(STATISTICS_FOR_SALE, isForSale);
                                    intent.putExtra(STATISTICS_VIDEO_ID, String.valueOf(mPageObject.getId()));
                                    getContext().startActivity(intent);
                                }
                            }
                            break;
                    }
                    return true;
                }
            });

            // While the controls are faded out, the first tap only shows them again; the next tap
            // plays or pauses.
            mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShown) {
                        startPauseVideo();
                    } else {
                        show();
                    }
                }
            });

            // Marks the video prepared. If startVideo ran before preparation finished, it
            // registers a size listener and calls startVideo again, without recording a second
            // start event.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(LOG_TAG, "video prepared: " + mPageObject.getFileName());

                    mVideoPrepared = true;

                    if (mStartRequested) {
                        mStartRequested = false;

                        // Registered only on this path. Every size report recomputes the padding
                        // and resizes the video view.
                        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                mVideoWidth = width;
                                mVideoHeight = height;

                                // Example: 1280x720 gives a ratio of about 1.78.
                                mVideoWidthHeightRatio = ((float) mVideoWidth) / mVideoHeight;

                                // Forced, because the cached padding belongs to the previous video
                                // size.
                                calculateVideoPaddingXY(true);

                                FrameLayout.LayoutParams elementLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                                float scale = getScale();
                                // Sized to the element at the current zoom and offset by the new
                                // padding margins.
                                FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
                                        (int) (elementLayoutParams.width * scale), (int) (elementLayoutParams.height * scale));
                                videoLayoutParams.gravity = Gravity.FILL;
                                videoLayoutParams.leftMargin = mVideoViewPaddingX;
                                videoLayoutParams.topMargin = mVideoViewPaddingY;
                                mVideoView.setLayoutParams(videoLayoutParams);
                            }
                        });

                        // The earlier startVideo call already recorded the event, so this repeat
                        // skips it once.
                        mShouldSendEvent = false;
                        startVideo();
                    }
                }
            });

            // On completion, the full duration is recorded as a completed play and polling stops.
            // Looping calls startVideo again, which picks the start or resume event from the
            // current position; otherwise the view is reset to the thumbnail.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(LOG_TAG, "video completed: " + mPageObject.getFileName());
                    stopVideoEvent(true, mVideoView.getDuration());
                    mHandler.removeMessages(SHOW_PROGRESS);

                    if (mPageObject.getLoopVideo()) {
                        startVideo();
                    } else {
                        resetVideo();
                    }
                }
            });

            // The range is 0 to 1000, so one step is a tenth of a percent of the duration.
            mSeekBar.setMax(1000);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mDragging = true;
                    mHandler.removeMessages(SHOW_PROGRESS);
                    mHandler.removeMessages(FADE_OUT);
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates made by setProgress are ignored so they do not trigger seeks.
                    if (!fromUser) {
                        return;
                    }

                    long duration = mVideoView.getDuration();
                    // Uses long math so duration * progress cannot overflow. Example: 120000 ms *
                    // 250 / 1000 = 30000 ms.
                    long newposition = (duration * progress) / 1000L;
                    mVideoView.seekTo( (int) newposition);
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // When playing, polling resumes and the controls fade out after 3 seconds.
                    mDragging = false;
                    if (mVideoIsPlaying) {
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                        Message msg = mHandler.obtainMessage(FADE_OUT);
                        mHandler.removeMessages(FADE_OUT);
                        mHandler.sendMessageDelayed(msg, 3000);
                    }
                }
            });
        }

        /**
         * Attaches the overlay to the anchor, first detaching it from any current parent, since a
         * view that already has a parent cannot be added again.
         */
        public void setAnchorView(ViewGroup view) {
            if (mAnchor == null) {
                mAnchor = view;
            }
            ViewParent parent = mControlsView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mControlsView);
            }
            mAnchor.addView(mControlsView);
        }

        /**
         * Safe to call before setAnchorView; it does nothing without an anchor.
         */
        public void removeFromAnchorView() {
            if (mAnchor != null) {
                mAnchor.removeView(mControlsView);
            }
        }

        /**
         * Toggles playback. With no local file and no connection it only shows the download-failed
         * toast. The URI is set lazily here when SetImageWorker had no path.
         */
        public void startPauseVideo() {
            Log.d(LOG_TAG, "start/pause video: " + mPageObject.getFileName());

            if (mVideoView.isPlaying()) {
                // pause video
                pauseVideo();
            } else {
                // start video playing
                if (getVideoPath().equals("")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                } else {
                    if (mVideoView.getVideoURI() == null) {
                        mVideoView.setVideoURI(Uri.parse(getVideoPath()));
                    }
                    startVideo();
                }
            }
        }

        /**
         * Needs setAnchorView to have run, because it uses mAnchor. It re-adds the video view if
         * resetVideo removed it and keeps the controls on top. It records a resume event if the
         * position is past 0, otherwise a start event, unless suppressed once. Then it starts
         * playback and updates the controls according to preparation.
         */
        public void startVideo() {
            mStartRequested = true;

            // resetVideo removes the video view, so a restart after completion or hiding has to
            // add it back.
            if (mVideoView.getParent() == null) {
                addView(mVideoView);
            }

            // The anchor is this element, so the controls are drawn above both the video and the
            // thumbnail.
            mAnchor.bringChildToFront(mControlsView);
            if (mShouldSendEvent) {
                if (mVideoView.getCurrentPosition() > 0) {
                    resumeVideoEvent(mVideoView.getCurrentPosition());
                } else {
                    startVideoEvent();
                }
            } else {
                mShouldSendEvent = true;
            }
            // May be called before preparation finishes; onPrepared then calls startVideo again
            // because mStartRequested is set.
            mVideoView.start();

            if (mPageObject.getShowControls()) {
                show();

                // Not prepared yet: a spinner replaces the play button until onPrepared calls back
                // here.
                if (!mVideoPrepared) {
                    showPlayButton(false);
                    mLoadingIndicator.setVisibility(View.VISIBLE);

                } else {
                    // Prepared: polling starts and the controls fade out after 500 ms.
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    Message msg = mHandler.obtainMessage(FADE_OUT);
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendMessageDelayed(msg, 500);
                }

            } else {
                // Even without controls, polling is needed so ProgressHandler removes the
                // thumbnail once playback advances.
                if (mVideoPrepared) {
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                }
            }
        }

        /**
         * Records a stop event with the current position and completed false, then pauses. The
         * play icon comes back, and polling and fading stop.
         */
        public void pauseVideo() {
            Log.d(LOG_TAG, "pause video: " + mPageObject.getFileName());
            stopVideoEvent(false, mVideoView.getCurrentPosition());
            mVideoView.pause();

            showPlayButton(true);
            if (mPageObject.getShowControls()) {
                mLoadingIndicator.setVisibility(View.GONE);
            }

            // stop progress updates and fading
            mHandler.removeMessages(SHOW_PROGRESS);
            // With no pending FADE_OUT, the controls stay in whatever fade state they are in.
            mHandler.removeMessages(FADE_OUT);

            // Cleared so the next progress poll after a restart redoes the thumbnail removal and
            // the control switch.
            mVideoIsPlaying = false;
        }

        /**
         * Stops playback without a statistics event; callers record one themselves. It resets the
         * controls and polling state. Clearing mStartRequested keeps a late onPrepared from
         * restarting playback.
         */
        public void stopVideo() {
            Log.d(LOG_TAG, "stop video: " + mPageObject.getFileName());

            // Stopping playback releases the current media, so a restart needs preparation again.
            mVideoView.stopPlayback();

            showPlayButton(true);

            if (mPageObject.getShowControls()) {
                // reset control views
                mLoadingIndicator.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.INVISIBLE);
            }

            // stop progress updates
            mHandler.removeMessages(SHOW_PROGRESS);
            // Resets mPrevProgress to 0 for the next playback.
            mHandler.resetProgress();

            mStartRequested = false;
            mVideoIsPlaying = false;
        }

        /**
         * Reset video view to show start image and remove the video view from the widget hierarchy
         */
        public void resetVideo() {
            Log.d(LOG_TAG, "reset video: " + mPageObject.getFileName());

            stopVideo();

            // entirely remove video view
            mVideoView.suspend();
            // The view is removed from this element; startVideo adds it back on the next start.
            removeView(mVideoView);
            // re-insert start image
            if (mThumbImage.getParent() != null) {
                removeView(mThumbImage);
            }
            // The thumbnail is added again as the last child so it covers the player area.
            addView(mThumbImage);
            // Keeps the controls above the thumbnail that was just added.
            mAnchor.bringChildToFront(mControlsView);

            if (mPageObject.getShowControls()) {
                // reset controls to default view
                mSeekBar.setEnabled(true);
                // show schedules a fade, which is cancelled on the next line, so the controls stay
                // visible after a reset.
                show();
                mHandler.removeMessages(FADE_OUT);
            }

            // Set to true even when controls are disabled, matching the overlay's starting state.
            mShown = true;
            // The next startVideo shows the loading indicator and waits for onPrepared.
            mVideoPrepared = false;
        }

        /**
         * Moves the seek bar to the current position and returns that position in milliseconds, or
         * 0 when there is no view or the user is dragging.
         */
        private int setProgress() {
            if (mVideoView == null || mDragging) {
                return 0;
            }

            int position = mVideoView.getCurrentPosition();
            int duration = mVideoView.getDuration();
            if (mSeekBar != null) {
                // With an unknown or zero duration the primary progress is left unchanged.
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = 1000L * position / duration;
                    // Example: a position of 45000 ms in 180000 ms gives 1000 * 45000 / 180000 =
                    // 250.
                    mSeekBar.setProgress((int) pos);
                }
                int percent = mVideoView.getBufferPercentage();
                // The buffer percentage runs from 0 to 100 and is scaled to the 0-to-1000 range,
                // so 40 % gives 400.
                mSeekBar.setSecondaryProgress(percent * 10);
            }
            return position;
        }

        /**
         * Toggles the controls; used by the single-tap handler.
         */
        private void showHide() {
            if (mShown) {
                hide();
            } else {
                show();
            }
        }

        /**
         * Fades the overlay in over 200 ms and schedules a fade-out after 3 seconds. It does
         * nothing if the controls are already shown.
         */
        private void show() {
            if (!mShown) {
                AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                alphaAnim.setDuration(200);
                // Keeps the final alpha after the animation ends; the view's visibility itself is
                // not changed.
                alphaAnim.setFillAfter(true);
                mControlsView.startAnimation(alphaAnim);

                mShown = true;

                mSeekBar.setEnabled(true);
                // Any pending fade-out is replaced, so the 3 seconds count from the latest show.
                Message msg = mHandler.obtainMessage(FADE_OUT);
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendMessageDelayed(msg, 3000);
            }
        }

        /**
         * Fades the overlay out over 200 ms. The overlay still receives touches afterwards, which
         * is why the play/pause click checks mShown first.
         */
        private void hide() {
            if (mShown) {
                AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
                alphaAnim.setDuration(200);
                alphaAnim.setFillAfter(true);
                mControlsView.startAnimation(alphaAnim);

                mHandler.removeMessages(FADE_OUT);
                // The seek bar is disabled while faded so it cannot be dragged invisibly.
                mSeekBar.setEnabled(false);

                mShown = false;
            }
        }

        /**
         * Puts the play icon on the shared button, or clears it. It does nothing when controls are
         * disabled. Showing the play icon first clears the pause icon through
         * showPauseButton(false), which only clears the image and does not call back here.
         */
        private void showPlayButton(boolean show) {
            if (mPageObject.getShowControls()) {
                if (show) {
                    Log.d(LOG_TAG, "show play button");
                } else {
                    Log.d(LOG_TAG, "hide play button");
                }

                if (show) {
                    showPauseButton(false);
                    if (mPlayBitmap == null) {
                        // Drawn once at 80x80 and centered on (40, 40). The layers are a 50x50
                        // white outlined rounded square, a 48x48 translucent black fill, and a
                        // white triangle with corners at (25, 25), (55, 40) and (25, 55), pointing
                        // right.
                        mPlayBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(mPlayBitmap);

                        // Start empty; their bounds are set from the canvas center below.
                        Rect rectStroke = new Rect(0, 0, 0, 0);
                        RectF rectangleStroke = new RectF(rectStroke);
                        Rect rectInsideStroke = new Rect(0, 0, 0, 0);
                        RectF rectangleInsideStroke = new RectF(rectInsideStroke);

                        Paint trianglePaint = new Paint();
                        trianglePaint.setAntiAlias(true);
                        trianglePaint.setColor(Color.WHITE);
                        trianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                        Paint rectangleStrokePaint = new Paint();
                        rectangleStrokePaint.setAntiAlias(true);
                        rectangleStrokePaint.setColor(Color.WHITE);
                        rectangleStrokePaint.setStyle(Paint.Style.STROKE);
                        rectangleStrokePaint.setStrokeWidth(STROKE_WIDTH);

                        Paint rectanglePaint = new Paint();
                        rectanglePaint.setAntiAlias(true);
                        rectanglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        rectanglePaint.setColor(Color.argb(ALPHA, 0, 0, 0));

                        // Integer division of the canvas size gives a center of 40, so the origin
                        // is 40 - 15 = 25.
                        float triangleOriginX = (canvas.getWidth() / 2) - TRIANGLE_HALF_WIDTH;
                        float triangleOriginY = (canvas.getHeight() / 2) - TRIANGLE_HALF_WIDTH;
                        Path trianglePath = new Path();
                        trianglePath.moveTo(triangleOriginX, triangleOriginY);
                        trianglePath.lineTo(triangleOriginX + TRIANGLE_HALF_WIDTH * 2, triangleOriginY + TRIANGLE_HALF_WIDTH);
                        trianglePath.lineTo(triangleOriginX, triangleOriginY + TRIANGLE_HALF_WIDTH * 2);
                        trianglePath.close();

                        rectangleStroke.left = (canvas.getWidth() / 2) - RECTANGLE_HALF_WIDTH;
                        rectangleStroke.top = (canvas.getHeight() / 2) - RECTANGLE_HALF_WIDTH;
                        rectangleStroke.right = (canvas.getWidth() / 2) + RECTANGLE_HALF_WIDTH;
                        rectangleStroke.bottom = (canvas.getHeight() / 2) + RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.left = (canvas.getWidth() / 2) - INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.top = (canvas.getHeight() / 2) - INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.right = (canvas.getWidth() / 2) + INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.bottom = (canvas.getHeight() / 2) + INSIDE_RECTANGLE_HALF_WIDTH;
                        // Drawing order matters: the outline first, then the fill inside it, then
                        // the triangle on top.
                        canvas.drawRoundRect(rectangleStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, rectangleStrokePaint);
                        canvas.drawRoundRect(rectangleInsideStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, rectanglePaint);
                        canvas.drawPath(trianglePath, trianglePaint);
                    }

                    mPlayPauseButton.setImageBitmap(mPlayBitmap);
                } else {
                    mPlayPauseButton.setImageBitmap(null);
                }
            }
        }

        /**
         * Puts the pause icon on the shared button, or clears it, using the same frame as the play
         * icon. Showing it first clears the play icon through showPlayButton(false).
         */
        private void showPauseButton(boolean show) {
            if (mPageObject.getShowControls()) {
                if (show) {
                    Log.d(LOG_TAG, "show pause button");
                } else {
                    Log.d(LOG_TAG, "hide pause button");
                }
                if (show) {
                    showPlayButton(false);
                    if (mPauseBitmap == null) {
                        mPauseBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(mPauseBitmap);

                        Rect rectStroke = new Rect(0, 0, 0, 0);
                        RectF rectangleStroke = new RectF(rectStroke);
                        Rect rectInsideStroke = new Rect(0, 0, 0, 0);
                        RectF rectangleInsideStroke = new RectF(rectInsideStroke);

                        Paint barPaint = new Paint();
                        barPaint.setAntiAlias(true);
                        barPaint.setColor(Color.WHITE);
                        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                        Paint rectangleStrokePaint = new Paint();
                        rectangleStrokePaint.setAntiAlias(true);
                        rectangleStrokePaint.setColor(Color.WHITE);
                        rectangleStrokePaint.setStyle(Paint.Style.STROKE);
                        rectangleStrokePaint.setStrokeWidth(STROKE_WIDTH);

                        Paint rectanglePaint = new Paint();
                        rectanglePaint.setAntiAlias(true);
                        rectanglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        rectanglePaint.setColor(Color.argb(ALPHA, 0, 0, 0));

                        // The bars reuse the triangle's half width, so they are 30 pixels tall and
                        // start at (25, 25).
                        float barOriginX = (canvas.getWidth() / 2) - TRIANGLE_HALF_WIDTH;
                        float barOriginY = (canvas.getHeight() / 2) - TRIANGLE_HALF_WIDTH;

                        Rect bar1Rect = new Rect();
                        // The first bar spans x 25 to 35 and y 25 to 55.
                        bar1Rect.left = (int) barOriginX;
                        bar1Rect.top = (int) barOriginY;
                        bar1Rect.right = bar1Rect.left + 10;
                        bar1Rect.bottom = bar1Rect.top + 2 * TRIANGLE_HALF_WIDTH;
                        Rect bar2Rect = new Rect();
                        // The second bar starts 10 pixels after the first and spans x 45 to 55.
                        bar2Rect.left = bar1Rect.right + 10;
                        bar2Rect.top = (int) barOriginY;
                        bar2Rect.right = bar2Rect.left + 10;
                        bar2Rect.bottom = bar2Rect.top + 2 * TRIANGLE_HALF_WIDTH;

                        rectangleStroke.left = (canvas.getWidth() / 2) - RECTANGLE_HALF_WIDTH;
                        rectangleStroke.top = (canvas.getHeight() / 2) - RECTANGLE_HALF_WIDTH;
                        rectangleStroke.right = (canvas.getWidth() / 2) + RECTANGLE_HALF_WIDTH;
                        rectangleStroke.bottom = (canvas.getHeight() / 2) + RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.left = (canvas.getWidth() / 2) - INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.top = (canvas.getHeight() / 2) - INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.right = (canvas.getWidth() / 2) + INSIDE_RECTANGLE_HALF_WIDTH;
                        rectangleInsideStroke.bottom = (canvas.getHeight() / 2) + INSIDE_RECTANGLE_HALF_WIDTH;
                        canvas.drawRoundRect(rectangleStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, rectangleStrokePaint);
                        canvas.drawRoundRect(rectangleInsideStroke, CORNER_ROUNDING_ANGLE, CORNER_ROUNDING_ANGLE, rectanglePaint);
                        canvas.drawRect(bar1Rect, barPaint);
                        canvas.drawRect(bar2Rect, barPaint);
                    }

                    mPlayPauseButton.setImageBitmap(mPauseBitmap);
                } else {
                    mPlayPauseButton.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * One listener per element, passed to the downloader by preloadContent and called directly
     * when the file is already on disk.
     */
    private final SimpleDataDownloadListener mFileDownloadListener = new ThumbImageDownloadListener();

    /**
     * Connects the thumbnail download to SetImageWorker and reports the element loaded when no
     * image can be used.
     */
    private class ThumbImageDownloadListener extends SimpleDataDownloadListener {

        @Override
        public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
            // nothing to do
        }

        /**
         * A usable file on disk is still decoded even when the download itself fails. A cancelled
         * download with no file, as after unloadContent, reports nothing. Any other failure
         * reports the element loaded so the container is not left waiting.
         */
        @Override
        public void onDownloadAbort(boolean canceled, String errorMessage) {
            // even in case of an error, we can use the image, if it exists and is not 0 bytes in file size
            File imageFile = new File(mDestinationDir + File.separator + mPageObject.getFile2());
            if (imageFile.exists() && (imageFile.length() > 0)) {
                onDownloadComplete(null, false);
            } else if (!canceled) {
                // The element counts as loaded without a thumbnail.
                mObjectLoadedListener.objectLoaded(MagazineElementVideo.this);
            }
        }

        /**
         * Opens the thumbnail file and queues SetImageWorker, which takes over the stream and
         * closes it. If the file cannot be opened, only the stack trace is printed and no loaded
         * report is made.
         */
        @Override
        public void onDownloadComplete(Void data, boolean fromMemoryCache) {
            try {
                FileInputStream fileInputStream = new FileInputStream(mDestinationDir + File.separator + mPageObject.getFile2());
                // Stored so unloadContent can remove the worker before it runs.
                mSetImageTask = ((MagazineContainerInterface)getContext()).getLoadManager().executeLoadWorker(new SetImageWorker(fileInputStream));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a tap on the thumbnail at ACTION_DOWN. YouTube elements open externally, and
     * fullscreen or pre-Honeycomb elements open VideoActivity. Other cases, and other touch
     * actions, return false.
     */
    private class ThumbTouchListener implements View.OnTouchListener {

        private final Context mContext;

        ThumbTouchListener(Context context) {
            this.mContext = context;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Stays false unless a branch below opens something.
            boolean touchHandled = false;

            Intent intent;
            switch (motionEvent.getAction()) {
                // when the start-new-video image is touched, open the video
                case MotionEvent.ACTION_DOWN:
                    // YouTube elements also use this listener, since their placeholder thumbnail
                    // is created with it.
                    if (mPageObject.getYoutubeLink() != null) {
                        // try the YouTube app first, fall back to the browser
                        try {
                            // Tries the YouTube app's URI scheme first; if no app can handle it,
                            // startActivity throws and the catch falls back.
                            Intent youTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mPageObject.getYoutubeLink()));
                            mContext.startActivity(youTubeIntent);
                        } catch (Exception e) {
                            // The fallback opens the public watch page for the same video id in
                            // the browser.
                            String videoUrl = "https://www.youtube.com/watch?v=" + mPageObject.getYoutubeLink();
                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                            mContext.startActivity(intentBrowser);
                        }
                        touchHandled = true;
                    } else {
                        // Below Honeycomb there is no inline player, so every non-YouTube video
                        // opens in VideoActivity. On later versions only fullscreen videos do.
                        // Inline videos return false here, leaving playback to the controls
                        // overlay.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
                            boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
                            intent = new Intent(getContext(), VideoActivity.class);
                            intent.putExtra(STATISTICS_REQUIRED_DETAILS, magazineContent);
                            intent.putExtra(STATISTICS_FOR_SALE, isForSale);
                            intent.putExtra(STATISTICS_VIDEO_ID, String.valueOf(mPageObject.getId()));
                            intent.putExtra(VIDEO_LINK, getVideoPath());
                            mContext.startActivity(intent);
                            touchHandled = true;
                        } else if (mPageObject.showVideoFullscreen()) {

                            MagazineContent magazineContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
                            boolean isForSale = ((MagazineContainerInterface) getContext()).getIsForSale();
                            intent = new Intent(getContext(), VideoActivity.class);
                            intent.putExtra(STATISTICS_REQUIRED_DETAILS, magazineContent);
                            intent.putExtra(STATISTICS_FOR_SALE, isForSale);
                            intent.putExtra(STATISTICS_VIDEO_ID, String.valueOf(mPageObject.getId()));
                            intent.putExtra(VIDEO_LINK, getVideoPath());
                            mContext.startActivity(intent);
                            touchHandled = true;
                        } else {
                            // default handling in case PageObject does not say otherwise
                            touchHandled = false;
                        }
                    }
                    break;
            }

            // Returning false for an inline video does not consume the touch here.
            return touchHandled;
        }
    }
}
