/*
 * Starts the app as Android would, under Robolectric, against the replacement kiosk server: the
 * launcher activity of the manifest (or, with -Dkiosk.start=cover, the cover manager's intent as
 * CoverManagerStartup builds it, behind the app-token check), then every activity that it starts,
 * printing what each screen shows. The app's services are created at the start and run the
 * intents that the app sends them, and the Play Store's billing service (its stand-in) answers the
 * app's bind, as on a device. Run by the README's start command; it is not a test.
 */
package kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KioskStart
{
	private static final long SETTLED_MILLIS = 4000;
	private static final long MAX_MILLIS = 60000;

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		KioskServer.ensureRunning();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Application application = RuntimeEnvironment.getApplication();
		for (final ServiceInfo service : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services)
		{
			mServices.put(new ComponentName(service.packageName, service.name), TestSupport.bindService((Class<? extends Service>) Class.forName(service.name)));
		}
		TestSupport.bindPlayBilling();

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		final ResolveInfo launcher = application.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		if ("cover".equals(System.getProperty("kiosk.start")))
		{
			TestSupport.configureAsCoverManagerStartup();
			intent = CoverManagerStartup.getCoverManagerIntent(application);
		}

		final List<Activity> activities = new ArrayList<Activity>();
		activities.add(launch(intent));
		String shown = "";
		long lastChange = System.currentTimeMillis();
		final long begin = lastChange;
		while (System.currentTimeMillis() - lastChange < SETTLED_MILLIS && System.currentTimeMillis() - begin < MAX_MILLIS)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			for (Intent started = shadowOf(application).getNextStartedService(); started != null; started = shadowOf(application).getNextStartedService())
			{
				if (started.getComponent() != null && started.getComponent().getPackageName().equals(application.getPackageName()))
				{
					service(started.getComponent()).onStartCommand(started, 0, 1);
				}
			}
			for (final Activity activity : new ArrayList<Activity>(activities))
			{
				final Intent started = shadowOf(activity).getNextStartedActivity();
				if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(application.getPackageName()))
				{
					activities.add(launch(started));
				}
				else if (started != null)
				{
					System.out.println("[start] outside the app: " + started);
				}
			}
			final String screen = describe(activities);
			if (!screen.equals(shown))
			{
				System.out.println(screen);
				shown = screen;
				lastChange = System.currentTimeMillis();
			}
		}
	}

	private final Map<ComponentName, Service> mServices = new HashMap<ComponentName, Service>();

	@SuppressWarnings("unchecked")
	private Service service(final ComponentName name) throws ClassNotFoundException
	{
		if (!mServices.containsKey(name))
		{
			mServices.put(name, Robolectric.setupService((Class<? extends Service>) Class.forName(name.getClassName())));
		}
		return mServices.get(name);
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(final Intent intent) throws ClassNotFoundException
	{
		System.out.println("[start] launching " + intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static String describe(final List<Activity> activities)
	{
		final StringBuilder screen = new StringBuilder();
		for (final Activity activity : activities)
		{
			screen.append("== screen ").append(activity.getClass().getSimpleName()).append(activity.isFinishing() ? " (finished)" : "").append('\n');
			if (!activity.isFinishing())
			{
				texts(activity.getWindow().getDecorView(), screen);
			}
		}
		for (final Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
			{
				screen.append("== dialog ").append(dialog.getClass().getSimpleName()).append('\n');
				if (dialog instanceof AlertDialog)
				{
					final CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
					if (title != null)
					{
						screen.append("   title: ").append(title).append('\n');
					}
				}
				texts(dialog.getWindow().getDecorView(), screen);
			}
		}
		return screen.toString();
	}

	private static void texts(final View view, final StringBuilder screen)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			screen.append("   ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
