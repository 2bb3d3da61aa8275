package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.utils.DensityUtil;

/**
 * Button built as a RelativeLayout around a centred label, so the factory can add more children
 * (images, labels, badges). It can be checkable: a click toggles the checked state before the
 * click listener runs, and the checked state drives setSelected, so state_selected selectors on
 * the background and the label follow it.
 */
public class HCButton extends RelativeLayout {

	/**
	 * Called when the checked state changes, from a click or from code.
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(HCButton buttonView, boolean isChecked);
	}

	private TextView textView;
	private boolean checked = false;
	private boolean checkedAble = false;
	private OnCheckedChangeListener onCheckedChangeListener = null;
	/**
	 * Set by HCRadioGroup through setTracker; it is told after the checked listener on every real
	 * change.
	 */
	private HCRadioGroup.CheckedStateTracker tracker = null;
	/** prompt badges: [0] slot 1 (top right), [1] slot 2 (top left) */
	private TextView[] prompts = new TextView[2];

	public HCButton(Context context) {
		super(context);
		init();
	}

	public HCButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		// the label shows the button's selected / pressed / enabled state
		textView.setDuplicateParentStateEnabled(true);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		// added with its params so a subclass's addView(View) does not take it for its own label
		addView(textView, params);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextColor(ColorStateList colors) {
		textView.setTextColor(colors);
	}

	public void setTextSize(int unit, float size) {
		textView.setTextSize(unit, size);
	}

	public void setTextGravity(int gravity) {
		textView.setGravity(gravity);
	}

	public RelativeLayout.LayoutParams getTextViewLayoutParams() {
		return (RelativeLayout.LayoutParams) textView.getLayoutParams();
	}

	/**
	 * A positive top margin places the label from the top instead of centring it vertically
	 * (the factory's textMargin).
	 */
	public void setTextViewLayoutParams(RelativeLayout.LayoutParams params) {
		// CENTER_VERTICAL is removed (0 clears the rule) so that the top margin positions the
		// label instead.
		if (params.topMargin > 0) {
			params.addRule(CENTER_VERTICAL, 0);
		}
		textView.setLayoutParams(params);
	}

	/**
	 * Sets the checked state and setSelected. When the state changes, the checked listener and
	 * then the radio group tracker are told. With a "selectedText" tag the label shows it while
	 * checked and the "unSelectedText" tag while unchecked.
	 */
	public void setChecked(boolean checked) {
		// Computed before the assignment. The listener and tracker hear only real changes, while
		// the selected state and label are refreshed on every call.
		boolean changed = this.checked != checked;
		this.checked = checked;
		setSelected(checked);
		// Tags are keyed by the string hashes. The label swaps only when a selectedText tag is
		// set, and a missing unSelectedText tag leaves the label as it is.
		Object selectedText = getTag("selectedText".hashCode());
		if (selectedText != null) {
			Object label = checked ? selectedText : getTag("unSelectedText".hashCode());
			if (label != null) {
				setText(label.toString());
			}
		}
		if (changed) {
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(this, checked);
			}
			if (tracker != null) {
				tracker.onCheckedChanged(this, checked);
			}
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setCheckedAble(boolean checkedAble) {
		this.checkedAble = checkedAble;
	}

	public boolean checkedAble() {
		return checkedAble;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	void setTracker(HCRadioGroup.CheckedStateTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * A click on a checkable button toggles it first, so the click listener reads the new state.
	 */
	@Override
	public boolean performClick() {
		if (checkedAble) {
			setChecked(!checked);
		}
		return super.performClick();
	}

	/**
	 * Shows text in a red badge: slot 1 at the top right, slot 2 at the top left. Empty, null or
	 * "0" hides the badge.
	 */
	public void addPrompt(int slot, String text) {
		// Any slot other than 2 uses the top-right badge (index 0).
		int index = slot == 2 ? 1 : 0;
		TextView prompt = prompts[index];
		// A hidden badge view is kept, so a later call reuses it instead of adding another child.
		if (text == null || text.length() == 0 || text.equals("0")) {
			if (prompt != null) {
				prompt.setVisibility(GONE);
			}
			return;
		}
		// Created once per slot. The minimum width equals the 16 dp height, so a single digit
		// gives a square badge and longer text widens it, with 3 dp of side padding.
		if (prompt == null) {
			prompt = new TextView(getContext());
			prompt.setBackgroundResource(R.drawable.red_circle);
			prompt.setTextColor(Color.WHITE);
			prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(10));
			prompt.setGravity(Gravity.CENTER);
			int size = DensityUtil.getPx(16);
			prompt.setMinWidth(size);
			prompt.setPadding(DensityUtil.getPx(3), 0, DensityUtil.getPx(3), 0);
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
			params.addRule(ALIGN_PARENT_TOP);
			params.addRule(index == 0 ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
			addView(prompt, params);
			prompts[index] = prompt;
		}
		prompt.setText(text);
		prompt.setVisibility(VISIBLE);
		// Without this, children added after the badge (images, labels) would draw over it.
		prompt.bringToFront();
	}
}
