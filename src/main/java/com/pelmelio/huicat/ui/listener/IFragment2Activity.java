package com.pelmelio.huicat.ui.listener;

import java.util.Map;

/**
 * Messages from a fragment to its host activity.
 */
public interface IFragment2Activity {

	/**
	 * Handles a message map that a fragment sends to its host activity.
	 */
	void handleFragmentMessage(Map<String, Object> map);
}
