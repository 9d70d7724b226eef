package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.doubleTap;
import static com.zenratra.keosklib.viewer.Viewers.drag;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.pager;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    /** A page of 768 x 1024 pixels fits the 320 x 422 below the action bar by its height. */
    private static final float FIT = 422 / 1024f;

    /** A double tap zooms into the page (fitting the screen at first), a drag pans it, another double tap zooms out. */
    @Test
    public void doubleTapZoomsInAndOutAndDraggingPans() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 1)).get();
        ZoomScrollView page = scrollView(viewer);
        View content = page.getChildAt(0);
        assertEquals(FIT, page.getScale(), 0.001f);

        doubleTap(page, 160, 200);
        assertEquals(4f, page.getScale(), 0.001f);
        assertEquals(4f, content.getScaleX(), 0.001f);
        float x = content.getX();
        drag(page, 200, 100, 200);
        assertEquals(x - 100, content.getX(), 0.5f);

        doubleTap(page, 160, 200);
        assertEquals(FIT, page.getScale(), 0.001f);
    }

    private static String indicator(MagazineViewerAbstract viewer) {
        return ((TextView) viewer.findViewById(R.id.action_jump_button)).getText().toString();
    }

    /**
     * A double tap into a scene of page 2 opens the zoom tool there; swipes move through the scenes and on to the
     * last scene of the page before; a double tap closes it, another one into the scene of page 1 opens it again.
     * The page indicator shows the scene meanwhile.
     */
    @Test
    public void theZoomToolMovesThroughTheScenesOfThePages() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("1001"), 2)).get();
        ZoomScrollView page2 = scrollView(viewer);
        assertEquals("2 / 2", indicator(viewer));

        // scene "Market": the left half of the page's top
        doubleTap(page2, 80, 60);
        assertTrue(viewer.isInZoomTool());
        assertEquals("1/2", indicator(viewer));
        // the scene's 384 pixels (158 on screen) on the 320 of the screen
        assertEquals(320 / 158f * FIT, page2.getScale(), 0.001f);

        drag(page2, 200, 100, 200);
        assertEquals("2/2", indicator(viewer));
        drag(page2, 100, 200, 200);
        assertEquals("1/2", indicator(viewer));
        drag(page2, 100, 200, 200);
        assertEquals(0, pager(viewer).getCurrentItem());
        assertEquals("1/1", indicator(viewer));

        ZoomScrollView page1 = scrollView(viewer);
        doubleTap(page1, 160, 200);
        assertFalse(viewer.isInZoomTool());
        assertEquals("1 / 2", indicator(viewer));

        // the first double page has only its right page: a double tap into its scene "Ferry" opens the zoom tool too
        doubleTap(page1, 80, 230);
        assertTrue(viewer.isInZoomTool());
        assertEquals("1/1", indicator(viewer));
    }
}
