package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelmelio.huicat.ui.adapter.NumericWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;

import static com.pelmelio.huicat.AppTestBase.drag;
import static com.pelmelio.huicat.AppTestBase.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules HCButton, HCTimerButton, HCWheelView and the loading list carry for the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonWheelRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A checkable button toggles before its click listener runs; the checked listener hears changes only. */
	@Test
	public void checkedTogglesBeforeClick() {
		HCButton button = new HCButton(context);
		List<String> events = new ArrayList<String>();
		button.setOnCheckedChangeListener((view, checked) -> events.add("changed " + checked));
		button.setOnClickListener(view -> events.add("click " + ((HCButton) view).isChecked()));
		// Not checkable yet: the click is heard, but nothing toggles.
		button.performClick();
		button.setCheckedAble(true);
		button.performClick();
		// Selected follows the checked state.
		assertTrue(button.isSelected());
		// The button is already checked, so this gives no change event; the expected list has none
		// here.
		button.setChecked(true);
		button.performClick();
		assertFalse(button.isSelected());
		assertEquals("[click false, changed true, click true, changed false, click false]", events.toString());
	}

	/** Badges: slot 1 and slot 2 apart; "0" hides one, a new count shows it again. */
	@Test
	public void promptBadges() {
		HCButton button = new HCButton(context);
		button.addPrompt(1, "5");
		button.addPrompt(2, "新");
		TextView first = findText(button, "5");
		assertEquals(View.VISIBLE, first.getVisibility());
		// "0" hides slot 1 only; slot 2 stays visible.
		button.addPrompt(1, "0");
		assertEquals(View.GONE, first.getVisibility());
		assertEquals(View.VISIBLE, findText(button, "新").getVisibility());
		button.addPrompt(1, "8");
		// A new count reuses the same badge view and replaces its text.
		assertSame(first, findText(button, "8"));
		assertNull(findText(button, "5"));
	}

	/** A plain wheel stops at its ends, a cyclic one wraps; listeners hear old and new index. */
	@Test
	public void wheelEndsAndWrap() {
		HCWheelView wheel = new HCWheelView(context);
		// Values 1 to 12 give indexes 0 to 11.
		wheel.setAdapter(new NumericWheelAdapter(1, 12));
		List<String> changes = new ArrayList<String>();
		wheel.addChangingListener((view, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
		wheel.setCurrentItem(11);
		// 12 is past the last index, so the plain wheel ignores it and sends no event.
		wheel.setCurrentItem(12);
		// A drag of -2 × TEXT_SIZE moves one item forward, so three items past index 11 stop at
		// the end with no event.
		drag(wheel, -3 * wheel.TEXT_SIZE * 2);
		wheel.setCyclic(true);
		drag(wheel, -wheel.TEXT_SIZE * 2);
		wheel.setCurrentItem(-1);
		// 0>11 comes from setCurrentItem(11), 11>0 from the cyclic drag past the end, and 0>11
		// from -1 wrapping to the last item.
		assertEquals("[0>11, 11>0, 0>11]", changes.toString());
	}

	/** A timer button runs one countdown however it is disabled; with no timer time a disable stays. */
	@Test
	public void timerButtonCountsDownOnce() throws Exception {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		HCTimerButton button = new HCTimerButton(context);
		// With no timer time, a disable starts no countdown and the button stays disabled.
		button.setEnabled(false);
		Thread.sleep(300);
		looper.idle();
		assertFalse(button.isEnabled());

		button.setTimertime(1);
		button.setDisable(true);
		button.setEnabled(true); // as a post's answer does
		Thread.sleep(1500);
		looper.runOneTask(); // the tick disables it again
		assertFalse(button.isEnabled());
		looper.runOneTask(); // done
		assertTrue(button.isEnabled() && looper.isIdle());
		// Nothing is queued afterwards: the setDisable and the re-enable together started only one
		// countdown.
		Thread.sleep(1500);
		assertTrue(looper.isIdle());
	}

	/** Loading from the bottom tells the listener when the last row shows; switched off, it stops. */
	@Test
	public void listLoadingSwitchedOff() {
		HCPTRLDListView list = new HCPTRLDListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
		List<String> loads = new ArrayList<String>();
		list.setOnLoadingListener(() -> loads.add("load"));
		list.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_BOTTOM);
		// Switching the loading off before any layout means the first layout loads nothing.
		list.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_NONE);
		layout(list);
		assertEquals("[]", loads.toString());
		list.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_BOTTOM);
		// The two rows fit the 320×480 layout, so the last row is in view as soon as it is laid
		// out.
		layout(list);
		assertEquals("[load]", loads.toString());
	}

	/**
	 * Fixed exact sizes let the list lay out its rows without a window.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 480);
	}
}
