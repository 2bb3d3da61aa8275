/*
 * Persists HCMItem rows through the shared helper and answers selection queries. CellAdapter saves
 * an item on each selector click and, when it is selected, calls doReverse so that only one item
 * per level chain stays selected. createDataBaseFromArray refreshes server rows while keeping the
 * user's selections. Every read goes through query, which orders by rowid.
 */
package com.pelmelio.huicat.common.db.resume;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmelio.huicat.common.db.DaoManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择项（HCMItem）的数据库操作。一行以 (identity, type) 为键；
 * 名字里带 Selected 的查询只返回选中的项（FromTypeAndState 按给定的状态），按保存顺序返回，从不返回 null。
 * levelMark 是用 "-" 连接的层级链："1-2" 的上级是 "1"，下级是 "1-2-3"，与 "1-20" 无关。
 */
public class HCMItemFactory {

	private static final String TABLE = DaoManager.TABLE_ITEM;
	private static final String[] COLUMNS = { "identity", "name", "type",
			"levelMark", "selected", "jsonData" };

	private SQLiteOpenHelper helper;

	public HCMItemFactory(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存（插入或替换）一项，包括它的选中状态
	 */
	public void save(HCMItem item) {
		// REPLACE deletes any row with the same (identity, type) and inserts a new one, so a
		// re-saved item sorts after all other rows.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null,
				toValues(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 一项被选中后，同类型里与它在同一层级链上（它的上级或下级）的已选项取消选中，
	 * 一条链上只保留最新选的一项
	 */
	public void doReverse(HCMItem item) {
		String mark = item.getLevelMark();
		// An item without a level chain shares no chain with others, so nothing is cleared.
		if (mark.length() == 0) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Once the item is saved, this list contains the item itself, but its own mark never
		// matches because a mark never starts with itself plus "-".
		for (HCMItem other : getSelectedArrayFromType(item.getType())) {
			String otherMark = other.getLevelMark();
			// Example: for mark "1-2", a selected "1" matches the first test and "1-2-3" the
			// second, while "1-20" and "1-3" match neither.
			if (mark.startsWith(otherMark + "-") || otherMark.startsWith(mark + "-")) {
				ContentValues values = new ContentValues();
				values.put("selected", 0);
				db.update(TABLE, values, "identity = ? AND type = ?",
						new String[] { other.getIdentity(), other.getType() });
			}
		}
	}

	/**
	 * 类型为 type、levelMark 为给定层级本身或其下级的选中项。
	 * levelMarkPrefix 可以带结尾的 "-"（"1-2-" 与 "1-2" 相同）
	 */
	public List<HCMItem> getSelectedListWithTypeAndLevelMark(String levelMarkPrefix, String type) {
		String mark = trimDash(levelMarkPrefix);
		// Example: prefix "1-2-" trims to "1-2", which matches "1-2" exactly and "1-2-3" or
		// "1-2-3-4" through the pattern, but not "1-20".
		return query("selected = 1 AND type = ? AND (levelMark = ? OR levelMark LIKE ?)",
				new String[] { type, mark, mark + "-%" });
	}

	/**
	 * 任意类型中，levelMark 为给定层级本身或其下级的选中项
	 */
	public List<HCMItem> getSelectedArrayLikeLevelMark(String levelMarkPrefix) {
		String mark = trimDash(levelMarkPrefix);
		return query("selected = 1 AND (levelMark = ? OR levelMark LIKE ?)",
				new String[] { mark, mark + "-%" });
	}

	/**
	 * 类型为 type 且选中状态为 state 的项（"moreConditions" 的父项从不被勾选，用 false 取出）
	 */
	public List<HCMItem> getSelectedArrayFromTypeAndState(String type, boolean state) {
		// The state is bound as the text "1" or "0" because toValues stores selected as the
		// integer 1 or 0.
		return query("type = ? AND selected = ?",
				new String[] { type, state ? "1" : "0" });
	}

	/**
	 * 类型为 type 的选中项
	 */
	public List<HCMItem> getSelectedArrayFromType(String type) {
		return query("selected = 1 AND type = ?", new String[] { type });
	}

	public void deleteItemWithIdentity(String identity, String type) {
		helper.getWritableDatabase().delete(TABLE, "identity = ? AND type = ?",
				new String[] { identity, type });
	}

	/**
	 * 用服务器返回的行替换库里这些类型的行：未选中的旧行删除，
	 * 已存在的行更新数据并保留选中状态，新行以未选中插入
	 */
	@SuppressWarnings("unchecked")
	public void createDataBaseFromArray(List<Object> rows) {
		if (rows == null) {
			return;
		}
		List<HCMItem> items = new ArrayList<HCMItem>();
		// The LinkedHashSet keeps each type once, in first-seen order, so the delete runs once per
		// type.
		Set<String> types = new LinkedHashSet<String>();
		for (Object row : rows) {
			HCMItem item = new HCMItem((Map<String, Object>) row, false);
			items.add(item);
			types.add(item.getType());
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// On an exception nothing is committed, so the rows of these types are left as they were.
		db.beginTransaction();
		try {
			for (String type : types) {
				// Only unselected rows are dropped, so selected rows survive even when the server
				// no longer sends them.
				db.delete(TABLE, "type = ? AND selected = 0", new String[] { type });
			}
			for (HCMItem item : items) {
				ContentValues values = toValues(item);
				// Without the selected column, the update rewrites the data but keeps the stored
				// choice. An update count of zero means the row is new, and it is then inserted as
				// unselected.
				values.remove("selected");
				int updated = db.update(TABLE, values, "identity = ? AND type = ?",
						new String[] { item.getIdentity(), item.getType() });
				if (updated == 0) {
					values.put("selected", 0);
					db.insertWithOnConflict(TABLE, null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 取消选中这些标识（用 ";" 连接，如 "a;b;c"）的项，不论类型
	 */
	public void clearSelectedStatusByIdentity(String identities) {
		String[] ids = identities.split(";");
		StringBuilder in = new StringBuilder();
		// Each id gets its own placeholder, so "a;b" becomes "identity IN (?,?)" with the ids
		// bound as arguments.
		for (int i = 0; i < ids.length; i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		ContentValues values = new ContentValues();
		values.put("selected", 0);
		helper.getWritableDatabase().update(TABLE, values,
				"identity IN (" + in + ")", ids);
	}

	private List<HCMItem> query(String where, String[] args) {
		List<HCMItem> result = new ArrayList<HCMItem>();
		Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, where,
				args, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				// The column indices follow the COLUMNS order. Any nonzero selected value reads as
				// true. Ordering by rowid returns rows in insert order.
				result.add(new HCMItem(c.getString(0), c.getString(1), c
						.getString(2), c.getString(3), c.getInt(4) != 0, c
						.getBlob(5)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues toValues(HCMItem item) {
		ContentValues values = new ContentValues();
		values.put("identity", item.getIdentity());
		values.put("name", item.getName());
		values.put("type", item.getType());
		values.put("levelMark", item.getLevelMark());
		values.put("selected", item.isSelected() ? 1 : 0);
		values.put("jsonData", item.getJsonData());
		return values;
	}

	private static String trimDash(String levelMarkPrefix) {
		String mark = levelMarkPrefix.trim();
		// Only one trailing dash is removed after trimming whitespace, so "1-2--" becomes "1-2-".
		return mark.endsWith("-") ? mark.substring(0, mark.length() - 1) : mark;
	}
}
