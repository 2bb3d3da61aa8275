/*
 * Fills a popup's list from a list of maps, where each map's "cellIdentity" prefix picks an item
 * row styled by cellViewData or a divider row styled by headerViewData. The constructor adjusts
 * label widths once against the given width. getItemViewType classifies each position. getView
 * reuses a recycled row only when the type tag that createConvertView stored on it matches, then
 * binds the map through the shared HCViewFactory.
 */
package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.List;
import java.util.Map;

public class PopupWindowAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 1;// 普通Item View
	private static final int TYPE_HEADER_DIVIDE = 2;// 标题分隔 View
	private static final int TYPE_UNKNOWN = 153;
	private Map<String, Object> cellViewData = null;
	private Map<String, Object> headerViewData = null;

	private List<Object> data = null;
	private Context mContext = null;
	private HCViewFactory factory;
	/**
	 * Label widths are compared against this value in viewDataFilter, so the constructor sets it
	 * before calling the filter.
	 */
	private int cellWidth = 0;

	private static boolean check = false;

	public PopupWindowAdapter(Context ctx, Map<String, Object> cellViewData,
			Map<String, Object> headerViewData, List<Object> data, int dbWidth) {
		mContext = ctx;
		this.cellViewData = cellViewData;
		cellWidth = dbWidth;
		viewDataFilter(cellViewData);
		this.headerViewData = headerViewData;
		viewDataFilter(headerViewData);

		this.data = data;
		factory = new HCViewFactory(mContext, null);
	}

	/**
	 * Edits the given style map in place: when its "label" width, read through DensityUtil.getPx,
	 * is smaller than cellWidth, it becomes MATCH_PARENT. For example, cellWidth 300 with a label
	 * width of 200 becomes MATCH_PARENT, while a width of 400 is kept. Null or empty maps are left
	 * alone.
	 */
	private void viewDataFilter(Map<String, Object> viewData) {
		if (viewData == null || viewData.size() == 0) {
			return;
		}

		if (viewData.get("label") != null) {
			Map<String, Object> label = (Map<String, Object>) viewData
					.get("label");
			if (label.containsKey("width")) {
				int viewWidth = DensityUtil.getPx(label, "width");
				if (cellWidth > viewWidth) {
					label.put("width", ViewGroup.LayoutParams.MATCH_PARENT);
				}
			}
		}
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {

		return 0;
	}

	/**
	 *
	 * ItemType
	 *
	 */
	public int getItemViewType(int position) {

		// A null or empty list, or a position past its end, gives TYPE_UNKNOWN instead of failing.
		if (null == data || data.size() == 0 || position >= data.size())
			return TYPE_UNKNOWN;

		Map<String, Object> currentData = (Map<String, Object>) data
				.get(position);
		if (currentData.get("cellIdentity") == null)
			return TYPE_UNKNOWN;

		String cellIdentity = currentData.get("cellIdentity").toString();
		// Only the prefix counts: identities starting with "popoer" are item rows and those
		// starting with "header" are divider rows. Any other value, like a missing one, is
		// TYPE_UNKNOWN.
		if (cellIdentity.startsWith("popoer"))
			return TYPE_ITEM;

		if (cellIdentity.startsWith("header"))
			return TYPE_HEADER_DIVIDE;


		return TYPE_UNKNOWN;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = createConvertView(type);

		} else {
			// A recycled row keeps its layout only if its stored type equals the needed type,
			// because the two types are styled from different maps; otherwise a fresh row is
			// built.
			int convertViewType = getConvertViewType(convertView);
			if (convertViewType == type) {
				// Clears the "action" tag left on a reused row before new data is bound.
				convertView.setTag("action".hashCode(), null);
			} else
				convertView = createConvertView(type);

		}


		((ViewGroup) convertView).setBackgroundDrawable(null);
        
		Map<String, Object> setData = (Map<String, Object>) data.get(position);
		factory.setData(convertView, setData);

		// The right image is hidden when the row's map has no "nextIdentity" key or its text is
		// empty for Utils.isEmptyStr, so only rows with a non-empty nextIdentity show it.
		if (((ViewGroup) convertView).findViewWithTag("rightImage") != null) {
			if ((setData.containsKey("nextIdentity")
					&& Utils.isEmptyStr(setData.get("nextIdentity").toString()))
					|| !setData.containsKey("nextIdentity"))
				((ViewGroup) convertView).findViewWithTag("rightImage")
						.setVisibility(View.GONE);
		}

		return convertView;
	}

	private int getConvertViewType(View convertView) {
		return Integer.parseInt(convertView.getTag("viewType".hashCode()).toString());
	}

	private View createConvertView(int type) {
		// Each new row starts from item_list with one RelativeLayout appended; the chosen style
		// map fills that layout, and the type tag lets getView decide on reuse.
		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_list, null, false);

		RelativeLayout layout = new RelativeLayout(mContext);
		((ViewGroup) convertView).addView(layout);

		if (type == TYPE_ITEM) {
			factory.updateWithDictionary(layout, cellViewData);
			convertView.setTag("viewType".hashCode(), TYPE_ITEM);
		} else if (type == TYPE_HEADER_DIVIDE) {
			factory.updateWithDictionary(layout, headerViewData);
			convertView.setTag("viewType".hashCode(),
					TYPE_HEADER_DIVIDE);
		}

		else {
			TextView tv = new TextView(mContext);
			tv.setText("item type unknwwn");
			((ViewGroup) convertView).addView(tv);
			convertView.setTag("viewType".hashCode(), TYPE_UNKNOWN);
		}

		return convertView;

	}
	private StateListDrawable createSelector(int normalColor, int pressedColor) {
		StateListDrawable state = new StateListDrawable();
		ColorDrawable normal = new ColorDrawable(normalColor);
		ColorDrawable hPressed = new ColorDrawable(pressedColor);
		state.addState(new int[] { android.R.attr.state_pressed }, hPressed);
		state.addState(new int[] {}, normal);
		return state;
	}
}
