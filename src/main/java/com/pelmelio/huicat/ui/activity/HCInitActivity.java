/*
 * Launch screen that decides whether this is the first run of the installed version, prepares
 * data, and then hands off. onCreate compares the installed versionCode with the stored one; on a
 * first run it copies the JSON assets to storage, saves the page version numbers into settings and
 * initialises Baidu push, otherwise it resumes push. onResume then opens the login screen on a
 * first run or the tab screen otherwise, and closes itself so Back does not return here.
 */
package com.pelmelio.huicat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.Global.UISettings;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.baidupush.BaiduPushUtils;
import com.pelmelio.huicat.common.network.IHttpResultHandler;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Start activity
 *
 */
public class HCInitActivity extends HCBaseActivity {

	private static final String VERSION_KEY = "app_version";

	private List<String> settings;

	private UISettings uiSettings;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_init);

		uiSettings = new UISettings();

		settings = uiSettings.getSettings();

		Global.setDisplay(getWindowManager().getDefaultDisplay());
		Global.app = getApplication();
		Global.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Must run before the branch below and before onResume, since both read the
		// Global.isFirstStart flag it sets.
		isFirstStart();

        //第一次启动的时候初始化数据
		if (Global.isFirstStart) {
			initJsonData();
			loadVersionData();

			//百度推送初始化
			BaiduPushUtils.pushSdkInit(getApplicationContext());

		} else {
			BaiduPushUtils.resumePush(getApplicationContext());
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		if(Global.isFirstStart){
			startActivity(new Intent(this, HCLoginActivity.class));
		} else{
			startActivity(new Intent(this, HCTabFragmentActivity.class));
		}
		finish();

	}

	/**
	 * 判断是否是第一次启动
	 */
	private void isFirstStart() {

		// Stays -1 if the package lookup fails, and that -1 is then stored as the version.
		int currentVersion = -1;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			currentVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int versionCode = SharedPreferencesUtil.getSettingInt(
				HCInitActivity.this, VERSION_KEY);

		// A stored 0 or any mismatch counts as a first run, so an upgrade re-runs setup too; for
		// example, stored 12 and installed 13 sets the flag and stores 13, so the next launch sees
		// a match.
		if (versionCode == 0 || currentVersion != versionCode) {
			Global.isFirstStart = true;
			SharedPreferencesUtil.setSetting(HCInitActivity.this,
					VERSION_KEY, currentVersion);
		} else {
			Global.isFirstStart = false;
		}
	}

	/**
	 * 初始化JSON数据，把assets目录中的json文件复制到内部存储
	 */
	private void initJsonData() {
		try {
			// Lists only the top level of the assets folder; names not ending in .json are
			// skipped.
			String[] fileNames = getAssets().list("");
			for (String fileName : fileNames) {
				if (fileName.endsWith(".json"))
					FileUtil.getInstance(this).copyJsonFileToStorage(fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


    /**
     * UIVersionData->页面版本号
     */
	private void loadVersionData() {
		// Each key of the asset's map is saved as its own setting with the value's string form, so
		// pages can look up their version by key.
		Map<String, Object> data = FileUtil.getInstance(this)
				.getDicDataFromAsset("UIVersionData.json");
		for (String key : data.keySet()) {
			Object version = data.get(key);
			SharedPreferencesUtil.setSetting(HCInitActivity.this, key, version.toString());
		}
	}


	private void versionCheck(){
	}
	private IHttpResultHandler handler = new IHttpResultHandler() {
		@Override
		public void onHttpStart() {

		}

		@Override
		public void onHttpFinish() {

		}

		@Override
		public void handleGetResponse(Map<String, Object> map) {
		}

		@Override
		public void handlePostResponse(String identifier,
									   Map<String, Object> map) {

		}

		@Override
		public void handleLoadMoreResponse(Map<String, Object> map) {

		}

		@Override
		public void onFailed(String result, int type) {

		}

		@Override
		public boolean needCache() {
			return false;
		}

		@Override
		public void setCacheFileName(String CacheFileName) {

		}

		@Override
		public String getCacheFileName() {
			return null;
		}

		@Override
		public String getHeaderText() {
			return null;
		}

		@Override
		public String getDataUrl() {
			return null;
		}

		@Override
		public Context getContext() {
			return null;
		}

		@Override
		public Map<String, String> getRequestParams() {
			return null;
		}

		@Override
		public String getCoreData() {
			return null;
		}
	};
}
