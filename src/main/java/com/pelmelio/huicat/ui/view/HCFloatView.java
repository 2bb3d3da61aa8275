package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

/**
 * 悬浮view: a layout laid over a table. While its anchor list scrolls it steps out of the way
 * (invisible) and it comes back when the list stops. A view hidden with GONE stays hidden.
 */
public class HCFloatView extends RelativeLayout {

	public HCFloatView(Context context) {
		super(context);
	}

	/**
	 * Follows the scrolling of the list; HCPTRLDListView installs the listener at its next
	 * refreshState (setOnLoadingListener / needLoadingMore).
	 */
	public void setAnchorView(HCPTRLDListView anchorView) {
		anchorView.setOnScrollListener1(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// GONE is left alone, so a view hidden by its owner does not come back when the
				// list stops.
				if (getVisibility() != GONE) {
					// INVISIBLE keeps its layout space, so nothing shifts while scrolling.
					setVisibility(scrollState == SCROLL_STATE_IDLE ? VISIBLE : INVISIBLE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}
}
