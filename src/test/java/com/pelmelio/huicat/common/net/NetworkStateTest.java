package com.pelmelio.huicat.common.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connectivity changes reach the screens through NetworkStateChangeReciver and show or
 * hide their warning bar.
 */
public class NetworkStateTest extends AppTestBase {

	@Test
	public void goingOfflineShowsTheWarningBarAndConnectingHidesIt() throws Exception {
		Activity screen = open("edit_loginHome", null);
		View warning = screen.findViewById(R.id.warning_layout);
		// Starts online, because startApp sets networkAvailable to true.
		assertEquals(View.GONE, warning.getVisibility());

		setNetwork(false);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals("无法连接服务器，请检查你的网络设置",
				((TextView) warning.findViewWithTag("TitleText")).getText().toString());

		// A screen opened while offline shows its bar at once
		View second = open("detail_todo", null).findViewById(R.id.warning_layout);
		assertEquals(View.VISIBLE, second.getVisibility());

		setNetwork(true);
		// The one broadcast reaches both screens, so each hides its bar.
		assertEquals(View.GONE, warning.getVisibility());
		assertEquals(View.GONE, second.getVisibility());
	}

	/** Sets Robolectric's active network (wifi, or none) and sends the connectivity broadcast. */
	private void setNetwork(boolean connected) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null means no active network, which the app reads as offline.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Gives the receiver time to run and the screens time to update before the test asserts.
		settle();
	}
}
