/*
 * Stand-in for com.baidu.android.pushservice.PushConstants of the Baidu push SDK, which is not
 * served. A plain stand-in: only the login type constant that BaiduPushUtils passes to startWork.
 */
package com.baidu.android.pushservice;

/**
 * Push SDK constants (stand-in).
 */
public class PushConstants {

	/** Log in to the push service with the app's api key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

}
