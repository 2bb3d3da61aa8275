package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelmelio.huicat.ui.adapter.PinnedHeaderAdapter;

/**
 * ListView whose current section header stays pinned at the top. The adapter
 * (a PinnedHeaderAdapter) says for the top row whether the header is gone (0), visible (1) or
 * being pushed up by the next section (2), and fills the header.
 */
public class HCPinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Values returned by PinnedHeaderAdapter.getPinnedHeaderState.
	 */
	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;

	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private ListAdapter mAdapter;

	public HCPinnedHeaderListView(Context context) {
		super(context);
		// The list listens to its own scroll. A later setOnScrollListener call replaces this
		// listener, and the header stops following the scroll.
		setOnScrollListener(this);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// the fading edge would be drawn over the pinned header
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter;
	}

	/**
	 * The header is measured like a row: a fixed height is kept, anything else wraps its content.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The header is not a child, so it is measured here by hand.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
			int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
			int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
			int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
					getPaddingLeft() + getPaddingRight(), width);
			// A height of 0, or a negative MATCH_PARENT or WRAP_CONTENT, measures unbounded.
			int childHeightSpec = height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mHeaderView.measure(childWidthSpec, childHeightSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Laid out at the top-left, outside the normal child layout.
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and fills the header for the row at the top of the list (list position).
	 */
	private void configureHeaderView(int firstVisible) {
		// Rows added with addHeaderView come before adapter positions, so they are subtracted.
		int position = firstVisible - getHeaderViewsCount();
		if (mHeaderView == null || !(mAdapter instanceof PinnedHeaderAdapter) || position < 0
				|| position >= mAdapter.getCount()) {
			mHeaderViewVisible = false;
			return;
		}
		PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) mAdapter;
		switch (adapter.getPinnedHeaderState(position)) {
		case PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(mHeaderView, position, 255);
			// Re-laid out only when an earlier push-up moved it away from the top.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			// the last row of a section: the header moves up with that row's bottom and fades
			View firstView = getChildAt(0);
			// With no child, the header stays fully shown at the top.
			int bottom = firstView != null ? firstView.getBottom() : mHeaderViewHeight;
			int y = 0;
			int alpha = 255;
			if (bottom < mHeaderViewHeight) {
				y = bottom - mHeaderViewHeight;
				// Example: header 60 px, row bottom 45 gives y = -15 and alpha = 255 * 45 / 60 =
				// 191.
				alpha = 255 * (mHeaderViewHeight + y) / mHeaderViewHeight;
			}
			adapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			canvas.save();
			// Drawn after the rows so it covers them, and shifted by its top for the push-up
			// offset.
			canvas.translate(0, mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
