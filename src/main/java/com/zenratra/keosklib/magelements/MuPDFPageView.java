package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import java.util.ArrayList;

/**
 * The view of a page in a PDF loaded by MuPDF.
 *
 */
public class MuPDFPageView extends PageView implements MuPDFCore.MuPDFCoreRenderingListener {

    private static final String LOG_TAG = MuPDFPageView.class.getSimpleName();

    private final int mPDFPageNumber = 0;

    private int mDocID;

    private Handler mHandler;

    private MuPDFPageViewRenderProgressListener mRenderListener;

    public MuPDFPageView(Context c, Point parentSize, int docID) {
        super(c, parentSize);
        mDocID = docID;
        // The no-argument Handler binds to the Looper of the constructing thread. Constructing
        // this view on a thread without a Looper throws a RuntimeException.
        mHandler = new Handler();

    }

    public MuPDFPageViewRenderProgressListener getRenderListener() {
        return mRenderListener;
    }

    public void setRenderListener(MuPDFPageViewRenderProgressListener renderListener) {
        this.mRenderListener = renderListener;
    }

    /**
     * Adds nothing to the base class release; no MuPDF document state is touched here.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    //----------------------------------------------------------------------------------------------
    //                                      Rendering
    //----------------------------------------------------------------------------------------------

    /**
     * Method which gets called when a patch / chunk of a PDF has been rendered. Nothing is done here.
     *
     * @param docID            document id of the PDF which the rendering tile belongs to
     * @param taskID           id of the task which did the rendering
     * @param bitmap           the bitmap of the tile
     * @param totalPageW       the width of the final page
     * @param totalPageH       the height of the final page
     * @param patchX           x coordinate of the top left point of the patch / tile
     * @param patchY           y coordinate of the top left point of the patch / tile
     * @param patchW           width of the patch
     * @param patchH           height of the patch
     * @param zoom             zoom factor of the big page
     * @param isTransparentPDF true if PDF has a transparent background
     * @param textRectList     bounding boxes of the text elements
     * @param imageRectList    bounding boxes of the image elements
     */
    @Override
    public void onRenderingFinished(int docID, int taskID, Bitmap bitmap, int totalPageW, int totalPageH, int patchX, int patchY, int patchW, int patchH, float zoom, boolean isTransparentPDF, ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList) {
    }

    /**
     * Empty, so whole-page bitmaps are never forwarded to onPDFRenderedEntire from here.
     */
    @Override
    public void onRenderingEntireFinished(int docID, int taskID, Bitmap bitmap) {
    }

    /**
     * Always null here, so callers must cope with a missing link array.
     */
    @Override
    protected LinkInfo[] getLinkInfo() {
        return null;
    }

    /**
     * Empty, so no tile is ever requested from MuPDFCore.drawPage by this view.
     */
    @Override
    public synchronized void drawPage(int sizeX, int sizeY,
                                            int patchX, int patchY, int patchWidth, int patchHeight,
                                            float zoom, boolean isTransparentPDF, boolean createEntireBitmap) {
    }

    /**
     * Stop the rendering task of this PageView. Nothing is done here.
     */
    @Override
    protected void stopRequested() {
    }

    @Override
    public void addHq(final Rect viewArea, final Rect patchArea, float scaleFactor, boolean isTransparentPDF) {

        // setRenderListener must be called before this. With a null listener this line throws a
        // NullPointerException.
        mRenderListener.onPDFRendered(viewArea, patchArea, scaleFactor, isTransparentPDF);

    }

    /**
     * Listener interface for PageView rendering progress.
     */
    public interface MuPDFPageViewRenderProgressListener {

        /**
         * Method which is a callback to the rendering activity that the tile of an mBitmap is finished rendering.
         *
         * @param viewArea
         * @param patchArea
         * @param scaleFactor
         * @param isTransparentPDF
         */
        public void onPDFRendered(final Rect viewArea, final Rect patchArea, final float scaleFactor, final boolean isTransparentPDF);

        /**
         * This class never calls this method.
         */
        public void onPDFRenderedEntire(Bitmap bitmap);
    }


}
