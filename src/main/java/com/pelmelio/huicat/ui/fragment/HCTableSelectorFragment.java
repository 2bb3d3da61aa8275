/*
 * Lets the user pick rows from a table and shows each picked item as a float button in a selector
 * header, with the picks stored through HCMItemFactory when the database class is "HCMItem".
 * Arguments give levelMark, initView creates the DAO, and setup builds the header and places the
 * list below it. Each data load, click, header removal or resume re-reads the stored selection
 * into selectedItems and resyncs the header through addFloatButton. addFloatButton then rewrites
 * every row's "cellSelector" state, which locks unrelated rows once the header is full. Posting an
 * action sends the selected identities as one comma-joined string.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.adapter.CellAdapter;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCSelectorHeaderView;
import com.pelmelio.huicat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HCTableSelectorFragment extends HCTableFragment {
	/**
	 * Created only in setup when the view map has a "selectorHeaderView" key, so most code checks
	 * it for null first.
	 */
	private HCSelectorHeaderView selectorHeaderView = null;
	/**
	 * Read from the fragment arguments; when it is non-empty, actionWithData picks items by it
	 * instead of by the header type.
	 */
	private String levelMark = null;
	/**
	 * The last selection read from the database for the header's type; onClick and
	 * hasRelationWithSelected scan it for parent and child levelMarks.
	 */
	List<HCMItem> selectedItems = null;
	/**
	 * Stays false until the first onPause, so the first onResume skips the reload and every later
	 * resume re-reads the stored selection.
	 */
	private boolean needRefreshSelectorHeaderItem = false;
	/**
	 * Set only when mDataBaseClass is "HCMItem"; otherwise it stays null and the guarded database
	 * steps are skipped.
	 */
	HCMItemFactory itemFactory;
	private DaoManager dataManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The default is null when the key is missing; it is read before super builds the
			// view.
			levelMark = args.getString("levelMark", null);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		// 用数据库存数据
		if (mDataBaseClass.equals("HCMItem")) {
			dataManager = new DaoManager(mContext);
			// The same DAO is handed to the adapter, so the cells and this fragment share one
			// store.
			itemFactory = dataManager.getDao(HCMItemFactory.class);
			((CellAdapter) adapter).setDataFactory(itemFactory);
		}
	}

	public void setup(Map<String, Object> mViewDic) {
		// A null or empty map returns before super.setup, so no base views and no header are
		// built.
		if (mViewDic == null || mViewDic.size() == 0) {
			return;
		}
		super.setup(mViewDic);

		if (mViewDic.containsKey("selectorHeaderView")) {
			selectorHeaderView = new HCSelectorHeaderView(mContext, factory,
					contentLayout, (Map<String, Object>) mViewDic
							.get("selectorHeaderView"));
			contentLayout.addView(selectorHeaderView);
			factory.updateWithDictionary(selectorHeaderView,
					(Map<String, Object>) mViewDic.get("selectorHeaderView"));
			// Removals from the header go back through removeListener, which saves the item and
			// resyncs the cells.
			selectorHeaderView.setOnItemRemovedListener(removeListener);
		}
		if (mListView != null && selectorHeaderView != null) {
			RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) mListView
					.getLayoutParams();
			// The top margin is cleared and the list is anchored BELOW the header's id, so the
			// header takes the list's old top position.
			listParams.topMargin = 0;
			listParams.addRule(RelativeLayout.BELOW, selectorHeaderView.getId());
			mListView.setLayoutParams(listParams);
		}
	}

	private AdapterView.OnItemClickListener onSectionItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			Log.e("onItemClick", "fdsa");
			String nextIdentity = null;
			String nextDataUrl = null;
			// Cell tags are keyed by the hashCode of a string key, the same scheme used for
			// "HCMItem" in onClick.
			if (view.getTag("nextIdentity".hashCode()) != null) {
				nextIdentity = view.getTag("nextIdentity".hashCode())
						.toString();
			}
			if (view.getTag("nextDataUrl".hashCode()) != null) {
				nextDataUrl = view.getTag("nextDataUrl".hashCode()).toString();
			}

			// Without nextIdentity nothing happens, even when a nextDataUrl tag is present.
			if (nextIdentity != null) {
				Intent intent = new Intent(getActivity(),
						HCFragmentActivity.class);
				intent.putExtra("identity", nextIdentity);
				if (nextDataUrl != null) {
					intent.putExtra("dataUrl", nextDataUrl);
				}
				getContext().startActivity(intent);
				// 下一个页面从右边向左边进入
				getActivity().overridePendingTransition(
						R.anim.push_right_in,
						android.R.anim.fade_out);
			}
		}
	};

	/**
	 * The cell config's "identity" value names the list inside data; for example, if cell identity
	 * is "cityList", data.get("cityList") becomes the adapter rows.
	 */
	protected void updateDataArray(Map<String, Object> data) {
		if (mViewDic != null) {
			viewMap = (Map<String, Object>) mViewDic.get("cell");
			if (viewMap != null) {
				String identity = viewMap.get("identity").toString();
				if (data.get(identity) != null) {
					((CellAdapter) adapter)
							.setData((List<Object>) data.get(identity));
					// Data served from cache is not written back to the database. Anything else
					// replaces the stored rows, when there is a database.
					if (itemFactory != null && (!data.containsKey("cacheData") || !Boolean.valueOf(data.get("cacheData").toString())))
						itemFactory.createDataBaseFromArray((List<Object>) data.get(identity));
					((CellAdapter) adapter).setViewData(viewMap);
					// The adapter is attached on the first load and only notified on later loads.
					if (mListView.getRefreshableView().getAdapter() == null) {
						mListView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}

				// The header is rebuilt from the database even when data held no rows for this
				// identity.
				if (selectorHeaderView != null && itemFactory != null && !Utils.isEmptyStr(selectorHeaderView.getType())) {
					String type = selectorHeaderView.getType();
					selectedItems = itemFactory.getSelectedArrayFromType(type);
					// The header is cleared and then re-added from storage so that it matches the
					// database; each addFloatButton call also rewrites the cell states.
					selectorHeaderView.clearFloatButton();
					if (selectedItems != null && selectedItems.size() > 0) {
						for (HCMItem item : selectedItems) {
							addFloatButton(item);
						}
					}
				}
			}
		}
	}

	/**
	 * The item is saved as the header hands it back, and then addFloatButton removes its button if
	 * it is no longer selected and re-enables the cells.
	 */
	private HCSelectorHeaderView.OnItemRemovedListener removeListener = new HCSelectorHeaderView.OnItemRemovedListener() {

		@Override
		public void onItemRemoved(HCMItem removedItem) {
			itemFactory.save(removedItem);
			addFloatButton(removedItem);
		}
	};

	public void onResume() {
		// Same rebuild as in updateDataArray, run only after a pause, so changes stored elsewhere
		// appear in the header.
		if (needRefreshSelectorHeaderItem && selectorHeaderView != null && itemFactory != null && !Utils.isEmptyStr(selectorHeaderView.getType())) {
			String type = selectorHeaderView.getType();
			selectedItems = itemFactory.getSelectedArrayFromType(type);
			selectorHeaderView.clearFloatButton();
			if (selectedItems != null && selectedItems.size() > 0) {
				for (HCMItem item : selectedItems) {
					addFloatButton(item);
				}
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Marks that the next onResume must reload the selection.
		needRefreshSelectorHeaderItem = true;
		super.onPause();
	}

	public boolean actionWithData(Map<String, Object> actionDic) {
		boolean isHandled = false;
		if (actionDic.get("postUrl") != null) {
			// Request fields come from factory.getKeyDic over convertView; "selected" is added to
			// them below.
			Map<String, String> keyDic = factory.getKeyDic(convertView);

			if (actionDic.get("postTypeParameter") != null) {
				String type = actionDic.get("postTypeParameter").toString();
				List<HCMItem> array;
				// A non-empty levelMark takes priority over the type. When both are empty, or there
				// is no database, an empty string is sent.
				if (itemFactory != null && !Utils.isEmptyStr(levelMark)) {
					array = itemFactory.getSelectedArrayLikeLevelMark(levelMark);
				} else if (itemFactory != null && !Utils.isEmptyStr(type)) {
					array = itemFactory.getSelectedArrayFromType(type);
				} else {
					array = new ArrayList<HCMItem>();
				}
				List<String> selectedArray = new ArrayList<String>();
				// For example, selected items with identities "12" and "40" give selected =
				// "12,40"; no matches gives "".
				for (HCMItem item : array) {
					selectedArray.add(item.getIdentity());
				}
				String selectedString = TextUtils.join(",", selectedArray);
				keyDic.put("selected", selectedString);
			}

			// The fragment itself is passed to post as its first argument, and the action counts
			// as handled without waiting for the response.
			HCNetworkManager
					.getInstance(getActivity().getApplicationContext()).post(
							this, actionDic.get("postUrl").toString(),
							keyDic);
			isHandled = true;
		} else {
			isHandled = super.actionWithData(actionDic);
		}
		return isHandled;
	}

	public void onClick(View v) {
		// Only views tagged "cellSelector" that carry an HCMItem are handled here; every other
		// click goes to the base class.
		if (v.getTag() != null && v.getTag().equals("cellSelector")) {
			if (v.getTag("HCMItem".hashCode()) != null && selectorHeaderView != null) {
				if (v instanceof HCButton) {
					if (!((HCButton) v).isChecked()
							&& selectorHeaderView.isFull()) {
						// A single shared Toast is created once, centred and long, and later only
						// has its text replaced. Showing it does not return early, so the steps
						// below still run.
						if (Global.toastLong == null) {
							Global.toastLong = Toast.makeText(
									mContext,
									mContext.getResources()
											.getString(
													R.string.max_choose_number,
													selectorHeaderView
															.getMaxSelectedNum()),
									Toast.LENGTH_LONG);
							Global.toastLong.setGravity(Gravity.CENTER, 0, 0);
						} else {
							Global.toastLong.setText(mContext.getResources()
									.getString(
											R.string.max_choose_number,
											selectorHeaderView
													.getMaxSelectedNum()));
						}
						Global.toastLong.show();
					}
				}

				//如果有levelMark判断
				final HCMItem item = (HCMItem)v.getTag("HCMItem".hashCode());
				// Levels are joined by "-". If the clicked item is "3-7" and "3" is selected,
				// "3-7".startsWith("3-") holds, so "3" is deselected, saved and dropped from the
				// header. The trailing "-" keeps "3-70" and "3-7" from matching.
				if(!Utils.isEmptyStr(item.getLevelMark()) && selectedItems != null && selectedItems.size() > 0) {
					String itemLevelMark = item.getLevelMark();
					for (HCMItem _item : selectedItems) {
						String _itemLevelMark = _item.getLevelMark();
						if (itemLevelMark.startsWith(_itemLevelMark + "-") || _itemLevelMark.startsWith(itemLevelMark + "-")) {
							_item.setSelected(false);
							itemFactory.save(_item);
							 addFloatButton(_item);
						}
					}
				}

				// The selection is re-read after the deselections saved above; itemFactory is used
				// here without a null check.
				if (selectorHeaderView != null && !Utils.isEmptyStr(selectorHeaderView.getType())) {
					String type = selectorHeaderView.getType();
					selectedItems = itemFactory.getSelectedArrayFromType(type);
				}
				// The clicked item is synced last, so its button reflects its own selected flag.
				addFloatButton(item);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Adds or removes the header button based on isSelected, then passes false when the header is
	 * full, which locks unrelated cells, and true otherwise.
	 */
	private void addFloatButton(HCMItem item) {
		if (item.isSelected()) {
			selectorHeaderView.addFloatButton(item);
		} else {
			selectorHeaderView.removeFloatButton(item);
		}
		if (selectorHeaderView.isFull()) {
			updateCellDataList(false);
		} else {
			updateCellDataList(true);
		}
	}

	protected void updateCellDataList(final boolean isEnable) {
		if (selectorHeaderView != null && adapter != null) {
			// The list is new, but its rows are the adapter's own maps, so the "cellSelector"
			// entries are written into the shared row objects.
			cellDataList = new ArrayList<Object>();
			cellDataList.addAll(((CellAdapter) adapter).getData());
			if (cellDataList == null)
				return;

			// Float button keys are compared with each row's "identity" value to find the selected
			// rows.
			Set<String> keys = selectorHeaderView.getFloatButtonsKey();
			for (Object cellData : cellDataList) {

				Map<String, Object> data = (Map<String, Object>) cellData;
				// When not full, every row is checkable, and rows whose identity is in the header
				// also get select true.
				if (isEnable) {
					Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
					cellSelectorEnable.put("checkedAble", "true");
					if (data.containsKey("identity")
							&& keys.contains(data.get("identity"))) {
						cellSelectorEnable.put("select", true);
					}
					data.put("cellSelector", cellSelectorEnable);
				} else {
					if (data.containsKey("identity")
							&& keys.contains(data.get("identity"))) {
						Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
						// When full, a selected row keeps checkedAble only if it is related to a
						// selection; otherwise the key is left out.
						if(hasRelationWithSelected(data)) {
							cellSelectorEnable.put("checkedAble", "true");
						}
						cellSelectorEnable.put("select", true);
						data.put("cellSelector", cellSelectorEnable);
					} else {
						Map<String, Object> cellSelectordisable = new HashMap<String, Object>();
						// An unselected row stays checkable while full only if it is a parent or
						// child of a selection, since picking it makes onClick deselect that
						// relative.
						if (hasRelationWithSelected(data)) {
							cellSelectordisable.put("checkedAble", "true");
						} else {
							cellSelectordisable.put("checkedAble", "false");
						}
						data.put("cellSelector", cellSelectordisable);
					}
				}
			}
			((CellAdapter) adapter).setData(cellDataList);
			adapter.notifyDataSetChanged();
		}
	}
	//判决数据是否在存储的数据中有父或者子
	private boolean hasRelationWithSelected(Map<String, Object> data) {
		boolean hasRelationWithSelected = false;
		// A row without "levelMark", or an empty selection, gives false. For example, row "2" and
		// selected "2-5" are related because "2-5".startsWith("2-").
		if (selectedItems != null && selectedItems.size() != 0 && data.containsKey("levelMark")) {
			String dataLevelMark = data.get("levelMark").toString();
			for (HCMItem item : selectedItems) {
				if (item.getLevelMark().startsWith(dataLevelMark + "-") || dataLevelMark.startsWith(item.getLevelMark() + "-")) {
					hasRelationWithSelected = true;
					break;
				}
			}
		}
		return hasRelationWithSelected;
	}

}
