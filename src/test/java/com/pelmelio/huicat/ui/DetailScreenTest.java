package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCImageView;
import com.pelmelio.huicat.ui.view.HCPopupWindow;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.ui.view.HCSwitchButton;
import com.pelmelio.huicat.ui.view.HCWebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Detail screens (detail_dashboard, detail_constructionPage, detail_projectDetail).
 */
public class DetailScreenTest extends AppTestBase {

	/** The dashboard: data bound, header tabs swap child screens, right button badge and popover. */
	@Test
	public void dashboardTabsAndPopoverMenu() {
		// waitForData returns once the named view shows its data.
		Activity activity = waitForData(open("detail_dashboard", null), "welcome");
		assertEquals("首页", ((TextView) activity.findViewById(R.id.main_tittle)).getText().toString());
		assertEquals("你好，HR 王小明", text(activity, "welcome"));
		assertEquals("3", text(activity, "todayInterviewCount"));
		assertTrue(find(activity, "huicatLogo") instanceof HCImageView);

		// the data checks the first tab, whose child screen fills the display view
		Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("detail_dashboard");
		HCButton todo = find(activity, "tabTodo"), interview = find(activity, "tabInterview");
		// A checked tab is also selected, and an unchecked one neither.
		assertTrue(todo.isChecked() && todo.isSelected());
		waitForData(activity, "todo1");
		assertEquals("10:00  面试张三（前端工程师）", text(activity, "todo1"));

		interview.performClick();
		waitUntil(() -> screen.getChildFragmentManager().findFragmentByTag("table_interviews") != null);
		assertTrue(interview.isChecked());
		assertFalse(todo.isChecked() || todo.isSelected());
		// Switching tabs removes the previous child screen, not only hides it.
		assertNull(screen.getChildFragmentManager().findFragmentByTag("detail_todo"));

		// the right button shows the data's badge; a click hides it and opens the popover menu
		View badge = find(activity, "badgeView");
		assertEquals("3", ((TextView) badge).getText().toString());
		View rightButton = (View) find(activity, "messages").getParent();
		rightButton.performClick();
		// The badge hides as soon as the button is clicked.
		assertEquals(View.GONE, badge.getVisibility());
		HCPopupWindow popup = findView(root(activity), HCPopupWindow.class);
		assertNotNull(popup);
		assertTrue(popup.isShown());
		ListView cells = findView(popup, ListView.class);
		// The menu's cells come later, so the wait is for all four.
		waitUntil(() -> cells.getChildCount() == 4);
		assertEquals("新消息", ((TextView) cells.getChildAt(0).findViewWithTag("text")).getText().toString());

		// a cell with nextIdentity opens that screen and closes the menu
		cells.performItemClick(cells.getChildAt(1), 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("chat_candidate", next.getStringExtra("identity"));
		assertEquals("http://localhost:8080/chat_messages.json", next.getStringExtra("dataUrl"));
		assertFalse(popup.isShown());
		// The popover opens again after a cell has closed it.
		rightButton.performClick();
		assertTrue(popup.isShown());
	}

	/** An image aligned center_vertical by its data takes no layout rule, and the data is bound. */
	@Test
	public void otherAlignOfAnImageAddsNoRule() {
		answers.put("/page", "{\"huicatLogo\":{\"align\":\"center_vertical\"},\"welcome\":\"你好\"}");
		Activity activity = waitForData(open("detail_dashboard", BASE + "/page"), "welcome");
		// getRules has one slot per rule verb. All zero means center_vertical set no rule at all.
		int[] rules = ((RelativeLayout.LayoutParams) find(activity, "huicatLogo").getLayoutParams()).getRules();
		for (int rule : rules)
			assertEquals(0, rule);
	}

	/** Every view kind of the messages screen, and a showHide button toggling its panel. */
	@Test
	public void viewKindsAndShowHide() {
		Locale locale = Locale.getDefault();
		// A German default writes 4.5 as "4,5". The rating must still bind as 4.5, so the locale
		// is set only while the page loads.
		Locale.setDefault(Locale.GERMANY); // a decimal comma
		Activity activity = waitForData(open("detail_constructionPage", null), "noticeTitle");
		Locale.setDefault(locale);
		assertEquals("你有 2 条未读会话", text(activity, "unreadSummary"));
		// The gif view's id is the hash of the name "loadingGif".
		assertTrue(find(activity, "noticeGif").findViewById("loadingGif".hashCode()) instanceof GifImageView);
		assertEquals(4.5f, ((HCRatingBar) find(activity, "satisfaction")).getRating(), 0.01f);
		HCSwitchButton quiet = find(activity, "doNotDisturb");
		List<Boolean> heard = new ArrayList<Boolean>();
		quiet.setOnCheckedChangeListener((view, checked) -> heard.add(checked));
		quiet.performClick();
		// One click is heard exactly once, as checked.
		assertEquals("[true]", heard.toString());
		HCWebView web = find(activity, "noticeWeb");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("data:text/html,"));
		// the image's badge sits on its button
		HCButton chat = find(activity, "chatButton");
		assertNotNull(findText(chat, "2"));

		HCButton toggle = find(activity, "settingsToggle");
		View panel = find(activity, "settingsPanel");
		assertEquals(View.GONE, panel.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNotNull(findText(toggle, "收起通知设置"));
		toggle.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertNotNull(findText(toggle, "通知设置"));

		// downShow opens the hidden detail panel and moves the card below under it; upHide undoes both
		View details = find(activity, "detailPanel"), rating = find(activity, "ratingCard");
		// Top of the card before expanding, compared again after collapsing.
		int top = rating.getTop();
		assertEquals(View.GONE, details.getVisibility());
		find(activity, "expandButton").performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals("周二 10:00  张三 · 前端工程师", text(activity, "detail1"));
		// Gives the move of the card below time to finish before its top is compared.
		step(400);
		assertEquals(details.getBottom(), rating.getTop());
		find(activity, "collapseButton").performClick();
		step(400);
		assertEquals(View.GONE, details.getVisibility());
		assertEquals(top, rating.getTop());
	}

	/** The project screen binds its data; the call button dials the owner. */
	@Test
	public void projectDetailCallsOwner() {
		Activity activity = waitForData(open("detail_projectDetail", null), "projectName");
		assertEquals("负责人：王五", text(activity, "owner"));
		find(activity, "callOwner").performClick();
		// The call intent is started through the application, not the activity.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800138000", call.getDataString());
	}
}
