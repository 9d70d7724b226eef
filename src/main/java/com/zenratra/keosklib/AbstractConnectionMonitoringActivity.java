package com.zenratra.keosklib;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.Date;
import java.util.Locale;

public abstract class AbstractConnectionMonitoringActivity extends ActionBarActivity {

	private static final String LOG_TAG = AbstractConnectionMonitoringActivity.class.getSimpleName();

	private ConnectionMonitor mConnectionReceiver;
	private boolean mConnectionLost;
	private boolean mIsFirstLaunch=false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConnectionReceiver = new ConnectionMonitor();
		mConnectionLost = false;
		startMonitoringConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopMonitoringConnection();
	
	}

	private synchronized void startMonitoringConnection() {
		Log.i(LOG_TAG, "start monitoring connection");

		final IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionReceiver, aFilter);
		
	}

	private synchronized void stopMonitoringConnection() {
		Log.i(LOG_TAG, "stop monitoring connection");

		unregisterReceiver(mConnectionReceiver);
	}

	private void createAndShowAlertDialog(String title, String message, String buttonText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		final AlertDialog.Builder aAlertDialogBuilder = new AlertDialog.Builder(this);
		aAlertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		aAlertDialogBuilder.setTitle(title);
		aAlertDialogBuilder.setMessage(message);

		aAlertDialogBuilder.setPositiveButton(buttonText, onClickListener);
		aAlertDialogBuilder.setOnCancelListener(onCancelListener);

		if (!isFinishing()) {
			aAlertDialogBuilder.show();		// avoid exception as the activity is already finished
		}
	}



	private class AuthentificationListener implements Authentificator.AuthentificatorListener {
		@Override
		public void onAuthentified(String appID) {
			Log.i(LOG_TAG, "authentification succeeded");
			
			//認証成功後初始化使用者資料
			if(appID != null){
				final DatabaseFacade.DatabaseResponse aDatabaseResponse = new DatabaseFacade.DatabaseResponse();
				DatabaseFacade.initUser(aDatabaseResponse, AbstractConnectionMonitoringActivity.this, appID);
				if(aDatabaseResponse.status != DatabaseFacade.Status.SUCCESS){
					Log.e(LOG_TAG, aDatabaseResponse.message);
				}
			}
			
			//註冊有關儲值付款收據的廣播接收器
			PaymentDispatcher.registerBroadcastReceiver(AbstractConnectionMonitoringActivity.this, new PaymentBroadcastReceiver(){
				@Override
				protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
					if(mIsFirstLaunch) PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
					PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
				}

				@Override
				protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
					PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
				}
			});
			//取得付款系統的使用者ID
            PaymentDispatcher.getPaymentSystemUserID(AbstractConnectionMonitoringActivity.this);
			//首次啟動時restore付款記錄
			if(mIsFirstLaunch) PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
			//觸發認証成功子類動作
			onAuthentificationSucceeded();
		}

		@Override
		public void onAborted(boolean cancelled, String errorMessage) {
			Log.i(LOG_TAG, String.format(Locale.US, "authentification failed: cancelled: %s; error: %s;", String.valueOf(cancelled), errorMessage));

			onAuthentificationAborted(cancelled, errorMessage);

			createAndShowAlertDialog(getString(R.string.error), errorMessage + "\n\n" + getString(R.string.close_app), getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}

		@Override
		public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
			Log.i(LOG_TAG, String.format(Locale.US, "authentification failed due to expiration: date: %s; link: %s; message: %s;", expireDate.toString(), expiredLink, message));

			onAuthentificationAppTokenExpired(expireDate, expiredLink, message);

			createAndShowAlertDialog(getString(R.string.warning), message, getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}

		@Override
		public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
			Log.i(LOG_TAG, String.format(Locale.US, "authentification succeeded with expiration warning: date: %s; link: %s; message: %s;", warningDate.toString(), warningLink, message));

			onAuthentificationSucceededWithAppTokenWarning(warningDate, warningLink, message);

			createAndShowAlertDialog(getString(R.string.warning), message, getString(R.string.close), null, null);
		}
	};

	private class ConnectionMonitor extends BroadcastReceiver {
		@TargetApi(19)
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
				boolean noConnectivity = true;

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					//check for connectivity (KITKAT)

					final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					for (int i = 0; i < netInfo.length; i++) {
						if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							noConnectivity = false;
							break;
						}
					}
				} else {
					//check for connectivity (before KITKAT)
					noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				}

				if (noConnectivity) {
					if (!mConnectionLost) {
						mConnectionLost = true;
						Log.i(LOG_TAG, "connection lost");

						TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_CONNECTIVITY, null, 0);

						onConnectionLost();
					}
				} else {
					if(Util.checkForInternetConnection() && mConnectionLost) {
						mConnectionLost = false;
						Log.i(LOG_TAG, "connection reestablished");

						//傳送離線時的追蹤資料
						Statistics.getInstance().sendOfflineTracking(AbstractConnectionMonitoringActivity.this);
						
						onConnectionEstablished();

						final Authentificator aAuthentificator = new Authentificator();
						aAuthentificator.setListener(new AuthentificationListener());
						mIsFirstLaunch = aAuthentificator.authentificate(AbstractConnectionMonitoringActivity.this);
						Log.i(LOG_TAG, "on connection reestablished: authentificator started");
					}
				}
			}
		}
	}

	protected abstract void onConnectionEstablished();
	protected abstract void onConnectionLost();
	protected abstract void onAuthentificationSucceeded();
	protected abstract void onAuthentificationAborted(boolean cancelled, String errorMessage);
	protected abstract void onAuthentificationAppTokenExpired(Date expiredDate, String expiredLink, String message);
	protected abstract void onAuthentificationSucceededWithAppTokenWarning(Date warningDate, String warningLink, String message);
}
