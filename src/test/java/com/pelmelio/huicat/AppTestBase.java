package com.pelmelio.huicat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.net.NetworkStateChangeReciver;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCInitActivity;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.wxapi.WXShareUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up of the tests that run the app: fresh app statics, a first start through HCInitActivity
 * (it copies the screens to storage), and a server on 127.0.0.1:8080 (the screens' backend) that
 * records each request and answers with a set body or else with the asset file of the path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** A request the server saw; its text is "METHOD /path?query body", decoded. */
	public static class Req {
		public String method, path, text;
		/** the query and form fields */
		public final Map<String, String> fields = new TreeMap<String, String>();
		public Headers headers;

		public String toString() {
			return text;
		}
	}

	protected static final String BASE = "http://127.0.0.1:8080";
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server thread adds to this list while the test thread reads it.
	 */
	protected final List<Req> requests = new CopyOnWriteArrayList<Req>();
	/** path -> answer instead of the asset, a String or byte[] ("500" answers that status) */
	protected final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
	private HttpServer server;

	@Before
	public void startApp() throws Exception {
		// Robolectric can reuse the app's classes across tests, so the singletons and flags one
		// test leaves behind are cleared before the next.
		HCNetworkManager.networkManager = null;
		Global.toastLong = null;
		setStatic(FileUtil.class, "instance", null);
		setStatic(WXShareUtil.class, "instance", null);
		setStatic(DaoManager.class, "helper", null);
		// Each test starts online, because an earlier test may have left the flag false.
		setStatic(NetworkStateChangeReciver.class, "networkAvailable", true);
		// Fixed port to match BASE; if the port is in use, create throws and the test fails.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", this::serve);
		server.start();
		// The first start copies the screens to storage, so it must run before any test opens a
		// screen.
		Robolectric.buildActivity(HCInitActivity.class).setup();
		// Drops the activity the init screen starts, so getNextStartedActivity in a test sees only
		// its own.
		shadowOf(app).clearNextStartedActivities();
	}

	/** Requests still under way are cancelled, so their answers don't reach the next test. */
	@After
	public void stopApp() throws Exception {
		// Stops at once, without waiting for exchanges still under way.
		server.stop(0);
		if (HCNetworkManager.networkManager != null) {
			Field client = HCNetworkManager.class.getDeclaredField("mAsyncHttpClient");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(HCNetworkManager.networkManager)).cancelAllRequests(true);
		}
		// Lets the cancellations and any callbacks already posted run on the main looper before
		// the next set-up.
		step(100);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Req req = new Req();
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getPath();
		req.headers = exchange.getRequestHeaders();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) != -1; )
			body.write(b);
		// The raw query keeps its escapes, so splitting on & and = happens before decoding, and an
		// escaped & stays inside its value.
		String query = exchange.getRequestURI().getRawQuery(), form = body.toString("UTF-8");
		// For example, "POST /login?a=1 name=x&pw=y"; URLDecoder also turns + into a space.
		req.text = req.method + " " + req.path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8"))
				+ " " + URLDecoder.decode(form, "UTF-8");
		// Query and form are joined with &. Pieces without a name before = are skipped. A name
		// found in both keeps the form value, because it is put later.
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				req.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		requests.add(req);
		Object answer = answers.get(req.path);
		// The path is relative to the working directory, so tests must run from the module root.
		File asset = new File("src/main/assets", req.path);
		// A byte[] answer is sent as it is, any other answer as its UTF-8 text, otherwise the
		// asset file, otherwise nothing.
		byte[] data = answer instanceof byte[] ? (byte[]) answer
				: answer != null ? answer.toString().getBytes("UTF-8")
				: asset.isFile() ? Files.readAllBytes(asset.toPath()) : null;
		// No data gives 404; the answer "500" gives status 500 with no body.
		int status = data == null ? 404 : "500".equals(answer) ? 500 : 200;
		// Every reply claims JSON, even when it is an asset file of another kind.
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// -1 tells HttpServer that there is no body.
		exchange.sendResponseHeaders(status, status == 200 ? data.length : -1);
		if (status == 200)
			exchange.getResponseBody().write(data);
		exchange.close();
	}

	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The intent of every "next screen": HCFragmentActivity with identity and dataUrl. */
	protected static Intent screen(String identity, String dataUrl) {
		return new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class)
				.putExtra("identity", identity).putExtra("dataUrl", dataUrl);
	}

	protected static ActivityController<HCFragmentActivity> open(Intent intent) {
		return Robolectric.buildActivity(HCFragmentActivity.class, intent).setup();
	}

	protected static HCFragmentActivity open(String identity, String dataUrl) {
		return open(screen(identity, dataUrl)).get();
	}

	/** The requests whose text contains part. */
	protected List<Req> requestsWith(String part) {
		List<Req> found = new ArrayList<Req>();
		for (Req req : requests)
			if (req.text.contains(part))
				found.add(req);
		return found;
	}

	/** Waits for a request whose text contains part, and for its answer to be handled; its text. */
	protected String waitForRequest(String part) {
		waitUntil(() -> !requestsWith(part).isEmpty());
		settle();
		// Returns the first matching request, not the latest.
		return requestsWith(part).get(0).text;
	}

	/** Idles the main looper while network threads answer, until done holds (at most 5 s). */
	protected void waitUntil(BooleanSupplier done) {
		// 100 rounds of about 50 ms give the 5 s limit; the failure message lists every request
		// seen so far.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out; requests: " + requests, i < 100);
			pause();
		}
		// 50 ms more of main-thread time lets the work posted by the answer finish.
		step(50);
	}

	/** Idles the main looper a while, to let answers arrive (or show that none come). */
	protected static void settle() {
		for (int i = 0; i < 5; i++)
			pause();
	}

	/**
	 * The real sleep lets the server and client threads run; then 50 ms of looper time handles
	 * what they posted.
	 */
	private static void pause() {
		LockSupport.parkNanos(50000000L); // 50 ms for the network threads
		step(50);
	}

	/**
	 * Lets ms of main-thread time pass in 5 ms steps. Unlike idleFor, it never hangs on the
	 * animators of the drag-sort list, which post themselves again at the same instant.
	 */
	protected static void step(int ms) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		// An ms below 5 still runs one step; for example, step(12) advances 15 ms in three steps.
		for (int t = 0; t < ms; t += 5) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			// At most 50 tasks run per step, so a task that reposts itself for the same instant
			// cannot loop forever.
			for (int n = 0; n < 50 && !looper.isIdle(); n++)
				looper.runOneTask();
		}
	}

	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(Activity activity, Object tag) {
		return (T) root(activity).findViewWithTag(tag);
	}

	/** The text of the TextView tagged tag. */
	protected static String text(Activity activity, Object tag) {
		return ((TextView) find(activity, tag)).getText().toString();
	}

	/** Waits until the TextView tagged tag has text (the screen's data has come); the activity. */
	protected <A extends Activity> A waitForData(A activity, String tag) {
		// The instanceof check also waits for the view to exist before its text is read.
		waitUntil(() -> find(activity, tag) instanceof TextView && text(activity, tag).length() > 0);
		return activity;
	}

	/** Waits until a TextView showing text is on screen, and returns it. */
	protected TextView waitForText(Activity activity, String text) {
		waitUntil(() -> findText(root(activity), text) != null);
		return findText(root(activity), text);
	}

	/** The shown views of class cls under root, in drawing order. */
	private static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (!shown(root))
			return found;
		if (cls.isInstance(root))
			found.add(cls.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		return found;
	}

	/** Like View.isShown, but a view not in a window counts as shown if it and its parents are visible. */
	private static boolean shown(View view) {
		// Walks up while each view is visible; a parent that is not a View means the top has been
		// reached.
		for (; view.getVisibility() == View.VISIBLE; view = (View) view.getParent())
			if (!(view.getParent() instanceof View))
				return true;
		return false;
	}

	/** The first shown view of class cls under root, or null. */
	protected static <T extends View> T findView(View root, Class<T> cls) {
		List<T> found = views(root, cls);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The first shown TextView under root with this text, or null. */
	public static TextView findText(View root, String text) {
		for (TextView view : views(root, TextView.class))
			if (text.equals(view.getText().toString()))
				return view;
		return null;
	}

	/** The shown texts under root, in drawing order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class))
			if (view.length() > 0)
				texts.add(view.getText().toString());
		return texts;
	}

	/** The list row (a child of its AdapterView) holding view. */
	protected static View rowOf(View view) {
		// view must be inside an AdapterView; otherwise the walk goes past the top and fails.
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		return view;
	}

	/** Taps the list row that holds view. */
	protected static void clickRow(View view) {
		View row = rowOf(view);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// performItemClick runs the click listener without any touch events.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the list row that holds view. */
	protected static void longPressRow(View view) {
		View row = rowOf(view);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		// Calls the long-click listener directly, so a list with no listener set throws.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
	}

	/** Chooses the menu row showing text in the latest dialog (a MenusDialog). */
	protected static void chooseMenu(String text) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Runs the dialog's pending main-thread work first, so its rows exist when they are
		// searched.
		step(100);
		clickRow(findText(root, text));
	}

	/** How many rows of the posting queue have value in column. */
	protected static long queued(String column, String value) {
		// A separate read-only connection to the app's database file, closed after the count.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath(DaoManager.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// column goes into the SQL as text; only value is bound.
			return DatabaseUtils.queryNumEntries(db, DaoManager.TABLE_POST, column + " = ?", new String[]{value});
		} finally {
			db.close();
		}
	}

	/** A tap at the right end of a view (an HCEditText's right button). */
	protected static void tapRightEnd(View view) {
		long now = SystemClock.uptimeMillis();
		// 4 px in from the right edge at half height; the view must already be laid out with a
		// width above 4.
		float x = view.getWidth() - 4, y = view.getHeight() / 2f;
		assertTrue(x > 0);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A drag on view by dy pixels (negative: up), all at one instant. */
	public static void drag(View view, float dy) {
		long now = SystemClock.uptimeMillis();
		// Starts at (10, 200) in the view's own coordinates, whatever the view's size.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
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
		// At most 30 px below the top, so a tall view is pressed near its top.
		float x = loc[0] + view.getWidth() / 2f, y = loc[1] + Math.min(view.getHeight() / 2f, 30);
		long down = SystemClock.uptimeMillis();
		root(activity).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding 1000 ms before the first move starts the long press of a row drag; 0 makes it a
		// plain swipe.
		step(holdMs);
		// Six moves of dy/6 each, 50 ms apart; for example, dy 120 moves 20 px per step, 300 ms in
		// all.
		for (int i = 1; i <= 6; i++) {
			root(activity).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 6f, 0));
			step(50);
		}
		root(activity).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		// A second afterwards lets the animations of the drop or fling finish.
		step(1000);
	}
}
