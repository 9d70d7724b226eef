package com.zenratra.keosklib.statistics;

import static com.zenratra.keosklib.TestSupport.statisticsEvents;
import static com.zenratra.keosklib.TestSupport.statisticsSessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private Context mContext;
    private Set<String> mOldSessions;

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
        mContext = RuntimeEnvironment.getApplication();
        // as CoverManagerStartup sets it from its meta-data
        AppConfig.getInstance().setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
        // the singleton keeps the database of the application that first used it: one per test application
        TestSupport.forgetSingleton(Statistics.class, "sInstance");
        mOldSessions = new HashSet<String>(statisticsSessions().keySet());
    }

    /** The viewer's calls: visit, pages, link, video, kept alive after 10 minutes, closed with the exit event. */
    @Test
    public void aReadingSessionReportsItsEventsIsKeptAliveAndClosed() throws Exception {
        Statistics statistics = Statistics.getInstance();
        statistics.magazineOpenedEvent(mContext, "2001", "9", false, null);
        final String id = awaitSession("2001");
        TestSupport.await(() -> statisticsEvents(id).contains("mag_start null"));
        Map<String, Object> visit = statisticsSessions().get(id);
        assertEquals("9 Android Android open", visit.get("uid") + " " + visit.get("device") + " " + visit.get("os") + " " + visit.get("mvm"));

        statistics.magazinePageOpenedEvent(1, 2, mContext, "2001", "9", false);
        statistics.magazinePageOpenedEvent(1, 2, mContext, "2001", "9", false);
        statistics.magazineLinkOpenedEvent(mContext, "2001", "9", false, "https://www.harbour-press.example/");
        statistics.magazineVideoStartedEvent(mContext, "2001", "9", false, "2");
        statistics.magazineVideoResumedEvent(mContext, "2001", "9", false, "5", "2");
        statistics.magazineVideoStoppedEvent(mContext, "2001", "9", false, "true", "12", "2");
        TestSupport.await(() -> statisticsEvents(id).size() == 7);
        Thread.sleep(300); // a page shown twice would come late
        assertEquals("[link_click https://www.harbour-press.example/, mag_start null, page_view page 1, page_view page 2, video_play 2, "
                + "video_startfrom {\"b_complete\":false,\"duration\":5,\"mediafile_id\":2}, "
                + "video_stop {\"b_complete\":true,\"duration\":12,\"mediafile_id\":2}]", statisticsEvents(id).toString());

        final Object lastSeen = statisticsSessions().get(id).get("last_seen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.await(() -> !lastSeen.equals(statisticsSessions().get(id).get("last_seen")));
        assertEquals(7, statisticsEvents(id).size());

        statistics.magazineCloseEvent(mContext, "9", "2001");
        TestSupport.await(() -> statisticsSessions().get(id).containsKey("closed"));
        assertEquals(8, statisticsEvents(id).size());
        assertTrue(statisticsEvents(id).contains("exit null"));
    }

    /** Downloads (cover manager) and purchases open a visit of their own and close it; a page shown before the visit opens it. */
    @Test
    public void eventsOutsideAnOpenSessionOpenAVisitOfTheirOwn() throws Exception {
        Statistics statistics = Statistics.getInstance();
        statistics.magazineDownloadedEvent(mContext, "1001", "7");
        statistics.magazineBuyEvent(mContext, "1002", "7", "301");
        statistics.magazinePageOpenedEvent(3, -1, mContext, "2002", "9", true);

        final String download = awaitSession("1001");
        final String buy = awaitSession("1002");
        final String page = awaitSession("2002");
        TestSupport.await(() -> statisticsSessions().get(download).containsKey("closed") && statisticsSessions().get(buy).containsKey("closed"));
        TestSupport.await(() -> statisticsEvents(page).size() == 2);
        assertEquals("open [mag_download 1]", statisticsSessions().get(download).get("mvm") + " " + statisticsEvents(download));
        assertEquals("teaser [buy 301]", statisticsSessions().get(buy).get("mvm") + " " + statisticsEvents(buy));
        assertEquals("[mag_start null, page_view page 3]", statisticsEvents(page).toString());
        assertFalse(statisticsSessions().get(page).containsKey("closed"));
    }

    /** Offline the events wait in OfflineTracking; sendOfflineTracking uploads them as the zipped CSV and takes them from the queue. */
    @Test
    public void withoutConnectionTheEventsWaitAndGoUpAsTheCsvZip() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final OfflineTrackingInterface queue = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mContext);
        Statistics statistics = Statistics.getInstance();
        Offline.cutNetwork();
        try {
            statistics.magazineOpenedEvent(mContext, "1001", "7", false, null);
            statistics.magazinePageOpenedEvent(2, -1, mContext, "1001", "7", false);
            statistics.magazineVideoStartedEvent(mContext, "1001", "7", false, "4");
            statistics.magazineCloseEvent(mContext, "7", "1001");
            TestSupport.await(() -> queue.select().size() == 4);
        } finally {
            Offline.restore();
        }
        final int before = imported().size();
        // an event stored while the CSV goes up stays for the next upload
        final ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("track_import.php")) {
                    queue.insert("7", "1002", "1", new Date(), "1");
                }
                return network.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            statistics.sendOfflineTracking(mContext);
            TestSupport.await(() -> queue.select().size() == 1);
        } finally {
            ProxySelector.setDefault(network);
        }
        assertEquals("1002", queue.select().get(0).getMagID());

        List<String> lines = new ArrayList<String>();
        String visit = null;
        for (Map<String, Object> event : imported().subList(before, before + 4)) {
            String content = new String(Base64.decode((String) event.get("content"), Base64.DEFAULT), "UTF-8");
            if ("mag_start".equals(event.get("type"))) {
                visit = content;
                content = "";
            }
            lines.add(event.get("owner") + "|" + event.get("magazine") + "|" + event.get("type") + "|" + content);
        }
        Collections.sort(lines);
        assertEquals("[7|1001|exit|, 7|1001|mag_start|, 7|1001|page_view|page 2, 7|1001|video_play|4]", lines.toString());
        assertTrue(visit.startsWith("client=") && visit.contains("&device=2&os=Android&") && visit.endsWith("&mvm=open"));
    }

    private String awaitSession(final String magId) throws InterruptedException {
        final String[] found = new String[1];
        TestSupport.await(() -> {
            for (Map.Entry<String, Map<String, Object>> session : statisticsSessions().entrySet()) {
                if (!mOldSessions.contains(session.getKey()) && magId.equals(session.getValue().get("magid"))) {
                    found[0] = session.getKey();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> imported() {
        return (List<Map<String, Object>>) TestSupport.serverState().get("statistics_imported");
    }
}
