package com.pelmelio.huicat.ui.listener;

import java.util.Map;

/**
 * Messages from the host activity to its fragments.
 */
public interface IActivity2Fragment {

	/**
	 * Whether this fragment takes the messages forwarded from other fragments.
	 */
	boolean needHandle();

	/**
	 * Handles a message map (keys such as contact, forceUrl, title, rightBarButtonViewData).
	 */
	void handleActivityMessage(Map<String, Object> msg);
}
