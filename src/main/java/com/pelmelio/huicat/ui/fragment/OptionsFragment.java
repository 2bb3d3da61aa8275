/*
 * Shows a static options screen by inflating the optionspage layout without attaching it to the
 * container.
 */
package com.pelmelio.huicat.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmelio.huicat.R;

public class OptionsFragment extends HCBaseFragment {
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.optionspage, container, false);
	}
}
