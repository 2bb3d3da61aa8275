/*
 * Builds a search screen from a server-supplied dictionary and turns the user's choices into
 * request parameters. setup() adds selector buttons and plain buttons to the content layout,
 * styles the search bar, and records which selectors supply conditions and which cell layouts
 * belong to suggestion replies. When the search bar gains focus, an AssociateView overlay is
 * created the first time it is needed and shows history or suggestion rows fetched through
 * HCNetworkManager. handleGetResponse routes each reply by its "identity" either to that overlay
 * or to the table handling of HCTableFragment. getConditions() merges items selected in
 * HCMItemFactory with the typed text for search, post and navigation actions, and onPause drops
 * the overlay so the next focus builds a new one.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.ui.adapter.CellAdapter;
import com.pelmelio.huicat.ui.listener.HCTextWatcher;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCSearchBar;
import com.pelmelio.huicat.ui.view.HCSelectorButton;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.SerializableMap;
import com.pelmelio.huicat.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * the search page refer to search plugin,include the textbox text cell etc.
 *
 */
public class HCSearchFragment extends HCTableFragment {
	/**
	 * DAO holding selectable items and their selected state; it must exist before setup() because
	 * every HCSelectorButton receives it.
	 */
	private HCMItemFactory itemFactory;
	private Map<String, Object> searchCondition;
	private RelativeLayout searchContentLayout;
	private HCSearchBar searchBar = null;
	private AssociateView associateView = null;
	private ScrollView searchScrollview = null;
	/**
	 * Read from the search bar's tags each time it gains focus; a null suggestionUrl disables
	 * suggestion requests entirely.
	 */
	private Object historyUrl = null;
	private Object suggestionUrl = null;
	/**
	 * Cell layout dictionaries keyed by identity; a reply whose identity is a key here is treated
	 * as suggestion rows for the overlay.
	 */
	private Map<String, Object> cellsMap = new HashMap<String, Object>();
	/**
	 * Maps selector identity to item type; a null value means the selector was hidden by a reply,
	 * and getConditions() skips it.
	 */
	private Map<String, Object> searchConditionsKeyMap = new HashMap<String, Object>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.f_search, null);
		// Cleared first so that only a non-empty "dataUrl" argument sets it.
		dataUrl = null;
		Bundle bundle = getArguments();
		// Stays true unless an "identity" argument exists; in that case the inflated view is
		// emptied and nothing is set up.
		boolean errorParam = true;
		if (bundle != null && bundle.get("identity") != null) {
			errorParam = false;
			identity = bundle.get("identity").toString();
			if (bundle.get("dataUrl") != null
					&& !Utils.isEmptyStr(bundle.get("dataUrl").toString())) {
				dataUrl = bundle.get("dataUrl").toString();
			}
			if (bundle.get("subView") != null) {
				// Any non-null "subView" value marks a sub view; the value itself is ignored.
				isSubView = true;
			}
		}
		if (!errorParam) {
			Log.e("HCSearchFragment", "identity=" + identity + "  dataurl="
					+ dataUrl);
			initSearchView();
			// This runs only after initSearchView(), because setup() adds views to searchContentLayout
			// and configures searchBar, which initSearchView() looks up.
			updateWithDictionary(mViewDic);
		} else {
			Log.e("HCSearchFragment", "empty identity");
			((ViewGroup) convertView).removeAllViews();
		}
		return convertView;
	}

	private void initSearchView() {
		contentLayout = (RelativeLayout) convertView
				.findViewById(R.id.table_content_layout);
		searchContentLayout = (RelativeLayout) convertView
				.findViewById(R.id.search_content_layout);
		searchBar = (HCSearchBar) convertView
				.findViewById(R.id.search_input_view);
		searchScrollview = (ScrollView) convertView
				.findViewById(R.id.search_scrollview);
		searchBar.setOnFocusChangeListener(onSearchbarFocusChangeListener);
		itemFactory = new DaoManager(getContext())
				.getDao(HCMItemFactory.class);
		searchCondition = new HashMap<String, Object>();
		// Runs after the lookups above, so the table setup in the superclass already finds these
		// views and the DAO.
		super.initView();
	}

	@Override
	protected void createAdapter() {
		// Adapter for the main table; AssociateView keeps its own separate CellAdapter.
		adapter = new CellAdapter(mContext);
	}

	@Override
	public void setup(Map<String, Object> mViewDic) {
		// A null or empty dictionary leaves the screen untouched, including the superclass setup.
		if (mViewDic != null && mViewDic.size() != 0) {
			super.setup(mViewDic);
			// 条件框,如职位、地点等
			if (mViewDic.get("selectorButtons") != null) {
				List<Object> selectorsViewData = (List<Object>) mViewDic
						.get("selectorButtons");
				// The HCSelectorButton instance is not kept; it receives the content layout in its
				// constructor. A selector such as {"identity":"city","type":"cityType"} adds the
				// entry city→cityType, and a selector without identity never adds a condition.
				for (Object object : selectorsViewData) {
					Map<String, Object> selectorView = (Map<String, Object>) object;
					new HCSelectorButton(mContext, factory, itemFactory,
							selectorView, searchContentLayout);
					if (selectorView.containsKey("identity")) {
						searchConditionsKeyMap.put(selectorView.get(
								"identity").toString(), selectorView.get("type"));
					}
				}
			}

			// 按钮
			if (mViewDic.get("buttons") != null) {
				List<Object> buttons = (List<Object>) mViewDic.get("buttons");
				for (Object object : buttons) {
					HCButton btn = new HCButton(mContext);
					searchContentLayout.addView(btn);
					btn.setTextColor(Color.WHITE);
					factory.updateWithDictionary(btn, (Map) object);
				}
			}

			// 搜索学校、城市、职位等输入框
			if (mViewDic.containsKey("searchBar")) {
				Map<String, Object> searchBarData = (Map<String, Object>) mViewDic
						.get("searchBar");
				factory.updateWithDictionary(searchBar, searchBarData);
				// Every text change leads to requestSuggestionData().
				searchBar.addTextWatcher(textWatcherListener);
			}

			// 联想下拉框
			if (mViewDic.containsKey("cells")) {
				List<Object> cells = (List<Object>) mViewDic.get("cells");
				for (Object object : cells) {
					holdCellViewData(object);
				}
			}
			// A single "cell" entry is stored the same way as each entry of "cells".
			if (mViewDic.containsKey("cell")) {
				holdCellViewData(mViewDic.get("cell"));
			}

		}
	}

	/**
	 * Null entries and entries without "identity" are ignored; a duplicate identity replaces the
	 * earlier layout.
	 */
	private void holdCellViewData(Object cellViewData) {
		if (cellViewData != null) {
			Map<String, Object> _cellViewData = (Map<String, Object>) cellViewData;
			if (_cellViewData.containsKey("identity")) {
				cellsMap.put(_cellViewData.get("identity").toString(),
						_cellViewData);
			}
		}
	}

	private HCTextWatcher.TextWatcherListener textWatcherListener = new HCTextWatcher.TextWatcherListener() {

		@Override
		public void onTextChanged(EditText view, String text) {
			requestSuggestionData();
		}

	};

	/**
	 * On focus gain, loads the URLs from tags, builds the overlay once if at least one URL exists,
	 * shows it, then fetches history for empty text or suggestions for non-empty text. On focus
	 * loss the overlay is only hidden, so its rows survive until onPause.
	 */
	private View.OnFocusChangeListener onSearchbarFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Tags are keyed by the String hashCode of each name, so the code that sets them
				// must use the same keys.
				historyUrl = v.getTag("historyUrl".hashCode());
				suggestionUrl = v.getTag("suggestionUrl".hashCode());
				// The overlay is built once and reused on later focus changes, and it keeps the
				// URLs it was built with.
				if (associateView == null
						&& (historyUrl != null || suggestionUrl != null)) {
					associateView = new AssociateView(mContext,
							(HCSearchBar) v,
							suggestionUrl == null ? null : suggestionUrl.toString(),
							historyUrl == null ? null : historyUrl.toString());
					((ViewGroup) convertView).addView(associateView);
					// The cast relies on the root of f_search being a RelativeLayout, so that
					// addView gives the overlay RelativeLayout params; rule BELOW then places it
					// under the search bar.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) associateView
							.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, searchBar.getId());
					params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					associateView.setLayoutParams(params);
					associateView
							.setOnScopeBtnsCheckedChangeListener(onScopeBtnsCheckedChangeListener);
				}
				if (associateView != null)
					associateView.setVisibility(View.VISIBLE);
				Editable searchText = ((HCSearchBar) v).getText();
				// With empty text and no history URL nothing is fetched, and the overlay keeps
				// whatever rows it last had.
				if (Utils.isEmptyStr(searchText) && historyUrl != null) {
					HCNetworkManager
							.getInstance(getActivity().getApplicationContext())
							.get(HCSearchFragment.this, historyUrl.toString(),
									null);
				}
				if (!Utils.isEmptyStr(searchText)) {
					requestSuggestionData();
				}
			} else {
				if (associateView != null) {
					associateView.setVisibility(View.GONE);
				}
			}
		}
	};

	public interface OnScopeBtnsCheckedChangeListener {
		public void onScopeBtnsCheckedChange(HCButton selectedView);
	}

	/**
	 * Changing the scope changes the key that the typed text is sent under, so suggestions are
	 * requested again.
	 */
	private OnScopeBtnsCheckedChangeListener onScopeBtnsCheckedChangeListener = new OnScopeBtnsCheckedChangeListener() {
		@Override
		public void onScopeBtnsCheckedChange(HCButton selectedView) {
			requestSuggestionData();
		}
	};

	/**
	 * Overlay under the search bar with an optional row of scope buttons and a result list.
	 * selectedTag starts as the search bar's tag and follows the checked scope button;
	 * getCondition() returns it as the parameter name for the typed text.
	 */
	class AssociateView extends RelativeLayout {
		private LinearLayout scopeBtnsLayout;
		private RelativeLayout scopeLayout;
		private Object selectedTag = null;
		private HCSearchBar searchBar = null;
		private Context mContext = null;
		private ListView listView = null;
		private CellAdapter adapter = null;
		private OnScopeBtnsCheckedChangeListener onScopeBtnsCheckedChangeListener = null;
		protected List<Object> cellDatas;
		private Map<String, Object> cellViewData;
		private String suggestionUrl;
		private String historyUrl;

		public AssociateView(Context context, HCSearchBar searchBar,
				String suggestionUrl, String historyUrl) {
			super(context);
			mContext = context;
			this.searchBar = searchBar;
			selectedTag = searchBar.getTag();
			this.suggestionUrl = suggestionUrl;
			this.historyUrl = historyUrl;
			init();
		}

		public void setCellViewData(Map<String, Object> cellViewData) {
			this.cellViewData = cellViewData;
		}

		public void setOnScopeBtnsCheckedChangeListener(
				OnScopeBtnsCheckedChangeListener l) {
			onScopeBtnsCheckedChangeListener = l;
		}

		/**
		 * No rows gives a translucent black background (alpha 140 of 255) over the screen; any
		 * rows give white. The list is rebuilt in both cases.
		 */
		public void setCellDatas(List<Object> cellDatas) {
			this.cellDatas = cellDatas;
			if (cellDatas == null || cellDatas.size() == 0) {
				ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
				colorDrawable.setAlpha(140);
				this.setBackgroundDrawable(colorDrawable);
			} else {
				this.setBackgroundColor(Color.WHITE);
			}
			updateTable();
		}

		public String getCondition() {
			return selectedTag.toString();
		}

		/**
		 * The touch listener consumes every touch, so taps on the overlay never reach the views
		 * beneath it.
		 */
		private void init() {
			if (cellDatas == null || cellDatas.size() == 0) {
				ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
				colorDrawable.setAlpha(140);
				this.setBackgroundDrawable(colorDrawable);
			}
			if (searchBar != null && searchBar.getScopeButtons() != null) {
				createScopeButtons((List<Object>) searchBar.getScopeButtons());
			}
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		/**
		 * A checked button is disabled so that tapping it again cannot uncheck it. Example: A is
		 * checked and the user taps B, so B is disabled, A is found by selectedTag, unchecked and
		 * re-enabled, selectedTag becomes B's tag, and the listener fires. Uncheck events do
		 * nothing.
		 */
		private HCButton.OnCheckedChangeListener onCheckedChangeListener = new HCButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(HCButton buttonView, boolean isChecked) {
				if (isChecked) {
					buttonView.setEnabled(false);
					Object thisTag = buttonView.getTag();
					if (!thisTag.equals(selectedTag)) {
						View view = scopeBtnsLayout
								.findViewWithTag(selectedTag);
						if (view != null) {
							((HCButton) view).setChecked(false);
							view.setEnabled(true);
						}
						selectedTag = thisTag;
					}
					if (onScopeBtnsCheckedChangeListener != null) {
						onScopeBtnsCheckedChangeListener
								.onScopeBtnsCheckedChange(buttonView);
					}
				}
			}
		};

		/**
		 * Inflating with this as root attaches the scope layout directly to the overlay.
		 */
		private void createScopeButtons(List<Object> scopeButtons) {
			scopeLayout = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.l_scope_buttons, this);
			scopeBtnsLayout = (LinearLayout) scopeLayout
					.findViewById(R.id.scope_btn_layout);

			if (scopeButtons != null && scopeButtons.size() != 0) {
				// Weight sum equals the count and each button has weight 1, so three buttons each
				// take a third of the width.
				scopeBtnsLayout.setWeightSum(scopeButtons.size());
				for (int i = 0; i < scopeButtons.size(); i++) {
					Map<String, Object> buttonView = (Map<String, Object>) scopeButtons
							.get(i);
					HCButton button = new HCButton(mContext);
					scopeBtnsLayout.addView(button);
					factory.updateWithDictionary(button, buttonView);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
							.getLayoutParams();
					params.weight = 1;
					button.setLayoutParams(params);
					button.setTextColor(mContext.getResources()
							.getColorStateList(R.color.scope_button_text_color));
					// The first button gets the left shape and the last gets the right shape.
					// Because i == 0 is tested first, a single button gets the left shape.
					if (i == 0) {
						button.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.scope_left));
					} else if (i == scopeButtons.size() - 1) {
						button.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.scope_right));
					} else {
						button.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.scope_middle));
					}
					button.setOnCheckedChangeListener(onCheckedChangeListener);
				}
				// Checks the button whose tag equals the search bar's tag; if none matches, no
				// button is checked and selectedTag stays the search bar's tag.
				View view = scopeBtnsLayout.findViewWithTag(selectedTag);
				if (view != null) {
					((HCButton) view).setChecked(true);
				}
			}
		}

		/**
		 * Copies the row's "name" into the search bar, then hides the overlay and clears focus,
		 * which ends the suggestion session.
		 */
		private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (searchBar != null) {
					// The bounds check skips list positions that have no matching data row; the
					// overlay still closes.
					if (cellDatas != null && position < cellDatas.size()) {
						Map<String, Object> data = (Map<String, Object>) cellDatas
								.get(position);
						if (data.get("name") != null) {
							searchBar.setText(data.get("name").toString());
						}
					}
					AssociateView.this.setVisibility(View.GONE);
					searchBar.clearFocus();
				}
			}
		};

		/**
		 * The list view is created once, with a top margin equal to the scope row's measured
		 * height so it sits below the buttons. Each later call only refreshes the adapter's data.
		 */
		private void updateTable() {
			if (listView == null) {
				listView = (ListView) LayoutInflater.from(mContext).inflate(
						R.layout.m_listview, null);
				this.addView(listView);
				LayoutParams params = (LayoutParams) listView.getLayoutParams();
				if (scopeLayout != null) {
					// measure(0, 0) passes UNSPECIFIED specs, so the measured height is the
					// content's natural height before layout.
					scopeLayout.measure(0, 0);
					params.topMargin = scopeLayout.getMeasuredHeight();
				}
				params.height = LayoutParams.MATCH_PARENT;
				params.width = LayoutParams.MATCH_PARENT;
				listView.setLayoutParams(params);
				listView.setDivider(mContext.getResources().getDrawable(
						R.drawable.list_myblue_bg));
				listView.setDividerHeight(DensityUtil.getPx(1));
				listView.setOnItemClickListener(onItemClickListener);
			}
			createAdapter();
			// The same adapter instance is reused, so it is attached only once and notified on
			// later calls.
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}

		private void createAdapter() {
			if (adapter == null) {
				adapter = new CellAdapter(mContext);
			}
			// The view data is set before the row data so that the rows use the matching cell
			// layout.
			adapter.setViewData(cellViewData);
			adapter.setData(cellDatas);
		}
	}

	/**
	 * First, every reply that carries a selector's key can change that selector: "hidden" true
	 * maps it to null, and otherwise a "type" replaces the old type. For example
	 * {"city":{"hidden":"true"}} drops city from the conditions until a later
	 * {"city":{"type":"t2"}} restores it.
	 */
	@Override
	public void handleGetResponse(Map<String, Object> data) {
		Set<String> keySet = searchConditionsKeyMap.keySet();
		for (String key : keySet) {
			if (data.containsKey(key)) {
				Map<String, Object> _data = (Map<String, Object>) data
						.get(key);
				if (_data.containsKey("hidden")
						&& Boolean.valueOf((_data.get("hidden").toString()))) {
					searchConditionsKeyMap.put(key, null);
				} else {
					if (_data.containsKey("type")) {
						searchConditionsKeyMap.put(key, _data.get("type"));
					}
				}
			}
		}
		// getHeight() is 0 before the scroll view has been laid out.
		int height = searchScrollview.getHeight();
		searchContentLayout.setMinimumHeight(height);
		// Replies with this screen's identity, an unknown identity or no identity go to the table
		// logic. A cell identity such as "sug" takes its rows from data["sug"] and is dropped if
		// no overlay exists.
		if (data.containsKey("identity")) {
			String dataIdentity = data.get("identity").toString();
			if (dataIdentity.equals(identity)) {
				super.handleGetResponse(data);
			} else if(cellsMap.containsKey(dataIdentity)){//联想url
				if (associateView != null) {
					associateView.setCellViewData((Map<String, Object>) cellsMap.get(dataIdentity));
					associateView.setCellDatas((List<Object>) data.get(dataIdentity));
				}
			} else {
				super.handleGetResponse(data);
			}
		} else {
			super.handleGetResponse(data);
		}
	}

	/**
	 * Does nothing without a suggestion URL. Empty text clears the overlay's rows. Otherwise it
	 * sends one parameter named by the selected scope tag with the text as its value, or no
	 * parameter if there is no overlay.
	 */
	private void requestSuggestionData() {
		Editable text = searchBar.getText();
		if (suggestionUrl != null) {
			if (!Utils.isEmptyStr(text)) {
				Map<String, String> conditions = new HashMap<String, String>();
				if (associateView != null) {
					conditions.put(associateView.getCondition(), text
							.toString());
				}
				HCNetworkManager
						.getInstance(getActivity().getApplicationContext())
						.get(HCSearchFragment.this, suggestionUrl.toString(),
								conditions);
			} else {
				if (associateView != null) {
					associateView.setCellDatas(null);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The overlay is removed and nulled, so the next focus builds it again from the tags as
		// they are then.
		if (associateView != null) {
			associateView.setVisibility(View.GONE);
			((ViewGroup) convertView).removeView(associateView);
			associateView = null;
		}
		if (searchBar != null) {
			searchBar.clearFocus();
		}
	}

	/**
	 * 带有searchUrl标签的控件被点击时，按当前搜索条件发起请求
	 */
	@Override
	public void onClick(View v) {
		// The URL is passed to actionWithData, so the GET with current conditions is built in the
		// same place as other "searchUrl" actions.
		if (v.getTag("searchUrl".hashCode()) != null) {
			String searchUrl = v.getTag("searchUrl".hashCode()).toString();
			Map<String, Object> urlData = new HashMap<String, Object>();
			urlData.put("searchUrl", searchUrl);
			actionWithData(urlData);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public boolean actionWithData(Map<String, Object> data) {
		boolean result;
		// Branch order matters: "search" wins over "searchUrl", which wins over "postUrl". A
		// search flag without "nextIdentity" still returns true and does nothing.
		if (data.get("search") != null
				&& Boolean.valueOf((data.get("search").toString()))) {// 搜索按钮
			if (data.get("nextIdentity") != null
					&& data.get("nextIdentity").toString().length() > 0) {
				navigateNextViewController(data.get("nextIdentity").toString(),
						data.get("nextDataUrl") == null ? null : data.get(
								"nextDataUrl").toString(), getConditions());
			}
			result = true;
		} else if (data.get("searchUrl") != null) {// 搜索历史记录、关键字等点击
			HCNetworkManager.getInstance(mContext).get(HCSearchFragment.this,
					data.get("searchUrl").toString(), getConditions().getMap());
			result = true;
		} else if (data.get("postUrl") != null) {// post网络请求
			// The button is disabled while the post runs and stored in buttonAction under the
			// value that post() returns.
			WeakReference button = (WeakReference) data.get("buttonAction");
			if (null != button && button.get() != null) {
				((View) button.get()).setEnabled(false);
			}
			Map<String, String> params = new HashMap<String, String>();
			// "params", when present, go in the request body. The current conditions go into the
			// URL query.
			if (data.containsKey("params")) {// 可根据业务需求，选择性的放置post请求的参数
				params = (Map<String, String>) data.get("params");
			}
			// The conditions are appended as a query string, so the conditions {city:1} and
			// postUrl "u" give "u?city=1".
			String postUrl = AsyncHttpClient.getUrlWithQueryString(false, data
					.get("postUrl").toString(),
					new RequestParams(getConditions().getMap()));
			buttonAction.put(HCNetworkManager
					.getInstance(getActivity().getApplicationContext()).post(
							HCSearchFragment.this, postUrl, params), button);
			result = true;
		} else {
			// A clear action resets the selections and then still goes to the superclass handling.
			if (data.get("clear") != null) {// 清空搜索条件
				Map<String, String> searchConditions = getConditions().getMap();
				if (searchConditions != null) {
					clearConditions(searchConditions);
				}
			}
			result = super.actionWithData(data);
		}
		return result;
	}

	/**
	 * Empties the search bar, joins the values of all other condition keys with ";" and clears
	 * those items' selected state. Example: {"keyword":"abc","city":"1;2","job":"7"} with search
	 * tag "keyword" gives "1;2;7" or "7;1;2", depending on HashMap order. If nothing is left, the
	 * DAO is not called.
	 */
	private void clearConditions(Map<String, String> conditions) {
		String searchTag = null;
		if (searchBar != null) {
			searchTag = searchBar.getTag().toString();
		}
		searchBar.setText("");
		Set<String> keySet = conditions.keySet();
		String conditionsValues = null;
		for (String key : keySet) {
			if (!key.equals(searchTag)) {// TODO 没考虑searchTag的值不在conditions中
				if (conditionsValues == null) {
					conditionsValues = conditions.get(key);
				} else {
					conditionsValues += ";" + conditions.get(key);
				}
			}
		}
		if (!Utils.isEmptyStr(conditionsValues))
			itemFactory.clearSelectedStatusByIdentity(conditionsValues);
	}

	/**
	 * 
	 * @return 返回搜索框的描述属性，格式为key:value
	 * 例如：SearchCondition(city:北京 , term:上海)
	 */
	public SerializableMap getConditions() {
		Map<String, String> searchConditions = new HashMap<String, String>();
		if (searchConditionsKeyMap.size() > 0) {
			Set<String> keySet = searchConditionsKeyMap.keySet();
			for (String key : keySet) {
				// A null type is a hidden selector and adds nothing.
				Object keyType = searchConditionsKeyMap.get(key);
				if (keyType != null) {
					List<HCMItem> items;
					// For "moreConditions", each unselected-state item's identity is itself a
					// type, and that type's selected children form a condition keyed by the item
					// identity.
					if (keyType.toString().equalsIgnoreCase("moreConditions")) {
						items = itemFactory.getSelectedArrayFromTypeAndState(
								keyType.toString(), false);
						for (HCMItem item : items) {
							if (!Utils.isEmptyStr(item.getIdentity())) {
								List<HCMItem> childItems = itemFactory
										.getSelectedArrayFromType(item
												.getIdentity());
								String condition = getItemsIdentity(childItems);
								if (!Utils.isEmptyStr(condition)) {
									searchConditions.put(item.getIdentity(),
											condition);
								}
							}
						}
					} else {
						items = itemFactory
								.getSelectedArrayFromType(keyType.toString());
						String condition = getItemsIdentity(items);
						if (!Utils.isEmptyStr(condition)) {
							// The result key is the item type, not the selector identity:
							// city→"cityType" with items 1 and 2 selected gives "cityType":"1;2".
							searchConditions.put(searchConditionsKeyMap.get(key)
									.toString(), condition);
						}
					}
				}
			}
		}
		// Typed text is keyed by the overlay's scope tag, or by the search bar tag when there is
		// no overlay, and replaces any selector value under the same key.
		if (searchBar != null && searchBar.getTag() != null) {
			String searchInput = searchBar.getText().toString();
			if (!Utils.isEmptyStr(searchInput)) {
				if (associateView != null) {
					searchConditions.put(associateView.getCondition(),
							searchInput);
				} else {
					searchConditions.put(searchBar.getTag().toString(),
							searchInput);
				}
			}

		}
		// No conditions yields a SerializableMap built with null rather than an empty map.
		return (searchConditions != null && searchConditions.size() > 0) ? new SerializableMap(
				searchConditions) : new SerializableMap(null);
	}

	/**
	 * Joins non-empty item identities with ";", so [a, "", b] gives "a;b"; a null or empty list
	 * gives null.
	 */
	private String getItemsIdentity(List<HCMItem> items) {
		String condition = "";
		if (items != null && items.size() != 0) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				HCMItem item = items.get(i);
				if (!Utils.isEmptyStr(item.getIdentity())) {
					if (condition.length() > 0) {
						condition += ";" + item.getIdentity();
					} else {
						condition += item.getIdentity();
					}
				}
			}
		} else {
			condition = null;
		}
		return condition;
	}
}
