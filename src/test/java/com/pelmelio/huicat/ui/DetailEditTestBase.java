package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.utils.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up shared by the detail and edit screen tests: fresh app singletons, the screen files copied
 * to storage (as a first start does), and a server on 127.0.0.1:8080 that answers /name.json with
 * that asset and records each request as "METHOD /path decoded-body".
 */
public abstract class DetailEditTestBase {

	protected final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	@Before
	public void startBackend() throws Exception {
		HCNetworkManager.networkManager = null;
		Field instance = FileUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		for (String name : app.getAssets().list(""))
			if (name.endsWith(".json"))
				FileUtil.getInstance(app).copyJsonFileToStorage(name);

		// another run on this machine may hold the port for a while
		for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			} catch (BindException e) {
				assertTrue("port 8080 busy", System.currentTimeMillis() < end);
			}
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			requests.add(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
			File file = new File("src/main/assets", path.substring(1));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopBackend() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Opens a screen the way navigateNextViewController does and waits for its data. */
	protected Activity open(String identity, String firstDataTag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class);
		intent.putExtra("identity", identity);
		Activity activity = Robolectric.buildActivity(HCFragmentActivity.class, intent).setup().get();
		if (firstDataTag != null)
			waitUntil(() -> {
				View v = find(activity, firstDataTag);
				return v instanceof TextView && ((TextView) v).length() > 0;
			});
		return activity;
	}

	/** Idles the main looper until the condition holds; fails after 5 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, String tag) {
		return ((TextView) find(activity, tag)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(Activity activity, Object tag) {
		return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The visible TextView under root (in a visible branch) with that text, or null. */
	public static TextView findText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view of that class under root, or null. */
	public static <T extends View> T findOne(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findOne(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A tap at the right end of a view (an HCEditText's right button). */
	public static void tapRightEnd(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() - 4, y = view.getHeight() / 2f;
		assertTrue(x > 0);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A drag by dy pixels (negative: up). */
	public static void drag(View view, float dy) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
	}
}
