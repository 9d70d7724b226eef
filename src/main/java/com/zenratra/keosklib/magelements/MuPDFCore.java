package com.zenratra.keosklib.magelements;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;

/**
 * A wrapper for interacting with PDFs including Text. <p>
 * This is the JAVA wrapper for the native MuPDF library.
 */
public class MuPDFCore {

    private static final String LOG_TAG = MuPDFCore.class.getSimpleName();

    /**
     * The only instance ever created. It exists because the registration methods are instance
     * native methods.
     */
    private static MuPDFCore sInstance = null;

    /*
     * initialization code and the render callback handling
     */

    static {
        /* Load the native mupdf library once and register the static render callbacks. */
        System.loadLibrary("mupdf");

        if (sInstance == null) {
            sInstance = new MuPDFCore();
            // The names passed here must match the static callback methods below. Renaming either
            // side breaks the native callbacks.
            sInstance.registerStaticRenderCallback("renderingFinished");
            sInstance.registerStaticRenderEntireCallback("renderingEntireFinished");
        }
    }

    /* The listener which is notified about the rendering progress of the pages of the PDF.
     */
    private static HashSet<MuPDFCoreRenderingListener> mListeners = new HashSet<MuPDFCoreRenderingListener>();

    /**
     * Add a listener.
     */
    public static void addListener(MuPDFCoreRenderingListener listener) {
        // A HashSet keeps each listener once, so adding it again has no effect, and dispatch order
        // is unspecified. Adding and removing do not take the class lock that the render callbacks
        // hold.
        mListeners.add(listener);
    }

    /**
     * Remove a listener.
     */
    public static void removeListener(MuPDFCoreRenderingListener listener) {
        mListeners.remove(listener);
    }

    // private Constructor due the singleton pattern
    private MuPDFCore() {

    }

    /**
     * Get called from the C++ part if the rendering for a tile of page finished.
     * The rendering happens in chunks / patches / tiles.
     */
    public static synchronized int renderingFinished(int docID, int renderTaskID, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY,
            int patchW, int patchH, float zoom, boolean isTransparentPDF, ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList) {
        Log.i(LOG_TAG, "rendering finished: " + docID);
        // If the set changes during this loop, the exception ends the dispatch. Listeners not yet
        // reached then miss this tile.
        try {
            for (MuPDFCoreRenderingListener listener : mListeners) {
                listener.onRenderingFinished(docID, renderTaskID, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, zoom, isTransparentPDF, textRectList, imageRectList);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        // The native caller receives this value, and it is always 0.
        return 0;
    }

    /**
     * Register the name of the static Java method which the native part calls when a tile was rendered.
     */
    private native boolean registerStaticRenderCallback(String name);

    /**
     * Get called from the C++ part if the rendering for a the entire page finished.
     * The rendering happens in chunks / patches / tiles.
     */
    public static synchronized int renderingEntireFinished(int docID, int renderTaskID, Bitmap bitmap) {
        Log.i(LOG_TAG, "rendering entire finished: " + docID);
        // Same dispatch rules as renderingFinished, applied to whole-page bitmaps.
        try {
            for (MuPDFCoreRenderingListener listener : mListeners) {
                listener.onRenderingEntireFinished(docID, renderTaskID, bitmap);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private native boolean registerStaticRenderEntireCallback(String name);

    /**
     * Open a PDF and returning a handle to a valid PDF document if successful.
     *
     * @param filePath     path
     * @param fileName     file name including extension
     * @return             the PDF docID
     * @throws Exception   exception if opening failed
     */
    public static synchronized int openPDF(final String filePath, final String fileName) throws Exception {
        // Both parts are joined as they are, so filePath needs its trailing separator:
        // "/data/mags/" + "issue.pdf" gives "/data/mags/issue.pdf".
        int docID = openFile(filePath + fileName);
        // The native side returns 0 when opening fails.
        if (docID == 0) {
            throw new Exception("Failed to open " + fileName);
        } else {
            // A freshly opened document is positioned on its first page before its id is handed
            // out.
            gotoPage(0, docID);
            return docID;
        }
    }

    private static synchronized int countPagesSynchronized(int docNo) {
        return countPagesInternal(docNo);
    }

    public static synchronized void gotoPage(int page, int docNo) {
        gotoPageInternal(0, docNo);
    }

    /**
     * Like every synchronized static method here, this holds the class lock. It waits for any
     * running native call or listener dispatch to finish.
     */
    public static synchronized void onDestroy() {
        destroying();
    }

    /**
     * Because of the shared class lock, this runs only while no synchronized drawPage call is in
     * progress.
     */
    public static synchronized void stopRenderer(int docNo) {
        stopRendering(docNo);
    }

    //////////////////////////////////////////////////
    //                    Links                     //
    //////////////////////////////////////////////////

    public static synchronized int hitLinkPage(int page, float x, float y, int docNo) {
        return getPageLink(0, x, y, docNo);
    }

    public static synchronized LinkInfo[] getPageLinks(int page, int docNo) {
        return getPageLinksInternal(0, docNo);
    }

    /**
     * Search for a searchText on the given page of the document docNo.
     *
     * @param page         page to search on
     * @param searchText   text to search for
     * @param docNo        document id
     * @return             the bounding boxes of the hits
     */
    public static synchronized RectF[] searchPage(int page, String searchText, int docNo) {
        // The native search takes no page argument. The page selection runs first, and both happen
        // under one lock so no other call can move the page in between.
        gotoPage(page, docNo);
        return searchPage(searchText, docNo);
    }

    public static synchronized boolean hasOutline(int docNo) {
        return hasOutlineInternal(docNo);
    }

    public static synchronized OutlineItem[] getOutline(int docNo) {
        return getOutlineInternal(docNo);
    }

    public static synchronized boolean needsPassword(int docNo) {
        return needsPasswordInternal(docNo);
    }

    public static synchronized boolean authenticatePassword(String password, int docNo) {
        return authenticatePasswordInternal(password, docNo);
    }

    /**
     * Native call. Render one tile of a PDF.
     */
    public static synchronized native int drawPage(Bitmap bitmap,
                                                   int pageW, int pageH,
                                                   int patchX, int patchY,
                                                   int patchW, int patchH,
                                                   final int renderTaskID,
                                                   float zoom,
                                                   int page, int docID);

    /**
     * Native call. Open a PDF file and return its document id, 0 on failure.
     */
    private native static synchronized int openFile(String path);

    private native static synchronized void gotoPageInternal(int localActionPageNum, int docNo);

    private native static float getPageWidth(int page);

    private native static float getPageHeight(int page);

    public static native boolean needsPasswordInternal(int docNo);

    /**
     * Clean up the memory of a page.
     *
     * @param docNo
     */
    public static native void removePage(int docNo);

    public native static boolean authenticatePasswordInternal(String password, int docNo);

    private native static int countPagesInternal(int docNo);

    public native static void destroying();

    public native static boolean hasOutlineInternal(int docNo);

    public native static OutlineItem[] getOutlineInternal(int docNo);

    public native static boolean isPageThere(int docNo);

    public native static LinkInfo[] getPageLinksInternal(int page, int docNo);

    public native static int getPageLink(int page, float x, float y, int docNo);

    public native static RectF[] searchPage(String searchText, int docNo);

    public static synchronized native void stopRendering(int docNo);

    /**
     * Listener called from JNI, receiving rendering progress information when rendering a page of a PDF.
     */
    public interface MuPDFCoreRenderingListener {

        /**
         * Get called from the C++ part if the rendering for a tile of page finished.
         * The rendering happens in chunks / patches / tiles.
         *
         * @param docID              document id of the PDF which the rendering tile belongs to
         * @param taskID             id of the task which did the rendering
         * @param bitmap             the bitmap of the tile
         * @param pageW              the width of the final page
         * @param pageH              the height of the final page
         * @param patchX             x coordinate of the top left point of the patch / tile
         * @param patchY             y coordinate of the top left point of the patch / tile
         * @param patchW             width of the patch
         * @param patchH             height of the patch
         * @param zoom               zoom factor of the big page
         * @param isTransparentPDF   true if PDF has a transparent background
         * @param textRectList       list of the bounding boxes of the text elements in the PDF
         * @param imageRectList      list of the bounding boxes of the image elements in the PDF
         */

        public void onRenderingFinished(int docID, int taskID, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY,
                int patchW, int patchH, float zoom, boolean isTransparentPDF, ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList);

        /**
         * Get called from the C++ part if the rendering for a the entire page finished.
         *
         * @param docID    document id of the PDF which the rendering belongs to
         * @param taskID   id of the task which did the rendering
         * @param bitmap   the bitmap of the page
         */
        public void onRenderingEntireFinished(int docID, int taskID, Bitmap bitmap);
    }
}
