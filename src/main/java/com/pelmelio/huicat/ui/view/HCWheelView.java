package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.WheelAdapter;
import com.pelmelio.huicat.ui.listener.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Number wheel: shows VISIBLE_ITEMS items of its adapter with the current one in the middle,
 * highlighted, and the label beside it. Dragging up or down moves the current item one step per
 * item height; when the current item changes the changing listeners are told.
 */
public class HCWheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int ITEM_COLOR = 0xFF888888;
	private static final int VALUE_COLOR = 0xFF000000;

	/** text size in px; items are twice as high */
	public int TEXT_SIZE;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label = null;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable bgDrawable;
	private Drawable valDrawable;

	/** last touch y and the dragged distance not yet turned into steps */
	private float lastY;
	private float dragOffset = 0;

	public HCWheelView(Context context) {
		this(context, null);
	}

	public HCWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 18 dp in px. For example, density 2.0 gives 36 px text and 72 px items.
		TEXT_SIZE = Math.round(18 * getResources().getDisplayMetrics().density);
		itemPaint.setColor(ITEM_COLOR);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(VALUE_COLOR);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		bgDrawable = getResources().getDrawable(R.drawable.wheel_bg);
		valDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/**
	 * A current item beyond the new adapter's end is moved to its last item, without telling the
	 * listeners.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Only an index past the end is moved. An empty adapter leaves currentItem at 0.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Floor modulo. With count 10, index -1 gives (-1 + 10) % 10 = 9, and index 12 gives
			// 2.
			index = (index % count + count) % count;
		}
		// The same index tells no listener and does not redraw.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	/** text of the item at index, wrapped on a cyclic wheel; null where there is none */
	private String getItemText(int index) {
		// Callers make sure the adapter is non-null and has at least one item, since the modulo
		// would divide by zero.
		int count = adapter.getItemsCount();
		if (isCyclic) {
			index = (index % count + count) % count;
		}
		return index >= 0 && index < count ? adapter.getItem(index) : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemPaint.setTextSize(TEXT_SIZE);
		// Room for the longest item plus two digit widths, plus the label. For example, length 2
		// gives four "0" widths.
		int length = adapter != null ? adapter.getMaximumLength() : 2;
		int width = (int) (itemPaint.measureText("0") * (length + 2))
				+ (label != null ? (int) itemPaint.measureText(label) : 0);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int itemHeight = getItemHeight();
		int center = getHeight() / 2;
		bgDrawable.setBounds(0, 0, width, getHeight());
		bgDrawable.draw(canvas);
		valDrawable.setBounds(0, center - itemHeight / 2, width, center + itemHeight / 2);
		valDrawable.draw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		itemPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);
		// one item more on each side, for the part that comes in while dragging
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? valuePaint : itemPaint;
			// The ascent is negative, so subtracting (descent + ascent) / 2 moves the baseline
			// down by half the text height and centres the text on its row.
			float y = center + i * itemHeight + dragOffset - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, width / 2, y, paint);
		}
		if (label != null) {
			// the label stands right of the widest item, level with the current one
			float x = width / 2 + itemPaint.measureText("0") * (adapter.getMaximumLength() / 2f + 1)
					+ valuePaint.measureText(label) / 2;
			canvas.drawText(label, x, center - (valuePaint.descent() + valuePaint.ascent()) / 2, valuePaint);
		}
	}

	/**
	 * Dragging down shows earlier items, dragging up later ones; on release the remaining drag
	 * snaps to the nearest item.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Truncates toward zero, so a step happens only after a full item height. With 72 px
			// items, a 150 px drag gives 2 steps and leaves 6 px in dragOffset for drawing.
			int steps = (int) (dragOffset / itemHeight);
			if (steps != 0) {
				dragOffset -= steps * itemHeight;
				// A downward drag (positive offset) moves to earlier items, hence the minus.
				moveBy(-steps);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Half an item or more counts as a step. An offset of 40 out of 72 px rounds to 1.
			int rest = Math.round(dragOffset / itemHeight);
			dragOffset = 0;
			if (rest != 0) {
				moveBy(-rest);
			}
			invalidate();
			break;
		}
		return true;
	}

	/** moves the current item by steps, stopping at the ends of a non-cyclic wheel */
	private void moveBy(int steps) {
		int index = currentItem + steps;
		if (!isCyclic) {
			// Clamped rather than ignored, so a long drag stops on the first or last item.
			index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
		}
		setCurrentItem(index);
	}
}
