/*
 * Turns a colour string into an ARGB int, checking in order: "clear" as transparent, then a
 * case-insensitive name from R.color found once by reflection in the singleton, then
 * Color.parseColor; null or unparseable input is logged and gives transparent.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.HuiCatApp;
import com.pelmelio.huicat.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 颜色解析：R.color 里的颜色名（不区分大小写，如 myGreen → R.color.mygreen），
 * "clear" 为透明，其余交给 Color.parseColor（#rrggbb、white 等）。
 */
public class ColorUtil {

	private static ColorUtil instance = null;

	/** 小写颜色名 → R.color 资源 id */
	private Map<String, Integer> colorIds = new HashMap<String, Integer>();

	private ColorUtil() {
		// Names are lower-cased, so two resource names that differ only in case share one key and
		// the later field wins.
		for (Field field : R.color.class.getFields()) {
			try {
				colorIds.put(field.getName().toLowerCase(), field.getInt(null));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized ColorUtil getInstance() {
		if (instance == null) {
			instance = new ColorUtil();
		}
		return instance;
	}

	/**
	 * 解析颜色；无法识别时记录日志并返回透明
	 */
	public int parseColor(String color) {
		if (color == null) {
			Log.w("ColorUtil", "no color given");
			return Color.TRANSPARENT;
		}
		String name = color.trim();
		if (name.equalsIgnoreCase("clear")) {
			return Color.TRANSPARENT;
		}
		// Checked before parseColor, so a resource named like a standard colour, such as white,
		// overrides it.
		Integer id = colorIds.get(name.toLowerCase());
		if (id != null) {
			Context context = Global.app != null ? Global.app : HuiCatApp.getApp();
			return context.getResources().getColor(id);
		}
		try {
			return Color.parseColor(name);
		} catch (IllegalArgumentException e) {
			Log.w("ColorUtil", "unknown color: " + color);
			return Color.TRANSPARENT;
		}
	}
}
