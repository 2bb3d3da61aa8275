/*
 * Small helpers: an empty-string test, a check of a cached version against the version saved in
 * settings under a coreData key, calendar fields of a millisecond time as strings, and integer
 * formatting.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;

import java.util.Calendar;

/**
 * 常用工具方法
 */
public class Utils {

	/**
	 * null 或空串
	 */
	public static boolean isEmptyStr(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 缓存数据的版本号是否等于本地保存的该 coreData 的页面版本号（相等即缓存有效）
	 */
	public static boolean compareCoredataVersion(Context context, String coreData,
			String cachedVersion) {
		// cachedVersion must not be null, since equals is called on it.
		return cachedVersion.equals(SharedPreferencesUtil.getSetting(context, coreData));
	}

	private static int field(long millis, int field) {
		// 按设备的本地时区
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance starts at the current time, which is then replaced by millis.
		calendar.setTimeInMillis(millis);
		return calendar.get(field);
	}

	public static String getYear(long millis) {
		return String.valueOf(field(millis, Calendar.YEAR));
	}

	/** "1".."12" */
	public static String getMonth(long millis) {
		// Calendar.MONTH counts from 0, so January gives 0 + 1 = "1".
		return String.valueOf(field(millis, Calendar.MONTH) + 1);
	}

	/** "1".."31" */
	public static String getDay(long millis) {
		return String.valueOf(field(millis, Calendar.DAY_OF_MONTH));
	}

	/** "0".."23" */
	public static String getHour(long millis) {
		return String.valueOf(field(millis, Calendar.HOUR_OF_DAY));
	}

	/** "0".."59" */
	public static String getMinute(long millis) {
		return String.valueOf(field(millis, Calendar.MINUTE));
	}

	/**
	 * 按格式填入整数，如 formatStr("%d秒后重发", 30)
	 */
	public static String formatStr(String format, int value) {
		return String.format(format, value);
	}
}
