/*
 * Shows a list of sections and cells, built from view dictionaries, under a header strip that
 * holds one float button for each selected item. setup builds the pinned-header list, its adapter
 * and the header from a dictionary: first from mViewDic in initView, then again from each response
 * in handleGetResponse, which also loads the section data. Selections are stored through
 * HCMItemFactory and read back into selectedItems by the header's type. addFloatButton mirrors one
 * item into the header, and updateCellDataList then rewrites each cell's selector state, so that
 * once the header is full only chosen or level-related cells stay checkable. Tapping a cell that
 * carries a next identity opens HCFragmentActivity for it.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.adapter.SectionSelectorAdapter;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCPinnedHeaderListView;
import com.pelmelio.huicat.ui.view.HCSelectorHeaderView;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;
import com.mobeta.android.dslv.DragSortItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HCSelectionSelectorFragment extends HCBaseFragment {
	
	private Context mContext;
	private HCPinnedHeaderListView mListView;
	private DaoManager dm;//数据库管理类
	private Map<String, Object> sectionViewData = null;
	private Map<String, Object> cellViewData = null;
	private Map<String, Object> floatViewData = null;
	private int sectionTopMargin = 0;
	private SectionSelectorAdapter adapter = null;
	private int maxSelectedNum = 0;//最多可选择个数
	private int selectedNum = 0;//当前已选择个数
	private String type = null;//的分享数据的type
	protected List<Object> cellDataList = null;//cell数据（没分section）
private RelativeLayout contentLayout;
	private HCSelectorHeaderView selectorHeaderView = null;

	/**
	 * Opens the next page for a tapped cell. Positions include the list's header views, so those
	 * are subtracted before asking the adapter. The cell view is the row's first child, or the
	 * first child of the row's inner view when the row is wrapped in a DragSortItemView. Rows with
	 * no children are ignored.
	 */
	private AdapterView.OnItemClickListener onSectionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(view instanceof ViewGroup && ((ViewGroup)view).getChildCount()!=0){
			int dataPosition = position - mListView.getHeaderViewsCount();
				View v=view;
				if(view instanceof DragSortItemView){
					v=((DragSortItemView)view).getChildAt(0);
				}
				
				View vv=((ViewGroup)v).getChildAt(0);//获取cell View
				Log.e("onItemClick", "fdsa");
				String nextIdentity = null;
				String nextDataUrl = null;
				// Navigation data is read from tags keyed by the hash code of each name. A row
				// without a non-empty nextIdentity does nothing, and dataUrl and levelMark are
				// added to the intent only when present.
				if (vv.getTag("nextIdentity".hashCode()) != null) {
					nextIdentity = vv.getTag("nextIdentity".hashCode()).toString();
				}
				if (vv.getTag("nextDataUrl".hashCode()) != null) {
					nextDataUrl = vv.getTag("nextDataUrl".hashCode()).toString();
				}
				if (!Utils.isEmptyStr(nextIdentity)) {
					Intent intent = new Intent(HCSelectionSelectorFragment.this.getActivity(),
							HCFragmentActivity.class);
					intent.putExtra("identity", nextIdentity);
					if (nextDataUrl != null) {
						intent.putExtra("dataUrl", nextDataUrl);
					}
					if(adapter != null){
					Object positionData = adapter.getItem(dataPosition);
					if(positionData != null){
						Map<String,Object> _data = (Map<String,Object>)positionData;
						if(_data.containsKey("levelMark")){
							intent.putExtra("levelMark", _data.get("levelMark").toString());
						}
					}}
					HCSelectionSelectorFragment.this.getContext().startActivity(intent);
					HCSelectionSelectorFragment.this
							.getActivity()
							.overridePendingTransition(R.anim.push_right_in,
									android.R.anim.fade_out);
				}
			}
		}

	};
	private boolean needRefreshSelectorHeaderItem = false;
	private DaoManager dataManager;
	HCMItemFactory itemFactory;
	/**
	 * Runs when the header drops an item. The item is saved first, so the database matches the
	 * header, and then addFloatButton updates the header and works out again which cells may still
	 * be checked.
	 */
	private HCSelectorHeaderView.OnItemRemovedListener removeListener = new HCSelectorHeaderView.OnItemRemovedListener() {
		
		@Override
		public void onItemRemoved(HCMItem removedItem) {
			itemFactory.save(removedItem);
			addFloatButton(removedItem);
		}
	};
	/**
	 * Selected items of the header's type, as last read from the database. It is refreshed in
	 * handleGetResponse, onResume and onClick, and used for the level-chain checks.
	 */
	List<HCMItem> selectedItems = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without an identity argument the layout is emptied and nothing is built. dataUrl is
		// reset before the arguments are read, so a blank value leaves it null.
		convertView = inflater.inflate(R.layout.f_section, null);
		dataUrl = null;
		Bundle mBundle = getArguments();
		if (mBundle != null && mBundle.get("identity")!=null){
			identity=mBundle.get("identity").toString();
		if (mBundle.get("dataUrl") != null
				&& !Utils.isEmptyStr(mBundle.get("dataUrl").toString())) {
			dataUrl = mBundle.get("dataUrl").toString();
		}
		if (mBundle.get("subView") != null) {
			isSubView = true;
		}

		Log.e("HCSelectionSelectorFragment", "identity=" + identity+"  dataurl="+dataUrl);
		initView();
		updateWithDictionary(mViewDic);
		}else{
			Log.e("HCSelectionSelectorFragment", "empty identity");
			((ViewGroup)convertView).removeAllViews();
		}
		return convertView;
	}

	private void initView() {
		mContext = getActivity();
		factory = new HCViewFactory(mContext, this);
		initPublicViews();
		loadLocalJsonView();
		contentLayout = (RelativeLayout) convertView.findViewById(R.id.section_content_layout);
		// setup uses contentLayout and factory, so both are assigned before it runs.
		setup(mViewDic);
		// The data factory is attached only for the "HCMItem" database class. itemFactory is
		// otherwise null, and the header then shows no stored selection.
		if(mDataBaseClass.equals("HCMItem")){
			dataManager = new DaoManager(mContext);
			itemFactory = dataManager.getDao(HCMItemFactory.class);
			adapter.setDataFactory(itemFactory);
		}
	}

	/**
	 * Applies a view dictionary; a null or empty map changes nothing. Each call with a "table"
	 * entry adds a new list to contentLayout, and each call with a "cell" entry creates a new
	 * adapter, so later code works with the adapter from the most recent such call.
	 */
	public void setup(Map<String, Object> mViewDic) {
		if (mViewDic != null && mViewDic.size() != 0) {
			if (mViewDic.get("title") != null) {
				setTitle(mViewDic.get("title").toString());
			}
			if (mViewDic.containsKey("backgroundColor")) {
				convertView.setBackgroundColor(ColorUtil
						.getInstance()
						.parseColor(mViewDic.get("backgroundColor").toString()));
			}
			if (mViewDic.get("table") != null) {
				Map<String, Object> tableView = (Map<String, Object>) mViewDic
						.get("table");
				mListView = new HCPinnedHeaderListView(mContext);
				mListView.setOnItemClickListener(onSectionItemClickListener);
				contentLayout.addView(mListView);
				factory.updateWithDictionary(mListView, tableView);
				if (tableView.get("top") != null) {
					sectionTopMargin = DensityUtil.getPx(Integer
							.parseInt(tableView.get("top").toString().trim()));
				}
				if (mViewDic.containsKey("cell")) {//创建并设置adapter
					adapter = new SectionSelectorAdapter(mContext, null, null,
							null);
					adapter.setOnclickListener(this);
					cellViewData = (Map<String, Object>) mViewDic.get("cell");
					// A separator entry sets its color if one is given, and a height that falls
					// back to 1 dp. With no separator, the divider is the myBackground color at 5
					// dp.
					if (cellViewData.containsKey("separator")) {
						Map<String, Object> separatorDic = (Map<String, Object>) cellViewData
								.get("separator");
						if (separatorDic.containsKey("color")) {
							mListView.setDivider(new ColorDrawable(
									ColorUtil
											.getInstance()
											.parseColor(
													separatorDic.get("color")
															.toString())));
						}
						if (separatorDic.containsKey("height")) {
							mListView.setDividerHeight(DensityUtil
									.getPx(separatorDic, "height"));
						} else {
							mListView.setDividerHeight(DensityUtil.getPx(1));
						}

					} else {
						mListView
								.setDivider(new ColorDrawable(ColorUtil
										.getInstance()
										.parseColor("myBackground")));
						mListView.setDividerHeight(DensityUtil.getPx(5));
					}
				}
				if (mViewDic.containsKey("section")) {
					if (mViewDic.get("section") instanceof Map<?, ?>) {
						sectionViewData = (Map<String, Object>) mViewDic
								.get("section");
						// The section dictionary is changed in place: align defaults to
						// center_vertical before the pinned header view is built from it.
						if (sectionViewData.get("align") == null) {
							sectionViewData
									.put("align", "center_vertical");
						}
						mListView.setPinnedHeaderView(createSectionView());
					}
				}
			}
			if(mViewDic.containsKey("selectorHeaderView")){
				selectorHeaderView = new HCSelectorHeaderView(mContext, factory,
						contentLayout,
						(Map<String, Object>) mViewDic
								.get("selectorHeaderView"));
				contentLayout.addView(selectorHeaderView);
				factory.updateWithDictionary(selectorHeaderView, (Map<String, Object>) mViewDic
						.get("selectorHeaderView"));
				selectorHeaderView.setOnItemRemovedListener(this.removeListener );
			}
			// When both views exist, the list is anchored below the header and its top margin is
			// cleared, so the list starts right under the header.
			if(mListView!=null&&selectorHeaderView!=null){
				RelativeLayout.LayoutParams newParams=(RelativeLayout.LayoutParams)mListView.getLayoutParams();
				newParams.topMargin=0;
				newParams.addRule(RelativeLayout.BELOW, selectorHeaderView.getId());
				mListView.setLayoutParams(newParams);
			}
		}
	}

	/**
	 * Builds the pinned section header as a TextView that fills its parent unless a height or
	 * width is given. Returns null when no section dictionary was set.
	 */
	private View createSectionView() {
		if (sectionViewData == null) {
			return null;
		} else {
			TextView sectionView = new TextView(mContext);
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			if (sectionViewData.get("height") != null) {
				height = DensityUtil
						.getPx(sectionViewData, "height");
			}
			if (sectionViewData.get("width") != null) {
				width = DensityUtil.getPx(sectionViewData, "width");
			}
			sectionView.setLayoutParams(new AbsListView.LayoutParams(width,
					height));
			factory.updateWithDictionary(sectionView, sectionViewData);
			// Padding is set after the factory styling, so this 12 dp left inset replaces any
			// padding the dictionary applied.
			sectionView.setPadding(DensityUtil.getPx(12), 0, 0, 0);
			return sectionView;
		}
	}

	@Override
	public void handleGetResponse(Map<String, Object> dataBody) {
		super.handleGetResponse(dataBody);
		setup(dataBody);
		if (dataBody.get("section") != null) {
			List<Object> sectionListData =(List<Object>) dataBody.get("section");
			adapter.setData(sectionListData, cellViewData, sectionViewData);
			this.cellDataList = sectionListData;
			if(mListView.getAdapter()==null){
				mListView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		
		}
		needRefreshData = false;
		// The header is rebuilt from the database: it is cleared, then gets one float button per
		// stored selected item. Each of those calls also refreshes the cells' selector state.
		if(selectorHeaderView!=null && itemFactory!=null && !Utils.isEmptyStr(selectorHeaderView.getType())){
			String type =selectorHeaderView.getType();
			selectedItems= itemFactory.getSelectedArrayFromType(type);
			selectorHeaderView.clearFloatButton();
			if(selectedItems!=null && selectedItems.size()>0){
			for(HCMItem item: selectedItems){
				addFloatButton(item);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// The stored selection may have changed while paused, so the header is rebuilt the same
		// way as after a response.
		if(needRefreshSelectorHeaderItem){
		
			if(selectorHeaderView!=null && itemFactory!=null && !Utils.isEmptyStr(selectorHeaderView.getType())){
				String type =selectorHeaderView.getType();
				selectedItems=itemFactory.getSelectedArrayFromType(type);
				selectorHeaderView.clearFloatButton();
				if(selectedItems!=null && selectedItems.size()>0){
				for(HCMItem item: selectedItems){
					addFloatButton(item);
					}
				}
			}
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Marks that the header must be reloaded on the next resume.
		this.needRefreshSelectorHeaderItem = true;
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Only views tagged cellSelector that carry an HCMItem under the hash of "HCMItem" are
		// handled here, and only when a header exists. Other clicks go to the base fragment.
		if(v.getTag()!=null&&v.getTag().equals("cellSelector")){//如果是cell选择器的事件
			if(v.getTag("HCMItem".hashCode())!=null){
				if(selectorHeaderView != null){
					if(v instanceof HCButton){
						// A tap on an unchecked button while the header is full shows the
						// maximum-count toast. The single toast in Global is created once and
						// afterwards only has its text replaced, so repeated taps reuse one toast.
						if(!((HCButton)v).isChecked() && selectorHeaderView.isFull()){//最大选择数
							if (Global.toastLong == null) {
								Global.toastLong = Toast
										.makeText(
												mContext,
												mContext.getResources()
														.getString(
																R.string.max_choose_number,
																selectorHeaderView.getMaxSelectedNum()),
												Toast.LENGTH_LONG);
								Global.toastLong.setGravity(Gravity.CENTER, 0, 0);
							} else {
								Global.toastLong.setText(mContext.getResources()
										.getString(
												R.string.max_choose_number,
												selectorHeaderView.getMaxSelectedNum()));
							}
							Global.toastLong.show();
							
						}
					}
						HCMItem item = (HCMItem) v.getTag("HCMItem".hashCode());
						// 同一层级链上已选中的项取消选中
						if(!Utils.isEmptyStr(item.getLevelMark())&& this.selectedItems!= null&&this.selectedItems.size()>0){
							String itemLevelMark = item.getLevelMark();
							for(HCMItem _item : selectedItems){
								String _itemLevelMark =_item.getLevelMark();
								if(itemLevelMark.startsWith(_itemLevelMark+"-")||_itemLevelMark.startsWith(itemLevelMark+"-")){
									_item.setSelected(false);
									itemFactory.save(_item);
									addFloatButton(_item);
								}
							}
						}
						// selectedItems is reloaded after the chain updates, so the relation
						// checks in updateCellDataList see the saved state. The tapped item is
						// then added or removed according to its own selected flag.
						if (!Utils.isEmptyStr(selectorHeaderView.getType())) selectedItems = itemFactory.getSelectedArrayFromType(selectorHeaderView.getType());
						addFloatButton(item);
					
				}
			}
		}else{
			super.onClick(v);
		}
	}

	/**
	 * Needs selectorHeaderView to be non-null. After the header is updated, the cells are enabled
	 * while there is room, and restricted once isFull reports that the limit is reached.
	 */
	private void addFloatButton(HCMItem item) {
		
		
		if(item.isSelected()){
			selectorHeaderView.addFloatButton(item);
		}else{
			selectorHeaderView.removeFloatButton(item);
		}
		if (selectorHeaderView.isFull()) {
			updateCellDataList(false);
		} else {
			updateCellDataList(true);
		}
	}

	/**
	 * Rewrites the cellSelector map of each cell in each section that has a resultlist, then
	 * pushes the list back to the adapter. The new ArrayList copies only the outer list, so the
	 * section and cell maps being changed are the adapter's own.
	 */
	protected void updateCellDataList(boolean isEnable) {
		if (selectorHeaderView != null && adapter != null) {
			cellDataList = new ArrayList<Object>();
			
			cellDataList.addAll(adapter.getData());
			if (cellDataList != null) {
				Set<String> keys = selectorHeaderView.getFloatButtonsKey();
				for (Object sectionData : cellDataList) {
					Map<String, Object> sectionDataMap = (Map<String, Object>) sectionData;
					if (sectionDataMap.containsKey("resultlist")) {
						List<Object> sectionList = (List<Object>) sectionDataMap
								.get("resultlist");
						for (Object cellData : sectionList) {
							Map<String, Object> data = (Map<String, Object>) cellData;
							// With room left, every cell is checkable, and cells whose identity is
							// a header key are also marked as selected.
							if (isEnable) {
								Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
								cellSelectorEnable.put("checkedAble", "true");
								if (data.containsKey("identity")) {
									Object dataIdentity = data
											.get("identity");
									if (keys.contains(dataIdentity)) {
										cellSelectorEnable.put(
												"select", true);
									}
								}
								data.put("cellSelector", cellSelectorEnable);
							} else {
								// When full, a cell already in the header stays selected but is
								// checkable only if it shares a level chain with a selected item.
								// Any other cell is checkable only in that related case, since
								// choosing it clears its linked selection in onClick.
								if (data.containsKey("identity")
										&& keys.contains(data.get("identity"))) {
									Map<String, Object> cellSelectorEnable = new HashMap<String, Object>();
									if(hasRelationWithSelected(data)){
										cellSelectorEnable.put("checkedAble", "true");
									}
									cellSelectorEnable.put(
											"select", true);
									data.put("cellSelector", cellSelectorEnable);
								} else {
									Map<String, Object> cellSelectordisable = new HashMap<String, Object>();
									if(hasRelationWithSelected(data)){
										cellSelectordisable.put("checkedAble", "true");
									}else{
									cellSelectordisable.put("checkedAble",
											"false");
									}
									data.put("cellSelector",
											cellSelectordisable);
								}
							}
						}
					} else {
						// A section without "resultlist" (the adapter shows none either) is
						// skipped; the other sections are still updated and pushed to the adapter.
						continue;
					}
				}
				adapter.setData(cellDataList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reports whether the cell's levelMark lies on the same chain as any item in selectedItems,
	 * using the dash-separated prefix test from onClick. It is false when there are no selections
	 * or no levelMark. For example, a cell marked 3-1 relates to a selected 3 and to a selected
	 * 3-1-4, but not to 3-10.
	 */
	private boolean hasRelationWithSelected(Map<String, Object> data) {
		boolean related = false;
		if(this.selectedItems != null && this.selectedItems.size()!= 0 && data.containsKey("levelMark")){
			String dataLevelMark =data.get("levelMark").toString();
			for(HCMItem item:selectedItems){
				if(item.getLevelMark().startsWith(dataLevelMark+"-")||dataLevelMark.startsWith(item.getLevelMark()+"-")){
					return true;
				}
			}	
		}
		return related;
	}

}
