/*
 * Keeps one row per modelId for a pending POST. Saving again under the same modelId replaces that
 * row, and deleteModel removes it.
 */
package com.pelmelio.huicat.common.db.resume;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmelio.huicat.common.db.DaoManager;
import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * posting 队列：POST 发出前保存，成功后删除
 */
public class HCMPostFactory {

	private SQLiteOpenHelper helper;

	public HCMPostFactory(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * 保存一个待发送的 POST（参数以 JSON 保存）
	 */
	public void saveToDatabase(String modelId, String postUrl,
			Map<String, String> params, String dataUrl) {
		ContentValues values = new ContentValues();
		values.put("modelId", modelId);
		values.put("postUrl", postUrl);
		// The whole params map is kept as one JSON text column.
		values.put("params", JSON.toJSONString(params));
		values.put("dataUrl", dataUrl);
		// REPLACE on the modelId primary key lets a retry overwrite the earlier queued request
		// instead of failing.
		helper.getWritableDatabase().insertWithOnConflict(DaoManager.TABLE_POST,
				null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 发送成功后删除
	 */
	public void deleteModel(String modelId) {
		helper.getWritableDatabase().delete(DaoManager.TABLE_POST,
				"modelId = ?", new String[] { modelId });
	}
}
