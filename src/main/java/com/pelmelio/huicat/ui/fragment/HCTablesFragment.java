/*
 * Builds a list screen backed by TablesAdapter from a view map: an optional button, a horizontal
 * strip of tag buttons, a list with wrapped header and footer views, and dividers taken from the
 * cell config. updateDataArray applies the "cell" config and the "cells" rows, rebuilds the tag
 * strip, and attaches or refreshes the adapter; appendDataArray adds more rows. A tag button
 * either opens a new HCFragmentActivity or reloads this fragment from its nextDataUrl. Rating
 * changes are forwarded to the activity, with the popover shown while a rating is changing and
 * hidden once it has changed.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.adapter.TablesAdapter;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCPTRLDListView;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HCTablesFragment extends HCTableFragment {
	/**
	 * The strip's "button" template; every tag button is configured with it first and then with
	 * its own tag map.
	 */
	private Map<String,Object> tagScrollViewButtonData = null;
	/**
	 * Kept between updates; it is replaced only when new data holds a tagList and a template
	 * exists.
	 */
	private List<Object> tagListData = null;
	private RelativeLayout headerLayout;
	/**
	 * Inflated once and reused, so a repeated setup does not add a second strip.
	 */
	private HorizontalScrollView horizontalScrollView = null;

	protected void createAdapter() {
		// The rating listener is attached when the adapter is created, so every rating bar it
		// builds reports to this fragment.
		adapter = new TablesAdapter(mContext, this);
		((TablesAdapter)adapter).setOnRatingbarChangeListener(onRatingChangingListener);
	}

	@Override
	protected void setup(Map<String, Object> mViewDic) {
		super.setup(mViewDic);
		// An optional standalone button is added to the content layout and configured by the
		// factory.
		if (mViewDic.containsKey("button")) {
			HCButton button = new HCButton(mContext);
			contentLayout.addView(button);
			factory.updateWithDictionary(button,
					(Map<String, Object>) mViewDic.get("button"));
		}
		if (mViewDic.containsKey("tagScrollView")) {
			Map<String, Object> tagScrollViewData = (Map<String, Object>) mViewDic
					.get("tagScrollView");
			if (horizontalScrollView == null) {
				horizontalScrollView = (HorizontalScrollView) LayoutInflater
						.from(mContext).inflate(R.layout.hc_horizonalscrollview,
								null);
				contentLayout.addView(horizontalScrollView);
			}
			factory.updateWithDictionary((View) horizontalScrollView,
					tagScrollViewData);
			// Tags are only built when the strip has a button template. Without one,
			// updateHorizontalScrollView does nothing.
			if (tagScrollViewData.get("button") != null)
				tagScrollViewButtonData = (Map<String, Object>) tagScrollViewData
						.get("button");
		}
	}

	public boolean needHandle() {
		// A null identity or "tables_keyboard" opts out of the base handling.
		if (identity == null || identity.equals("tables_keyboard")) {
			return false;
		}

		return super.needHandle();
	}

	protected void doTable(Map<String, Object> mViewDic) {
		// Without a "table" entry no list is built, and mListView keeps whatever value it had.
		if (mViewDic == null || mViewDic.get("table") == null)
			return;
		mListView = (HCPTRLDListView) LayoutInflater.from(mContext).inflate(
				R.layout.hc_listview, null);
		contentLayout.addView(mListView);
		if (mFloatView != null) {
			// The float view is anchored to the newly inflated list.
			mFloatView.setAnchorView(mListView);
		}
		factory.updateWithDictionary(mListView,
				(Map<String, Object>) mViewDic.get("table"));

		Map<String,Object> tableViewData = (Map<String, Object>) mViewDic.get("table");
		if (tableViewData.containsKey("headerView")) {
			// 头部套一层父布局再加到列表里
			RelativeLayout headerParentView = new RelativeLayout(mContext);
			RelativeLayout headerView = new RelativeLayout(mContext);
			headerParentView.addView(headerView);
			// The header is added here, before updateDataArray first calls setAdapter.
			mListView.getRefreshableView().addHeaderView(headerParentView);
			factory.updateWithDictionary(headerView, (Map<String, Object>) tableViewData.get("headerView"));
		}

		if (tableViewData.containsKey("footerView")) {
			// 底部套一层父布局再加到列表里
			RelativeLayout footerParentView = new RelativeLayout(mContext);
			RelativeLayout footerView = new RelativeLayout(mContext);
			footerParentView.addView(footerView);
			mListView.getRefreshableView().addFooterView(footerParentView);
			factory.updateWithDictionary(footerView, (Map<String, Object>) tableViewData.get("footerView"));
		}

		// 设置分隔线
		if (mViewDic.containsKey("cell")) {
			Map<String, Object> cellViewData = (Map<String, Object>) mViewDic
					.get("cell");
			// With no separator, null is passed, which sets a transparent divider of zero height.
			Map<String, Object> separator = getSeparator(cellViewData);
			if (separator != null) {
				setTableSeparator(mListView, separator);
			} else {
				setTableSeparator(mListView, null);
			}
		}

		// Row clicks go to the inherited itemClickListener.
		mListView.setOnItemClickListener(itemClickListener);
	}

	// 获取分割线数据
	private Map<String, Object> getSeparator(Map<String, Object> cellViewData) {
		// A direct "separator" key wins. Otherwise the first nested map that holds one is used, in
		// the map's iteration order.
		Map<String, Object> separator = null;
		if (cellViewData.containsKey("separator")) {
			separator = (Map<String, Object>) cellViewData.get("separator");
		} else {
			// 在子项里查找separator
			Set<String> keySet = cellViewData.keySet();
			for (String key : keySet) {
				Object obj = cellViewData.get(key);
				if (obj instanceof Map<?, ?>) {
					Map<?, ?> m = (Map<?, ?>) obj;
					if (m.containsKey("separator")) {
						separator = (Map<String, Object>) m.get("separator");
						break;
					}
				}
			}
		}
		return separator;
	}

	// 设置分隔线数据
	protected void setTableSeparator(HCPTRLDListView table,
			Map<String, Object> separator) {
		if(separator != null) {
			if (separator.containsKey("color")) {
				// The colour string is parsed by ColorUtil; without "color" the list keeps its
				// current divider drawable.
				table.getRefreshableView().setDivider(
						new ColorDrawable(ColorUtil.getInstance().parseColor(
								separator.get("color").toString())));
			}
			if (separator.containsKey("height")) {
				// The height must be an integer string, which DensityUtil.getPx converts; for
				// example "1" becomes getPx(1).
				table.getRefreshableView().setDividerHeight(DensityUtil.getPx(Integer.parseInt(separator.get("height").toString())));
			}
		} else {
			table.getRefreshableView().setDivider(new ColorDrawable(Color.TRANSPARENT));
			table.getRefreshableView().setDividerHeight(0);
		}
	}

	protected void updateDataArray(Map<String, Object> data) {
		if (mViewDic != null) {

			if (mViewDic.get("cell") != null) {
				// The cell config is reapplied to the adapter on every update, even when no new
				// rows arrive.
				viewMap = (Map<String, Object>) mViewDic.get("cell");
				((TablesAdapter) adapter).setViewData(viewMap);
			}

			if (data.get("cells") != null) {
				List<Object> cellData = (List<Object>) data.get("cells");
				((TablesAdapter) adapter).setData(cellData);
			}

			if (data.get("tagScrollView") != null) {
				Map<String, Object> tagScrollViewData = (Map<String, Object>) data
						.get("tagScrollView");
				// Without a template the old tag list is kept, and updateHorizontalScrollView then
				// does nothing.
				if (tagScrollViewData.get("tagList") != null
						&& tagScrollViewButtonData != null) {
					tagListData = (List<Object>) tagScrollViewData.get(
							"tagList");
				}
				updateHorizontalScrollView();

			}

			// The adapter is attached on the first load and only notified on later loads.
			if (mListView.getRefreshableView().getAdapter() == null) {
				mListView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Used for follow-up pages: rows are appended only when "cells" is present.
	 */
	protected void appendDataArray(Map<String, Object> data) {
		if (data.containsKey("cells")) {
			((TablesAdapter) adapter).appendData((List<Object>)data.get("cells"));
			adapter.notifyDataSetChanged();
		}
	}

	private void updateHorizontalScrollView() {
		if (horizontalScrollView != null && tagScrollViewButtonData != null
				&& tagListData != null) {
			// The strip is rebuilt from scratch. Each button sits in its own RelativeLayout, so
			// its generated layout params are RelativeLayout.LayoutParams, which setMyButton casts
			// to.
			horizontalScrollView.removeAllViews();
			LinearLayout scrollContentView = new LinearLayout(mContext);
			horizontalScrollView.addView(scrollContentView);
			scrollContentView.setOrientation(LinearLayout.HORIZONTAL);
			for (Object obj : tagListData) {
				HCButton btn = new HCButton(mContext);
				RelativeLayout btnContentLayout = new RelativeLayout(mContext);
				scrollContentView.addView(btnContentLayout);
				btnContentLayout.addView(btn);
				factory.updateWithDictionary(btn,tagScrollViewButtonData);
				factory.updateWithDictionary(btn,(Map<String, Object>) obj);
				setMyButton(btn);
			}
		}
	}

	/**
	 * Computed once, when the fragment is constructed.
	 */
	private int defaultLeftRightPadding = DensityUtil.getPx(10);

	private void setMyButton(HCButton btn) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
		// Only the left and right padding are set; the top and bottom are zero.
		btn.setPadding(defaultLeftRightPadding, 0, defaultLeftRightPadding, 0);
		btn.setLayoutParams(params);
		btn.setOnClickListener(exchangeBtnClickListener);
	}

	private View.OnClickListener exchangeBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String nextIdentity = null;
			String nextDataUrl = null;
			if (v.getTag("nextIdentity".hashCode()) != null) {
				nextIdentity = v.getTag("nextIdentity".hashCode()).toString();
			}
			if (v.getTag("nextDataUrl".hashCode()) != null) {
				nextDataUrl = v.getTag("nextDataUrl".hashCode()).toString();
			}
			// Navigation wins over reload. A tag with only nextDataUrl reloads this fragment in
			// place, and the dataUrl extra is put even when it is null.
			if (nextIdentity != null) {
				Intent intent = new Intent(getActivity(),
						HCFragmentActivity.class);
				intent.putExtra("identity", nextIdentity);
				intent.putExtra("dataUrl", nextDataUrl);
				mContext.startActivity(intent);
				// 下一个页面从右边向左边进入
				getActivity().overridePendingTransition(
						R.anim.push_right_in,
						android.R.anim.fade_out);
			} else if (nextDataUrl != null) {
				refreshData(nextDataUrl);
			}
		}
	};

	private TablesAdapter.OnRatingChangingListener onRatingChangingListener = new TablesAdapter.OnRatingChangingListener() {

		@Override
		public void onRatingChanging(HCRatingBar ratingBar, String rating) {
			// The popover is shown while the rating is changing and hidden once it has changed.
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("rating", rating);
			args.put("showPopoverView", true);
			sendMsg2Activity(args);
		}

		@Override
		public void onRatingChanged(HCRatingBar ratingBar, String rating,
									boolean fromUser) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("rating", rating);
			args.put("showPopoverView", false);
			sendMsg2Activity(args);
		}

	};

	/**
	 * 刷新数据
	 */
	private void refreshData(String dataUrl) {
		// Stores the URL in the inherited dataUrl field and then calls requestData.
		this.dataUrl = dataUrl;
		requestData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Logs the class name after the base teardown.
		Log.e("tablesFragment", "onDestory    :    " + getClass().getSimpleName());
	}
}
