package com.pelmelio.huicat.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelmelio.huicat.ui.factory.HCViewFactory;

import java.util.List;
import java.util.Map;

/**
 * Pager adapter of HCPageFragment: each "pageViews" entry (a map with "identity" and optional
 * "dataUrl") becomes a child screen, embedded like HCDetailFragment's child screens (subView,
 * no top bar). A new adapter builds new pages.
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {
	private List<Object> pageViews;

	public FragmentAdapter(FragmentManager fm, List<Object> pageViews) {
		super(fm);
		// The list is kept, and getCount reads its current size.
		this.pageViews = pageViews;
	}

	/**
	 * An identity no fragment class matches gives an empty page.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Fragment getItem(int position) {
		Map<String, Object> page = (Map<String, Object>) pageViews.get(position);
		// Both values are trimmed, so surrounding spaces in the JSON do not change the match.
		String identity = page.get("identity") == null ? null : page.get("identity").toString().trim();
		String dataUrl = page.get("dataUrl") == null ? null : page.get("dataUrl").toString().trim();
		try {
			// FragmentStatePagerAdapter calls this again for pages it destroyed while scrolling,
			// so each call must build a new fragment.
			Fragment fragment = (Fragment) HCViewFactory.getClassFromIdentity(identity).newInstance();
			Bundle args = new Bundle();
			args.putString("identity", identity);
			args.putString("dataUrl", dataUrl);
			args.putBoolean("subView", true);
			args.putBoolean("isTopLayoutEnable", false);
			fragment.setArguments(args);
			return fragment;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// A plain Fragment keeps the page count and positions intact when one page fails.
		return new Fragment();
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}
}
