/*
 * Tests drive HCNetworkManager through a proxy IHttpResultHandler built by caller. The proxy
 * answers the manager's questions (URL, params, header text, context, cache coredata, cache file
 * name) from its captured arguments. Every other callback goes into calls under its method name.
 * Each test first puts canned bodies into answers. It then runs a get or post, or opens a screen,
 * and waits for the expected callback or request count. The cases covered are cache reuse by page
 * version and by params, GET params and headers, the POST queue, and failure handling.
 */
package com.pelmelio.huicat.common.network;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;

import org.junit.Test;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * HCNetworkManager and HCJsonHttpResponseHandler against a recording server on 127.0.0.1.
 */
public class NetworkLayerTest extends AppTestBase {

	/** Callbacks a caller got: method name -> arguments. */
	private final Map<String, Object[]> calls = new ConcurrentHashMap<String, Object[]>();

	/**
	 * Trace: the first open fetches and caches, so one request is made. The second open is served
	 * from the cache, and the count stays 1. After the version setting changes, the third open
	 * fetches again, and the count reaches 2.
	 */
	@Test
	public void pageWithCoredataComesFromTheCacheWhileItsVersionHolds() throws Exception {
		String url = BASE + "/cities.json";
		Activity first = open("sectionSelector_city", url);
		waitForText(first, "北京");

		// Same page version ("1", from UIVersionData) as the cached answer: no request
		Activity second = open("sectionSelector_city", url);
		waitForText(second, "北京");
		// Lets any late request arrive before counting. Without it the count of 1 could be read
		// before a stray fetch was sent.
		settle();
		assertEquals(1, requestsWith("/cities.json").size());

		// A new page version makes the cache stale: fetched again
		SharedPreferencesUtil.setSetting(app, "HCMItem", "2");
		Activity third = open("sectionSelector_city", url);
		// The refetch is asynchronous, so both the second request and the rebound text are awaited
		// together.
		waitUntil(() -> requestsWith("/cities.json").size() == 2 && findText(root(third), "北京") != null);
	}

	@Test
	public void cachedAnswersAreKeptApartByTheirParams() throws Exception {
		HCNetworkManager manager = HCNetworkManager.getInstance(app);
		// Pages "1", "2", "2": the first two are new params and hit the server, while the third
		// repeats "2".
		for (String page : new String[]{"1", "2", "2"}) {
			// The body echoes the page, so the handleGetResponse assertion shows which answer came
			// back.
			answers.put("/list", "{\"version\":\"1\",\"page\":\"" + page + "\"}");
			// Cleared each round so waitUntil waits for this round's callback, not the previous
			// one.
			calls.clear();
			// Passing coredata makes needCache true, so answers are cached under their params.
			manager.get(caller(BASE + "/list", Collections.singletonMap("page", page), null, "HCMItem"));
			waitUntil(() -> calls.containsKey("handleGetResponse"));
			assertEquals(page, ((Map) calls.get("handleGetResponse")[0]).get("page"));
		}
		assertEquals(2, requestsWith("/list").size()); // the same params again: from the cache
	}

	@Test
	public void getSendsParamsAndHeadersButNoParamsToJsonFiles() throws Exception {
		answers.put("/data", "{\"title\":\"t\"}");
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "2");
		params.put("q", "a b");
		HCNetworkManager manager = HCNetworkManager.getInstance(app);
		// Header text is one "name=value" per line. The assertions show that spaces around "=" are
		// dropped, so "X-Lang = zh" gives "zh".
		manager.get(caller(BASE + "/data", params, "X-Token=abc\nX-Lang = zh"));
		waitUntil(() -> calls.containsKey("handleGetResponse"));
		Req req = requestsWith("/data").get(0);
		assertEquals("2", req.fields.get("page"));
		assertEquals("a b", req.fields.get("q"));
		assertEquals("abc", req.headers.getFirst("X-Token"));
		assertEquals("zh", req.headers.getFirst("X-Lang"));
		// The first argument of handleGetResponse is the parsed JSON body as a Map.
		assertEquals("t", ((Map) calls.get("handleGetResponse")[0]).get("title"));

		// A .json URL is a data file: its params are dropped
		manager.get(caller(BASE + "/todo.json", params, null));
		waitUntil(() -> requestsWith("/todo.json").size() == 1);
		assertNull(requestsWith("/todo.json").get(0).fields.get("q"));
	}

	@Test
	public void postIsQueuedAndLeavesTheQueueOnlyOnSuccess() throws Exception {
		answers.put("/ok", "{\"done\":\"1\"}");
		answers.put("/bad", "500");
		HCNetworkManager manager = HCNetworkManager.getInstance(app);
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", "n1");

		// post returns the queue entry's modelId, which is also the first argument of
		// handlePostResponse.
		String ok = manager.post(caller(null, null, null), BASE + "/ok", form);
		// Checked right after post returns and before the answer, so the entry is already queued
		// synchronously.
		assertEquals(1, queued("modelId", ok));
		waitUntil(() -> calls.containsKey("handlePostResponse"));
		assertEquals(ok, calls.get("handlePostResponse")[0]);
		assertEquals(0, queued("modelId", ok));
		assertEquals("n1", requestsWith("/ok").get(0).fields.get("name"));
		assertEquals("POST", requestsWith("/ok").get(0).method);

		String bad = manager.post(caller(null, null, null), BASE + "/bad", form);
		waitUntil(() -> calls.containsKey("onFailed"));
		// The second argument of onFailed is the HTTP status.
		assertEquals(500, calls.get("onFailed")[1]);
		// After a failure the entry stays in the queue.
		assertEquals(1, queued("modelId", bad));
	}

	/**
	 * When a .json URL fails, its bundled asset is shown and the warning stays hidden. A failing
	 * non-.json URL shows the warning instead, as does a success status with a non-JSON body.
	 */
	@Test
	public void failedJsonUrlFallsBackToTheAssetAndOtherFailuresShowTheWarning() throws Exception {
		answers.put("/todo.json", "500");
		answers.put("/todo", "500");
		Activity fromAsset = open("detail_todo", BASE + "/todo.json");
		waitForText(fromAsset, "14:00  项目周会");
		assertEquals(View.GONE, fromAsset.findViewById(R.id.warning_layout).getVisibility());

		Activity failed = open("detail_todo", BASE + "/todo");
		View warning = failed.findViewById(R.id.warning_layout);
		waitUntil(() -> warning.getVisibility() == View.VISIBLE);
		assertEquals("对不起，系统暂时出现故障，我们会尽快修复",
				((TextView) warning.findViewWithTag("TitleText")).getText().toString());
		assertNull(findText(root(failed), "14:00  项目周会"));

		// A success status with a page that is not JSON is a failure too
		answers.put("/todo", "<html>维护中</html>");
		View errorPage = open("detail_todo", BASE + "/todo").findViewById(R.id.warning_layout);
		waitUntil(() -> errorPage.getVisibility() == View.VISIBLE);
	}

	private IHttpResultHandler caller(final String url, final Map<String, String> params, final String headers) {
		// Without coredata, needCache is false and nothing is cached.
		return caller(url, params, headers, null);
	}

	/** A caller of HCNetworkManager with this URL, params, header text and cache coredata, recording its callbacks. */
	private IHttpResultHandler caller(final String url, final Map<String, String> params, final String headers,
			final String coreData) {
		// A one-element array, because the lambda cannot assign a captured local. It keeps the
		// name given to setCacheFileName for later getCacheFileName calls.
		final Object[] cacheName = {null};
		return (IHttpResultHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{IHttpResultHandler.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getDataUrl": return url;
						case "getRequestParams": return params;
						case "getHeaderText": return headers;
						case "getContext": return app;
						case "needCache": return coreData != null;
						case "getCoreData": return coreData;
						case "setCacheFileName": cacheName[0] = args[0]; return null;
						case "getCacheFileName": return cacheName[0];
						// hashCode and equals are answered by identity. Otherwise they would fall
						// into the default branch and return null, and unboxing null for an int or
						// boolean return throws NullPointerException.
						case "hashCode": return System.identityHashCode(proxy);
						case "equals": return proxy == args[0];
						default:
							// Methods without arguments arrive with null args. An empty array is
							// stored instead, because ConcurrentHashMap rejects null values.
							calls.put(method.getName(), args == null ? new Object[0] : args);
							return null;
					}
				});
	}
}
