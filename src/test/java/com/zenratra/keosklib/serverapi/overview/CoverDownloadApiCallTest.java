package com.zenratra.keosklib.serverapi.overview;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class CoverDownloadApiCallTest
{
	/** The overview without a session: the category tabs, then the second cover of "News" (paging 1, 1), newest first. */
	@Test
	public void theOverviewGetsTheCategoriesAndAPageOfCovers() throws Exception
	{
		KioskServer.ensureRunning();
		Context context = RuntimeEnvironment.getApplication();
		List<String> answers = new ArrayList<String>();

		RootCategoryDownloadApiCall categories = new RootCategoryDownloadApiCall(context);
		categories.setListener(new Answers<RootCategoryDownloadApiCall.RootCategoryDownloadResponse>(answers)
		{
			void add(RootCategoryDownloadApiCall.RootCategoryDownloadResponse response)
			{
				for (CategoryItem category : response.getRootCategoriesList())
				{
					answers.add(category.getCategoryId() + " " + category.getName() + " " + category.getMagazineCount() + " " + category.getSubCategories().size());
				}
			}
		});
		categories.executeOnThreadPool();
		TestSupport.await(() -> !answers.isEmpty());
		assertEquals("[1 News 16 1, 2 Travel 2 0]", answers.toString());

		answers.clear();
		CoverDownloadApiCall covers = new CoverDownloadApiCall(context, 1, 1, 1);
		covers.setListener(new Answers<CoverDownloadApiCall.CoverDownloadResponse>(answers)
		{
			void add(CoverDownloadApiCall.CoverDownloadResponse response)
			{
				for (CoverItem cover : response.getCoverItemList().getCoverItems())
				{
					answers.add(cover.getMagId() + " " + cover.getOwnerId() + " " + cover.getTitle() + " " + cover.getNumPages() + " " + cover.getMediumCoverUrl());
				}
			}
		});
		covers.executeOnThreadPool();
		TestSupport.await(() -> !answers.isEmpty());
		assertEquals("[1001 7 Harbour Weekly January 2 https://api.magazine-host.example/files/7/1001/cover.png]", answers.toString());
	}

	private abstract static class Answers<Response> implements AbstractGenericAPICall.GenericApiCallListener<Response>
	{
		final List<String> answers;

		Answers(List<String> answers)
		{
			this.answers = answers;
		}

		abstract void add(Response response);

		public void onCallFinished(String url, Response response, int responseCode)
		{
			add(response);
		}

		public void onCallAborted(String url, boolean timeout, int responseCode, String message)
		{
			answers.add("aborted " + responseCode + " " + message);
		}

		public void onCallNeedsToBeSentAgain(String url)
		{
			answers.add("again");
		}
	}
}
