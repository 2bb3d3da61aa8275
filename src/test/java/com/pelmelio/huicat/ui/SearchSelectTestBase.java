package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCInitActivity;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.wxapi.WXShareUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the search, selection and navigation tests: fresh app singletons, a server on
 * 127.0.0.1:8080 (the screens' backend) that serves the asset files and records each request as
 * "METHOD /path?query body" (decoded), and the screens copied to storage by a first start.
 */
public abstract class SearchSelectTestBase {

	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	@Before
	public void setUpApp() throws Exception {
		HCNetworkManager.networkManager = null;
		Global.toastLong = null;
		setStatic(FileUtil.class, "instance", null);
		setStatic(WXShareUtil.class, "instance", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", this::serve);
		server.start();
		Robolectric.buildActivity(HCInitActivity.class).setup();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) != -1; )
			body.write(b);
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8"))
				+ (body.size() == 0 ? "" : " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8")));
		File file = new File("src/main/assets", path.substring(1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Idles the main looper until the condition holds (at most 5 s). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out; requests: " + requests, condition.call());
	}

	/** Waits for a request starting with prefix and the answer to be handled. */
	protected String waitForRequest(final String prefix) throws Exception {
		waitUntil(() -> find(prefix) != null);
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return find(prefix);
	}

	protected String find(String prefix) {
		synchronized (requests) {
			for (String request : requests)
				if (request.startsWith(prefix))
					return request;
		}
		return null;
	}

	/** Opens a screen the way the app does: HCFragmentActivity with identity and dataUrl. */
	protected ActivityController<HCFragmentActivity> open(Intent intent) {
		return Robolectric.buildActivity(HCFragmentActivity.class, intent).setup();
	}

	protected ActivityController<HCFragmentActivity> open(String identity, String dataUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class);
		intent.putExtra("identity", identity);
		intent.putExtra("dataUrl", dataUrl);
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends HCBaseFragment> T fragment(Activity activity, String identity) {
		return (T) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(identity);
	}

	/** The shown texts under view, in drawing order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The list row (direct child of its AbsListView) showing text. */
	protected static View row(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no " + text, found.size() > 0);
		View view = found.get(0);
		while (!(view.getParent() instanceof AbsListView))
			view = (View) view.getParent();
		return view;
	}

	/** Taps the list row showing text, as the list does on a tap. */
	protected static void tapRow(View root, String text) {
		View row = row(root, text);
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The text of the TextView tagged identity under root. */
	protected static String label(View root, String identity) {
		return ((TextView) root.findViewWithTag(identity)).getText().toString();
	}
}
