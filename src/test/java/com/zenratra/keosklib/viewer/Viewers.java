package com.zenratra.keosklib.viewer;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

/**
 * For the viewer tests: the cover items as the cover manager gets them from the server, the
 * viewer started with the intent that the cover manager sends.
 */
final class Viewers {

    private Viewers() {
    }

    /** The cover of a sample magazine, from the overview call of its category (1 News, 2 Travel). */
    static CoverItem cover(final String magId) throws Exception {
        KioskServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the startup screen sets it from the manifest before any cover manager runs
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
        final List<CoverItem> covers = new ArrayList<CoverItem>();
        for (int category = 1; category <= 2; category++) {
            final int[] done = { 0 };
            CoverDownloadApiCall call = new CoverDownloadApiCall(RuntimeEnvironment.getApplication(), category, 0, 10);
            call.setListener(new AbstractGenericAPICall.GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>() {
                public void onCallFinished(String url, CoverDownloadApiCall.CoverDownloadResponse response, int responseCode) {
                    covers.addAll(response.getCoverItemList().getCoverItems());
                    done[0] = 1;
                }

                public void onCallAborted(String url, boolean timeout, int responseCode, String message) {
                    done[0] = 1;
                }

                public void onCallNeedsToBeSentAgain(String url) {
                    done[0] = 1;
                }
            });
            call.executeOnThreadPool();
            Offline.await(() -> done[0] == 1);
        }
        for (CoverItem cover : covers) {
            if (cover.getMagId().equals(magId)) {
                return cover;
            }
        }
        throw new AssertionError("no cover " + magId + " in " + covers);
    }

    /** The read action of the cover manager: the viewer of this API level, the cover item and the page. */
    static Intent intent(CoverItem cover, int page) {
        Class<?> viewer = Build.VERSION.SDK_INT >= 11 ? MagazineViewerActionBar.class : MagazineViewerPreHoneycomb.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer);
        intent.putExtra(MagazineViewerAbstract.EXTRA_COVER_ITEM, cover);
        if (page > 0) {
            intent.putExtra(MagazineViewerAbstract.EXTRA_PAGE, page);
        }
        return intent;
    }

    /** Starts the viewer and waits until it shows a double page. */
    static <T extends MagazineViewerAbstract> ActivityController<T> open(Class<T> viewer, Intent intent) throws Exception {
        final ActivityController<T> controller = Robolectric.buildActivity(viewer, intent).setup();
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.magazine_view_pager);
        Offline.await(() -> pager.getAdapter() != null && ((MagazinePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()) != null);
        return controller;
    }
}
