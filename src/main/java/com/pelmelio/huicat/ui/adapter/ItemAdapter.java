package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.ui.factory.HCViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adapter of HCListViewFragment: every row is built from the cell description uiData and bound
 * with its own map. Clicks are left to the list's item click listener.
 */
public class ItemAdapter extends BaseAdapter {
	/** The screen's "cell" map, set by the fragment. */
	public Map<String, Object> uiData = null;

	private Context mContext = null;
	/**
	 * Starts empty, so getCount works before setDataList is called.
	 */
	private List<? extends Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private HCViewFactory factory = null;

	public ItemAdapter(Context ctx) {
		this.mContext = ctx;
		factory = new HCViewFactory(mContext, null);
	}

	public void setDataList(List<WeakHashMap<String, Object>> list) {
		// The given list itself is kept, and null becomes an empty list.
		this.dataList = list != null ? list : new ArrayList<Map<String, Object>>();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rowView = new RelativeLayout(mContext);
		RelativeLayout inView = new RelativeLayout(mContext);
		// Keeps focus out of children, so the list's item click listener still gets taps.
		inView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rowView.addView(inView);
		// uiData is read on every call, so a change to it applies to rows built afterwards.
		factory.updateWithDictionary(inView, uiData);

		factory.setData(rowView, dataList.get(position));
		return rowView;
	}
}
