/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes'
 * Android-PullToRefresh), which is not served and whose list is no DragSortListView. A plain
 * stand-in with only the members this project uses: a FrameLayout that holds the refreshable view,
 * filling it. There is no pull gesture, header or refresh; the mode is only kept.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container of a refreshable view (stand-in).
 *
 * @param <T> the refreshable view
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	/** Which pulls refresh. */
	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	/** Animation of the refresh header. */
	public enum AnimationStyle {
		ROTATE
	}

	/** Told when the last item of the list comes into view. */
	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private Mode mMode = Mode.PULL_FROM_START;

	private T mRefreshableView;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		// animStyle is ignored here, but the library uses it for the refresh header's animation.
		mMode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates the view that is wrapped, called once from the constructor.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * The wrapped view.
	 */
	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

}
