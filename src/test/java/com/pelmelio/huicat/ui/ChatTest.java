package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.utils.DensityUtil;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen chat_candidate, with its own keyboard tables_keyboard (and the table rows' rating
 * bars with their popover, which live there).
 */
public class ChatTest extends AppTestBase {

	/** Own bubbles sit right of the other side's; the send button shows with text and posts it. */
	@Test
	public void bubblesAndSend() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		View root = root(activity);
		View other = waitForText(activity, "好的，明天上午见！");
		View own = findText(root, "好的，明天上午 10 点见。");
		// own bubbles have their avatar on the right, the other side's on the left
		assertTrue(x(findView(rowOf(own), ImageView.class)) > 200);
		// Thresholds are x positions in window pixels: own avatar past 200, the other side's
		// before 100.
		assertTrue(x(findView(rowOf(other), ImageView.class)) < 100);

		EditText message = (EditText) root.findViewWithTag("message");
		message.setText("你好");
		// Lets the text change reach the view before the send button is looked for.
		step(100);
		// the send button sits right of the field
		assertTrue(x(findText(root, "发送")) >= x(message) + message.getWidth());
		message.setText("");
		step(100);
		// With empty text the send button is gone from the tree, not just disabled.
		assertNull(findText(root, "发送"));
		message.setText("明天见");
		step(100);
		((View) findText(root, "发送").getParent()).performClick();
		waitForText(activity, "（消息已发送）");
		assertEquals(1, requestsWith("POST /chat_send.json").size());
		// The form field is checked in the raw request text.
		assertTrue(requestsWith("POST /chat_send.json").get(0).text.contains("message=明天见"));
	}

	/** The keyboard button opens the own keyboard under the bar; moving a rating shows it in the popover. */
	@Test
	public void ownKeyboardAndRatingPopover() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		View root = root(activity);
		waitForText(activity, "好的，明天上午见！");
		View footer = activity.findViewById(R.id.footer_frame);
		root.findViewWithTag("keyboardToggle").performClick();
		waitForText(activity, "专业能力");
		// The own keyboard is 216 dp high, converted to pixels.
		assertEquals(DensityUtil.getPx(216), footer.getHeight());

		HCRatingBar bar = findView(root, HCRatingBar.class);
		long now = SystemClock.uptimeMillis();
		// Down at 40% of the bar's width. The expected text is read back from the bar with "0.#",
		// so 3.0 shows as "3" and 3.5 as "3.5", whatever step the bar rounds to.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.4f, 5, 0));
		step(50);
		String rating = new DecimalFormat("0.#").format(bar.getRating());
		View popover = findText(root, rating);
		assertNotNull(popover);
		// The up event keeps the down time, 100 ms later. It hides the popover and leaves the
		// rating in scoreText.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * 0.4f, 5, 0));
		step(50);
		assertEquals(View.GONE, popover.getVisibility());
		assertEquals(rating, ((android.widget.TextView) ((View) bar.getParent()).findViewWithTag("scoreText")).getText().toString());

		root.findViewWithTag("keyboardToggle").performClick();
		step(100);
		// The second toggle closes the own keyboard: footer height 0.
		assertEquals(0, footer.getHeight());
	}

	/**
	 * Asked for while the system keyboard is up, the own keyboard opens once that one has gone;
	 * a touch on the list closes it, and it stays closed through the next layouts.
	 */
	@Test
	public void ownKeyboardAfterSystemKeyboardClosesOnListTouch() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		View root = root(activity);
		waitForText(activity, "好的，明天上午见！");
		View footer = activity.findViewById(R.id.footer_frame);
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int height = ShadowDisplay.getDefaultDisplay().getHeight();
		// A display 300 px shorter is read by the layout listener as the system keyboard being up.
		display.setHeight(height - 300); // the system keyboard takes the bottom of the window
		root.requestLayout();
		step(100);
		// Asked for while the system keyboard is up. Restoring the height below is that keyboard
		// going, and only then must the own keyboard open.
		root.findViewWithTag("keyboardToggle").performClick();
		display.setHeight(height);
		root.requestLayout();
		step(100);
		assertEquals(DensityUtil.getPx(216), footer.getHeight());

		// the touch the pull-to-refresh container of the list takes (the stand-in takes none itself)
		View pull = (View) list(activity).getParent();
		long now = SystemClock.uptimeMillis();
		shadowOf(pull).getOnTouchListener().onTouch(pull, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		step(100);
		// Still 0 after the layouts that step ran.
		assertEquals(0, footer.getHeight());
	}

	/** The chat's layout listener on the window goes with its view, when that is made anew. */
	@Test
	public void layoutListenerGoesWithTheView() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		waitForText(activity, "好的，明天上午见！");
		// Counted before the view is made anew. An equal count after detach and attach means the
		// old view's listener was removed when the new one was added.
		int listeners = layoutListeners(activity);
		FragmentManager manager = activity.getSupportFragmentManager();
		Fragment chat = manager.findFragmentByTag("chat_candidate");
		manager.beginTransaction().detach(chat).commit();
		step(100);
		manager.beginTransaction().attach(chat).commit();
		step(100);
		assertEquals(listeners, layoutListeners(activity));
	}

	private static int layoutListeners(Activity activity) throws Exception {
		// Private ViewTreeObserver field read by reflection. Its size method is made accessible
		// before the call.
		Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		field.setAccessible(true);
		Object listeners = field.get(root(activity).getViewTreeObserver());
		Method size = listeners.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(listeners);
	}

	/** A long press on a bubble offers its menus: copy puts the text on the clipboard, delete asks and posts. */
	@Test
	public void longPressCopyAndDelete() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		longPressRow(waitForText(activity, "好的，明天上午见！"));
		chooseMenu("复制");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("好的，明天上午见！", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPressRow(findText(root(activity), "好的，明天上午 10 点见。"));
		chooseMenu("删除");
		step(100);
		View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(findText(alert, "确定删除这条消息吗？"));
		findText(alert, "删除").performClick();
		// Deleting reloads the messages, which makes a second GET.
		waitUntil(() -> requestsWith("GET /chat_messages.json").size() == 2);
		assertEquals(1, requestsWith("POST /chat_delete.json").size());
	}

	/** Scrolling to the top loads the older messages, which go before the others. */
	@SuppressWarnings("unchecked")
	@Test
	public void olderMessagesComeAtTheTop() throws Exception {
		HCFragmentActivity activity = open("chat_candidate", null);
		waitForText(activity, "好的，明天上午见！");
		final ListView list = list(activity);
		// One header view stands above the list before the older page loads, and none after.
		assertEquals(1, list.getHeaderViewsCount());
		swipe(activity, list, 100);
		// Seven items: the older messages first, the former last one at index 6.
		waitUntil(() -> list.getAdapter().getCount() == 7);
		assertEquals("你好，已收到你的简历。", ((Map<String, Object>) list.getAdapter().getItem(0)).get("content"));
		assertEquals("好的，明天上午见！", ((Map<String, Object>) list.getAdapter().getItem(6)).get("content"));
		assertEquals(0, list.getHeaderViewsCount());
	}

	private static ListView list(Activity activity) {
		return findView(root(activity), DragSortListView.class);
	}

	/**
	 * Window coordinates, so views in different rows can be compared.
	 */
	private static int x(View view) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		return loc[0];
	}
}
