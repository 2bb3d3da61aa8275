package com.pelmelio.huicat.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.utils.DensityUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Table screens (table_projectManagement, table_interviews, tables_meHome).
 */
public class TablesTest extends AppTestBase {

	/** Rows from the data under a header, the load-more rows appended once, separators, float view, row navigation. */
	@Test
	public void tableShowsRowsLoadsMoreAndOpensARow() throws Exception {
		HCFragmentActivity activity = open("table_projectManagement", null);
		waitForText(activity, "实习生计划");
		assertNotNull(findText(root(activity), "全部项目 · 长按拖动排序，点「保存」提交顺序"));
		ListView list = (ListView) rowOf(findText(root(activity), "HuiCat 招聘系统")).getParent();
		// names reads only laid-out children; the load-more rows follow the first page once.
		assertEquals(Arrays.asList("HuiCat 招聘系统", "校园招聘 2025", "技术专家猎头", "销售团队扩招", "设计中心招聘", "海外业务招聘", "实习生计划"), names(list));
		// The divider is 1 dp, converted to pixels.
		assertEquals(DensityUtil.getPx(1), list.getDividerHeight());
		// the last page has no loadMoreUrl: the loading row is gone and no further page is asked for
		assertEquals(0, list.getFooterViewsCount());
		// Scrolling to the last row again must not ask for another page.
		list.smoothScrollToPosition(6);
		step(500);
		assertEquals(1, requestsWith("GET /projects_more.json").size());
		// only rows that lead somewhere show the arrow
		assertNull(findView(rowOf(findText(list, "销售团队扩招")), android.widget.ImageView.class));
		assertNotNull(findText(root(activity), "+"));

		((View) findText(root(activity), "+").getParent()).performClick();
		assertEquals("edit_newProject", shadowOf(app).getNextStartedActivity().getStringExtra("identity"));

		clickRow(findText(list, "HuiCat 招聘系统"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HCFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("detail_projectDetail", next.getStringExtra("identity"));
		assertEquals("http://localhost:8080/project_detail.json", next.getStringExtra("dataUrl"));
	}

	/** A dragged row moves in the list, and "保存" posts its identity with its new place. */
	@Test
	public void dragReordersAndSavePostsTheOrder() throws Exception {
		HCFragmentActivity activity = open("table_projectManagement", null);
		waitForText(activity, "实习生计划");
		View row = findText(root(activity), "技术专家猎头");
		ListView list = (ListView) rowOf(row).getParent();
		// Dragging down by one row height moves the row one place down.
		dragRow(activity, row, rowOf(row).getHeight());
		assertEquals(Arrays.asList("HuiCat 招聘系统", "校园招聘 2025", "销售团队扩招", "技术专家猎头", "设计中心招聘", "海外业务招聘", "实习生计划"), names(list));

		((View) findText(root(activity), "保存").getParent()).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		// The body holds the moved row's key with its new place, 3 counted from 0.
		assertEquals(1, requestsWith("POST /project_order.json p3=3&").size());
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "项目顺序已保存"));
	}

	/** A long press offers "删除": the row goes and its delete map is posted. */
	@Test
	public void longPressDeleteRemovesTheRowAndPostsIt() throws Exception {
		HCFragmentActivity activity = open("table_interviews", null);
		ListView list = (ListView) rowOf(waitForText(activity, "李四")).getParent();
		longPressRow(findText(list, "李四"));
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除？"));
		chooseMenu("删除");
		// Waiting for the post before reading the rows.
		waitUntil(() -> requestsWith("POST /interview_delete.json").size() > 0);
		assertEquals(Arrays.asList("张三", "王芳"), names(list));
		// The delete map is sent as form fields.
		assertTrue(requestsWith("POST /interview_delete.json").get(0).text.contains("interview=i2"));
	}

	/** A table of several cell kinds: list header and footer, rows of each kind, and the tag strip, whose tags open screens. */
	@Test
	public void headerFooterAndTagStrip() throws Exception {
		HCFragmentActivity activity = open("tables_meHome", null);
		View root = root(activity);
		waitForText(activity, "我的项目");
		assertNotNull(findText(root, "王小明"));
		assertNotNull(findText(root, "今天 3 场"));
		ListView list = findView(root, ListView.class);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		// The adapter count includes the header and the footer, so 2 are taken off to get 9 data
		// rows.
		assertEquals(9, list.getAdapter().getCount() - 2);

		View tag = findText(findView(root, android.widget.HorizontalScrollView.class), "面试安排");
		((View) tag.getParent()).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals("table_interviews", next.getStringExtra("identity"));
		assertEquals("http://localhost:8080/interviews.json", next.getStringExtra("dataUrl"));
	}

	/**
	 * A recycled row is bound afresh: the rating bar of the row it showed before is gone and
	 * leaves that row's rating alone; the arrow of a row that leads somewhere shows again.
	 */
	@Test
	public void recycledRowsAreBoundAfresh() throws Exception {
		HCFragmentActivity keyboard = open("tables_keyboard", null);
		View row = rowOf(waitForText(keyboard, "专业能力"));
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// The row's view is recycled for the next position.
		list.getAdapter().getView(position + 1, row, list);
		// The fresh view of the first row still rates 4, so the recycled bar left it alone.
		assertEquals(4f, ((HCRatingBar) list.getAdapter().getView(position, null, list).findViewWithTag("score")).getRating(), 0);

		HCFragmentActivity me = open("tables_meHome", null);
		list = (ListView) rowOf(waitForText(me, "今天 3 场")).getParent();
		// The ninth data row leads nowhere and hides its arrow.
		View version = list.getAdapter().getView(list.getHeaderViewsCount() + 8, null, list);
		assertEquals(View.GONE, version.findViewWithTag("rightImage").getVisibility());
		// Reusing that view for the first row must show the arrow again.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), version, list);
		assertEquals(View.VISIBLE, first.findViewWithTag("rightImage").getVisibility());
	}

	/** The row texts of a table, in order. */
	private static List<String> names(ListView list) {
		// Time is advanced first so the children reflect the last change.
		step(100);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewWithTag("name");
			// Children without a "name" tag are skipped.
			if (name != null) names.add(((TextView) name).getText().toString());
		}
		return names;
	}
}
