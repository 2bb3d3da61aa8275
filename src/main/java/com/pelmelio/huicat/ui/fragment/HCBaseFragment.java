/*
 * Base fragment for screens described by JSON maps. It reads a local view description named by
 * identity, fetches screen data through HCNetworkManager, and gets results back through the
 * IHttpResultHandler callbacks. Maps from responses and button taps go through actionWithData,
 * which can post forms, navigate, show alerts, share or reload. The top bar has a title, a back
 * button and right-bar buttons. Each right-bar button holds its view data and its latest response
 * data as view tags, and the two are merged on tap. When the bar is disabled or the fragment is a
 * subview, that data goes to the host activity instead. The host sends changes back through
 * handleActivityMessage. initPublicViews must run before loadLocalJsonView, because
 * loadLocalJsonView uses the topLayout it finds.
 */
package com.pelmelio.huicat.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.net.NetworkChangeObserver;
import com.pelmelio.huicat.common.net.NetworkStateChangeReciver;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.common.network.IHttpResultHandler;
import com.pelmelio.huicat.ui.activity.HCBaseActivity;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCLoginActivity;
import com.pelmelio.huicat.ui.activity.HCTabFragmentActivity;
import com.pelmelio.huicat.ui.dialog.AlertDialog;
import com.pelmelio.huicat.ui.dialog.ConfirmDialog;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.listener.IActivity2Fragment;
import com.pelmelio.huicat.ui.listener.IFragment2Activity;
import com.pelmelio.huicat.ui.view.HCEditText;
import com.pelmelio.huicat.ui.view.HCPopupWindow;
import com.pelmelio.huicat.utils.CallPhone;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.NetworkUtils;
import com.pelmelio.huicat.utils.SerializableMap;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;
import com.pelmelio.huicat.utils.Utils;
import com.pelmelio.huicat.wxapi.WXShareUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class HCBaseFragment extends Fragment implements IHttpResultHandler, View.OnClickListener, IActivity2Fragment,
		NetworkChangeObserver, ConfirmDialog.ActionListener, HCEditText.EditTextRightBtnListener {
	/**
	 * URL for the GET request. It is replaced by nextDataUrl, nextForceUrl, forceUrl messages, the
	 * login button, and any stored setting in getDataUrl.
	 */
	protected String dataUrl = null;
	/**
	 * Maps the identity returned by each post to a WeakReference of the button disabled during
	 * that post.
	 */
	protected Map<String, Object> buttonAction = null;
	private Button backBtn = null;
	/**
	 * Holds the "coredata" value from the local view description, as a string.
	 */
	protected String mDataBaseClass = "";
	private RelativeLayout warning_layout = null;
	private TextView titleView = null;
	private RelativeLayout topLayout = null;
	/**
	 * Next page URL, taken from loadMoreUrl in each response and set to null when a response has
	 * none.
	 */
	protected String mLoadMoreUrl = null;
	protected Map<String, Object> mViewDic;
	/**
	 * Root of the fragment layout. Loading, popup and top-bar changes cast it to ViewGroup to add
	 * or remove children.
	 */
	protected View convertView = null;
	/**
	 * Overlay shown while a request runs; null whenever no overlay is attached.
	 */
	protected RelativeLayout loadingView = null;
	/**
	 * When true, onStart starts a request. Subviews clear it after their first start.
	 */
	protected boolean needRefreshData = true;
	/**
	 * Popup for the right-bar buttons. Setting it to null makes the next tap build a new one from
	 * the current tag data.
	 */
	private RelativeLayout popupWindow = null;
	/**
	 * Read from the fragment arguments. When false, the top bar is removed and title data goes to
	 * the host activity.
	 */
	private boolean isTopLayoutEnable = true;
	protected LinearLayout rightButtonLayout;
	protected HCViewFactory factory = null;
	protected IFragment2Activity fragment2Activity = null;
	protected Object contactViewTag = null;
	protected boolean isSubView = false;
	private String requestCacheName = null;
	/**
	 * Name of the local view description file, without the ".json" suffix.
	 */
	public String identity;

	public HCBaseFragment() {
		super();
		buttonAction = new HashMap<String, Object>();
		needRefreshData = true;
	}

	/**
	 * Does nothing unless identity is set and its data file exists.
	 */
	protected void loadLocalJsonView() {
		FileUtil fileUtil = FileUtil.getInstance(getContext());
		if (!Utils.isEmptyStr(identity) && fileUtil.isDataFileExist(identity)) {
			needRefreshData = true;
			mViewDic = fileUtil.getDicDataFromFile(identity + ".json");
			if (mViewDic.get("coredata") != null)
				mDataBaseClass = mViewDic.get("coredata").toString();

			// With the bar disabled, the title goes to the host. A subview also sends its
			// right-button view data so the host can build the buttons.
			if (!isTopLayoutEnable) {
				this.sendPublicViewDatasToParent(mViewDic);
				if (this.isSubView) {
					sendSubViewPublicViewData(this.mViewDic);
				}
			} else {
				// The bar is hidden when neither key is present. A rightBarButtons list still
				// shows it again through createRightButton.
				if (!mViewDic.containsKey("title") && !mViewDic.containsKey("rightBarButton"))
					topLayout.setVisibility(View.GONE);
				
				if (mViewDic.containsKey("rightBarButton")) {
					createRightButton((Map<String, Object>) mViewDic.get("rightBarButton"));
				}

				if (mViewDic.containsKey("rightBarButtons")) {
					List<Map<String, Object>> rightButtons = (List<Map<String, Object>>) mViewDic
							.get("rightBarButtons");
					for (Map<String, Object> rightButton : rightButtons) {
						createRightButton(rightButton);
					}
				}
			}
		}
	}

	/**
	 * Adds one container per call to rightButtonLayout and lets the factory build the button
	 * inside it. A null or empty map, or a missing layout or factory, adds nothing.
	 */
	private void createRightButton(Map<String, Object> viewData) {
		if (viewData ==null || viewData.size() == 0) {
			return;
		}
		
		if (rightButtonLayout != null) {

			if (topLayout.getVisibility() != View.VISIBLE) {
				topLayout.setVisibility(View.VISIBLE);
			}
			if (factory != null) {
				Context context = getContext();
				RelativeLayout btn = new RelativeLayout(context);
				rightButtonLayout.addView(btn);
				factory.createRightButton(viewData, btn);
				// The key is the hash of the string, the same key rightBtnOnclickListener reads to
				// find the button's view data.
				btn.setTag("viewData".hashCode(), viewData);
				btn.setOnClickListener(rightBtnOnclickListener);
			}
		}
	}

	/**
	 * Takes dataUrl from viewDic only while mViewDic is set and dataUrl is still null. A URL
	 * already set, for example by navigation, is kept.
	 */
	protected void updateWithDictionary(Map<String, Object> viewDic) {

		if (mViewDic != null) {
			if (dataUrl == null)
				if (viewDic.get("dataUrl") != null) {
					dataUrl = viewDic.get("dataUrl").toString();
				} else {
					dataUrl = null;
				}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement IFragment2Activity, or this cast throws
		// ClassCastException.
		fragment2Activity = (IFragment2Activity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Returns a plain TextView and leaves convertView null, so initPublicViews would clear all
		// top-bar references.
		TextView textView = new TextView(this.getActivity());
		textView.setText(R.string.hello_blank_fragment);
		return textView;
	}

	protected void initPublicViews() {
		Bundle arg = getArguments();
		// Must run after convertView is set. The top bar starts hidden, and setTitle or
		// createRightButton shows it.
		if (arg != null && arg.get("isTopLayoutEnable") != null) {
			// Checking for presence first keeps the default of true when the argument is absent,
			// since getBoolean would return false.
			this.isTopLayoutEnable = arg.getBoolean("isTopLayoutEnable");
		}

		if (convertView == null) {
			this.titleView = null;
			this.rightButtonLayout = null;
			this.topLayout = null;

		} else {
			if (convertView.findViewById(R.id.top_layout) != null) {
				this.topLayout = (RelativeLayout) convertView
						.findViewById(R.id.top_layout);
				// The bar starts hidden here and is shown only by setTitle or createRightButton.
				topLayout.setVisibility(View.GONE);
			}
			if (!isTopLayoutEnable) {
				if (topLayout != null) {
					((ViewGroup) convertView).removeView(topLayout);
				}
			} else {
				if (convertView.findViewById(R.id.main_tittle) != null) {
					this.titleView = (TextView) convertView
							.findViewById(R.id.main_tittle);
				}
				if (convertView.findViewById(R.id.right_btn_layout) != null) {
					this.rightButtonLayout = (LinearLayout) convertView
							.findViewById(R.id.right_btn_layout);
					RelativeLayout.LayoutParams relativeparams = (RelativeLayout.LayoutParams) rightButtonLayout
							.getLayoutParams();
					// Gives the right button group a 10-unit right margin, converted to pixels by
					// DensityUtil.getPx.
					relativeparams.setMargins(0, 0, DensityUtil.getPx(10), 0);
					rightButtonLayout.setLayoutParams(relativeparams);
				}
				if (convertView.findViewById(R.id.backbtn) != null) {

					this.backBtn = (Button) convertView
							.findViewById(R.id.backbtn);
					// The back button is visible only inside HCFragmentActivity, where it finishes
					// that activity.
					if (getActivity() instanceof HCFragmentActivity) {
						backBtn.setVisibility(View.VISIBLE);
						backBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								getActivity().finish();
							}
						});
					} else {
						backBtn.setVisibility(View.GONE);
					}
				}
				if (convertView.findViewById(R.id.warning_layout) != null) {
					this.warning_layout = (RelativeLayout) convertView
							.findViewById(R.id.warning_layout);
					// The warning banner content comes from warning.json. The banner is only found
					// when the top bar is enabled.
					Map<String, Object> warningDic = FileUtil.getInstance(
							getActivity()).getDicDataFromFile("warning.json");
					if (this.factory != null) {
						this.factory.updateWithDictionary(warning_layout,
								warningDic);
					}
					// Registers for network changes so onConnect and onDisConnect can hide and
					// show the banner later. It is shown at once if the network is down now.
					NetworkStateChangeReciver.setObserver(this);
					if (!NetworkStateChangeReciver.isNetworkAvailable()) {
						this.warning_layout.setVisibility(View.VISIBLE);
					}

				}
			}
		}
	}

	@Override
	public void onStart() {
		// The request starts before super.onStart.
		if (needRefreshData)
			requestData();
		super.onStart();
		// A subview fetches only on its first start. A later forceUrl message sets the flag again.
		if (this.isSubView) {
			needRefreshData = false;
		}

	}

	/**
	 * Starts a GET with this fragment as the handler. getActivity must not be null at this point.
	 */
	protected void requestData() {
		HCNetworkManager.getInstance(getActivity().getApplicationContext())
				.get(this);
	}

	/**
	 * Requests the next page at mLoadMoreUrl. handleLoadMoreResponse then updates that URL.
	 */
	protected void loadMoreData() {
		HCNetworkManager.getInstance(getActivity().getApplicationContext())
				.get(this, mLoadMoreUrl);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (convertView != null) {
			// Closes the soft keyboard and drops the popup, so the next tap on a right button
			// builds a fresh one.
			Global.closeIME(convertView.getWindowToken());
		}

		if (convertView != null && popupWindow != null) {
			((ViewGroup) convertView).removeView(popupWindow);
			popupWindow = null;
		}
	}

	@Override
	public void onHttpStart() {
		// needHandle returns true in this class, so the overlay is built unless a subclass says
		// otherwise.
		if (needHandle() == false) {
			return;
		} else {
			if (getActivity() != null)
				if (loadingView == null) {
					loadingView = new RelativeLayout(getActivity());
					((ViewGroup) convertView).addView(loadingView);
					RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) loadingView
							.getLayoutParams();
					relativeParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					relativeParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

					// Placing the overlay below the top bar keeps the bar usable while loading.
					relativeParams.addRule(RelativeLayout.BELOW,
							R.id.top_layout);
					loadingView.setLayoutParams(relativeParams);
					loadingView.setBackgroundColor(Color.WHITE);
					GifImageView iv = new GifImageView(getActivity());
					loadingView.addView(iv);
					RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) iv
							.getLayoutParams();
					relativeParams2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					relativeParams2.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					relativeParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
					iv.setLayoutParams(relativeParams2);
					// The gif needs an id so the text can be placed below it. The id is taken from
					// a string hash.
					iv.setId("loadingGif".hashCode());
					iv.setImageResource(R.drawable.cat_loading);

					final TextView tv = new TextView(getActivity());
					loadingView.addView(tv);
					tv.setText("正在努力加载中。。。");
					RelativeLayout.LayoutParams relativeParams3 = (RelativeLayout.LayoutParams) tv
							.getLayoutParams();
					relativeParams3.addRule(RelativeLayout.BELOW, iv.getId());
					// Sets the text's left margin to 110 units and top margin to 20 units, in
					// pixels from getPx, and keeps its right and bottom margins.
					relativeParams3.setMargins(DensityUtil.getPx(110),
							DensityUtil.getPx(20), relativeParams3.rightMargin,
							relativeParams3.bottomMargin);
					tv.setLayoutParams(relativeParams3);

					tv.setTextColor(ColorUtil.getInstance().parseColor(
							"#595959"));
				}

		}
	}

	@Override
	public void onHttpFinish() {
		// Removing the overlay and nulling the field lets the next onHttpStart build it again.
		if (this.loadingView != null) {
			((ViewGroup) convertView).removeView(loadingView);
			loadingView = null;
		}
	}

	@Override
	public void handleGetResponse(Map<String, Object> data) {
		Log.d("get data", "data : \n" + (data == null ? "null" : data
				.toString()));
		// The data is first applied to the views and actions through actionWithData, then
		// forwarded, then copied into the right-button tags.
		actionWithData(data);

		if (!this.isTopLayoutEnable) {
			this.sendPublicViewDatasToParent(data);
		}
		if (this.isSubView) {
			setSubViewPublicData(data);
		}

		if (this.rightButtonLayout != null) {
			if (data.containsKey("rightBarButton")) {

				// A single rightBarButton only updates the first button. The tag is merged over
				// its view data on the next tap.
				View view = rightButtonLayout.getChildAt(0);
				if (view != null) {
					view.setTag("rightButtonData".hashCode(),
							data.get("rightBarButton"));
					factory.setRightButtonData(
							(Map<String, Object>) data.get("rightBarButton"),
							(RelativeLayout) view);
				}
				// Drops the current popup so the next tap rebuilds it from the new data.
				this.popupWindow = null;
			}

			if (data.containsKey("rightBarButtons")) {
				List<Object> list = (List<Object>) data.get("rightBarButtons");
				
				int viewCount = rightButtonLayout.getChildCount();

				// Entries past the number of existing buttons are ignored. With 3 entries and 2
				// buttons, only children 0 and 1 are updated.
				for (int i = 0; i < list.size(); i++) {
					if(i<viewCount){
						View view = rightButtonLayout.getChildAt(i);
						view.setTag("rightButtonData".hashCode(), list.get(i));
						factory.setRightButtonData(
								(Map<String, Object>) list.get(i),
								(RelativeLayout) view);
					}
				}
				this.popupWindow = null;
			}
		}

		if (data.get("loadMoreUrl") != null) {
			mLoadMoreUrl = data.get("loadMoreUrl").toString();
		} else {
			mLoadMoreUrl = null;
		}
	}

	@Override
	public void handlePostResponse(String identity, Map<String, Object> data) {
		// Re-enable the button that was disabled while the post was running
		if (buttonAction.get(identity) != null) {
			// If the button was already collected, its entry stays in the map.
			WeakReference button = (WeakReference) buttonAction.get(identity);
			if (button.get() != null) {
				((View) button.get()).setEnabled(true);
				buttonAction.remove(identity);
			}
		}
		// The post response goes through the same dispatcher, so it can navigate, alert or reload.
		actionWithData(data);

	}

	@Override
	public void handleLoadMoreResponse(Map<String, Object> data) {
		if (data.get("loadMoreUrl") != null) {
			mLoadMoreUrl = data.get("loadMoreUrl").toString();
		} else {
			mLoadMoreUrl = null;
		}
	}

	@Override
	public void onFailed(String msg, int resultCode) {
		// The message depends on whether the network is available. It goes in the banner view
		// tagged "TitleText", or in a toast when there is no banner and the fragment is attached.
		if (this.warning_layout != null) {
			this.warning_layout.setVisibility(View.VISIBLE);
			TextView text = (TextView) this.warning_layout
					.findViewWithTag("TitleText");
			if (NetworkStateChangeReciver.isNetworkAvailable()) {
				text.setText("对不起，系统暂时出现故障，我们会尽快修复");
			} else {
				text.setText("无法连接服务器，请检查你的网络设置");
			}
		} else if (getContext() != null) {

			Toast.makeText(
					getContext(),
					NetworkStateChangeReciver.isNetworkAvailable() ? "对不起，系统暂时出现故障，我们会尽快修复"
							: "无法连接服务器，请检查你的网络设置", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String getHeaderText() {
		return null;
	}

	@Override
	public boolean needCache() {
		// Caching is asked for only when the view description has "coredata".
		return mViewDic != null && mViewDic.containsKey("coredata");
	}

	@Override
	public void setCacheFileName(String cacheFileName) {
		this.requestCacheName = cacheFileName;
	}

	@Override
	public String getCacheFileName() {
		return this.requestCacheName;
	}

	@Override
	public String getCoreData() {
		// mViewDic must be loaded before this is called.
		return mViewDic.containsKey("coredata") ? mViewDic.get("coredata")
				.toString() : null;
	}

	@Override
	public String getDataUrl() {
		// A stored setting keyed by the current URL replaces it
		String storedUrl = SharedPreferencesUtil.getSetting(getActivity(), dataUrl);
		if (storedUrl != null && !Utils.isEmptyStr(storedUrl)) {
			// The replacement is written back to dataUrl, so the next call uses the new URL as the
			// lookup key.
			dataUrl = storedUrl;
		}
		return dataUrl;
	}

	@Override
	public Context getContext() {
		// Returns null once the fragment is detached. onFailed and showLoginPage check for that.
		return getActivity();
	}

	/**
	 * Query parameters for the GET. The login button replaces them with the form fields.
	 */
	protected Map<String, String> mDataUrlParams = new HashMap<String, String>();

	public void setDataUrlParams(Map<String, String> params) {
		mDataUrlParams = params;
	}

	@Override
	public Map<String, String> getRequestParams() {
		// Adds viewmode=3 on every call and changes the map in place, so a map passed to
		// setDataUrlParams gets this entry too.
		mDataUrlParams.put("viewmode", "3");
		return this.mDataUrlParams;
	}

	protected void setTitle(String title) {
		// Does nothing when the bar is disabled or the layout has no top bar.
		if (this.topLayout != null) {
			if (topLayout.getVisibility() != View.VISIBLE) {
				topLayout.setVisibility(View.VISIBLE);
			}
			if (this.titleView != null) {
				this.titleView.setText(title);
			}
		}
	}

	protected View getRightButtonLayout() {
		return rightButtonLayout;
	}

	protected RelativeLayout getTopLayout() {
		return topLayout;
	}

	/**
	 * Handles taps on right-bar buttons. It hides any badge, merges response data over view data,
	 * lets the factory build the action, and then either runs the action or toggles the popup.
	 */
	private View.OnClickListener rightBtnOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.e("rightBtnOnclickListener", "rightBtnOnclickListener");
			if (v.findViewWithTag("badgeView") != null) {
				View badgeView = v.findViewWithTag("badgeView");
				badgeView.setVisibility(View.GONE);
			}
			if (v.getTag("viewData".hashCode()) != null) {
				Map<String, Object> rightViewData = (Map) v
						.getTag("viewData".hashCode());
				Map<String, Object> rightJsonData = (Map) v
						.getTag("rightButtonData".hashCode());
				if (rightJsonData != null) {
					// putAll changes the map stored under the viewData tag, so merged keys stay
					// for later taps. Response values replace view values that share a key.
					rightViewData.putAll(rightJsonData);
				}

				if (rightViewData != null) {
					factory.setAction(v, rightViewData);
					Map<String, Object> data = (Map) v.getTag(("action")
							.hashCode());
					if (data != null) {
						// The WeakReference lets actionWithData disable the button during a post
						// without keeping the view alive.
						data.put("buttonAction", new WeakReference(v));
					}

					// Without a handled action the button toggles its popup
					if (data != null && !actionWithData(data)) {
						// When actionWithData returns false, a tap creates the popup on first use,
						// then alternates between hiding and showing it.
						if (HCBaseFragment.this.popupWindow == null) {
							createPopupWindow(v);
						} else if (HCBaseFragment.this.popupWindow.isShown()) {
							HCBaseFragment.this.popupWindow
									.setVisibility(View.GONE);
						} else if (HCBaseFragment.this.popupWindow != null) {
							HCBaseFragment.this.popupWindow
									.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	};

	/**
	 * Set on the top bar when a popup is created. A touch on the bar hides a shown popup and
	 * consumes the event. Otherwise it returns false and the touch is handled as usual.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			if (HCBaseFragment.this.popupWindow != null
					&& HCBaseFragment.this.popupWindow.isShown()) {
				HCBaseFragment.this.popupWindow.setVisibility(View.GONE);
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Builds the popup only when the button's response data has popoverCells or popoverButtons.
	 * Otherwise popupWindow stays null and each tap tries again.
	 */
	private void createPopupWindow(View v) {
		Map<String, Object> rightButtonData = null;
		if (v.getTag("rightButtonData".hashCode()) != null) {
			rightButtonData = (Map<String, Object>) v
					.getTag("rightButtonData".hashCode());

			if (rightButtonData.containsKey("popoverCells")) {
				List<Object> popoverCellsData = (List<Object>) rightButtonData
						.get("popoverCells");

				// Highlight the selected cells
				for (int i = 0; i < popoverCellsData.size(); i++) {
					Map<String, Object> map = (Map<String, Object>) popoverCellsData
							.get(i);

					if (map.containsKey("select")) {
						// parseBoolean accepts "true" in any case and treats every other value as
						// false. A "select" of "TRUE" gives myGreen, "yes" gives clear, and cells
						// without "select" keep their color.
						boolean isSelect = Boolean.parseBoolean(map.get(
								"select").toString());

						if (isSelect) {
							map.put("backgroundColor", "myGreen");
						} else {
							map.put("backgroundColor", "clear");
						}
					}
				}

				rightButtonData.put("popoverCells", popoverCellsData);
			}

		}

		if (rightButtonData != null
				&& (rightButtonData.get("popoverCells") != null || rightButtonData
						.get("popoverButtons") != null)) {
			this.popupWindow = new HCPopupWindow(getContext(),
					rightButtonLayout, rightButtonData, this);
			((ViewGroup) convertView).addView(popupWindow);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupWindow
					.getLayoutParams();
			// The popup covers the full size reported by Global.
			params.width = Global.getWidth();
			params.height = Global.getHeight();
			popupWindow.setLayoutParams(params);
			popupWindow.setVisibility(View.VISIBLE);

			if (this.getTopLayout() != null) {
				this.getTopLayout().setOnTouchListener(onTouchListener);
			}
		} else {
			this.popupWindow = null;
		}
	}

	@Override
	public void onClick(View v) {
		// The login button sends the form fields collected by factory.getKeyDic as query
		// parameters. It then loads nextDataUrl from its tag, or a null URL when the tag is
		// missing.
		if (v.getTag() != null && v.getTag().equals("loginButton")) {
			mDataUrlParams = (Map<String, String>) factory
					.getKeyDic(convertView);
			dataUrl = (v.getTag("nextDataUrl".hashCode()) == null) ? null
					: v.getTag("nextDataUrl".hashCode()).toString();
			requestData();
		} else {
			Map<String, Object> data = (Map) v.getTag("action".hashCode());
			if (data != null) {
				data.put("buttonAction", new WeakReference(v));
			}
			// Only a handled action stops here. With no action, or one that returns false, the
			// view named by the showHide tag is toggled.
			if (data != null && actionWithData(data)) {

			} else {
				if (v.getTag("showHide".hashCode()) != null) {
					showHideAction(v.getTag("showHide".hashCode()).toString());
				}
			}
		}
	}

	public void showHideAction(String identity) {
		View view = convertView.findViewWithTag(identity);
		// A view that is not VISIBLE, whether GONE or INVISIBLE, becomes VISIBLE.
		view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Returns true when it navigates with nextIdentity or starts a new GET with nextDataUrl or
	 * nextForceUrl. Callers fall back to popup or show and hide on false. setData, share and post
	 * run before that check, whatever is returned.
	 */
	@Override
	public boolean actionWithData(Map<String, Object> data) {

		factory.setData(convertView, data);

		if ((data.get("share")) != null) {
			showWeChat(((Map<String, Object>) data.get("share")));
		}

		if (data.get("postUrl") != null) {

			// The button is disabled until handlePostResponse enables it again.
			WeakReference button = ((WeakReference) data.get("buttonAction"));
			if (button != null && button.get() != null)
				((View) button.get()).setEnabled(false);
			// Both paths record the button under the post identity, so handlePostResponse
			// enables it again.
			if (data.containsKey("params")) {
				// Explicit params in the action are posted as they are. Otherwise the form fields
				// from the layout are posted.
				Map<String, String> params = (Map<String, String>) data
						.get("params");
				String postUrl = AsyncHttpClient.getUrlWithQueryString(false,
						data.get("postUrl").toString(), null);
				String identity = HCNetworkManager.getInstance(getActivity().getApplicationContext())
						.post(this, postUrl, params);
				buttonAction.put(identity, button);
			} else {
				Map<String, String> params = (Map<String, String>) factory
						.getKeyDic(convertView);
				String identity = HCNetworkManager.getInstance(getActivity().getApplicationContext())
						.post(this, data.get("postUrl").toString(),
								params);
				buttonAction.put(identity, button);
			}

		}
		// nextIdentity returns early, so backIdentity, alert and nextDataUrl in the same map are
		// ignored.
		if (data.get("nextIdentity") != null
				&& data.get("nextIdentity").toString().length() > 0) {
			navigateNextViewController(
					data.get("nextIdentity").toString(),
					data.get("nextDataUrl") == null ? null : data.get(
							"nextDataUrl").toString());

			return true;
		} else {

			// backIdentity does not end the method. A nextDataUrl in the same map goes back as
			// forceUrl and is also loaded here.
			if (data.get("backIdentity") != null
					&& data.get("backIdentity").toString().length() > 0) {
				popToViewController(
						data.get("backIdentity").toString(),
						data.get("nextDataUrl") == null ? null : data.get(
								"nextDataUrl").toString());
			}

			if (data.get("alert") != null) {
				Map<String, Object> alert = (Map<String, Object>) data
						.get("alert");
				if (alert.get("message") != null || alert.get("view") != null) {
					AlertDialog dialog = new AlertDialog(getActivity(), alert,
							this);
					dialog.show();
				}
			}

			if (data.get("nextDataUrl") != null) {
				dataUrl = data.get("nextDataUrl").toString();
				requestData();
				return true;
			} else if (data.get("nextForceUrl") != null) {
				dataUrl = data.get("nextForceUrl").toString();
				requestData();
				return true;
			} else {

				// Only reached when no navigation or reload happened. Unlike handleGetResponse,
				// right-button data is stored in tags but not rendered.
				if (data.get("phone") != null) {
					CallPhone.call(getContext(),
							data.get("phone").toString());
				}
				if (rightButtonLayout != null) {
					if (data.containsKey("rightBarButton")) {

						View view = rightButtonLayout.getChildAt(0);
						if (view != null) {
							view.setTag("rightButtonData".hashCode(),
									data.get("rightBarButton"));
						}
					}

					if (data.containsKey("rightBarButtons")) {
						List<Object> list = (List<Object>) data
								.get("rightBarButtons");
						int viewCount = rightButtonLayout.getChildCount();
						for (int i = 0; i < list.size(); i++) {
							if(i<viewCount){
								rightButtonLayout.getChildAt(i).setTag("rightButtonData".hashCode(), list.get(i));
							}
						}
					}
				}
				return false;
			}
		}
	}

	/**
	 * Sends the URL and identity back to the previous screen as RESULT_OK extras, then goes back.
	 */
	public void popToViewController(String identity, String dataUrl) {
		Intent resultIntent = new Intent("");
		resultIntent.putExtra("forceUrl", dataUrl);
		resultIntent.putExtra("identity", identity);

		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		getActivity().onBackPressed();
	}

	public void navigateNextViewController(String identity, String dataUrl) {
		navigateNextViewController(identity, dataUrl, null);
	}

	public void navigateNextViewController(String identity, String dataUrl,
			SerializableMap conditions) {
		// Reserved identities (logout, login, dismiss, back, confirm_ prefix, backToDashboard) are
		// handled here. Any other value opens a new HCFragmentActivity with that identity.
		if (!Utils.isEmptyStr(identity)) {
			if (identity.equals("logout")) {
				logout(dataUrl);
			} else if (identity.equals("login")) {
				showLoginPage();
			} else if (identity.equals("dismiss")) {
				// Opens the tab activity and then finishes every activity through the
				// HCBaseActivity host.
				startActivity(new Intent(getActivity(),
						HCTabFragmentActivity.class));
				((HCBaseActivity) getActivity()).finishAll();

			} else if (identity.equals("back")) {

				Intent resultIntent = new Intent("");
				resultIntent.putExtra("forceUrl", dataUrl);

				getActivity().setResult(Activity.RESULT_OK, resultIntent);
				getActivity().onBackPressed();
			} else if (identity.startsWith("confirm_")) {

				this.showConfirmView(identity, dataUrl);

			} else if (identity.equals("backToDashboard")) {
				backToDashboard();
			} else {
				Intent intent = new Intent(getActivity(),
						HCFragmentActivity.class);
				intent.putExtra("identity", identity);
				// Conditions are appended to dataUrl as a query string. No URL extra is added when
				// dataUrl is null, even if conditions are given.
				if (dataUrl != null) {
					intent.putExtra(
							"dataUrl",
							conditions == null || conditions.getMap() == null ? dataUrl
									: AsyncHttpClient.getUrlWithQueryString(
											false, dataUrl, new RequestParams(
													conditions.getMap())));
				}

				// Started from the activity with request code 2, so the result goes to the
				// activity's onActivityResult, not the fragment's.
				getActivity().startActivityForResult(intent, 2);
				getActivity().overridePendingTransition(
						R.anim.push_right_in, android.R.anim.fade_out);
			}

		}
	}

	private void backToDashboard() {
		Activity activity = this.getActivity();
		// Inside the tab activity it goes back to the first tab. Otherwise it starts the tab
		// activity with clearing flags and finishes this one.
		if (activity instanceof HCTabFragmentActivity) {
			((HCTabFragmentActivity) activity).backToFirst();
		} else {
			Intent intent = new Intent(getContext(),
					HCTabFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getContext().startActivity(intent);
			getActivity().finish();
		}
	}

	public void showConfirmView(String identity, String dataUrl) {
		new ConfirmDialog(getActivity(), identity, dataUrl, this);
	}

	public void showWeChat(Map<String, Object> data) {

		WXShareUtil util = WXShareUtil.getInstance(getActivity());

		// The share map must contain title, description and webpageUrl.
		util.share2session(data.get("title").toString(),
				data.get("description").toString(), "huicat",
				data.get("webpageUrl").toString());
	}

	public void showLoginPage() {
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), HCLoginActivity.class);
			// CLEAR_TASK with NEW_TASK makes the login page the root of a new task and clears the
			// back stack. Nothing happens when detached.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_bottom,
					R.anim.out_to_up);
		}
	}

	public void logout(String url) {

		// The logout request starts, and the login page opens right away without waiting for the
		// response.
		dataUrl = url;
		requestData();
		showLoginPage();
	}

	@Override
	public void handleActivityMessage(Map<String, Object> msg) {
		if (msg == null || msg.size() == 0) {
			return;
		}

		Log.e("handleActivityMessage", "msg == " + msg.toString()
				+ " this.name = " + this.getClass().getSimpleName());
		// Setting needRefreshData makes the next onStart load the forced URL, even for a subview
		// that cleared the flag.
		if (msg.get("forceUrl") != null) {
			dataUrl = msg.get("forceUrl").toString();
			needRefreshData = true;
		}

		// The ViewData keys match those sent by sendSubViewPublicViewData and rebuild the buttons
		// from scratch.
		if (msg.get("rightBarButtonViewData") != null) {

			if (rightButtonLayout != null) {
				rightButtonLayout.removeAllViews();
				this.popupWindow = null;
			}
			createRightButton((Map<String, Object>) msg
					.get("rightBarButtonViewData"));
		}

		if (msg.get("rightBarButtonsViewData") != null) {

			if (rightButtonLayout != null) {
				rightButtonLayout.removeAllViews();
				this.popupWindow = null;
			}
			List<Map<String, Object>> rightButtons = (List<Map<String, Object>>) msg
					.get("rightBarButtonsViewData");
			for (Map<String, Object> rightButton : rightButtons) {
				createRightButton(rightButton);
			}
		}

		// The Data keys match those sent by setSubViewPublicData and only update the tags of
		// existing buttons.
		if (msg.get("rightBarButtonData") != null) {

			View view = rightButtonLayout.getChildAt(0);
			if (view != null) {
				view.setTag("rightButtonData".hashCode(),
						msg.get("rightBarButtonData"));
			}
		}

		if (msg.get("rightBarButtonsData") != null) {
			List<Object> list = (List<Object>) msg.get("rightBarButtonsData");
			int viewCount = rightButtonLayout.getChildCount();
			for (int i = 0; i < list.size(); i++) {
				if(i<viewCount){
					rightButtonLayout.getChildAt(i).setTag("rightButtonData".hashCode(), list.get(i));
				}
			}
		}
	}

	@Override
	public boolean needHandle() {
		return true;
	}

	/**
	 * Forwards only the title. When data has no title, an empty map is sent.
	 */
	protected void sendPublicViewDatasToParent(Map<String, Object> data) {
		Map<String, Object> postDatas = new HashMap<String, Object>();
		if (data.containsKey("title")) {
			postDatas.put("title", data.get("title"));
		}

		sendMsg2Activity(postDatas);
	}

	@Override
	public void onConnect(NetworkUtils.NetType type) {
		if (this.warning_layout != null) {
			this.warning_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDisConnect() {
		if (this.warning_layout != null) {
			this.warning_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void didClearText() {

	}

	@Override
	public void addContact(Object tag) {
		this.contactViewTag = tag;
	}

	/**
	 * Sends button view data, each key in its own message, so the host can build the buttons.
	 */
	public void sendSubViewPublicViewData(Map<String, Object> data) {
		if (data != null) {
			if (data.get("rightBarButton") != null) {
				Map<String, Object> sendMsg = new HashMap<String, Object>();
				sendMsg.put("rightBarButtonViewData", data.get("rightBarButton"));
				this.sendMsg2Activity(sendMsg);
			}
			if (data.get("rightBarButtons") != null) {
				Map<String, Object> sendMsg = new HashMap<String, Object>();
				sendMsg.put("rightBarButtonsViewData",
						data.get("rightBarButtons"));
				this.sendMsg2Activity(sendMsg);
			}
		}

	}

	/**
	 * Sends button response data, each key in its own message, so the host can update the tags of
	 * existing buttons.
	 */
	public void setSubViewPublicData(Map<String, Object> data) {
		if (data != null) {
			if (data.get("rightBarButton") != null) {
				Map<String, Object> sendMsg = new HashMap<String, Object>();
				sendMsg.put("rightBarButtonData", data.get("rightBarButton"));
				this.sendMsg2Activity(sendMsg);
			}
			if (data.get("rightBarButtons") != null) {
				Map<String, Object> sendMsg = new HashMap<String, Object>();
				sendMsg.put("rightBarButtonsData", data.get("rightBarButtons"));
				this.sendMsg2Activity(sendMsg);
			}
		}
	}

	protected void sendMsg2Activity(Map<String, Object> data) {
		// Messages sent before onAttach are dropped.
		if (this.fragment2Activity != null) {
			this.fragment2Activity.handleFragmentMessage(data);
		}
	}
}
