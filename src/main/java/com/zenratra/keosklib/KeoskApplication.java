package com.zenratra.keosklib;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

public class KeoskApplication extends Application
{
	/** 停用google analytics的標籤名 */
	private static final String DISABLE_ANALYTICS_META_DATA = "com.zenratra.startup.disableAnalytics";

	@Override
	public void onCreate()
	{
		super.onCreate();

		//初始化程式設定
		AppConfig.getInstance(getApplicationContext());
		//開始判斷是否停用google analytics
		try
		{
			final ApplicationInfo aApplicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

			if (aApplicationInfo.metaData != null)
			{
				final boolean disableAnalytics = aApplicationInfo.metaData.getBoolean(DISABLE_ANALYTICS_META_DATA, false);
				AppConfig.getInstance().setDisableAnalytics(disableAnalytics);
			}
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		Log.d("tag8", "Disable? " + AppConfig.getInstance().isDisableAnalytics());
		//啟用具有安全性的傳送google analytics內容
		if (!AppConfig.getInstance().isDisableAnalytics())
		{
			EasyTracker.getInstance().setContext(getApplicationContext());
			EasyTracker.getTracker().setUseSecure(true);
		}
	}
}
