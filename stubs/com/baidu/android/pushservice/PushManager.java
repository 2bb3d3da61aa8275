/*
 * Stand-in for com.baidu.android.pushservice.PushManager of the Baidu push SDK, which is not
 * served. A plain stand-in: it binds to no push service, it only records that push was started
 * or resumed, in static fields a test can read.
 */
package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Entry point of the push SDK (stand-in): records the calls.
 */
public class PushManager {

	/** How many times startWork was called. */
	public static int startCount = 0;
	/** How many times resumeWork was called. */
	public static int resumeCount = 0;
	/** Login type of the last startWork. */
	public static int loginType = -1;
	/** Api key of the last startWork. */
	public static String apiKey = null;

	/**
	 * Starts push for this app (stand-in: records the call).
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		startCount++;
		PushManager.loginType = loginType;
		PushManager.apiKey = apiKey;
	}

	/**
	 * Resumes push after it was stopped (stand-in: records the call).
	 */
	public static void resumeWork(Context context) {
		resumeCount++;
	}

}
