/*
 * Reads and writes string and int settings in one private preferences file. Each call opens the
 * file by name, and each write commits synchronously before returning.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置（一个 SharedPreferences 文件）
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "huicat_settings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 字符串设置；没有时返回 ""（key 可以为 null）
	 */
	public static String getSetting(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	/**
	 * 整数设置；没有时返回 0
	 */
	public static int getSettingInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	/**
	 * An int and a string stored under the same key replace each other, and reading the key with
	 * the other type's getter then fails.
	 */
	public static void setSetting(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void setSetting(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}
}
