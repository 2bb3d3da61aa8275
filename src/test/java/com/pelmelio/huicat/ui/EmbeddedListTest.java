package com.pelmelio.huicat.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.ui.activity.HCBaseActivity;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.fragment.HCListViewFragment;
import com.pelmelio.huicat.ui.fragment.OptionsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: HCListViewFragment (with ItemAdapter) and OptionsFragment, which no identity maps to,
 * embedded by a host activity.
 */
public class EmbeddedListTest extends AppTestBase {

	private HCBaseActivity host(Fragment fragment) {
		HCBaseActivity host = Robolectric.buildActivity(HCBaseActivity.class).setup().get();
		FrameLayout frame = new FrameLayout(host);
		frame.setId(0x7f0fffff);
		host.setContentView(frame);
		host.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commit();
		step(100);
		return host;
	}

	/** The list shows its title and the rows of its data; a row with nextIdentity opens that screen. */
	@Test
	public void listShowsRowsAndOpensOne() throws Exception {
		HCListViewFragment list = new HCListViewFragment();
		list.identity = "list_settings";
		HCBaseActivity host = host(list);
		waitForText(host, "城市偏好");
		assertNotNull(findText(root(host), "设置"));
		assertNotNull(findText(root(host), "已开启"));
		assertEquals(3, findView(root(host), ListView.class).getCount());

		clickRow(findText(root(host), "消息通知"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HCFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("detail_constructionPage", next.getStringExtra("identity"));
		assertEquals("http://localhost:8080/messages.json", next.getStringExtra("dataUrl"));
	}

	/** The options page shows. */
	@Test
	public void optionsPageShows() throws Exception {
		HCBaseActivity host = host(new OptionsFragment());
		assertNotNull(findText(root(host), "设置"));
	}
}
