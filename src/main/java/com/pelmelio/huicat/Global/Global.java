/*
 * Holds process-wide static references that other classes read and write directly. setDisplay has
 * to run before getWidth or getHeight, because getMetrics reads display with no null check.
 */
package com.pelmelio.huicat.Global;

import android.app.Application;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * 全局变量：当前显示屏、应用、输入法管理器等。
 * HCBaseActivity 每次 attach fragment 时刷新，HCInitActivity 启动时设置。
 */
public class Global {

	/** 当前 activity 的显示屏 */
	public static Display display = null;

	/** 当前应用 */
	public static Application app = null;

	/** 输入法管理器 */
	public static InputMethodManager inputMethodManager = null;

	/** 是否是（当前版本的）第一次启动 */
	public static boolean isFirstStart = false;

	/** 共用的长提示（选择数已满时重复使用） */
	public static Toast toastLong = null;

	public static void setDisplay(Display d) {
		display = d;
	}

	/**
	 * 关闭软键盘；没有输入法管理器或窗口 token（视图已分离）时什么都不做
	 */
	public static void closeIME(IBinder windowToken) {
		if (inputMethodManager != null && windowToken != null) {
			inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getWidth() {
		return getMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getHeight() {
		return getMetrics().heightPixels;
	}

	/**
	 * Each call fills a new DisplayMetrics from the display currently set, so sizes follow the
	 * latest setDisplay. With a null display it throws NullPointerException.
	 */
	private static DisplayMetrics getMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		return dm;
	}
}
