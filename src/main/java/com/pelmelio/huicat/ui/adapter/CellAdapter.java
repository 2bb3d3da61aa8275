package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a table whose rows all share one cell description (the screen's "cell" map).
 * Each row is built from that map and then bound with the row's own map, like TablesAdapter.
 * <p>
 * The row view carries the row's "delete" map under "delete".hashCode() (long-press delete), and
 * its root has the id R.id.relativeLayout, the drag handle of HCPTRLDListView. With an item
 * factory, a click on the row's "cellSelector" HCButton stores its state as an HCMItem.
 */
public class CellAdapter extends BaseAdapter {
	private Context mContext = null;
	private Map<String, Object> viewData = null;
	private List<Object> mCellData = null;

	private HCViewFactory factory = null;
	private OnClickListener clickListener = null;
	private HCMItemFactory mDataFactory = null;

	public CellAdapter(Context ctx) {
		this.mContext = ctx;
		mCellData = new ArrayList<Object>();
		factory = new HCViewFactory(mContext, null);
	}

	/**
	 * Clicks on the buttons inside rows go to l, after the cellSelector state is stored. Without a
	 * listener the row buttons get none, so a tap anywhere selects the row.
	 */
	public void addOnclicklistener(OnClickListener l) {
		this.clickListener = l;
		// The factory always gets cellClickListener, which wraps l. This stores the selection
		// before l runs.
		factory.setOnclickListener(cellClickListener);
	}

	public void setDataFactory(HCMItemFactory itemFactory) {
		this.mDataFactory = itemFactory;
	}

	/**
	 * The cell description shared by all rows (may be null: rows are then bound only).
	 */
	public void setViewData(Map<String, Object> views) {
		this.viewData = views;
	}

	/**
	 * Installs data as the live list (null gives an empty one); getData returns it.
	 */
	public void setData(List<Object> data) {
		// The list itself is kept, not copied.
		this.mCellData = data != null ? data : new ArrayList<Object>();
	}

	public void appendData(List<Object> data) {
		// Does not call notifyDataSetChanged; the caller must.
		this.mCellData.addAll(data);
	}

	public List<Object> getData() {
		return mCellData;
	}

	/**
	 * A drop of the drag-sort list: the row at from is taken out and put in at to, the rows in
	 * between shift by one.
	 */
	public void exchangePosition(int from, int to) {
		// "to" is an index in the list after removal. For rows A B C D, moving from 0 to 2 gives B
		// C A D.
		Object row = mCellData.remove(from);
		mCellData.add(to, row);
		notifyDataSetChanged();
	}

	/**
	 * Removes the row at position; a position outside the list (-1 when the menu row had no
	 * target) is ignored.
	 */
	public void removeData(int position) {
		if (position >= 0 && position < mCellData.size()) {
			mCellData.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mCellData.size();
	}

	@Override
	public Object getItem(int position) {
		return mCellData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are built anew on every call, so no view state of another row carries over.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> data = (Map<String, Object>) mCellData.get(position);

		RelativeLayout rowView = new RelativeLayout(mContext);
		rowView.setId(R.id.relativeLayout);
		RelativeLayout inView = new RelativeLayout(mContext);
		// Keeps focus out of children such as EditText, so that the list still receives row
		// clicks.
		inView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rowView.addView(inView);// block edittext handle onclick event
		factory.updateWithDictionary(inView, viewData);

		rowView.setBackgroundResource(R.color.white);

		factory.setData(rowView, data);

		// The right arrow only shows on rows that lead somewhere.
		View im = rowView.findViewWithTag("rightImage");
		if (im != null) {
			// The arrow is hidden when nextIdentity is missing or empty, and stays visible
			// otherwise.
			if (!data.containsKey("nextIdentity") || Utils.isEmptyStr(data.get("nextIdentity").toString())) {
				im.setVisibility(View.GONE);
			}
		}

		// Set even when the row has no "delete", so the long-press code reads null.
		rowView.setTag("delete".hashCode(), data.get("delete"));

		View selector = rowView.findViewWithTag("cellSelector");
		if (selector != null) {
			// The position goes on the selector so that cellSelector can find the row's map.
			selector.setTag("viewposition".hashCode(), position);
		}
		return rowView;
	}

	private OnClickListener cellClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stores state only for the HCButton tagged cellSelector, and only when a data factory
			// is set.
			if (mDataFactory != null && v instanceof HCButton && "cellSelector".equals(v.getTag())) {
				cellSelector((HCButton) v);
			}
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	};

	/**
	 * Stores the selector's checked state (already toggled by the click) for its row and leaves
	 * the item on the button under "HCMItem".hashCode() for the listener.
	 */
	@SuppressWarnings("unchecked")
	private void cellSelector(HCButton btn) {
		int position = (Integer) btn.getTag("viewposition".hashCode());
		Map<String, Object> item = (Map<String, Object>) getItem(position);

		// The click has already toggled isChecked, so this is the new state.
		HCMItem hcmItem = new HCMItem(item, btn.isChecked());
		btn.setTag("HCMItem".hashCode(), hcmItem);
		// An unchecked click saves the row with selected 0 and does not delete it.
		mDataFactory.save(hcmItem);

		// A newly selected item also goes through doReverse after it has been saved.
		if (hcmItem.isSelected()) {
			mDataFactory.doReverse(hcmItem);
		}
	}
}
