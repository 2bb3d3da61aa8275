/*
 * Builds a dialog anchored to the bottom of the screen whose content comes from a view description
 * processed by HCViewFactory. The first constructor loads the description from a local JSON file
 * and asks HCNetworkManager for data, passing itself as handler; when a get or post response
 * arrives, it builds the content from that data and shows itself. The second constructor takes the
 * description and data directly and builds the content at once, leaving show to the caller. Clicks
 * on built views arrive at onClick, which forwards them to the ActionListener and dismisses the
 * dialog.
 */
package com.pelmelio.huicat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.network.HCNetworkManager;
import com.pelmelio.huicat.common.network.IHttpResultHandler;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.Map;

public class ConfirmDialog extends Dialog implements IHttpResultHandler,android.view.View.OnClickListener {
	/**
	 * Static, and assigned on each initDialog call before any color is parsed.
	 */
	private static ColorUtil colorUtil;
	private View convertView = null;
	private String mDataUrl = null;
	private Activity mActivity = null;
	private Map<String, Object> mViewDic = null;
	private Map<String, Object> data = null;
	private ActionListener mActionListener = null;
	
	/**
	 * The content is not built here; it is built only when a response reaches handleGetResponse or
	 * handlePostResponse, which then show the dialog.
	 */
	public ConfirmDialog(Activity activity, String targetTitle, String dataUrl, ActionListener actionListener) {
		super(activity,R.style.MenusDialog);
		
		mActivity = activity;
		FileUtil fileUtil = FileUtil.getInstance(mActivity);
		// If no file matches targetTitle, mViewDic stays null and the dialog shows no views.
		if (!Utils.isEmptyStr(targetTitle) && fileUtil.isDataFileExist(targetTitle)) {
			mViewDic = fileUtil.getDicDataFromFile(targetTitle+".json");
		}
		mActionListener = actionListener;
		mDataUrl = dataUrl;
		setupDialog();
		HCNetworkManager manager = HCNetworkManager.getInstance(mActivity.getApplicationContext());
		// The dialog is the handler; the URL it exposes through getDataUrl is the one stored
		// above.
		manager.get(this);
	}

	public ConfirmDialog(Activity activity, Map<String, Object> viewDic, Map<String, Object> data) {
		super(activity,R.style.MenusDialog);
		
		mActivity = activity;
		mViewDic = viewDic;
		this.data = data;
		setupDialog();
		initDialog();
	}
	
	/**
	 * Sets bottom gravity, the toggle animation and a full width before any content exists; both
	 * constructors call it first.
	 */
	private void setupDialog() {
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.MyDialogToggleStyle);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
	}
	
	/**
	 * Each call makes a new root and sets it as the content, so a second response replaces the
	 * previous views rather than adding to them.
	 */
	private void initDialog() {
		convertView = new RelativeLayout(mActivity);
		
		colorUtil = ColorUtil.getInstance();
        setContentView(convertView);
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // The root's params exist only after setContentView, so the width must be set after it.
        params.width = DensityUtil.getPx(320);
        convertView.setLayoutParams(params);
        
        // Only the "view" entry's "backgroundColor" is read here, lowercased before parsing; the
        // whole description goes to the factory below.
        if (mViewDic != null && mViewDic.containsKey("view")) {
			Map<String, Object> view = (Map)mViewDic.get("view");
			if (view.containsKey("backgroundColor")) {
				convertView.setBackgroundColor(colorUtil.parseColor(view.get("backgroundColor").toString().toLowerCase()));
			}
		}
        
        // The built content sits in this inner layout, centered horizontally in the root.
        RelativeLayout layout = new RelativeLayout(mActivity);
        ((ViewGroup)convertView).addView(layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(layoutParams);
        
        // The dialog itself is the click listener, so clicks on built views reach onClick.
        HCViewFactory factory = new HCViewFactory(mActivity, this);
        factory.updateWithDictionary(layout, mViewDic);
        
        factory.setData(layout, data);
	}


	@Override
	public void onHttpStart() {

	}

	@Override
	public void onHttpFinish() {

	}

	@Override
	public void handleGetResponse(Map<String, Object> data) {
		Log.d("get data", "data : \n"+(data == null ? "null" : data.toString()));
		this.data = data;
		initDialog();
		show();
	}

	@Override
	public void handlePostResponse(String action,Map<String,Object> data) {
		// A post response is handled like a get response: the content is rebuilt with its data and
		// shown.
		handleGetResponse(data);
	}

	@Override
	public void handleLoadMoreResponse(Map<String, Object> data) {

	}

	@Override
	public void onFailed(String msg, int resultCode) {

	}

	/**
	 * Returning false goes with the cache name and the other getters below returning nothing.
	 */
	@Override
	public boolean needCache() {
		return false;
	}

	@Override
	public void setCacheFileName(String cacheFileName) {

	}

	@Override
	public String getCacheFileName() {
		return null;
	}

	@Override
	public String getCoreData() {
		return null;
	}

	@Override
	public String getHeaderText() {
		return null;
	}

	@Override
	public String getDataUrl() {
		return mDataUrl;
	}

	@Override
	public Map<String, String> getRequestParams() {
		return null;
	}

	/**
	 * Every click closes the dialog after the listener, if any, has handled it.
	 */
	@Override
	public void onClick(View v) {
		if(mActionListener != null) mActionListener.onClick(v);
		
		dismiss();
	}

	@Override
	public void show() {
		if (!mActivity.isFinishing()) super.show();
	}
	
	public static interface ActionListener{
		void onClick(View v);
		boolean actionWithData(Map<String, Object> data);
	}

}
