package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.effect.MagazineElementEffectAnimation;
import com.zenratra.keosklib.viewer.gif.GifView;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * An image object of a page (every image that is not a PDF page); GIFs are shown animated.
 */
public class MagazineElementImage extends MagazineElement {

    private static final String LOG_TAG = MagazineElementImage.class.getSimpleName();

    private View mImageView;
    private LoadManager.LoadManagerTask mSetImageTask;
    private final SimpleDataDownloadListener mFileDownloadListener = new ImageDownloadListener();

    // the image is being fetched or decoded / is shown (or failed)
    private boolean mImageRequested;
    private boolean mImageDone;
    // a load waits for the image, to report the object as loaded
    private boolean mLoadPending;

    public MagazineElementImage(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, magazineObjectsContainerParent, outerElement, true, aboveMagazine);

        // the size follows the image once it is decoded
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) mPageObject.getWidth(), (int) mPageObject.getHeight());
        layoutParams.leftMargin = (int) mPageObject.getX();
        layoutParams.topMargin = (int) mPageObject.getY();
        layoutParams.gravity = Gravity.TOP;
        setLayoutParams(layoutParams);
        setAlphaValue(mPageObject.getAlpha() / 100.0f);
    }

    private boolean isGif() {
        return mPageObject.getFileName().toLowerCase(Locale.US).endsWith(".gif");
    }

    @Override
    protected void preloadContent() {
        LoadManager.WorkerCallable preloadWorker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object result) {
                requestImage();
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(preloadWorker);
    }

    @Override
    protected void loadContent() {
        LoadManager.WorkerCallable loadWorker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object result) {
                mLoadPending = true;
                if (mImageDone) {
                    reportLoaded();
                } else {
                    requestImage();
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(loadWorker);
    }

    // use the local (encrypted) file, or download it first
    private void requestImage() {
        if (mImageRequested) {
            return;
        }
        mImageRequested = true;

        File imageFile = new File(mDestinationDir + File.separator + mPageObject.getFileName());
        if (imageFile.exists() && imageFile.length() > 0) {
            mFileDownloadListener.onDownloadComplete(null, false);
        } else {
            MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
            mFileDownloader.downloadFile(Util.getContentFilePathUrl(content.getOwnerId(), content.getMagId()) + mPageObject.getFileName(),
                    mFileDownloadListener, mDestinationDir, mPageObject.getFileName());
        }
    }

    private void imageDone() {
        mImageDone = true;
        if (mLoadPending) {
            reportLoaded();
        }
    }

    private void reportLoaded() {
        mLoadPending = false;
        mObjectLoadedListener.objectLoaded(this);
    }

    @Override
    protected void unloadContent() {
        LoadManager loadManager = ((MagazineContainerInterface) getContext()).getLoadManager();
        if (mLoadTask != null) {
            loadManager.removeLoadWorker(mLoadTask);
        }
        if (mPreloadTask != null) {
            loadManager.removeLoadWorker(mPreloadTask);
        }
        if (mSetImageTask != null) {
            loadManager.removeLoadWorker(mSetImageTask);
        }
        mFileDownloader.cancelDownloads(false);

        if (mImageView != null) {
            mImageView.clearAnimation();
            removeView(mImageView);
            mImageView = null;
        }
        mImageRequested = false;
        mImageDone = false;
        mLoadPending = false;
    }

    @Override
    protected void unloadOuterElementContent() {
        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
        if (mImageView instanceof ImageView) {
            ((ImageView) mImageView).setAlpha((int) (alpha * 255f));
        } else if (mImageView instanceof GifView) {
            ((GifView) mImageView).setAlphaValue((int) (alpha * 255f));
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // nothing to start or stop
    }

    private class ImageDownloadListener extends SimpleDataDownloadListener {

        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            // use the image if an earlier download left it complete
            File imageFile = new File(mDestinationDir + File.separator + mPageObject.getFileName());
            if (imageFile.exists() && imageFile.length() > 0) {
                onDownloadComplete(null, false);
            } else if (!cancelled) {
                Log.w(LOG_TAG, "image not loaded: " + mPageObject.getFileName() + " " + errorMessage);
                imageDone();
            }
        }

        @Override
        public void onDownloadComplete(Void data, boolean fromMemoryCache) {
            try {
                FileInputStream fileInputStream = new FileInputStream(mDestinationDir + File.separator + mPageObject.getFileName());
                mSetImageTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(new SetImageWorker(fileInputStream));
            } catch (IOException e) {
                e.printStackTrace();
                imageDone();
            }
        }
    }

    private class SetImageWorker extends LoadManager.WorkerCallable {
        private final InputStream mInputStream;
        private final boolean mGif = isGif();
        private final Point mImageSize = new Point();

        public SetImageWorker(InputStream inputStream) {
            super(Priority.PRELOAD);
            mInputStream = inputStream;
        }

        @Override
        public Object doInBackground() {
            InputStream stream = Encryption.decryptInputStream(mInputStream);
            Object image;
            if (mGif) {
                GifView gifView = new GifView(getContext());
                gifView.decodeStream(stream);
                if (gifView.getMovie() != null) {
                    mImageSize.set(gifView.getMovie().width(), gifView.getMovie().height());
                }
                image = gifView;
            } else {
                image = BitmapToolbox.decodeStreamForSafeSize(stream, mImageSize);
            }

            try {
                mInputStream.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        public void doOnMainThread(Object result) {
            if (result instanceof GifView) {
                mImageView = (GifView) result;
            } else if (result != null) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap((Bitmap) result);
                mImageView = imageView;
            }

            if (mImageView != null) {
                // size of the image, scaled as the page object says
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                layoutParams.width = (int) (mImageSize.x * (mPageObject.getScaleX() / 100.0));
                layoutParams.height = (int) (mImageSize.y * (mPageObject.getScaleY() / 100.0));
                setLayoutParams(layoutParams);

                mImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(mImageView, 0);
                setAlphaValue(mPageObject.getAlpha() / 100.0f);

                // an animated element gets its effect when the animation ends
                if (!mMustAnimate) {
                    MagazineElementEffectAnimation.setAnimationEffect(mImageView, mPageObject.getEffectType());
                }
            }
            imageDone();
        }
    }
}
