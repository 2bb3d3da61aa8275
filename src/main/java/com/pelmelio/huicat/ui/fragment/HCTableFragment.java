/*
 * Builds a list screen from a view dictionary, adding a header, a pull-to-refresh list backed by
 * CellAdapter, an optional floating view and the factory's below views to contentLayout.
 * onCreateView reads identity and dataUrl from the arguments, and initView then loads the local
 * dictionary, creates the adapter and runs setup. handleGetResponse reruns setup with server data
 * and fills the adapter from the list named by the cell identity, while handleLoadMoreResponse
 * appends rows. Dropped rows record their new index in postDragParams, which actionWithData
 * attaches as params when an action has a postUrl. downShow and upHide tags or keys animate a view
 * and its below view, and currentViewState blocks repeated presses.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.CellAdapter;
import com.pelmelio.huicat.ui.dialog.MenusDialog;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.view.HCFloatView;
import com.pelmelio.huicat.ui.view.HCPTRLDListView;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表格视图
 *
 */
public class HCTableFragment extends HCBaseFragment {

	/**
	 * Set in initView from getActivity and used for the adapter, the float view, list inflation
	 * and the dialog.
	 */
	protected Context mContext;

	protected HCPTRLDListView mListView;

	/**
	 * Declared as BaseAdapter, but drop, appendDataArray and updateDataArray cast it to
	 * CellAdapter, so an override of createAdapter must still return a CellAdapter.
	 */
	protected BaseAdapter adapter;

	protected RelativeLayout contentLayout;

	/**
	 * Holds the last "cell" dictionary read; its "identity" value names the key in response data
	 * that holds the row list.
	 */
	protected Map<String, Object> viewMap = null;

	/**
	 * Stays null unless setup finds a floatView key.
	 */
	protected HCFloatView mFloatView = null;

	/**
	 * Created on the first long press and reused afterwards.
	 */
	protected MenusDialog menusDialog = null;

	protected List<Object> cellDataList = null;

	/**
	 * Maps a row identity to its last drop index as a string. A second drop of the same row
	 * overwrites the value but keeps its first insertion place.
	 */
	protected LinkedHashMap<String, String> postDragParams = new LinkedHashMap<>();

	/*********
	 * add drag order
	 */

	/**
	 * 触发了拖动的监听
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The item is read before exchangePosition, because after the swap a different row
			// sits at from. For example, dragging row "a7" from 2 to 5 stores "a7" -> "5". Rows
			// without an identity still move but are not recorded.
			CellAdapter cellAdapter = (CellAdapter) adapter;
			Object obj = cellAdapter.getItem(from);
			if (obj instanceof Map) {
				Map<String, Object> objMap = (Map<String, Object>) obj;

				if (objMap.containsKey("identity")) {

					postDragParams.put(objMap.get("identity").toString(), "" + to);

				}


			}
			cellAdapter.exchangePosition(from, to);

		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {


			// DragSortListView wraps each row in a DragSortItemView, so unwrap it to reach the row
			// view that carries the tags.
			if (view instanceof DragSortItemView) {
				view = ((DragSortItemView) view).getChildAt(0);
			}

			// List positions include header views, so subtract them. For example, position 3 with
			// one header gives adapter index 2.
			int adapterPosition = position - mListView.getRefreshableView().getHeaderViewsCount();
			// Only rows tagged with delete data open the dialog. Returning true consumes the long
			// press in every case.
			if (view.getTag("delete".hashCode()) != null) {
				Map<String, Object> deleteData = (Map<String, Object>) view.getTag("delete".hashCode());

				if (menusDialog == null) {
					menusDialog = new MenusDialog(mContext);
				}

				menusDialog.setTittle("确认删除？");

				List<Object> list = new ArrayList<>();
				Map<String, Object> map = new HashMap<>();

				// Copies the row's delete data, then sets identity to the string that onClick
				// compares with a view's plain tag.
				map.putAll(deleteData);
				map.put("text", "删除");
				map.put("position", adapterPosition);
				map.put("identity", "remove_adapterData");

				list.add(map);

				menusDialog.setContentData(list);
				menusDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The chosen menu view goes through the fragment's onClick, so removal
						// shares the normal click path.
						HCTableFragment.this.onClick(view);

						menusDialog.dismiss();
					}
				});
				menusDialog.show();
			}


			return true;
		}
	};

	/**
	 * 触发了Item点击的监听
	 */
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (view instanceof DragSortItemView) {
				view = ((DragSortItemView) view).getChildAt(0);
			}

			// Taps reach onClick with the unwrapped row view, so its tags can be read.
			HCTableFragment.this.onClick(view);
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		convertView = inflater.inflate(R.layout.f_table, null);

		// dataUrl stays null unless the arguments carry a non-blank value.
		dataUrl = null;

		Bundle bundle = getArguments();
		if (bundle != null && bundle.get("identity") != null) {
			identity = bundle.get("identity").toString();

			if (bundle.get("dataUrl") != null && !Utils.isEmptyStr(bundle.get("dataUrl").toString())) {
				dataUrl = bundle.get("dataUrl").toString();
			}

			// Any non-null subView value marks this as a sub view, whatever the value is.
			if (bundle.get("subView") != null) {
				isSubView = true;
			}

			Log.e("HCTableFragment", "identity=" + identity + "  dataurl=" + dataUrl);

			initView();

			// setup runs once from initView with the local dictionary, and handleGetResponse runs
			// it again with server data; each run adds the header and list views its dictionary
			// names to contentLayout.
			updateWithDictionary(mViewDic);
		} else {

			// With no identity, the inflated layout is emptied and nothing is set up, so mListView
			// and adapter stay null.
			Log.e("HCTableFragment", "empty identity");
			((ViewGroup) convertView).removeAllViews();
		}

		return convertView;
	}

	/**
	 * loadLocalJsonView runs before createAdapter, which reads mViewDic. contentLayout must be
	 * found before setup, which adds views to it.
	 */
	protected void initView() {
		mContext = getActivity();

		factory = new HCViewFactory(getContext(), this);

		initPublicViews();
		loadLocalJsonView();


		createAdapter();

		contentLayout = (RelativeLayout) convertView.findViewById(R.id.table_content_layout);

		setup(mViewDic);
	}

	protected void createAdapter() {
		// Registers the fragment as the adapter's click listener, so cell clicks arrive in
		// onClick.
		adapter = new CellAdapter(mContext);
		((CellAdapter) adapter).addOnclicklistener(this);
		if (mViewDic.containsKey("canDelete") && Boolean.valueOf(mViewDic.get("canDelete").toString())) {
		}
	}

	/**
	 * Does nothing for a null or empty dictionary. The float view is created before doTable so it
	 * can anchor to the list. It is added after the list, and below views are added last.
	 */
	protected void setup(Map<String, Object> mViewDic) {

		if (mViewDic != null && mViewDic.size() != 0) {

			if (mViewDic.get("backgroundColor") != null) {
				convertView.setBackgroundColor(ColorUtil.getInstance().parseColor(mViewDic.get("backgroundColor").toString()));
			}

			if (mViewDic.get("title") != null) {
				setTitle(mViewDic.get("title").toString());
			}

			/**
			 * 头部
			 */
			if (mViewDic.containsKey("headerView")) {

				RelativeLayout headerLayout = new RelativeLayout(getContext());


				contentLayout.addView(headerLayout);
				factory.updateWithDictionary(headerLayout, (Map<String, Object>) mViewDic.get("headerView"));
			}

			/**
			 * 创建悬浮view
			 */
			if (mViewDic.containsKey("floatView")) {
				mFloatView = new HCFloatView(mContext);
			}


			/**
			 * 创建table
			 */

			doTable(mViewDic);

			/**
			 * 将悬浮view放在最上层
			 */
			if (mFloatView != null && mFloatView.getParent() == null) {
				// RelativeLayout draws later children over earlier ones, so adding the float view
				// here puts it above the list. The parent check keeps a second setup run from
				// adding it again, which addView would reject.
				contentLayout.addView(mFloatView);

				//update float view
				factory.updateWithDictionary(mFloatView, (Map<String, Object>) mViewDic.get("floatView"));
			}


			if (mListView != null) {
				// When the loading footer shows, loadMoreData runs, and its result is handled in
				// handleLoadMoreResponse.
				mListView.setOnLoadingListener(new HCPTRLDListView.OnLoadingListener() {
					@Override
					public void onLoadingViewVisible() {
						loadMoreData();
					}
				});
			}


			/**
			 * 底部
			 */
			factory.dealWithBelowViews(contentLayout);

		}
	}

	/**
	 * table布局
	 * @param mViewDic
	 */
	protected void doTable(Map<String, Object> mViewDic) {
		if (mViewDic.get("table") != null) {

			// A new list is inflated on each call that has a table key. Without one, mListView
			// keeps its previous value.
			mListView = (HCPTRLDListView) LayoutInflater.from(mContext).inflate(R.layout.hc_listview, null);
			contentLayout.addView(mListView);

			Map<String, Object> tableDic = (Map<String, Object>) mViewDic.get("table");
			factory.updateWithDictionary(mListView, tableDic);

			// The presence of canMove alone enables dropping; its value is not checked.
			if (tableDic.containsKey("canMove")) {
				mListView.getRefreshableView().setDropListener(onDrop);
			}

			//悬浮View位置设定
			if (mFloatView != null) {
				mFloatView.setAnchorView(mListView);
			}

			// Dividers are set only when a cell dictionary exists. A separator with no color falls
			// back to "myBackground", and one with no height falls back to 1dp.
			if (mViewDic.containsKey("cell")) {
				if (((Map) mViewDic.get("cell")).containsKey("separator")) {

					Map<String, Object> separator = (Map<String, Object>) ((Map) mViewDic.get("cell")).get("separator");

					if (separator.containsKey("color")) {
						mListView.getRefreshableView().setDivider(new ColorDrawable(ColorUtil.getInstance().parseColor(separator.get("color").toString())));
					} else {
						mListView.getRefreshableView().setDivider(new ColorDrawable(ColorUtil.getInstance().parseColor("myBackground")));
					}

					if (separator.containsKey("height")) {
						mListView.getRefreshableView().setDividerHeight(DensityUtil.getPx(separator, "height"));
					} else {
						mListView.getRefreshableView().setDividerHeight(DensityUtil.getPx(1));
					}

				} else {
					mListView.getRefreshableView().setDivider(new ColorDrawable(ColorUtil.getInstance().parseColor("myBackground")));
					mListView.getRefreshableView().setDividerHeight(DensityUtil.getPx(1));
				}
			}

			mListView.getRefreshableView().setOnItemClickListener(itemClickListener);

			// Boolean.valueOf accepts only "true" in any case, so any other value leaves
			// long-press delete off.
			if (mViewDic.containsKey("canDelete") && Boolean.valueOf(mViewDic.get("canDelete").toString())) {
				mListView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
			}


		}

	}

	@Override
	public void handleGetResponse(Map<String, Object> data) {
		// Runs in this order: setup builds views from the response, the rows fill the adapter,
		// then load-more mode is chosen.
		super.handleGetResponse(data);

		setup(data);

		updateDataArray(data);

		checkLoadMoreNeeded(data);
	}

	@Override
	public void handleLoadMoreResponse(Map<String, Object> data) {
		super.handleLoadMoreResponse(data);

		appendDataArray(data);

		checkLoadMoreNeeded(data);

	}

	/**
	 * 将加载更多得到的数据追加到列表
	 */
	protected void appendDataArray(Map<String, Object> data) {
		// Reads cell from mViewDic, not from the response, and the cell must have an identity. A
		// response without that key leaves the rows unchanged.
		viewMap = (Map<String, Object>) mViewDic.get("cell");
		if (viewMap != null) {
			String identity = viewMap.get("identity").toString();

			if (data.get(identity) != null) {
				((CellAdapter) adapter).appendData((List) data.get(identity));

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 刷新和加载更多后均会调用，根据mLoadMoreUrl判定是否使用"加载更多"
	 * @param data
	 */
	protected void checkLoadMoreNeeded(Map<String, Object> data) {

		if (mListView != null) {

			// A non-null mLoadMoreUrl turns on bottom loading; otherwise loading more is turned
			// off.
			mListView.needLoadingMore(mLoadMoreUrl != null ? HCPTRLDListView.LoadingViewType.LOADING_FROM_BOTTOM
					: HCPTRLDListView.LoadingViewType.LOADING_FROM_NONE);

		}
	}

	/**
	 * 从new的data中取得数据
	 * @param data
	 */
	protected void updateDataArray(Map<String, Object> data) {
		if (mViewDic != null) {
			viewMap = (Map<String, Object>) mViewDic.get("cell");

			if (viewMap != null) {
				// setData replaces all rows, unlike appendData.
				String identity = viewMap.get("identity").toString();

				if (data.get(identity) != null) {

					((CellAdapter) adapter).setData((List) data.get(identity));
					((CellAdapter) adapter).setViewData(viewMap);

					if (mListView != null) {
						// The adapter is attached the first time data arrives; later responses
						// only notify it.
						if (mListView.getRefreshableView().getAdapter() == null) {
							mListView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}

					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {

		// The three tag cases are checked in order, and every path, including ignored repeats,
		// still calls super.onClick.
		if (v.getTag() != null && v.getTag().toString().equals("remove_adapterData")) {

			// A missing targetPosition tag passes -1 to removeData.
			int targetPosition = v.getTag("targetPosition".hashCode()) == null ? -1 : Integer.parseInt(v.getTag("targetPosition".hashCode()).toString());

			if (adapter != null && adapter instanceof CellAdapter) {
				((CellAdapter) adapter).removeData(targetPosition);
			}
		} else if (v.getTag("downShow".hashCode()) != null) {

			//arrow down
			if (currentViewState == 1) {
				return;
			}

			doDownShow(v.getTag("downShow".hashCode()).toString(), 2);

			currentViewState = 1;

		} else if (v.getTag("upHide".hashCode()) != null) {

			//arrow up
			if (currentViewState == 2) {
				return;
			}

			doDownShow(v.getTag("upHide".hashCode()).toString(), 1);

			currentViewState = 2;
		}
		super.onClick(v);
	}

	/**
	 * -1 at start, 1 after a show, 2 after a hide.
	 */
	private int currentViewState = -1;

	/**
	 * Finds the view whose plain tag equals identity. Its keyed "belowView" map must have identity
	 * and expandHeight, in dp, for the below view to move. The main view animates whenever that
	 * tag is a map.
	 */
	private void doDownShow(String identity, final int type) {

		final View mainView = convertView.findViewWithTag(identity);

		if (mainView != null) {
			Object belowView = mainView.getTag("belowView".hashCode());

			if (belowView != null && belowView instanceof Map) {
				Map<String, Object> belowViewData = (Map<String, Object>) belowView;
				if (belowViewData.get("identity") != null && belowViewData.get("expandHeight") != null) {
					final String belowViewIdentity = belowViewData.get("identity").toString();
					// expandHeight must be an integer string, or parseInt throws.
					final int yDelta = Integer.parseInt(belowViewData.get("expandHeight").toString());

					loadBelowViewAnimation(type, belowViewIdentity, yDelta);
				}

				Animation animation = null;
				if (type == 1) {//隐藏主view
					// With the default pivot at the top-left, the height shrinks toward the top
					// edge.
					animation = new ScaleAnimation(1f, 1f, 1f, 0f);
				} else {//显示主view
					animation = new ScaleAnimation(1f, 1f, 0f, 1f);
					mainView.setVisibility(View.VISIBLE);
				}
				animation.setDuration(300);
				// Without fill-after, the view returns to full size, so on hide onAnimationEnd
				// sets GONE to keep it hidden.
				animation.setFillAfter(false);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (type == 1) {
							mainView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				mainView.startAnimation(animation);
			}
		}
	}

	/**
	 * Slides the below view by the dp distance, then at the end places it with layout() at the
	 * moved position.
	 */
	private void loadBelowViewAnimation(final int type, final String identity, final int toYDelta) {

		final View belowView = convertView.findViewWithTag(identity);

		if (belowView != null) {

			// For example, an expandHeight of 50 at density 2 gives 100px.
			final int yDeltaPx = DensityUtil.getPx(toYDelta);
			// The move counts from where the view stands now; its top margin does not follow the moves.
			final int fromTop = belowView.getTop();
			Animation animation;
			if (type == 1) {//收起
				// Type 1 moves up by the distance; any other type moves down.
				animation = new TranslateAnimation(0f, 0f, 0f, -yDeltaPx);
			} else {
				animation = new TranslateAnimation(0f, 0f, 0f, yDeltaPx);
			}

			animation.setFillAfter(false);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					int l, t, r, b;

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) belowView.getLayoutParams();
					l = params.leftMargin;

					// With top 200, a 100px move and height 80, a hide gives t=100, b=180 and a
					// show gives t=300, b=380. A stored hardBottom replaces the computed bottom in
					// both directions.
					if (type == 1) {
						t = fromTop - yDeltaPx;

						if (belowView.getTag("hardBottom".hashCode()) != null) {
							b = Integer.parseInt(belowView.getTag("hardBottom".hashCode()).toString());
						} else {
							b = fromTop - yDeltaPx + belowView.getMeasuredHeight();
						}

					} else {
						t = fromTop + yDeltaPx;

						if (belowView.getTag("hardBottom".hashCode()) != null) {
							b = Integer.parseInt(belowView.getTag("hardBottom".hashCode()).toString());
						} else {
							b = fromTop + yDeltaPx + belowView.getMeasuredHeight();
						}
					}

					if (belowView.getParent() instanceof ViewGroup) {
						ViewGroup parentView = (ViewGroup) belowView.getParent();

						// Clamps the bottom to the parent's measured height and stores it. For
						// example, with a parent height of 350, b goes from 380 to 350, and later
						// moves keep 350 as the bottom.
						if (b > parentView.getMeasuredHeight()) {
							belowView.setTag("hardBottom".hashCode(), parentView.getMeasuredHeight());
							b = parentView.getMeasuredHeight();
						}
					}


					// Left and right come from the left margin and the measured width, so the
					// horizontal position does not change.
					r = params.leftMargin + belowView.getMeasuredWidth();


					// layout() places the view directly without changing its layout params, so the
					// margins stay the same and each move counts from the top the view had before it.
					belowView.layout(l, t, r, b);

					// Requests a redraw at the new bounds.
					belowView.postInvalidate();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

		}
	}

	@Override
	public boolean actionWithData(Map<String, Object> data) {

		// Runs only with a postUrl and at least one recorded drop. Keys are copied in reverse
		// insertion order: drops of "a" then "b" give params {b, a}. postDragParams is not cleared
		// here.
		if (data.containsKey("postUrl") && postDragParams.size() > 0) {
			Map<String, String> params = new LinkedHashMap<>();

			Set<String> keySet = postDragParams.keySet();

			int size = keySet.size();
			Object[] arr = keySet.toArray();

			for (int i = size; i > 0; i--) {
				params.put(arr[i - 1].toString(), postDragParams.get(arr[i - 1]));
			}

			data.put("params", params);
		}

		// When both keys are present, downShow wins.
		if (data.containsKey("downShow")) {
			doDownShow(data.get("downShow").toString(), 2);
			currentViewState = 1;
		} else if (data.containsKey("upHide")) {
			doDownShow(data.get("upHide").toString(), 1);
			// Both paths update currentViewState, so the arrows see a data-driven show or hide.
			currentViewState = 2;
		}

		// The base class receives the data, including any added params.
		return super.actionWithData(data);
	}
}
