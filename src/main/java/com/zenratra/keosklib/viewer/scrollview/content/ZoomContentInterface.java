package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;

/**
 * Interface for flavours of ZoomContents (e.g. FrameLayout/LinearLayout/TileSets)
 */
public interface ZoomContentInterface {

    void onScaleChanged(float scale);

    /**
     * When dispatched through ZoomContentViewGroupHelper, visibleRect is relative to this view's
     * scaled top-left corner.
     */
    void drawRegion(Rect visibleRect, float scale);

    void requestDrawRegion();

    float getScale();

}
