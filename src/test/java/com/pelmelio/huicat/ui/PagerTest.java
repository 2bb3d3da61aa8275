package com.pelmelio.huicat.ui;

import android.support.v4.view.ViewPager;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The pager screen page_resume.
 */
public class PagerTest extends AppTestBase {

	/** Each pageViews entry is a child screen with its own data, starting at currentPageIndex. */
	@Test
	public void pagesAreChildScreens() throws Exception {
		// The screen data is taken from the page_resume asset, since no dataUrl is passed.
		HCFragmentActivity activity = open("page_resume", null);
		waitForText(activity, "基本信息");
		waitForText(activity, "工作经历");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pageview_pager);
		// Two pageViews mean two pages, and page 0 is shown first here.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// Each child page fetches its own dataUrl exactly once; a second request would mean a page
		// loaded twice.
		assertEquals(1, requestsWith("GET /resume_basic.json").size());
		assertEquals(1, requestsWith("GET /resume_experience.json").size());
		// the child screens have no top bar of their own: one title for the screen
		assertEquals(1, countTopBars(activity.findViewById(R.id.fragment_container)));
	}

	/** currentPageIndex picks the page shown first. */
	@Test
	public void currentPageIndexPicksThePage() throws Exception {
		// currentPageIndex comes as the string "1", and the pager must still land on page 1.
		answers.put("/resume_second.json", "{\"pageViews\": ["
				+ "{\"identity\": \"detail_resumePage\", \"dataUrl\": \"http://localhost:8080/resume_basic.json\"},"
				+ "{\"identity\": \"detail_resumePage\", \"dataUrl\": \"http://localhost:8080/resume_experience.json\"}],"
				+ " \"currentPageIndex\": \"1\"}");
		HCFragmentActivity activity = open("page_resume", "http://localhost:8080/resume_second.json");
		waitForText(activity, "工作经历");
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pageview_pager)).getCurrentItem());
	}

	/**
	 * Counts top_layout views in the whole subtree, the root included.
	 */
	private static int countTopBars(android.view.View view) {
		int n = view.getId() == R.id.top_layout ? 1 : 0;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				n += countTopBars(((android.view.ViewGroup) view).getChildAt(i));
		return n;
	}
}
