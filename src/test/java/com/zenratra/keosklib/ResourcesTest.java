package com.zenratra.keosklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.SubCategoryListAdapter;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexItemView;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchItemView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.thumbnail.ThumbnailItem;
import com.zenratra.keosklib.thumbnail.ThumbnailItemView;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomToolAnimatedLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void rowLayoutsBindInTheirItemViews() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);

		CategoryItem category = new CategoryItem();
		CategoryItem sport = new CategoryItem();
		sport.setName("Sport");
		sport.setMagazineCount(4);
		category.getSubCategories().add(sport);
		View row = new SubCategoryListAdapter(activity, category).getView(0, null, new ListView(activity));
		assertEquals("Sport (4)", text(row, R.id.name_of_category));
		assertEquals(View.GONE, row.findViewById(R.id.subcategory_image).getVisibility());

		SearchItemView search = (SearchItemView) inflater.inflate(R.layout.search_item_list_layout, null);
		search.setup();
		search.showSearchItem(new SearchItem("page_3.jpg", 3, 2, "a <b>goal</b>"));
		assertEquals("Page 3", text(search, R.id.search_page_number));
		assertEquals("a goal", text(search, R.id.search_preview_result));

		ThumbnailItemView thumbnail = (ThumbnailItemView) inflater.inflate(R.layout.thumbnail_item_layout, null);
		thumbnail.setup();
		thumbnail.showThumbnailItem(new ThumbnailItem("page_2", "page_3", "2", "3", 2, 3));
		assertNotNull(thumbnail.getRightImageView());
		assertEquals("3", text(thumbnail, R.id.thumbnail_text_right));

		IndexItem entry = new Persister().read(IndexItem.class, "<entry from='5' to='7' image='a.jpg'><section>Sport</section>"
				+ "<headline>Final</headline><icons gallery='1' video='0' audio='0' link='0' download='0'/></entry>");
		IndexItemView index = (IndexItemView) inflater.inflate(R.layout.index_item_layout, null);
		index.setup();
		index.showIndexItem(entry);
		assertEquals("5-7", text(index, R.id.page_numbers_text));
		assertEquals(View.VISIBLE, index.findViewById(R.id.gallery_icon).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.video_icon).getVisibility());

		ZoomToolAnimatedLayout zoomTool = (ZoomToolAnimatedLayout) inflater.inflate(R.layout.zoom_tool_animation_container_layout, null);
		zoomTool.startAnimation(100, 100, 0, 0, 0);
		assertNotNull(zoomTool.findViewById(R.id.zoomtool_animation_layout_bottom).getAnimation());
	}

	@Test
	public void loadingDialogRunsItsAnimationUntilStopped()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Util.startLoadingAnimation(activity);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		AnimationDrawable animation = (AnimationDrawable) dialog.findViewById(R.id.custom_loading_dialog).getBackground();
		assertTrue(animation.isRunning());

		Util.stopLoadingAnimation();
		assertFalse(animation.isRunning());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deeplinkOpensTheStartupScreen()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.deeplink_name) + "://?mag_ext_id=7&page=2"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);

		ResolveInfo target = context.getPackageManager().resolveActivity(link, 0);
		assertEquals("com.zenratra.keosklib.cover.CoverManagerStartup", target.activityInfo.name);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
