package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.find;
import static com.zenratra.keosklib.viewer.Viewers.intent;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.page;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.gallery.GalleryZoomImageView;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The gallery image of 2001 opens the gallery: its pictures in the grid, a tap shows one in the pager with its caption. */
    @Test
    @SuppressWarnings("unchecked")
    public void aGalleryImageOpensTheGridAndThePager() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, intent(cover("2001"), 1)).get();
        tap(scrollView(viewer), find(page(viewer).getView(), MagazineElementImage.class).get(0));
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MagazineGalleryActivity.class.getName(), intent.getComponent().getClassName());
        List<MagazineGalleryObject> pictures = (List<MagazineGalleryObject>) intent.getSerializableExtra("serializedList");
        assertEquals("2001 9 g1.jpg g2.jpg", intent.getStringExtra("magid") + " " + intent.getIntExtra("ownerId", 0) + " "
                + pictures.get(0).getFileName() + " " + pictures.get(1).getFileName());

        final MagazineGalleryActivity gallery = Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        TestSupport.await(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        assertEquals(32, ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap().getWidth());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Viewers.settle();
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_view_pager);
        assertEquals(1, pager.getCurrentItem());
        TestSupport.await(() -> {
            for (GalleryZoomImageView image : find(pager, GalleryZoomImageView.class)) {
                if (image.getDrawable() != null && "Valley".equals(((TextView) ((android.view.View) image.getParent().getParent()).findViewById(R.id.gallery_overlay_text)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });

        // without the card the gallery has nowhere to keep its pictures: it closes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup().get().isFinishing());
    }
}
