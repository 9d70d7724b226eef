package com.zenratra.keosklib.settings.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * For the settings tests: starts the settings as the cover manager's info action does, and reads
 * what the shown section displays.
 */
public final class SettingsScreen
{
	private SettingsScreen()
	{
	}

	/** The cover manager's intent: explicit, with the section to open when one is given. */
	public static SettingsActivity open(final SETTINGS_SECTION section)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		if (section != null)
		{
			intent.putExtra(SettingsActivity.LOAD_SECTION_EXTRA, section);
		}
		final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The fragment that fills the content pane (one pane: the whole screen). */
	public static Fragment content(final SettingsActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		final int pane = activity.findViewById(R.id.content_fragment_container) != null ? R.id.content_fragment_container : R.id.settings_fragment_container;
		return activity.getSupportFragmentManager().findFragmentById(pane);
	}

	/** Picks a section in the list of sections, as the user does. */
	public static void select(final SettingsActivity activity, final SETTINGS_SECTION section)
	{
		final ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(
				activity.findViewById(R.id.sections_fragment) != null ? R.id.sections_fragment : R.id.settings_fragment_container)).getListView();
		final String title = activity.getString(section.getStringResourceID());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (title.equals(list.getAdapter().getItem(i)))
			{
				list.performItemClick(list, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(title + " is not in the list of sections");
	}

	/** The texts that a view and its children show. */
	public static List<String> texts(final View view)
	{
		final List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
		{
			texts.add(((TextView) view).getText().toString());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Clicks the first view under the given one that shows the text. */
	public static void click(final View view, final String text)
	{
		final View target = find(view, text);
		if (target == null)
		{
			throw new AssertionError("No view shows \"" + text + "\" in " + texts(view));
		}
		target.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(final View view, final String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
		{
			return view.hasOnClickListeners() || !(view.getParent() instanceof View) ? view : (View) view.getParent();
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
