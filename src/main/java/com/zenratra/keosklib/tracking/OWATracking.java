package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * OWA tracking of magazine events.
 */
public final class OWATracking
{
	/**
	 * The different sitenames of all sub apps living within this code base
	 */
	private static enum OWASiteName
	{
		/**
		 * Chosen in setupTracker by the device diagonal: below 7 counts as a phone, anything else
		 * as a tablet.
		 */
		PHONE("a1-medp"), TABLET("a2-medp");

		private String mSiteName;

		OWASiteName(final String owaSiteName)
		{
			mSiteName = owaSiteName;
		}

		/**
		 * @return The site's name for the OWA tracker
		 */
		public String getSiteName()
		{
			return mSiteName;
		}
	}

	/**
	 * The different events that can be tracked.
	 */
	public static enum OWATrackingEvent
	{
		/**
		 * The event value is the prefix of the "cp" path and the encoded title is appended to it.
		 * The event key becomes a separate extension entry that holds only the title.
		 */
		MAGAZINE_OPENED("RedCont/Gesundheit/Medizin/", "magazine_opened"), MAGAZINE_DOWNLOADED("RedCont/Gesundheit/Medizin/epstart/", "magazine_downloaded");

		private String mEventValue;
		private String mEventKey;

		OWATrackingEvent(final String eventValue, final String eventKey)
		{
			mEventValue = eventValue;
			mEventKey = eventKey;
		}

		/**
		 * @return The current event value of this object
		 */
		public String getEventValue()
		{
			return mEventValue;
		}

		/**
		 * @return The current event key of this object
		 */
		public String getEventKey()
		{
			return mEventKey;
		}
	}

	/** halper instance */
	private static OWATracking sInstance = null;
	/** Flag for controlling logging to the logcat */
	private final static boolean DEBUG = false;

	/** Flag whether the tracking is enabled or not */
	private boolean mEnabled = false;
	/** An instance of the tracking object */
	private SpringMobileOEWA mOWATracker = null;

	/**
	 * Private constructor of the singleton; the tracker is set up on the first tracked event.
	 * 
	 */
	private OWATracking()
	{
	}

	/**
	 * Retrieves the singleton instance of this object
	 * 
	 * @return Static instance of the object
	 */
	public static OWATracking getInstance()
	{
		// Created lazily on the first call; every later call returns the same instance.
		if (sInstance == null)
		{
			sInstance = new OWATracking();
		}
		return sInstance;
	}

	/**
	 * 
	 * Enable the tracking
	 * 
	 * @param enabled
	 *            - true to enable
	 */
	public void setEnabled(final boolean enabled)
	{
		mEnabled = enabled;
	}

	/**
	 * Tracks an arbitrary event given by the {@link OWATrackingEvent} enumeration.
	 * 
	 * @param event
	 *            The event to provide tracking for.
	 * @param information
	 *            Additional information needed for the tracking (e.g. the magazine title)
	 * @param context
	 *            The {@link Context} of this tracking event.
	 */
	public void trackEvent(final OWATrackingEvent event, final String information, final Context context)
	{
		if (mEnabled)
		{
			// The tracker is only built once an event arrives while tracking is enabled, so the
			// context of that first event is the one used for setup.
			if (mOWATracker == null)
			{
				setupTracker(context);
			}

			String title = createEncodedMagazineTitle(information);

			String eventValueEpend = "";
			HashMap<String, Object> extensions = new HashMap<String, Object>();
			// Only downloads get the "/epend" suffix, e.g. cp =
			// "RedCont/Gesundheit/Medizin/epstart/Mein_Aerzteheft/epend".
			if (event == OWATrackingEvent.MAGAZINE_DOWNLOADED)
			{
				eventValueEpend = "/epend";
			}
			extensions.put(event.getEventKey(), title);
			extensions.put("cp", event.getEventValue() + title + eventValueEpend);
			// The commit runs off the calling thread, and each task keeps its own reference to the
			// tracker.
			CommitTask commitTask = new CommitTask(mOWATracker);
			commitTask.executeOnThreadPool(extensions);
		}
	}

	/**
	 * Encodes the magazine title so that only a set of allowed characters happens to be part of the tracking string. Umlauts and spaces are replaced,
	 * all other characters that are not letters a-Z, numbers, '_', '-' or '*' are removed.
	 * 
	 * @param title
	 *            The human readable title of this magazine.
	 * @return The URL condition-friendly string.
	 */
	private String createEncodedMagazineTitle(final String title)
	{
		// A null title throws here.
		String[] stringArray = title.split("");
		// The two lists are parallel: each entry in escapeChars is replaced by the entry at the
		// same index in replaceChars.
		ArrayList<String> escapeChars = new ArrayList<String>(Arrays.asList("\u00e4", "\u00c4", "\u00e9", "\u00f6", "\u00d6", "\u00fc", "\u00dc", "\u00df", " "));
		ArrayList<String> replaceChars = new ArrayList<String>(Arrays.asList("ae", "Ae", "e", "oe", "Oe", "ue", "Ue", "ss", "_"));
		for (int ii = 1; ii < stringArray.length; ii++)
		{
			if (escapeChars.contains(stringArray[ii]))
			{
				stringArray[ii] = replaceChars.get(escapeChars.indexOf(stringArray[ii]));
			}
		}
		// Arrays.toString wraps the pieces as "[M, e, i, n, _, ...]". This pattern strips the
		// brackets, commas and separating spaces as well as every other disallowed character,
		// which joins the pieces back together. Real spaces were already turned into "_" above.
		// Example: "Mein Ärzteheft" becomes "Mein_Aerzteheft". Non-ASCII letters not in the list
		// are dropped.
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9_\\-*]");
		return pattern.matcher(Arrays.toString(stringArray)).replaceAll("");
	}

	/**
	 * Creates and initializes the OWA tracker for this project.
	 * 
	 * @param context
	 *            The {@link Context} of this tracking setup.
	 */
	private void setupTracker(final Context context)
	{
		boolean isSmaller = Util.getDeviceDiagonalSize(context) < 7;
		// phones get a different site name than tablets
		OWASiteName owaSiteName = isSmaller ? OWASiteName.PHONE : OWASiteName.TABLET;
		mOWATracker = new SpringMobileOEWA(owaSiteName.getSiteName(), context.getString(R.string.app_name), context);
		mOWATracker.setDebug(false);
	}

	/**
	 * Commits data asynchroniously.
	 * 
	 */
	private class CommitTask extends AsyncTaskThreadPool<HashMap<String, Object>, Void, Void>
	{
		private final SpringMobileOEWA mTracker;

		/**
		 * Stores the {@link SpringMobileOEWA} tracker to use for this commit.
		 * 
		 * @param owaTracker
		 *            The {@link SpringMobileOEWA} tracker to use.
		 */
		public CommitTask(final SpringMobileOEWA owaTracker)
		{
			mTracker = owaTracker;
		}

		@Override
		protected Void doInBackground(final HashMap<String, Object>... extensions)
		{
			// Guards against a task built without a tracker.
			if (mTracker != null)
			{
				// trackEvent always passes exactly one map, so only the first is read.
				mTracker.commit(extensions[0]);
			}
			return null;
		}
	}
}
