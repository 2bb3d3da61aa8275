package com.pelmelio.huicat.common.net;

import com.pelmelio.huicat.utils.NetworkUtils;

/**
 * 网络连接监听类
 *
 */
public interface NetworkChangeObserver {
	/**
	 * 网络连接连接时
	 *
	 * @param type
	 */
	public void onConnect(NetworkUtils.NetType type);

	/**
	 * 当前没有网络连接
	 */
	public void onDisConnect();
}
