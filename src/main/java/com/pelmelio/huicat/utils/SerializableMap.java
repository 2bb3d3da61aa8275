/*
 * Holds a string map in a Serializable object; the map reference is stored and returned as given.
 */
package com.pelmelio.huicat.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * 可序列化的条件表（key:value），可以为 null
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> map;

	public SerializableMap(Map<String, String> map) {
		this.map = map;
	}

	public Map<String, String> getMap() {
		return map;
	}
}
