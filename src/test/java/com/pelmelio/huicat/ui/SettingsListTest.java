/*
 * Robolectric test that walks from the 我 screen into the settings list and then into its rows.
 * Each row click is checked through the intent the application is asked to start. That intent is
 * then opened to reach the next screen.
 */
package com.pelmelio.huicat.ui;

import android.content.Intent;
import android.widget.ListView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 我 screen's 设置 row opens the list screen (HCListViewFragment with ItemAdapter);
 * its rows open screens, one of them the options page (OptionsFragment).
 */
public class SettingsListTest extends AppTestBase {

	@Test
	public void settingsRowOpensTheListWhoseRowsOpenScreens() throws Exception {
		HCFragmentActivity me = open("tables_meHome", null);
		// waitForText returns the row text once it has loaded, and clickRow taps the row that
		// holds it.
		clickRow(waitForText(me, "设置"));
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals("list_settings", settings.getStringExtra("identity"));

		HCFragmentActivity list = open(settings).get();
		waitForText(list, "城市偏好");
		assertNotNull(findText(root(list), "设置"));
		assertNotNull(findText(root(list), "已开启"));
		assertEquals(4, findView(root(list), ListView.class).getCount());

		clickRow(findText(root(list), "消息通知"));
		Intent next = shadowOf(app).getNextStartedActivity();
		// A row opens another HCFragmentActivity, which gets its screen from the identity extra
		// and its data from dataUrl.
		assertEquals(HCFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("detail_constructionPage", next.getStringExtra("identity"));
		assertEquals("http://localhost:8080/messages.json", next.getStringExtra("dataUrl"));

		clickRow(findText(root(list), "更多选项"));
		// The intent from the options row is opened right away, and only the 设置 text is checked
		// there.
		HCFragmentActivity options = open(shadowOf(app).getNextStartedActivity()).get();
		assertNotNull(findText(root(options), "设置"));
	}
}
