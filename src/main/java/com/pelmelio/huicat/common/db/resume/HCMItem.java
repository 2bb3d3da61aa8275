/*
 * Represents one selectable row in two forms. It can be built from a server row map, where missing
 * keys become empty strings and the whole map is serialized into jsonData. Or HCMItemFactory can
 * rebuild it from database columns through the package-private constructor.
 */
package com.pelmelio.huicat.common.db.resume;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 一个选择项：标识（identity）在其类型（type）内唯一，levelMark 是层级链（如 "1-2-3"），
 * jsonData 是整行数据的 JSON（UTF-8 字节），selected 是否被选中。
 */
public class HCMItem {

	private String identity;
	private String name;
	private String type;
	private String levelMark;
	private boolean selected;
	private byte[] jsonData;

	/**
	 * 由一行数据创建；row 为 null 时各字段为空串
	 */
	public HCMItem(Map<String, Object> row, boolean selected) {
		this.identity = value(row, "identity");
		this.name = value(row, "name");
		this.type = value(row, "type");
		this.levelMark = value(row, "levelMark");
		this.selected = selected;
		// A null row leaves jsonData null, and toValues then stores a NULL jsonData column.
		if (row != null) {
			try {
				// The whole map is serialized, including keys beyond the four copied fields. UTF-8
				// is a charset every Java platform must support.
				this.jsonData = JSON.toJSONString(row).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** 从数据库读出 */
	HCMItem(String identity, String name, String type, String levelMark,
			boolean selected, byte[] jsonData) {
		this.identity = identity;
		this.name = name;
		this.type = type;
		// Normalizing levelMark lets doReverse call length and startsWith without a null check.
		// The other columns may stay null.
		this.levelMark = levelMark == null ? "" : levelMark;
		this.selected = selected;
		this.jsonData = jsonData;
	}

	private static String value(Map<String, Object> row, String key) {
		if (row == null || row.get(key) == null) {
			return "";
		}
		// A non-string value such as the number 12 is stored as "12".
		return row.get(key).toString();
	}

	public String getIdentity() {
		return identity;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/** 从不为 null */
	public String getLevelMark() {
		return levelMark;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public byte[] getJsonData() {
		return jsonData;
	}
}
