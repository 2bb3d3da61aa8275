/*
 * Converts dp values to pixels with the display density of the app, or of the system resources
 * before the app is set.
 */
package com.pelmelio.huicat.utils;

import android.content.res.Resources;

import com.pelmelio.huicat.Global.Global;

import java.util.Map;

/**
 * 把界面 JSON 里的密度无关数值（dp）换算成像素
 */
public class DensityUtil {

	private static float density() {
		Resources res = Global.app != null ? Global.app.getResources() : Resources.getSystem();
		return res.getDisplayMetrics().density;
	}

	/**
	 * dp → px（四舍五入）
	 */
	public static int getPx(int value) {
		return Math.round(value * density());
	}

	/**
	 * 取 dic[key]（整数、数字或数字字符串）换算成像素；没有该键时为 0，
	 * 负数（如 -1 MATCH_PARENT）原样返回
	 */
	public static int getPx(Map<String, Object> dic, String key) {
		Object value = dic.get(key);
		if (value == null) {
			return 0;
		}
		float dp = value instanceof Number ? ((Number) value).floatValue()
				: Float.parseFloat(value.toString().trim());
		// Negatives are cast, not scaled, so -1 stays -1; otherwise with density 2, "12.5" gives
		// 25.
		if (dp < 0) {
			return (int) dp;
		}
		return Math.round(dp * density());
	}
}
