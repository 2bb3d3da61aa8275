/*
 * Drives the tab activity under Robolectric. It reads each tab indicator's title and icon, then
 * selects each tab in turn and checks which fragment fills the main view once that tab's data text
 * has appeared. It then checks that back must be pressed twice within 2 s to leave. The second
 * test checks the "回到首页" row both inside the tabs and in a standalone screen. Helpers such as
 * waitForText, clickRow, open and app come from AppTestBase.
 */
package com.pelmelio.huicat.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCTabFragmentActivity;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab screen.
 */
public class TabsTest extends AppTestBase {

	/** Five tabs with titles and icons, each showing its screen with its data; back twice leaves. */
	@Test
	public void tabsShowTheirScreensAndBackTwiceLeaves() throws Exception {
		HCTabFragmentActivity activity = Robolectric.buildActivity(HCTabFragmentActivity.class).setup().get();
		FragmentTabHost host = (FragmentTabHost) activity.findViewById(R.id.main_tab);

		// (Robolectric's ShadowTabHost.addTab puts the indicators into the host, not the TabWidget)
		List<String> titles = new ArrayList<String>();
		int[] icons = {R.drawable.tab_home, R.drawable.tab_project, R.drawable.tab_resume, R.drawable.tab_message, R.drawable.tab_me};
		// Any child of the host without a tab_name view is skipped, so the icon index is the count
		// of titles found so far minus one. For example, the third named indicator is checked
		// against icons[2] however many other children come before it.
		for (int i = 0; i < host.getChildCount(); i++) {
			View indicator = host.getChildAt(i);
			if (indicator.findViewById(R.id.tab_name) == null) continue;
			titles.add(((TextView) indicator.findViewById(R.id.tab_name)).getText().toString());
			// The shadow reports the resource the background drawable was inflated from, so each
			// icon is matched by resource id.
			assertEquals(icons[titles.size() - 1],
					shadowOf(indicator.findViewById(R.id.tab_icon).getBackground()).getCreatedFromResId());
		}
		assertEquals(Arrays.asList("首页", "项目", "简历", "消息", "我"), titles);

		String[] identities = {"detail_dashboard", "table_projectManagement", "search_home", "detail_constructionPage", "tables_meHome"};
		String[] dataTexts = {"你好，HR 王小明", "HuiCat 招聘系统", "推荐：张三", "系统通知", "面试安排"};
		for (int i = 0; i < 5; i++) {
			host.setCurrentTab(i);
			// The fragment lookup follows the wait, so the identity read is that of the screen
			// showing tab i's data.
			waitForText(activity, dataTexts[i]);
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_view);
			assertEquals(identities[i], ((HCBaseFragment) shown).identity);
		}

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		// a second back more than 2 s later only warns again (the clock is the real one); one within 2 s leaves
		Thread.sleep(2100);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The earlier press was 2.1 s ago, so this press only shows a second toast and the
		// activity stays open.
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// Comes straight after the previous press, inside the 2 s window, so the activity
		// finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	/** "回到首页" (backToDashboard) goes back to the first tab inside the tabs, and opens the tabs elsewhere. */
	@Test
	public void backToDashboard() throws Exception {
		HCTabFragmentActivity tabs = Robolectric.buildActivity(HCTabFragmentActivity.class).setup().get();
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(R.id.main_tab);
		// Index 4 is the last tab, whose screen identity is tables_meHome.
		host.setCurrentTab(4);
		clickRow(waitForText(tabs, "回到首页"));
		waitForText(tabs, "你好，HR 王小明");
		assertEquals(0, host.getCurrentTab());
		assertEquals("detail_dashboard", ((HCBaseFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.main_view)).identity);

		// The same screen opened as its own activity: the row cannot switch tabs here, so it
		// starts the tab activity and finishes this one.
		HCFragmentActivity me = open("tables_meHome", null);
		clickRow(waitForText(me, "回到首页"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HCTabFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(me.isFinishing());
	}
}
