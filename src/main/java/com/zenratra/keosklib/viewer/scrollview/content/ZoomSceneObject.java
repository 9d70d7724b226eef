/*
 * Holds one zoom-tool scene: its page number, its MagazinePageScene, which side of the spread it
 * belongs to, and the text shown for it. Values are set only in the constructor, since no setters
 * exist here, though the fields are package-visible.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import com.zenratra.keosklib.magazine.MagazinePageScene;

public class ZoomSceneObject {
    public ZoomSceneObject(int scenePageNumber, MagazinePageScene magazineScene,
                           ZoomSceneObject.Page page, String zoomToolSceneDisplay) {
        mScenePageNumber = scenePageNumber;
        mMagazineScene = magazineScene;
        mPage = page;
        mZoomToolSceneDisplay = zoomToolSceneDisplay;
    }

    int mScenePageNumber;
    MagazinePageScene mMagazineScene;
    Page mPage;
    String mZoomToolSceneDisplay;

    /**
     * The int field is boxed on return, so this never yields null.
     */
    public Integer getScenePageNumber() {
        return mScenePageNumber;
    }

    public MagazinePageScene getMagazineScene() {
        return mMagazineScene;
    }

    public Page getPage() {
        return mPage;
    }

    public String getZoomToolSceneDisplayText() {
        return mZoomToolSceneDisplay;
    }

    public enum Page {
        LEFT, RIGHT
    }
}
