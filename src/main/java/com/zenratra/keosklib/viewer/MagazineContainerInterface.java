/*
 * Contract an activity showing a magazine preview fulfils for the viewer's page elements, which
 * reach it by casting their context, as the audio elements do to get the magazine content. It
 * covers the load managers, magazine identity and paths, page navigation, zoom tool callbacks and
 * load progress.
 */
package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

/**
 * An Activity that shows the preview of a magazine must have this interface
 */
public interface MagazineContainerInterface {

    public boolean getIsForSale();

    public LoadManager getLoadManager();

    public LoadManager getDecryptPdfLoadManager();

    public int getGroupId();

    public String getMagazineExternalMagID();

    public MagazineContent getMagazineContent();

    public String getMagazinePath();

    public int getPagerCurrentItem();

    public boolean jumpToPage(int page, boolean animate);

    /**
     * Takes a 1-based magazine page number; the action bar only calls it after checking the number
     * lies between 1 and getPageCount().
     */
    public boolean jumpToMagazinePage(int page);

    public void scrollToNextPage();

    public void scrollToPreviousPage();

    public void openZoomTool(ZoomScrollView.ZoomToolSceneMove zoomToolSceneMove);

    public void onSingleTapUp(Object object);

    public void onZoomToolSceneChanged(String sceneID);

    /**
     * The flag reports which half of the page is now shown: true for the right side.
     */
    public void onPageSideChanged(boolean rightSide);

    public void onZoomToolEntered();

    public void onZoomToolClosed(boolean isResumeVideoAllowed);

    public boolean isInZoomTool();

    public LoadProgressHandler getLoadProgressHandler();

    public void resetScale();

}
