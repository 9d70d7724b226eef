package com.zenratra.keosklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * For the tests: waits on the main looper (paused under Robolectric) while the app's background work runs, what
 * Android and the start-up screen do for the app that Robolectric leaves to the test, and what reached the
 * replacement server.
 */
public final class TestSupport
{
	/** Work done on each turn of a wait, beside the main looper's (e.g. running the services that the app started). */
	public interface Turn
	{
		void take() throws Exception;
	}

	private static final Turn NOTHING = () -> {
	};

	private TestSupport()
	{
	}

	/** Runs the main looper, its clock standing, until the condition holds (10 s at most). */
	public static void await(final BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper, its clock advancing 100 ms a turn, until the condition holds (20 s at most). */
	public static void awaitAsTimePasses(final BooleanSupplier condition) throws Exception
	{
		awaitAsTimePasses(condition, NOTHING);
	}

	public static void awaitAsTimePasses(final BooleanSupplier condition, final Turn eachTurn) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			eachTurn.take();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper, its clock advancing 100 ms a turn, for a second. */
	public static void letTimePass() throws Exception
	{
		letTimePass(NOTHING);
	}

	public static void letTimePass(final Turn eachTurn) throws Exception
	{
		for (int i = 0; i < 10; i++)
		{
			eachTurn.take();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/** Android creates the app's service that the app binds (Robolectric binds nothing by itself); returns it. */
	public static <T extends Service> T bindService(final Class<T> serviceClass)
	{
		final Application application = RuntimeEnvironment.getApplication();
		final T service = Robolectric.setupService(serviceClass);
		final ComponentName name = new ComponentName(application, serviceClass);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.onBind(null));
		return service;
	}

	/** The Play Store's billing service (its stand-in, answering unpaid) answers the app's bind. */
	public static void bindPlayBilling()
	{
		final Application application = RuntimeEnvironment.getApplication();
		PlayBillingStandIn.setAnswersPaid(false);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new PlayBillingStandIn(application));
	}

	/** What CoverManagerStartup takes from its meta-data in the manifest before it authenticates. */
	public static AppConfig configureAsCoverManagerStartup() throws PackageManager.NameNotFoundException
	{
		final Application application = RuntimeEnvironment.getApplication();
		final Bundle metaData = application.getPackageManager().getActivityInfo(new ComponentName(application, CoverManagerStartup.class),
				PackageManager.GET_META_DATA).metaData;
		final AppConfig appConfig = AppConfig.getInstance(application);
		appConfig.setAppToken(metaData.getString("com.zenratra.startup.appToken"));
		appConfig.setPaymentProvider(Constants.PaymentProvider.valueOf(metaData.getString("com.zenratra.startup.paymentProvider")));
		appConfig.setIsBrandedApp(metaData.getBoolean("com.zenratra.startup.isBrandedApp"));
		appConfig.setDeviceMarketType(AppConfig.DeviceMarketType.valueOf(metaData.getString("com.zenratra.startup.deviceMarketType")));
		appConfig.setDefaultShareType(AppConfig.ShareType.valueOf(metaData.getString("com.zenratra.startup.defaultShare")));
		appConfig.setIsPakOnly(metaData.getBoolean("com.zenratra.viewer.isPakOnly"));
		return appConfig;
	}

	/** Forgets the instance that a singleton keeps in that static field (it lives on from test to test). */
	public static void forgetSingleton(final Class<?> singletonClass, final String fieldName) throws ReflectiveOperationException
	{
		final Field instance = singletonClass.getDeclaredField(fieldName);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** What the replacement server keeps of what it was sent (GET /kiosk/state). */
	public static Map<?, ?> serverState()
	{
		try (InputStreamReader reader = new InputStreamReader(new URL("https://stats.magazine-host.example/kiosk/state").openStream(), "UTF-8"))
		{
			return new Gson().fromJson(reader, Map.class);
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The statistics sessions that the server holds, by id. */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> statisticsSessions()
	{
		return (Map<String, Map<String, Object>>) serverState().get("statistics_sessions");
	}

	/** The session's events as "type content", sorted (they travel in parallel). */
	@SuppressWarnings("unchecked")
	public static List<String> statisticsEvents(final String sessionId)
	{
		final List<String> events = new ArrayList<String>();
		for (final Map<String, Object> event : (List<Map<String, Object>>) statisticsSessions().get(sessionId).get("events"))
		{
			events.add(event.get("type") + " " + event.get("content"));
		}
		Collections.sort(events);
		return events;
	}
}
