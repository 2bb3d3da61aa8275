package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.view.HCButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins one TableSelectorAdapter per section into a single list. Positions are global and are
 * mapped to a section by subtracting the counts of the sections before it.
 */
public class SectionSelectorAdapter extends BaseAdapter implements
		PinnedHeaderAdapter, OnClickListener {
	public static final int TYPE_SECTION = 1;
	public static final int TYPE_ITEM = 2;
	public static final int TYPE_UNKNOWN = 3;
	private List<TableSelectorAdapter> adapters;
	private int itemCount = 0;
	private Map<String, Object> cellViewData = null;
	private Map<String, Object> sectionViewData = null;
	protected Context mContext = null;
	protected List<Object> mDataMap = null;
	protected OnClickListener onClickListener = null;
	protected HCMItemFactory mDataFactory = null;

	public SectionSelectorAdapter(Context ctx, List<Object> data,
			Map<String, Object> cellViewData, Map<String, Object> sectionViewData) {

		mContext = ctx;
		mDataMap = data;
		this.cellViewData = cellViewData;
		this.sectionViewData = sectionViewData;
		// Builds the section adapters and sets itemCount.
		splitData();
	}

	public void setData(List<Object> data, Map<String, Object> cellViewData,
			Map<String, Object> sectionViewData) {
		mDataMap = data;
		this.cellViewData = cellViewData;
		this.sectionViewData = sectionViewData;
		// This overload rebuilds the sections: the old ones and their count are dropped first.
		itemCount = 0;
		adapters = null;
		splitData();
	}

	/**
	 * Rebuilds the sections from data with the current cell and section views. A previous list
	 * other than data is cleared in place, and that list may be shared with the caller.
	 */
	public void setData(List<Object> data) {
		if (mDataMap != null && mDataMap != data) {
			mDataMap.clear();
		}
		setData(data, cellViewData, sectionViewData);
	}

	public void setOnclickListener(OnClickListener selectionListener) {
		this.onClickListener = selectionListener;
	}

	/**
	 * 
	 * 传过来的data是list，而每个item也为一个dictionary 这个dictionary的key为“name”, value是
	 * Object，通常为String，也可以为其他数据类型 而dictionary的key为"resultlist"
	 * value是一个List<Object>。
	 */
	@SuppressWarnings("unchecked")
	private void splitData() {
		if ((mDataMap == null) || mDataMap.size() == 0)
			return;

		for (Object _data : mDataMap) {
			if (!(_data instanceof Map))
				continue;
			addAdapter((Map<String, Object>) _data);
		}
	}

	public List<Object> getData() {
		return mDataMap;
	}

	@SuppressWarnings("unchecked")
	private void addAdapter(Map<String, Object> data) {
		if (adapters == null)
			adapters = new ArrayList<TableSelectorAdapter>();
		List<Object> selectorData = (List<Object>) data.get("resultlist");
		if (data.get("resultlist") != null) {
			TableSelectorAdapter adapter = new TableSelectorAdapter(mContext,
					selectorData, cellViewData, sectionViewData, this);
			if (data.get("name") != null) {
				adapter.setSection(data.get("name"));

			}

			// The item factory is copied when the section is created, so setDataFactory only
			// reaches sections that are built after it is called.
			adapter.setItemFactory(mDataFactory);
			itemCount += adapter.getCount();
			adapters.add(adapter);
		}
	}

	public void setDataFactory(HCMItemFactory itemFactory) {
		mDataFactory = itemFactory;
	}

	/**
	 * return the total item count
	 */
	@Override
	public int getCount() {
		// When mDataMap is non-empty, the count is the sum of the section counts, headers
		// included. Example: two sections of 3 items each, both named, give 8.
		if ((mDataMap == null) || mDataMap.size() == 0)
			return 0;
		return itemCount;

	}

	/**
	 * return the object that specified position if it has a section, position 0
	 * will return the section object
	 */
	@Override
	public Object getItem(int position) {
		// Walks the sections, subtracting each size. Example: with sizes 4 and 4, global position
		// 5 becomes local position 1 in the second section.
		for (TableSelectorAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size)
				return adapter.getItem(position);
			position -= size;
		}
		return null;
	}

	/**
	 * return the adapter that specialize position
	 * 
	 * @param position
	 * @return Adapter
	 */
	public TableSelectorAdapter getAdapter(int position) {
		for (TableSelectorAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size)
				return adapter;
			position -= size;
		}
		return null;
	}

	/**
	 * return 1 for a section, 2 for an item, 3 if the position is unknown
	 */
	@Override
	public int getItemViewType(int position) {
		for (TableSelectorAdapter adapter : adapters) {
			int size = adapter.getCount();
			if (position < size)
				return adapter.getItemViewType(position);
			position -= size;
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * always returns 0
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * 
	 * finds the section adapter holding the position, lets it build the view
	 * and tags the view with its position and data identity
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int tablePosition = position;
		// The result of this call is discarded.
		getItem(2);

		for (TableSelectorAdapter adapter : adapters) {

			int size = adapter.getCount();
			if (tablePosition < size)
				return hardCode(adapter.getView(tablePosition, convertView,
						parent), position,
						getItem(position) instanceof Map ? (Map<String, Object>) getItem(position)
								: null);
			tablePosition -= size;
		}
		return null;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Returns 0 when no pinned header applies, 1 when it is visible, and 2 when it is being
		// pushed up by the next section's header.
		if (position >= 0) {

			boolean isCurrentSection = (getItemViewType(position) == TYPE_SECTION);
			// getAdapter returns null past the last row, so position must lie within getCount.
			boolean hasSection = (getAdapter(position).getSection() != null);
			// the header is only shown when the current adapter has a section
			if (hasSection) {
				boolean isNextSectionShown = false;
				if (position < getCount()) {
					// whether the next row is a section
					isNextSectionShown = (getItemViewType(position + 1) == TYPE_SECTION);
				}// end if

				// current row is an item followed by a section, mode is 2
				if (!isCurrentSection && isNextSectionShown) {
					// 2 means pushed up
					return 2;
				}// end if
				// 1 means visible
				return 1;
			}// end if
		}// end if
		return 0;
	}

	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		// On a section row the header text is that row's section name. On an item row the header
		// text is the name of the section that contains it.
		if (getItemViewType(position) == TYPE_SECTION) {
			String headerStr = getItem(position).toString();

			if ((headerStr != null) && (v instanceof TextView)) {
				((TextView) v).setText(headerStr);
			}// end if

		}
		// 如果当前是Item类型
		else if (getItemViewType(position) == TYPE_ITEM) {
			// 获取对应的分组适配器
			TableSelectorAdapter adapter = getAdapter(position);
			if (adapter.getSection() != null) {
				String headerStr = adapter.getSection().toString();
				if (v instanceof TextView) {
					((TextView) v).setText(headerStr);
				}// end if

			}// end if
		}// end if
	}

	/**
	 * Tags the row and its "cellSelector" child with the global position, which cellSelector later
	 * resolves through getItem. The identity tag is set only when an item factory exists.
	 */
	protected View hardCode(View element, int position,
			Map<String, Object> dataMap) {

		element.setTag("viewposition".hashCode(), position);
		if (((ViewGroup) element).findViewWithTag("cellSelector") != null) {
			((ViewGroup) element).findViewWithTag("cellSelector").setTag(
					"viewposition".hashCode(), position);
		}

		if (mDataFactory != null && dataMap != null
				&& dataMap.get("identity") != null) {
			element.setTag("数据库Identity".hashCode(),
					dataMap.get("identity"));
		}

		return element;
	}

	@Override
	public void onClick(View v) {
		// A clicked view without a plain tag (a cell button without identity) is no selector.
		if ("cellSelector".equals(v.getTag())) {
			cellSelector(v);
		}

		// A one-shot toggle: it flips the visibility of the sibling named by "showHide", records
		// the result under "hidden", and then clears the trigger tag.
		if (v.getTag("showHide".hashCode()) != null) {
			String identity = v.getTag("showHide".hashCode()).toString();
			View hideView = ((View) v.getParent()).findViewWithTag(identity);
			hideView.setVisibility(hideView.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			hideView.setTag("hidden".hashCode(),
					hideView.getVisibility() == View.VISIBLE);
			v.setTag("showHide".hashCode(), null);

		}

		if (onClickListener != null) {
			onClickListener.onClick(v);
		}

	}

	/**
	 * Persists the checked state of a row's selector button as an HCMItem. The selector is handled
	 * only when the factory is exactly HCMItemFactory, not a subclass.
	 */
	protected void cellSelector(View v) {

		View parent = (View) v.getParent();
		if (mDataFactory == null)
			return;

		// Climbs the parent views until one carries the identity tag set by hardCode, stopping at
		// the list view's direct child (the row, which has no identity tag when its data has none).
		while (parent.getTag("数据库Identity".hashCode()) == null && parent != null) {
			parent = (View) parent.getParent();
			if ((parent.getParent() instanceof AdapterView))
				break;
		}

		String identity = String.valueOf(parent.getTag("数据库Identity".hashCode()));
		Object positionObj = v.getTag("viewposition".hashCode());
		Map<String, Object> item = null;
		if (positionObj != null) {
			item = (Map<String, Object>) getItem(Integer.parseInt(positionObj
					.toString()));
		}

		if (!(v instanceof HCButton))
			return;

		HCButton btn = (HCButton) v;
		if (mDataFactory.getClass() != HCMItemFactory.class)
			return;

		HCMItemFactory dataFactory = mDataFactory;
		HCMItem hcmItem;

		if (btn.isChecked()) {
			hcmItem = new HCMItem(item, true);
		} else {
			hcmItem = new HCMItem(item, false);
		}

		v.setTag("HCMItem".hashCode(), hcmItem);
		dataFactory.save(hcmItem);

		// A newly selected item also goes through doReverse after it has been saved.
		if (hcmItem.isSelected())
			dataFactory.doReverse(hcmItem);

	}
}
