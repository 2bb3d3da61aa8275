/*
 * Each instance creates its list once and returns that same live list on every call.
 */
package com.pelmelio.huicat.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面设置。启动页取一次设置列表；目前没有可配置的界面设置。
 */
public class UISettings {

	private List<String> settings = new ArrayList<String>();

	/**
	 * 界面设置列表（目前为空，从不为 null）
	 */
	public List<String> getSettings() {
		return settings;
	}
}
