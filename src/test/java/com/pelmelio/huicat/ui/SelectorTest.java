package com.pelmelio.huicat.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCPinnedHeaderListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Selection screens (sectionSelector_city, tableSelector_position, coredata HCMItem).
 */
public class SelectorTest extends AppTestBase {

	/**
	 * Store of picked HCMItems, fetched afresh for each test.
	 */
	private HCMItemFactory items;

	@Before
	public void setUpItems() {
		items = new DaoManager(app).getDao(HCMItemFactory.class);
	}

	/** Taps the check button of the row of that identity. */
	private static void pick(View root, String identity) {
		// Pending main-thread work runs before the tap so the row exists, and again after it so
		// the header and the store show the tap.
		shadowOf(Looper.getMainLooper()).idle();
		root.findViewWithTag(identity).findViewWithTag("cellSelector").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Identities of the stored picks of one type, in the store's order.
	 */
	private List<String> stored(String type) {
		List<String> identities = new ArrayList<String>();
		for (HCMItem item : items.getSelectedArrayFromType(type))
			identities.add(item.getIdentity());
		return identities;
	}

	/**
	 * Sections with a pinned header; picked rows become header chips and stored items up to the
	 * maximum, one more only shows the toast; removing a chip unchecks its row and the stored item.
	 */
	@Test
	public void pickUpToMaxIntoHeaderThenRemoveChip() throws Exception {
		HCFragmentActivity screen = open("sectionSelector_city", null);
		waitForRequest("GET /cities.json");
		View root = screen.getWindow().getDecorView();
		// mHeaderView is private and is read by reflection, so renaming that field breaks this
		// test.
		Field pinned = HCPinnedHeaderListView.class.getDeclaredField("mHeaderView");
		pinned.setAccessible(true);
		// "北京" sits in the first section, whose pinned header reads 热门城市.
		assertEquals("热门城市", ((TextView) pinned.get(rowOf(findText(root, "北京")).getParent())).getText().toString());

		pick(root, "beijing");
		pick(root, "shanghai");
		pick(root, "zhejiang");
		// The fourth pick is over the maximum of 3: only the toast shows, and the header and the
		// store keep three.
		pick(root, "guangdong");
		assertEquals("最多只能选择3项", ShadowToast.getTextOfLatestToast());
		View header = screen.findViewById(R.id.selectorheaderview);
		// The header shows its title, then picked/maximum, then one chip per pick in pick order.
		assertEquals(asList("已选城市", "3/3", "北京", "上海", "浙江（全省）"), texts(header));
		assertEquals(asList("beijing", "shanghai", "zhejiang"), stored("city"));

		ArrayList<View> chipText = new ArrayList<View>();
		header.findViewsWithText(chipText, "上海", View.FIND_VIEWS_WITH_TEXT);
		((ViewGroup) chipText.get(0).getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("已选城市", "2/3", "北京", "浙江（全省）"), texts(header));
		assertEquals(asList("beijing", "zhejiang"), stored("city"));
		assertFalse(((HCButton) root.findViewWithTag("shanghai").findViewWithTag("cellSelector")).isChecked());
	}

	/**
	 * A row with a next level opens it with its levelMark; there a child replaces its picked
	 * parent ("3" vs "3-1"), and with the header full its siblings stay unpickable; back on the
	 * first level the parent replaces the child.
	 */
	@Test
	public void levelChainKeepsOneItemPerChain() throws Exception {
		ActivityController<HCFragmentActivity> citiesController = open(screen("sectionSelector_city", null));
		HCFragmentActivity cities = citiesController.get();
		waitForRequest("GET /cities.json");
		View root = cities.getWindow().getDecorView();
		pick(root, "beijing");
		pick(root, "zhejiang");
		pick(root, "guangdong");
		// Tapping the row, not its check button, opens the next level.
		clickRow(findText(root, "广东（全省）"));
		Intent next = shadowOf(cities).getNextStartedActivity();
		// The next screen gets the row's levelMark, "3".
		assertEquals("3", next.getStringExtra("levelMark"));
		assertEquals("http://localhost:8080/cities_guangdong.json", next.getStringExtra("dataUrl"));

		citiesController.pause().stop();
		ActivityController<HCFragmentActivity> provinceController = open(next);
		HCFragmentActivity province = provinceController.get();
		waitForRequest("GET /cities_guangdong.json");
		View provinceRoot = province.getWindow().getDecorView();
		View provinceHeader = province.findViewById(R.id.selectorheaderview);
		// The next level's header shows every pick so far, the parent included.
		assertEquals(asList("已选城市", "3/3", "北京", "浙江（全省）", "广东（全省）"), texts(provinceHeader));
		// The child takes its parent's place, so the count stays at 3/3.
		pick(provinceRoot, "guangzhou");
		assertEquals(asList("已选城市", "3/3", "北京", "浙江（全省）", "广州"), texts(provinceHeader));
		assertEquals(asList("beijing", "zhejiang", "guangzhou"), stored("city"));
		// With the header full, a sibling is refused; it has no picked parent to replace.
		pick(provinceRoot, "shenzhen");
		assertEquals("最多只能选择3项", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("已选城市", "3/3", "北京", "浙江（全省）", "广州"), texts(provinceHeader));
		assertEquals(asList("beijing", "zhejiang", "guangzhou"), stored("city"));

		// The province screen is destroyed before the city screen resumes and rebinds.
		provinceController.pause().stop().destroy();
		citiesController.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		View header = cities.findViewById(R.id.selectorheaderview);
		assertEquals(asList("已选城市", "3/3", "北京", "浙江（全省）", "广州"), texts(header));
		// The parent row shows how many picks lie under it.
		assertTrue(texts(rowOf(findText(root, "广东（全省）"))).contains("已选1项"));
		// Picking the parent replaces its picked child.
		pick(root, "guangdong");
		assertEquals(asList("已选城市", "3/3", "北京", "浙江（全省）", "广东（全省）"), texts(header));
		assertEquals(asList("beijing", "zhejiang", "guangdong"), stored("city"));
	}

	/**
	 * Data that comes again (a forceUrl from a next screen) replaces the sections; a row picked
	 * whole and then cleared (as on its next level) is unchecked when bound again.
	 */
	@Test
	public void dataAndSelectionsAgainRebindTheRows() throws Exception {
		ActivityController<HCFragmentActivity> controller = open(screen("sectionSelector_city", null));
		waitForRequest("GET /cities.json");
		View root = root(controller.get());
		pick(root, "guangdong");
		// The pick is cleared in the store only, so the row must read the store when it is bound
		// again.
		items.clearSelectedStatusByIdentity("guangdong");
		View row = rowOf(findText(root, "广东（全省）"));
		ListView list = (ListView) row.getParent();
		// getView binds the row afresh, and it must come back unchecked.
		assertFalse(((HCButton) list.getAdapter().getView(list.getPositionForView(row), null, list).findViewWithTag("cellSelector")).isChecked());

		((HCBaseFragment) controller.get().getSupportFragmentManager().getFragments().get(0))
				.handleActivityMessage(Collections.<String, Object>singletonMap("forceUrl", "http://localhost:8080/cities.json"));
		controller.pause().stop().restart().resume();
		settle();
		// Six rows show that the data that came again replaced the sections instead of being
		// appended.
		assertEquals(6, list.getAdapter().getCount());
	}

	/** A row whose data has no identity is picked like the others. */
	@Test
	public void rowWithoutIdentityIsPicked() throws Exception {
		// The only row has no identity.
		answers.put("/cities.json", "{version:'1',section:[{name:'热门城市',resultlist:[{name:'不限',type:'city',levelMark:'0'}]}]}");
		HCFragmentActivity screen = open("sectionSelector_city", null);
		waitForRequest("GET /cities.json");
		rowOf(findText(root(screen), "不限")).findViewWithTag("cellSelector").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// It still becomes a chip, shown by its name.
		assertEquals(asList("已选城市", "1/3", "不限"), texts(screen.findViewById(R.id.selectorheaderview)));
	}

	/**
	 * Selection screens whose coredata is not HCMItem show their rows with an empty header, also
	 * after a pause, and post an empty selection.
	 */
	@Test
	public void selectorsWithoutItemStore() throws Exception {
		// The pause and resume must not drop the rows.
		HCFragmentActivity cities = withoutItemStore("sectionSelector_city").pause().resume().get();
		waitForText(cities, "北京");
		// Even with nothing stored, the count shows the maximum.
		assertEquals("0/3", text(cities, "selectNumber"));
		HCFragmentActivity positions = withoutItemStore("tableSelector_position").pause().resume().get();
		waitForText(positions, "前端工程师");
		((View) find(positions, "confirmPositions").getParent()).performClick();
		waitForRequest("POST /position_selected.json");
		// An empty selection is still posted, as the empty string.
		assertEquals("", requestsWith("POST /position_selected.json").get(0).fields.get("selected"));
	}

	/** Opens a copy of the screen name with another coredata. */
	private ActivityController<HCFragmentActivity> withoutItemStore(String name) throws Exception {
		// A relative path, so the tests must run from the module directory.
		String screen = new String(Files.readAllBytes(new File("src/main/assets", name + ".json").toPath()), "UTF-8");
		// Every quoted "HCMItem" becomes "none"; the copy is saved as name + "Plain".
		Files.write(new File(app.getFilesDir(), name + "Plain.json").toPath(), screen.replace("\"HCMItem\"", "\"none\"").getBytes("UTF-8"));
		return open(screen(name + "Plain", null));
	}

	/**
	 * Two stored picks on one chain (picked while their levels were apart): unpicking one clears
	 * the other too, in the header and in the store alike.
	 */
	@Test
	public void unpickClearsRelatedPickInStoreToo() throws Exception {
		answers.put("/positions.json", "{\"positions\": [{\"identity\": \"frontend\", \"name\": \"前端工程师\", \"type\": \"position\", \"levelMark\": \"1\"},"
				+ " {\"identity\": \"web\", \"name\": \"Web 前端\", \"type\": \"position\", \"levelMark\": \"1-1\"}]}");
		// Two stored picks on one chain, levelMarks "1" and "1-1".
		items.save(new HCMItem(JSON.parseObject("{identity:'frontend',type:'position',levelMark:'1'}"), true));
		items.save(new HCMItem(JSON.parseObject("{identity:'web',type:'position',levelMark:'1-1'}"), true));
		HCFragmentActivity screen = open("tableSelector_position", null);
		waitForRequest("GET /positions.json");
		View header = screen.findViewById(R.id.selectorheaderview);
		assertEquals(asList("已选职位", "2/3", "前端工程师", "Web 前端"), texts(header));
		// Unpicking "web" also clears "frontend", which is on its chain.
		pick(root(screen), "web");
		assertEquals(asList("已选职位", "0/3"), texts(header));
		assertEquals(asList(), stored("position"));
	}

	/** Only the "-" chain relates level marks: "1-2-5" replaces "1-2" but not "1-20". */
	@Test
	public void levelMarksRelateAlongTheDashChainOnly() {
		items.save(new HCMItem(JSON.parseObject("{identity:'a',type:'t',levelMark:'1-2'}"), true));
		items.save(new HCMItem(JSON.parseObject("{identity:'b',type:'t',levelMark:'1-20'}"), true));
		HCMItem child = new HCMItem(JSON.parseObject("{identity:'c',type:'t',levelMark:'1-2-5'}"), true);
		items.save(child);
		// "1-2" is dropped as the parent of "1-2-5"; "1-20" stays because it does not begin with
		// "1-2-".
		items.doReverse(child);
		assertEquals(asList("b", "c"), stored("t"));
		// The prefix "1-2-" matches only "1-2-5", not "1-20".
		assertEquals(1, items.getSelectedListWithTypeAndLevelMark("1-2-", "t").size());
	}

	/**
	 * The confirm button posts the form with the picked identities of its type (or, on a screen
	 * opened with a levelMark, those under that level) and follows the answer back.
	 */
	@Test
	public void postSelectedIdentities() throws Exception {
		HCFragmentActivity screen = open("tableSelector_position", null);
		waitForRequest("GET /positions.json");
		View root = screen.getWindow().getDecorView();
		pick(root, "frontend");
		pick(root, "designer");
		((View) root.findViewWithTag("confirmPositions").getParent()).performClick();
		String post = waitForRequest("POST /position_selected.json");
		// Identities are joined by commas in pick order.
		assertTrue(post, post.contains("selected=frontend,designer"));
		assertTrue(screen.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());

		requests.clear();
		// The picks persist in the store; a screen opened with levelMark "4" posts only those
		// under that level, so "designer" without "frontend".
		View levelRoot = root(open(screen("tableSelector_position", null).putExtra("levelMark", "4")).get());
		waitForRequest("GET /positions.json");
		((View) levelRoot.findViewWithTag("confirmPositions").getParent()).performClick();
		post = waitForRequest("POST /position_selected.json");
		assertTrue(post, post.contains("selected=designer"));
	}
}
