/*
 * Robolectric tests that drive the search_home screen through the AppTestBase helpers. Each test
 * opens a screen and waits for its request, which is served canned JSON from the answers map. It
 * then clicks views found by tag and checks the texts shown, the intents started for result and
 * the requests recorded. Picks are kept in the HCMItemFactory store, so a city picked on one
 * screen shows on the search screen after the result is delivered and the screen restarts. The
 * requests list is cleared before a step, so the next wait can only match a new request.
 */
package com.pelmelio.huicat.ui;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.URLDecoder;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search (search_home): selector buttons, the suggestion overlay, search with conditions,
 * clear.
 */
public class SearchTest extends AppTestBase {

	/**
	 * A city picked on the selector screen the city button opens shows on that button, and the
	 * search button opens the result screen (for result) whose GET carries the city and the text.
	 */
	@Test
	public void searchCarriesThePickedCityAndTheText() throws Exception {
		// The controller is kept so the search screen can be paused and stopped while the city
		// screen is open, then restarted once the city screen finishes.
		ActivityController<HCFragmentActivity> searchController = open(screen("search_home", null));
		HCFragmentActivity search = searchController.get();
		waitForRequest("GET /search_home_data.json");
		View root = search.getWindow().getDecorView();
		assertEquals("全部", text(search, "cityValue"));

		root.findViewWithTag("citySelector").performClick();
		IntentForResult toCities = shadowOf(search).getNextStartedActivityForResult();
		assertEquals("sectionSelector_city", toCities.intent.getStringExtra("identity"));
		// Stopping the search screen first follows the real lifecycle of a covered activity, and
		// the restart further down sends its data request again.
		searchController.pause().stop();
		HCFragmentActivity cities = open(toCities.intent).get();
		waitForRequest("GET /cities.json");
		View citiesRoot = cities.getWindow().getDecorView();
		// The check button tagged cellSelector sits inside the row tagged beijing. The view tagged
		// cityDone is a child, so the click goes to its parent.
		citiesRoot.findViewWithTag("beijing").findViewWithTag("cellSelector").performClick();
		((View) citiesRoot.findViewWithTag("cityDone").getParent()).performClick();
		assertTrue(cities.isFinishing());

		// Cleared so the wait below can only match the request sent after the restart, not the one
		// from the first open.
		requests.clear();
		// Delivers the city screen's result code and intent to the search screen, as the framework
		// would when that screen finishes.
		shadowOf(search).receiveResult(toCities.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		searchController.restart().resume();
		waitForRequest("GET /search_home_data.json");
		assertEquals("北京", text(search, "cityValue"));

		((EditText) search.findViewById(R.id.search_input)).setText("张三");
		root.findViewWithTag("search").performClick();
		IntentForResult toResult = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(2, toResult.requestCode);
		assertEquals("table_searchResult", toResult.intent.getStringExtra("identity"));
		requests.clear();
		HCFragmentActivity result = open(toResult.intent).get();
		String get = waitForRequest("GET /search_result.json");
		// The request string is passed as the assertion message, so a failure shows the query that
		// was actually sent.
		assertTrue(get, get.contains("city=beijing") && get.contains("keyword=张三"));
		assertTrue(texts(result.getWindow().getDecorView()).contains("王芳"));
	}

	/**
	 * Focus shows the history under the scope buttons, typing fetches suggestions, another scope
	 * fetches again and keys the text by its tag, a picked suggestion fills the bar, the keyboard's
	 * search key loads the quick results.
	 */
	@Test
	public void overlayShowsHistoryThenSuggestionsPerScope() throws Exception {
		HCFragmentActivity search = open("search_home", null);
		waitForRequest("GET /search_home_data.json");
		EditText input = (EditText) search.findViewById(R.id.search_input);
		// Focusing the empty bar fetches the history and shows the overlay.
		input.requestFocus();
		waitForRequest("GET /search_history.json");
		View scopes = search.findViewById(R.id.scope_btn_layout);
		// The overlay is the parent of the scope buttons, so only texts inside the overlay are
		// checked.
		View overlay = (View) scopes.getParent();
		assertTrue(texts(overlay).containsAll(asList("全部", "姓名", "学校", "前端工程师", "北京 产品经理")));

		input.setText("张");
		waitForRequest("GET /search_suggestion.json");
		assertTrue(texts(overlay).contains("张三丰 · 架构师"));
		requests.clear();
		// Clearing the requests first means the wait below needs a second suggestion request, one
		// sent for the name scope.
		scopes.findViewWithTag("name").performClick();
		waitForRequest("GET /search_suggestion.json");
		clickRow(findText(overlay, "张三丰 · 架构师"));
		assertEquals("张三丰 · 架构师", input.getText().toString());
		assertFalse(overlay.isShown());

		search.getWindow().getDecorView().findViewWithTag("search").performClick();
		// The dataUrl is URL-encoded. Decoding it shows that the text is keyed by the scope's tag,
		// as name=..., not as keyword.
		String dataUrl = URLDecoder.decode(shadowOf(search).getNextStartedActivityForResult().intent.getStringExtra("dataUrl"), "UTF-8");
		assertEquals("http://localhost:8080/search_result.json?name=张三丰 · 架构师", dataUrl);

		// The keyboard's search key loads the quick results in place and does not start the result
		// screen.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRequest("GET /search_quick.json");
		assertTrue(texts(search.getWindow().getDecorView()).contains("测试工程师 · 杭州 · 2 年"));
	}

	/** A button's post without params is sent, with the conditions, and its answer enables the button again. */
	@Test
	public void postWithoutParamsIsSentAndEnablesTheButton() throws Exception {
		// The page answer gives the clearConditions button an action with only a postUrl and no
		// params, and x.json answers with an empty object.
		answers.put("/page", "{\"clearConditions\":{\"action\":{\"postUrl\":\"" + BASE + "/x.json\"}}}");
		answers.put("/x.json", "{}");
		HCFragmentActivity search = open("search_home", BASE + "/page");
		waitForRequest("GET /page");
		((EditText) search.findViewById(R.id.search_input)).setText("张三");
		View button = find(search, "clearConditions");
		button.performClick();
		// The button stays disabled until the post is answered, and waitUntil polls until it is
		// enabled again.
		assertFalse(button.isEnabled());
		waitUntil(button::isEnabled);
		assertTrue(waitForRequest("POST /x.json").contains("keyword=张三"));
	}

	/** Clear empties the bar, unselects the stored selections and the buttons show "all" again. */
	@Test
	public void clearDropsTextAndStoredSelections() throws Exception {
		// Items saved as selected before the screen opens should show on the city and position
		// buttons.
		HCMItemFactory items = new DaoManager(app).getDao(HCMItemFactory.class);
		items.save(new HCMItem(JSON.parseObject("{identity:'beijing',name:'北京',type:'city',levelMark:'1'}"), true));
		items.save(new HCMItem(JSON.parseObject("{identity:'tester',name:'测试工程师',type:'position',levelMark:'5'}"), true));
		HCFragmentActivity search = open("search_home", null);
		waitForRequest("GET /search_home_data.json");
		View root = search.getWindow().getDecorView();
		assertEquals(asList("北京", "测试工程师"), asList(text(search, "cityValue"), text(search, "positionValue")));
		EditText input = (EditText) search.findViewById(R.id.search_input);
		input.setText("张三");

		requests.clear();
		// Clearing reloads the screen data, which is why the test waits for the GET again.
		root.findViewWithTag("clearConditions").performClick();
		waitForRequest("GET /search_home_data.json");
		assertEquals("", input.getText().toString());
		assertTrue(items.getSelectedArrayFromType("city").isEmpty());
		assertTrue(items.getSelectedArrayFromType("position").isEmpty());
		assertEquals(asList("全部", "全部"), asList(text(search, "cityValue"), text(search, "positionValue")));
		root.findViewWithTag("search").performClick();
		// With the text and the conditions cleared, the dataUrl carries no query string.
		assertEquals("http://localhost:8080/search_result.json",
				shadowOf(search).getNextStartedActivityForResult().intent.getStringExtra("dataUrl"));
	}
}
