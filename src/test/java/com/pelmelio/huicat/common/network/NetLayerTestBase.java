package com.pelmelio.huicat.common.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCInitActivity;
import com.pelmelio.huicat.utils.FileUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the start, login and network tests: fresh app statics, a first start through
 * HCInitActivity (copies the screens), and an HTTP server on 127.0.0.1 that records each request
 * and answers with a set body or status, or else with the asset file of the path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetLayerTestBase {

	/** A request the server saw: method, path and its query and form fields. */
	public static class Req {
		public String method, path;
		public Map<String, String> fields = new TreeMap<String, String>();
		public Headers headers;
	}

	protected final List<Req> requests = Collections.synchronizedList(new ArrayList<Req>());
	/** path -> answer body, a String or byte[] ("500" answers that status with no body) */
	protected final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
	protected HttpServer server;

	@Before
	public void freshStart() throws Exception {
		Field instance = FileUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HCNetworkManager.networkManager = null;
		Robolectric.buildActivity(HCInitActivity.class).setup();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Starts the recording server on port (0: a free one), waiting up to 30 s for a busy port. */
	protected int startServer(int port) throws Exception {
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (i > 300)
					throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/", exchange -> {
			Req req = new Req();
			req.method = exchange.getRequestMethod();
			req.path = exchange.getRequestURI().getPath();
			req.headers = exchange.getRequestHeaders();
			decode(exchange.getRequestURI().getRawQuery(), req.fields);
			decode(new String(readAll(exchange.getRequestBody()), "UTF-8"), req.fields);
			requests.add(req);
			Object answer = answers.get(req.path);
			File asset = new File("src/main/assets", req.path.substring(1));
			byte[] data = answer instanceof byte[] ? (byte[]) answer
					: answer != null ? answer.toString().getBytes("UTF-8")
					: asset.isFile() ? Files.readAllBytes(asset.toPath()) : null;
			if (data == null || "500".equals(answer)) {
				exchange.sendResponseHeaders(data == null ? 404 : 500, -1);
			} else {
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** The requests the server saw for path. */
	protected List<Req> requestsTo(String path) {
		List<Req> found = new ArrayList<Req>();
		synchronized (requests) {
			for (Req req : requests)
				if (req.path.equals(path))
					found.add(req);
		}
		return found;
	}

	/** Idles the main looper until condition holds, at most 5 s. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Idles the main looper for a while, to let answers that should not come arrive. */
	protected void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Opens a screen in HCFragmentActivity the way a next identity does. */
	protected Activity open(String identity, String dataUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class);
		intent.putExtra("identity", identity);
		intent.putExtra("dataUrl", dataUrl);
		return Robolectric.buildActivity(HCFragmentActivity.class, intent).setup().get();
	}

	/** Whether a shown TextView under the activity's window has this text. */
	protected static boolean hasText(Activity activity, String text) {
		return hasText(activity.getWindow().getDecorView(), text);
	}

	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (hasText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** The class name of the next activity started, or null. */
	protected String nextStarted() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void decode(String form, Map<String, String> fields) throws java.io.IOException {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
