package com.pelmelio.huicat.ui.adapter;

import android.view.View;

/**
 * Adapter side of a list with a pinned section header (HCPinnedHeaderListView).
 */
public interface PinnedHeaderAdapter {

	/**
	 * @return 0 gone, 1 visible, 2 pushed up, for the row at the top of the list
	 */
	int getPinnedHeaderState(int position);

	/**
	 * Fills the header view for the section of the row at position.
	 */
	void configurePinnedHeader(View header, int position, int alpha);
}
