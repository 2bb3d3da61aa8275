package com.pelmelio.huicat.ui.listener;

import com.pelmelio.huicat.ui.view.HCWheelView;

/**
 * Called when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {

	/**
	 * @param wheel the wheel whose item changed
	 * @param oldValue the old current item index
	 * @param newValue the new current item index
	 */
	void onChanged(HCWheelView wheel, int oldValue, int newValue);
}
