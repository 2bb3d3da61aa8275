/*
 * Places a phone call to the given number at once through ACTION_CALL, not the dialer.
 */
package com.pelmelio.huicat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话
 */
public class CallPhone {

	/**
	 * 直接拨打 phoneNumber
	 */
	public static void call(Context context, String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		// Starting an activity from a context that is not an Activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

}
