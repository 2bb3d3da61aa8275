/*
 * Caches connectivity in static fields that all instances share. registerNetworkStateReceiver
 * reads the state once, then each connectivity broadcast refreshes it and calls onConnect with the
 * net type, or onDisConnect, on each live observer. Observers are held weakly and are pruned
 * whenever setObserver runs.
 */
package com.pelmelio.huicat.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.pelmelio.huicat.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 网络状态变化广播接收器。应用启动时注册，缓存当前是否有网络，
 * 网络变化时通知所有观察者（各个带 warning_layout 的 fragment）。
 */
public class NetworkStateChangeReciver extends BroadcastReceiver {

	/**
	 * Starts true, so isNetworkAvailable reports a connection until updateState has run at least
	 * once.
	 */
	private static boolean networkAvailable = true;

	private static NetworkUtils.NetType netType = NetworkUtils.NetType.NONE;

	/** 观察者是 fragment，只保存弱引用 */
	private static List<WeakReference<NetworkChangeObserver>> observers = new ArrayList<WeakReference<NetworkChangeObserver>>();

	/**
	 * 在 context 上注册网络变化广播，并读取一次当前网络状态
	 */
	public static void registerNetworkStateReceiver(Context context) {
		updateState(context);
		// Each call registers a new receiver instance, so two calls would deliver every change to
		// the observers twice.
		context.registerReceiver(new NetworkStateChangeReciver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * 添加一个观察者（同一个观察者只加一次），已回收的观察者同时被移除
	 */
	public static void setObserver(NetworkChangeObserver observer) {
		Iterator<WeakReference<NetworkChangeObserver>> it = observers.iterator();
		while (it.hasNext()) {
			NetworkChangeObserver o = it.next().get();
			// Cleared references are removed during the same scan, so dead fragments do not pile
			// up in the list.
			if (o == null) {
				it.remove();
			} else if (o == observer) {
				return;
			}
		}
		observers.add(new WeakReference<NetworkChangeObserver>(observer));
	}

	/**
	 * 最近一次得到的网络状态
	 */
	public static boolean isNetworkAvailable() {
		return networkAvailable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateState(context);
		// Iterating over a copy lets an observer call setObserver from its callback without
		// disturbing this loop.
		for (WeakReference<NetworkChangeObserver> reference : new ArrayList<WeakReference<NetworkChangeObserver>>(observers)) {
			NetworkChangeObserver observer = reference.get();
			if (observer == null) {
				continue;
			}
			if (networkAvailable) {
				observer.onConnect(netType);
			} else {
				observer.onDisConnect();
			}
		}
	}

	private static void updateState(Context context) {
		netType = NetworkUtils.getAPNType(context);
		// Any net type other than NONE counts as available.
		networkAvailable = netType != NetworkUtils.NetType.NONE;
	}
}
