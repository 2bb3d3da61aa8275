/*
 * Starts or resumes the Baidu push service through PushManager. pushSdkInit reads the api key from
 * the application's manifest meta-data, while resumePush needs no key.
 */
package com.pelmelio.huicat.baidupush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;

/**
 * 百度推送：启动和恢复推送服务
 */
public class BaiduPushUtils {

	/** 百度推送的 api key 在 AndroidManifest 里的 meta-data 名 */
	private static final String API_KEY = "api_key";

	/**
	 * 第一次启动时用 api key 启动推送
	 */
	public static void pushSdkInit(Context context) {
		// When the meta-data entry is absent, getMetaValue returns null and that null is what
		// reaches startWork as the key.
		PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY,
				getMetaValue(context, API_KEY));
	}

	/**
	 * 以后每次启动时恢复推送
	 */
	public static void resumePush(Context context) {
		PushManager.resumeWork(context);
	}

	/**
	 * 读取 application 的 meta-data，没有时返回 null
	 */
	private static String getMetaValue(Context context, String name) {
		try {
			// GET_META_DATA is what makes info.metaData filled. Without the flag, metaData stays
			// null and the method returns null.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

}
