package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCInitActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the table, chat, pager, tab and list tests: fresh app singletons, the screen
 * files copied by a first start, and a server on 127.0.0.1:8080 (the port the shipped screens
 * name) that answers /name.json with that asset and records each request as
 * "METHOD /path?query body" (body URL-decoded).
 */
public abstract class AdapterJobsTestBase {

	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Answers the server gives instead of an asset, by path (e.g. "/x.json"). */
	protected final Map<String, String> answers = new ConcurrentHashMap<String, String>();

	private HttpServer server;

	@Before
	public void setUpHost() throws Exception {
		setStatic(HCNetworkManager.class, "networkManager", null);
		setStatic(Class.forName("com.pelmelio.huicat.utils.FileUtil"), "instance", null);
		setStatic(Class.forName("com.pelmelio.huicat.common.db.DaoManager"), "helper", null);
		setStatic(Class.forName("com.pelmelio.huicat.common.net.NetworkStateChangeReciver"), "networkAvailable", true);
		Global.isFirstStart = false;
		server = bind();
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
			String path = exchange.getRequestURI().getPath();
			File file = new File("src/main/assets", path);
			byte[] answer = answers.containsKey(path) ? answers.get(path).getBytes("UTF-8")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(answer.length > 0 ? 200 : 404, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// a first start copies the screen files to storage
		Robolectric.buildActivity(HCInitActivity.class).setup();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Port 8080 may still be held for a moment by another run: try for up to 30 s. */
	private static HttpServer bind() throws Exception {
		for (int i = 0; ; i++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			} catch (java.net.BindException e) {
				if (i >= 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Requests still under way are cancelled, so their answers don't reach the next test. */
	@After
	public void tearDownHost() throws Exception {
		if (HCNetworkManager.networkManager != null) {
			Field client = HCNetworkManager.class.getDeclaredField("mAsyncHttpClient");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(HCNetworkManager.networkManager)).cancelAllRequests(true);
		}
		step(100);
		if (server != null) server.stop(0);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Opens HCFragmentActivity on a screen, as every "next screen" does. */
	protected HCFragmentActivity open(String identity, String dataUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class);
		intent.putExtra("identity", identity);
		intent.putExtra("dataUrl", dataUrl);
		return Robolectric.buildActivity(HCFragmentActivity.class, intent).setup().get();
	}

	/** Idles the main looper while network threads answer, until done holds (at most 5 s). */
	protected void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100; i++) {
			step(50);
			if (done.call()) return;
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * Lets ms of main-thread time pass in 5 ms steps. Unlike idleFor, it never hangs on the
	 * animators of the drag-sort list, which post themselves again at the same instant.
	 */
	protected static void step(int ms) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int t = 0; t < ms; t += 5) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			for (int n = 0; n < 50 && !looper.isIdle(); n++) looper.runOneTask();
		}
	}

	/** Waits until a view showing text is on screen, and returns it. */
	protected View waitForText(final Activity activity, final String text) throws Exception {
		waitUntil(() -> findText(activity.getWindow().getDecorView(), text) != null);
		return findText(activity.getWindow().getDecorView(), text);
	}

	/** The first shown TextView whose text is text, or null. */
	protected static TextView findText(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The recorded requests whose text contains part. */
	protected List<String> requestsWith(String part) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests)
				if (request.contains(part)) found.add(request);
		}
		return found;
	}

	/** The list row holding view (a row child of an AdapterView), with its list. */
	protected static View rowOf(View view) {
		while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
		return view;
	}

	/** Taps the list row that holds view. */
	protected static void clickRow(View view) {
		View row = rowOf(view);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the list row that holds view. */
	protected static void longPressRow(View view) {
		View row = rowOf(view);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
	}

	/** The first shown view of class cls under root, or null. */
	protected static <T extends View> T findView(View root, Class<T> cls) {
		if (!root.isShown()) return null;
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findView(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	/** Chooses the menu row showing text in the latest dialog (a MenusDialog). */
	protected static void chooseMenu(String text) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		step(100);
		clickRow(findText(root, text));
	}

	/** Drags a row of the drag-sort list down by dy pixels, as a finger would: long press, move, lift. */
	protected static void dragRow(Activity activity, View rowChild, int dy) {
		touch(activity, rowOf(rowChild), dy, 1000);
	}

	/** Swipes over view downwards by dy pixels. */
	protected static void swipe(Activity activity, View view, int dy) {
		touch(activity, view, dy, 0);
	}

	private static void touch(Activity activity, View view, int dy, int holdMs) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		View decor = activity.getWindow().getDecorView();
		float x = loc[0] + view.getWidth() / 2f, y = loc[1] + Math.min(view.getHeight() / 2f, 30);
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		step(holdMs);
		for (int i = 1; i <= 6; i++) {
			decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 6f, 0));
			step(50);
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		step(1000);
	}
}
