/*
 * Classifies the active connection as wifi, as a mobile connection told apart by its access point
 * name, or as none.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型工具
 */
public class NetworkUtils {

	/**
	 * 网络类型：wifi、移动网络 cmnet / cmwap、无网络
	 */
	public enum NetType {
		WIFI, CMNET, CMWAP, NONE
	}

	/**
	 * 当前连接的网络类型；没有连接时为 NONE
	 */
	public static NetType getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NONE;
		}
		// Wifi is decided first, and the extra info is read only for other connection types.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.WIFI;
		}
		// 移动网络按接入点区分：cmnet 直连，其余按 cmwap 处理
		String extra = info.getExtraInfo();
		// For example, extra info "CMNET" lowercases to cmnet and gives CMNET, while null or any
		// other name gives CMWAP.
		if (extra != null && extra.toLowerCase().equals("cmnet")) {
			return NetType.CMNET;
		}
		return NetType.CMWAP;
	}
}
