package com.zenratra.keosklib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.TestSupport;

import de.spring.mobile.oewa.SpringMobileOEWA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** Events and response times, as the app reports them, reach the Google Analytics tracker; a cancelled timing does not. */
    @Test
    public void eventsAndTimingsReachGoogleAnalytics() throws Exception {
        // the manager takes the tracker once, when analytics are on for this application
        TestSupport.forgetSingleton(TrackingManager.class, "mTrackingManager");
        TrackingManager tracking = TrackingManager.getInstance();
        int before = EasyTracker.getTracker().getHits().size();

        tracking.trackEvent(TrackingManager.TrackingEventType.APPLICATION_LAUNCHED, "coverflow", 0);
        tracking.trackEvent(TrackingManager.TrackingEventType.INFORMATION_CONNECTIVITY, null, 0);
        String launch = tracking.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.APP_LAUNCH, null);
        String download = tracking.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE, "3");
        Thread.sleep(50);
        tracking.stopTimeTrakingEvent(download, true);
        tracking.stopTimeTrakingEvent(launch, false);

        List<String> hits = EasyTracker.getTracker().getHits();
        assertEquals("[event:launch/tap/coverflow/null, event:information/connectivity/offline/null, timing:information/response_Time/app_launch/]",
                hits.subList(before, hits.size()).toString().replaceAll("/\\d+]$", "/]"));
        assertTrue(Long.parseLong(hits.get(hits.size() - 1).replaceAll(".*/", "")) >= 50);
    }

    /** A downloaded magazine reaches the ÖWA measurement with its title made safe for the path. */
    @Test
    public void owaEventsReachTheMeasurement() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final int before = SpringMobileOEWA.getCommitted().size();
        OWATracking.getInstance().setEnabled(true);
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, "Harbour Weekly M\u00e4rz!", context);
        TestSupport.await(() -> SpringMobileOEWA.getCommitted().size() > before);

        Map<String, Object> committed = SpringMobileOEWA.getCommitted().get(before);
        assertEquals("Harbour_Weekly_Maerz", committed.get("magazine_downloaded"));
        assertEquals("RedCont/Gesundheit/Medizin/epstart/Harbour_Weekly_Maerz/epend", committed.get("cp"));
        assertEquals("a1-medp", committed.get("site"));
    }
}
