package com.zenratra.keosklib.viewer.audio;

import android.widget.FrameLayout;

/**
 * Operations the page viewer uses to drive an audio element: playback control, progress updates,
 * content loading, visibility and layout.
 */
public interface MagazineElementAudioInterface  {

    public void updateProgressBar();

    public void start(final int position);

    public void stop();

    public void loadContent();

    public void onVisibilityChanged(boolean isVisible);

    public FrameLayout.LayoutParams getElementLayoutParams();
}
