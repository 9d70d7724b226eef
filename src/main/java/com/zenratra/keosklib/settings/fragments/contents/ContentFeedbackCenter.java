/*
 * Shows the feedback screen with a recommend button and a support email button. The label text and
 * the store link both depend on the device market type from AppConfig. The email action gathers
 * device build data, free and total storage, the app version, the display language and the active
 * user's App.ID. It then launches a send intent with that data.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;

import database.User;

import java.util.Locale;

public class ContentFeedbackCenter extends ContentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_section_feedback, null);

		// Get view references:
		Button feedbackRecommend = (Button) view
				.findViewById(R.id.settings_feedback_recommend_button);
		Button feedbackEmail = (Button) view
				.findViewById(R.id.settings_feedback_email_button);
		TextView feedbackRecommendLabel = (TextView) view
				.findViewById(R.id.settings_feedback_recommend_label);

		// Set external StoreID to message
		String feedbackRecommendLabelFormat = getResources().getString(
				R.string.feedback_center_recommend_label);
		// Stays empty when the market type is null; in that case the label is blank and the
		// recommend button does nothing.
		String feedbackRecommendLabelString = "";

		final AppConfig.DeviceMarketType deviceType = AppConfig.getInstance()
				.getDeviceMarketType();

		// Each market type fills the format with its store's name, and any other type uses the
		// generic "Store".
		if (deviceType != null) {

			switch (deviceType) {
			case GOOGLE:
				feedbackRecommendLabelString = String.format(Locale.US,
						feedbackRecommendLabelFormat, "Google Play Store");
				break;

			case AMAZON:
				feedbackRecommendLabelString = String.format(Locale.US,
						feedbackRecommendLabelFormat, "Appstore");
				break;

			case SAMSUNG:
				feedbackRecommendLabelString = String.format(Locale.US,
						feedbackRecommendLabelFormat, "Samsung Apps");
				break;

			default:
				feedbackRecommendLabelString = String.format(Locale.US,
						feedbackRecommendLabelFormat, "Store");
				break;
			}
		}

		feedbackRecommendLabel.setText(feedbackRecommendLabelString);

		// Handle actions:
		feedbackRecommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Open the app's page in the device's store
				Uri uri = null;

				// With a null market type the click is ignored; for a type outside the three
				// cases, uri stays null.
				if (deviceType != null) {

					switch (deviceType) {
					case GOOGLE:
						uri = Uri.parse("market://details?id="
								+ getActivity().getPackageName());
						break;

					case AMAZON:
						uri = Uri.parse("amzn://apps/android?p="
								+ getActivity().getPackageName());
						break;

					case SAMSUNG:
						uri = Uri.parse("samsungapps://ProductDetail/"
								+ getActivity().getPackageName());
						break;

					default:
						break;
					}

					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

					// If no app can handle the store link, the exception is swallowed and the
					// click has no visible effect.
					try {
						getActivity().startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {

					}
				}
			}
		});

		feedbackEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Open user's email software and assemble mail for
				// support with device details

				try {

					// get the external storage root path
					String partialPath = Paths.getPath(getActivity(),
							Paths.PathType.EXTERNAL_STORAGE_ROOT, null);

					// query file system statistics for that path
					StatFs stat = new StatFs(partialPath);

					// get block size and number of blocks
					long blockSize = stat.getBlockSize();
					long availableBlocks = stat.getAvailableBlocks();
					long blockCount = stat.getBlockCount();

					// calculate available space
					long freeSize = blockSize * availableBlocks;
					long totalSizeInByte = blockSize * blockCount;

					// Stays empty when there is no active user, so the mail then shows a blank App
					// Id.
					String appID = "";
					User activeuser = DatabaseFacade.getActiveUser(null,
							getActivity());

					if (activeuser != null) {
						appID = ContentAppID.convertAppIDForUser(activeuser
								.getAppID());
					}

					// Integer division truncates toward zero, so a partial megabyte is dropped.
					long freeSizeMB = freeSize / Util.BYTES_IN_MEGABYTE;
					long totalSizeMB = totalSizeInByte / Util.BYTES_IN_MEGABYTE;

					// Can throw NameNotFoundException, which is handled below by printing the
					// stack trace; no mail is started in that case.
					String versionID = getActivity().getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0).versionName;

					// assemble mail intent
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the apps offered to those that handle email
					// messages.
					emailIntent.setType("message/rfc822");
					// The single recipient comes from a string resource.
					emailIntent.putExtra(
							Intent.EXTRA_EMAIL,
							new String[] { getActivity().getString(
									R.string.feedback_center_email) });
					emailIntent
							.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.feedback_center_email_subject));
					emailIntent.putExtra(
							Intent.EXTRA_TEXT,
							"Android version: "
									+ android.os.Build.VERSION.RELEASE + "\n"
									+ "Device: " + android.os.Build.DEVICE
									+ "\n" + "Manufacturer: "
									+ android.os.Build.MANUFACTURER + "\n"
									+ "Model: " + android.os.Build.MODEL + "\n"
									+ "Product: " + android.os.Build.PRODUCT
									+ "\n" + "Brand: " + android.os.Build.BRAND
									+ "\n" + "Free memory: " + freeSizeMB
									+ "MB" + "\n" + "Total space: " + totalSizeMB
									+ "MB" + "\n" + "App name: "
									+ getString(R.string.app_name) + "\n"
									+ "App version: " + versionID + "\n"
									+ "Language: "
									+ Locale.getDefault().getDisplayLanguage()
									+ "\n" + "App Id: " + appID + "\n" + "\n"
									+ getString(R.string.please_do_not) + "\n"
									+ "\n"
									+ getString(R.string.write_below)
									+ "\n"
									+ "--------------------------------------------------------"
									+ "\n" + "\n"

					);

					// Tracking
					TrackingManager
							.getInstance()
							.trackEvent(
									TrackingManager.TrackingEventType.PAGE_HELP_SUPPORT_EMAIL_SENT,
									null, 0);

					// Send email
					startActivity(emailIntent);

				} catch (ActivityNotFoundException e) {
					// Reached when no app accepts the send intent; the tracking event above has
					// already been recorded by then.
					Toast.makeText(getActivity(),
							getString(R.string.no_email), Toast.LENGTH_SHORT)
							.show();

				} catch (Paths.MediaNotMountedException e1) {
					// When external storage is not mounted, the whole email step is skipped and
					// the user sees no message.
					e1.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
		});

		return view;
	}
}
