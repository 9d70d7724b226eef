package com.zenratra.keosklib.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.messaging.google.GoogleMessagingHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingDispatcherTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
        mApp = RuntimeEnvironment.getApplication();
        // what the start-up screen sets, and the UUID that the app-token check stores, before the check
        AppConfig.getInstance(mApp).setAppToken(mApp.getString(R.string.app_token));
        AppConfig.getInstance(mApp).setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
        mApp.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).edit()
                .putString(Authentificator.UUID_KEY, "udid-" + System.nanoTime()).commit();
    }

    private static JSONObject serverState() throws Exception {
        try (InputStream in = new URL("https://api.magazine-host.example/kiosk/state").openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private JSONObject registration() throws Exception {
        final String key = AppConfig.getInstance().getAppToken() + "/" + Authentificator.getUUID(mApp);
        return serverState().getJSONObject("push_registrations").optJSONObject(key);
    }

    private boolean registered() {
        try {
            return registration() != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theProjectNumberStartsTheRegistrationAndTheTokenReachesTheServer() throws Exception {
        final ProjectNumberApiCall call = new ProjectNumberApiCall(mApp);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>() {
            @Override
            public void onCallFinished(String url, ProjectNumberApiCall.ProjectNumberResponse response, int statusCode) {
                MessagingDispatcher.startRegisterToCloudMessaging(mApp, response.getProjectNumber());
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }

            @Override
            public void onCallAborted(String url, boolean cancelled, int statusCode, String errorMessage) {
            }
        });
        call.executeOnThreadPool();
        TestSupport.await(() -> registered());

        final String token = new GoogleMessagingHandler(mApp).getRegistrationId();
        assertEquals(GoogleCloudMessaging.getInstance(mApp).register("493817265004"), token);
        assertEquals(token, registration().getString("push_token"));
        assertEquals("Android", registration().getString("device_type"));
    }

    @Test
    public void onAmazonDevicesTheRegistrationIdComesThroughTheReceiver() throws Exception {
        AppConfig.getInstance().setDeviceMarketType(AppConfig.DeviceMarketType.AMAZON);
        MessagingDispatcher.startRegisterToCloudMessaging(mApp, "493817265004");
        TestSupport.await(() -> registered());

        assertEquals(new ADM(mApp).getRegistrationId(), registration().getString("push_token"));
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheMagazineAtItsPage() throws Exception {
        final Bundle data = new Bundle();
        data.putString(PushMessageReceiver.MESSAGE, "The January issue is out");
        data.putString(PushMessageReceiver.TITLE, "Harbour Weekly");
        data.putString(PushMessageReceiver.MAG_EXID, "hw-2024-01");
        data.putString(PushMessageReceiver.PAGE, "2");
        GoogleCloudMessaging.deliver(mApp, data);
        shadowOf(Looper.getMainLooper()).idle();

        final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getNotification(AbstractMessagingHandler.NOTIFICATION_ID);
        assertEquals("Harbour Weekly", shadowOf(notification).getContentTitle());
        assertEquals("The January issue is out", shadowOf(notification).getContentText());

        // SDK 31 and later refuse a PendingIntent without an explicit mutability
        assertTrue((shadowOf(notification.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        notification.contentIntent.send();
        final Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CoverManagerStartup.class.getName(), started.getComponent().getClassName());
        assertEquals("keosk://?mag_ext_id=hw-2024-01&page=2", started.getDataString());
        assertEquals("hw-2024-01", started.getData().getQueryParameter("mag_ext_id"));
        assertEquals("2", started.getData().getQueryParameter("page"));
    }

    @Test
    public void aMessageWithoutMagazineOpensNothing() throws Exception {
        final Bundle data = new Bundle();
        data.putString(PushMessageReceiver.MESSAGE, "Maintenance tonight");
        data.putString(PushMessageReceiver.TITLE, "Keosk");
        GoogleCloudMessaging.deliver(mApp, data);
        shadowOf(Looper.getMainLooper()).idle();

        final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getNotification(AbstractMessagingHandler.NOTIFICATION_ID);
        assertEquals("Maintenance tonight", shadowOf(notification).getContentText());
        assertNull(notification.contentIntent);
    }

    @Test
    public void thePushSettingsAreReadFromTheServerAndWrittenBack() throws Exception {
        final List<List<PushConfigApiCall.PushConfigResponse>> answers = Collections.synchronizedList(new ArrayList<List<PushConfigApiCall.PushConfigResponse>>());
        MessagingDispatcher.getPushConfig(mApp, new AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>>() {
            @Override
            public void onCallFinished(String url, List<PushConfigApiCall.PushConfigResponse> result, int statusCode) {
                answers.add(result);
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }

            @Override
            public void onCallAborted(String url, boolean cancelled, int statusCode, String errorMessage) {
            }
        });
        TestSupport.await(() -> !answers.isEmpty());

        final PushConfigApiCall.PushConfigResponse harbour = answers.get(0).get(0);
        assertEquals("harbour-weekly", harbour.getGroupExternalId());
        assertEquals("Harbour Weekly", harbour.getGroupTitle());
        final PushConfigApiCall.PushNotificationSettings breaking = harbour.getPushNotificationSettings().get(1);
        assertEquals("breaking", breaking.getKey());
        assertEquals("Breaking news", breaking.getKeyTranslation());
        final boolean wanted = !breaking.isValue();
        assertEquals(serverState().getJSONObject("push_settings").getJSONObject("harbour-weekly").getBoolean("breaking"), breaking.isValue());

        breaking.setValue(wanted);
        final PushConfigApiCall.PushConfigSetting setting = new PushConfigApiCall.PushConfigSetting();
        setting.setGroup_external_id(harbour.getGroupExternalId());
        setting.setPush_notification_settings(Collections.singletonList(breaking));
        MessagingDispatcher.setPushConfig(mApp, Collections.singletonList(setting));
        TestSupport.await(() -> {
            try {
                return serverState().getJSONObject("push_settings").getJSONObject("harbour-weekly").getBoolean("breaking") == wanted;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
