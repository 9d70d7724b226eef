package com.zenratra.keosklib.settings.fragments.contents;

import static com.zenratra.keosklib.settings.activity.SettingsScreen.content;
import static com.zenratra.keosklib.settings.activity.SettingsScreen.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class ContentStorageTest
{
	private static final long MB = 1024 * 1024;

	@Test
	public void showsTheSpaceUsedAndTheLimitSetsTheLimitAndClearsAllButTheDownloadedMagazines() throws Exception
	{
		KioskServer.ensureRunning();
		Context context = RuntimeEnvironment.getApplication();
		// 100 MB free on the card; the app uses 150 MB, of which 10 MB are the downloaded magazine 1001
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 25600, 25600);
		File root = context.getExternalFilesDir(null);
		File downloaded = sized(new File(root, "magazine_1001/page1.pdf"), 10 * MB);
		File notDownloaded = sized(new File(root, "magazine_2001/page1.pdf"), 140 * MB);
		DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context).insert(0, "1001", System.currentTimeMillis());

		SettingsActivity activity = open(SETTINGS_SECTION.STORAGE);
		View view = content(activity).getView();
		TextView used = (TextView) view.findViewById(R.id.textView_usedSpace);
		TextView usable = (TextView) view.findViewById(R.id.textView_usableSpace);
		assertEquals("Used space: 150 MB", used.getText().toString());
		assertEquals("Storage limit: 500 MB (free: 250 MB)", usable.getText().toString());

		// The highest step asks for more than there is: the limit stays at what is free, used space included
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_usableSpace);
		seekBar.setProgress(seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("Storage limit: 250 MB (free: 250 MB)", usable.getText().toString());
		assertEquals(250, Util.getTotalSpaceLimit(activity) / MB);

		view.findViewById(R.id.button_clearCache).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the cache? Downloaded magazines are kept.", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> used.getText().toString().equals("Used space: 10 MB"));
		assertTrue(downloaded.exists());
		assertFalse(notDownloaded.exists());

		// Cleared again with a magazine of 500 pages, and the reader goes back before the clearing ends: it still ends, without a crash
		File again = new File(root, "magazine_2001");
		for (int page = 1; page <= 500; page++)
		{
			sized(new File(again, "page" + page + ".pdf"), 0);
		}
		view.findViewById(R.id.button_clearCache).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		activity.onBackPressed();
		TestSupport.await(() -> !again.exists());
		TestSupport.letTimePass();
		assertTrue(downloaded.exists());
	}

	private static File sized(File file, long length) throws Exception
	{
		file.getParentFile().mkdirs();
		RandomAccessFile content = new RandomAccessFile(file, "rw");
		content.setLength(length);
		content.close();
		return file;
	}
}
