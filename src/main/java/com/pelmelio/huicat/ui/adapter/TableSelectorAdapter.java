/*
 * Builds the rows of one list section: an optional header row at position 0 that shows the section
 * object, then one row per data map. getView creates a new view on every call, styled through
 * HCViewFactory. Before binding a data row, it writes selection state from HCMItemFactory into
 * that row's map, so setItemFactory has to be called before rows are shown for selection notes to
 * appear. SectionSelectorAdapter creates one instance per section and adds up their counts to
 * index across them.
 */
package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableSelectorAdapter extends BaseAdapter {

	private Object section = null;
	private List<Object> data;
	private Map<String, Object> cellViewData = null;
	private Map<String, Object> sectionViewData = null;
	private Context mContext;

	private HCViewFactory factory = null;
	HCMItemFactory itemFactory;
	private OnClickListener selectionListener;
	private int sectionLeftPadding = DensityUtil.getPx(12);

	public TableSelectorAdapter(Context ctx, List<Object> data,
			Map<String, Object> cellViewData,
			Map<String, Object> sectionViewData,
			OnClickListener selectionListener) {
		mContext = ctx;
		this.data = data;

		this.cellViewData = cellViewData;
		// Runs after cellViewData is assigned because the filter reads that field; setData keeps
		// the same order.
		cellViewDataFilter();
		this.sectionViewData = sectionViewData;

		this.selectionListener = selectionListener;

		factory = new HCViewFactory(mContext, selectionListener);

	}

	public void setItemFactory(HCMItemFactory itemFactory) {
		this.itemFactory = itemFactory;
	}

	public void setData(List<Object> data, Map<String, Object> cellViewData,
			Map<String, Object> sectionViewData) {

		this.data = data;

		this.cellViewData = cellViewData;
		cellViewDataFilter();
		this.sectionViewData = sectionViewData;

	}

	/**
	 * Edits the label maps inside cellViewData in place, so every holder of that map sees the
	 * change: any label whose trimmed "identity" is "name" gets align "center_vertical".
	 */
	@SuppressWarnings("unchecked")
	private void cellViewDataFilter() {
		if (cellViewData == null || cellViewData.get("labels") == null)
			return;
		List<Map<String, Object>> labels = (List<Map<String, Object>>) cellViewData
				.get("labels");

		for (Map<String, Object> label : labels) {
			if (label.get("identity") != null
					&& label.get("identity").toString().trim().equals("name")) {
				label.put("align", "center_vertical");
			}
		}

	}

	public void setSection(Object section) {
		// An empty section text is stored as null, which removes the header row from getCount,
		// getItem and getView. The argument itself must not be null, because toString is called on
		// it.
		if (Utils.isEmptyStr(section.toString()))
			this.section = null;
		else
			this.section = section;

	}

	public Object getSection() {
		return section;
	}

	/**
	 * 表头给的数目，不能按正常的数据list处理，如果有，则数据+1
	 * 
	 */
	public int getCount() {
		// The header takes one extra position: 3 data maps with a section give 4, and 3 without a
		// section give 3.
		return (data != null) ? ((section != null) ? data.size() + 1
				: data.size()) : 0;
	}

	/**
	 * hasSections
	 * 
	 * @return boolean
	 */
	public boolean hasSection() {
		return section != null;
	}

	/**
	 * ItemViewType
	 * 
	 * param position
	 * 
	 * @return if has section, return 1, Type_section, other 2 means item
	 */
	public int getItemViewType(int position) {
		// With a section and 3 data maps, position 0 gives 1, positions 1 to 3 give 2, and
		// position 4 or higher gives 3.
		return (position == 0 && section != null) ? 1 : (position < getCount() ? 2
				: 3);
	}

	/**
	 * 有分组时 position 0 返回分组对象
	 * 
	 */
	public Object getItem(int position) {

		if (position == 0 && section != null)
			return section;

		// Skips past the header, so position 1 reads data index 0.
		if (section != null)
			--position;

		return (position < data.size()) ? data.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 有分组时 position 0 为分组标题，其余为数据项
	 */
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// The header TextView sits inside a RelativeLayout, so its layout params are
		// RelativeLayout ones and can be widened after styling.
		if (position == 0 && section != null) {
			v = new RelativeLayout(mContext);
			TextView tv = new TextView(mContext);
			((ViewGroup) v).addView(tv);
			factory.updateWithDictionary(tv, sectionViewData);
			tv.setText(section.toString());
			LayoutParams params = (LayoutParams) tv.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			tv.setLayoutParams(params);
			tv.setPadding(sectionLeftPadding, 0, 0, 0);
		} else if (position <= data.size()) {
			v = new RelativeLayout(mContext);

			RelativeLayout layout = new RelativeLayout(mContext);
			layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			((ViewGroup) v).addView(layout);

			factory.updateWithDictionary(layout, cellViewData);
			Map<String, Object> setData;

			// The index drops by one when a header occupies position 0.
			if (section != null)
				setData = (Map<String, Object>) data.get(position - 1);
			else
				setData = (Map<String, Object>) data.get(position);

			// updateDataWithDb writes selectNote and cellSelector into the row map before the
			// factory binds it.
			factory.setData(layout, updateDataWithDb(setData));

			if (v.findViewWithTag("rightImage") != null) {
				if ((setData.containsKey("nextIdentity") && Utils
						.isEmptyStr(setData.get("nextIdentity").toString()))
						|| !setData.containsKey("nextIdentity"))
					((ViewGroup) v).findViewWithTag("rightImage").setVisibility(
							View.GONE);

			}

		} else {

			v = new TextView(mContext);
			((TextView) v).setText("I'm a blank view");

			Log.e("when empty", "empty + " + position + " data size = " + data.size());
		}

		return v;
	}

	/**
	 * Writes selection state into the row map in place and returns the same map. Without an item
	 * factory, the row only gets a blank selectNote. Rows with "levelMark" are queried only when
	 * nextIdentity is absent or non-empty; the others get a blank note.
	 */
	private Map<String, Object> updateDataWithDb(Map<String, Object> data) {

		if (itemFactory == null) {
			data.put("selectNote", "");
			return data;
		}

		if (data.containsKey("levelMark")) {

			if (!(data.containsKey("nextIdentity") && Utils
					.isEmptyStr(data.get("nextIdentity").toString())))
			{

				List<HCMItem> selectItem = null;
				// Selected items are looked up by the trimmed levelMark plus "-", narrowed by
				// "type" when the row has one; levelMark "3" gives the key "3-".
				if (data.containsKey("type")) {
					selectItem = itemFactory.getSelectedListWithTypeAndLevelMark(data
							.get("levelMark").toString().trim() + "-", data.get("type")
							.toString());
				} else {
					selectItem = itemFactory
							.getSelectedArrayLikeLevelMark(data.get("levelMark")
									.toString().trim() + "-");
				}

				// A select left in the row's cellSelector by an earlier pass is dropped; only the
				// row's own saved item below selects it again.
				if (data.get("cellSelector") instanceof Map)
					((Map<String, Object>) data.get("cellSelector")).remove("select");
				if (selectItem != null && selectItem.size() > 0) {
					for (HCMItem item : selectItem) {
						// A saved item whose level mark equals this row's own levelMark takes
						// precedence. selectNote becomes the R.string.all text, cellSelector is
						// replaced with select true when the row has an identity, and the count
						// note is skipped.
						if (item.getLevelMark().equals(data.get("levelMark"))) {
							data.put("selectNote", mContext.getResources().getString(
									R.string.all));
							Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
							if (data.containsKey("identity"))
								cellSelectorEnable.put("select", true);
							data.put("cellSelector", cellSelectorEnable);

							return data;
						}
					}
					// Otherwise the note shows the number of matches through has_choosen_number; 3
					// matching items pass 3.
					data.put("selectNote", mContext.getResources().getString(
							R.string.has_choosen_number, selectItem.size()));

				} else if (data.containsKey("selectNote")) {
					// When nothing matches, a row that already has a selectNote gets it blanked.
					// If it has no cellSelector yet, it also gets one, holding select false when
					// the row has an identity.
					data.put("selectNote", "");
					if (!data.containsKey("cellSelector")) {
						Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
						if (data.containsKey("identity"))
							cellSelectorEnable.put("select", false);
						data.put("cellSelector", cellSelectorEnable);
					}
				} else
					data.put("selectNote", "");

			}

			else
			{
				data.put("selectNote", "");

			}
		}

		return data;
	}

}
