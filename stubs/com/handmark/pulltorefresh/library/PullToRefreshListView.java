/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (Chris Banes'
 * Android-PullToRefresh), which is not served. A plain stand-in with only the members this project
 * uses; its refreshable view is a real DragSortListView. It keeps the list's scroll listener for
 * itself: the user's scroll listener is passed on, and the last-item listener is told each time the
 * last row scrolls into view (firstVisible + visibleCount >= totalCount).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Pull-to-refresh wrapper of a DragSortListView (stand-in).
 */
public class PullToRefreshListView extends PullToRefreshBase<DragSortListView> {

	private AbsListView.OnScrollListener mOnScrollListener;

	private OnLastItemVisibleListener mOnLastItemVisibleListener;

	/** Whether the last row was in view at the last scroll while a last-item listener was set. */
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected DragSortListView createRefreshableView(Context context, AttributeSet attrs) {
		// the list gets no attributes of its own: the layout's attributes are the wrapper's
		DragSortListView listView = new DragSortListView(context, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// told once each time the end is reached, not on every scroll while it stays in view
				if (mOnLastItemVisibleListener != null) {
					// The library tells this listener when scrolling comes to rest with the end in
					// view, but this stub tells it from onScroll.
					boolean lastItemVisible = totalItemCount > 0
							&& firstVisibleItem + visibleItemCount >= totalItemCount;
					boolean reached = lastItemVisible && !mLastItemVisible;
					mLastItemVisible = lastItemVisible;
					if (reached) {
						mOnLastItemVisibleListener.onLastItemVisible();
					}
				}
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			}
		});
		return listView;
	}

	/**
	 * Sets the listener told when the last row scrolls into view; null removes it.
	 */
	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/**
	 * Sets the listener the list's scroll events are passed on to; null removes it.
	 */
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

}
