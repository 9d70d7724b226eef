package com.zenratra.keosklib.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kiosk.KioskServer;

/**
 * For the viewer tests: the cover items as the cover manager gets them from the server, the
 * viewer started with the intent that the cover manager sends, touches as the screen gives them,
 * and the statistics sessions of a magazine.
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
        // the statistics singleton keeps the database of the application that first used it
        TestSupport.forgetSingleton(Statistics.class, "sInstance");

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
            TestSupport.await(() -> done[0] == 1);
        }
        for (CoverItem cover : covers) {
            if (cover.getMagId().equals(magId)) {
                return cover;
            }
        }
        throw new AssertionError("no cover " + magId + " in " + covers);
    }

    /** The read action of the cover manager: the viewer of this API level, the cover item and the page (0: none). */
    static Intent intent(CoverItem cover, int page) {
        Class<?> viewer = Build.VERSION.SDK_INT >= 11 ? MagazineViewerActionBar.class : MagazineViewerPreHoneycomb.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer);
        intent.putExtra("coverItem", cover);
        if (page > 0) {
            intent.putExtra("page", page);
        }
        return intent;
    }

    /** Starts the viewer and waits until its double page has loaded its objects. */
    static <T extends MagazineViewerAbstract> ActivityController<T> open(Class<T> viewer, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(viewer, intent).setup();
        final ViewPager pager = pager(controller.get());
        TestSupport.await(() -> pager.getAdapter() != null && page(controller.get()) != null);
        settle();
        return controller;
    }

    /** Lets the downloads and the main thread work for a while. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static ViewPager pager(MagazineViewerAbstract viewer) {
        return (ViewPager) viewer.findViewById(R.id.magazine_view_pager);
    }

    /** The double page on screen. */
    static DoublePageFragment page(MagazineViewerAbstract viewer) {
        ViewPager pager = pager(viewer);
        return (DoublePageFragment) ((MagazinePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    static ZoomScrollView scrollView(MagazineViewerAbstract viewer) {
        return find(page(viewer).getView(), ZoomScrollView.class).get(0);
    }

    /** The views of that class under the root, in drawing order. */
    static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void touch(View view, int action, float x, float y, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger tapping the screen at that point of the page's scroll view (confirmed as a single tap). */
    static void tap(ZoomScrollView view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, time, time);
        touch(view, MotionEvent.ACTION_UP, x, y, time, time + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps the view (a page object) where it lies on screen. */
    static void tap(ZoomScrollView view, View target) {
        int[] origin = new int[2];
        int[] location = new int[2];
        view.getLocationInWindow(origin);
        target.getLocationInWindow(location);
        tap(view, location[0] - origin[0] + 2, location[1] - origin[1] + 2);
    }

    static void doubleTap(ZoomScrollView view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, time, time);
        touch(view, MotionEvent.ACTION_UP, x, y, time, time + 50);
        touch(view, MotionEvent.ACTION_DOWN, x, y, time + 150, time + 150);
        touch(view, MotionEvent.ACTION_UP, x, y, time + 150, time + 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A slow drag from one x to another (the finger rests before it lifts: no fling). */
    static void drag(ZoomScrollView view, float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, y, time, time);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, time, time + 200 * i);
        }
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, toX, y, time, time + 1000 + 100 * i);
        }
        touch(view, MotionEvent.ACTION_UP, toX, y, time, time + 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The statistics sessions of the magazine that the server holds, by id. */
    static List<String> sessions(String magId) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Map<String, Object>> session : TestSupport.statisticsSessions().entrySet()) {
            if (magId.equals(session.getValue().get("magid"))) {
                ids.add(session.getKey());
            }
        }
        return ids;
    }
}
