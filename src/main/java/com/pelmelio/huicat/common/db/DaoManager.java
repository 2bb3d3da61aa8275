/*
 * Every DaoManager shares one static DbHelper bound to the application context, so DAOs from
 * different instances open the same database. getDao builds a new DAO by reflection on each call
 * and hands it that helper. The helper creates both tables on the first open.
 */
package com.pelmelio.huicat.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理：整个应用共用一个数据库文件（huicat.db），
 * getDao 按类创建数据访问对象（HCMItemFactory、HCMPostFactory），它们的构造参数是 SQLiteOpenHelper。
 */
public class DaoManager {

	public static final String DB_NAME = "huicat.db";
	private static final int DB_VERSION = 1;

	/** 选择项表（HCMItem） */
	public static final String TABLE_ITEM = "hcm_item";
	/** posting 队列表（HCMPostFactory） */
	public static final String TABLE_POST = "hcm_post";

	private static DbHelper helper = null;

	public DaoManager(Context context) {
		Context appContext = context.getApplicationContext();
		// The lock stops two threads from each creating a helper. The helper is replaced only when
		// the application context differs from the one it holds.
		synchronized (DaoManager.class) {
			// 所有 DaoManager 共用一个 helper，选择状态在各页面之间共享
			if (helper == null || helper.context != appContext) {
				helper = new DbHelper(appContext);
			}
		}
	}

	/**
	 * 创建 cls 的数据访问对象，cls 需要有一个 (SQLiteOpenHelper) 构造方法
	 */
	public <T> T getDao(Class<T> cls) {
		try {
			// Any reflection failure, such as a class without a public (SQLiteOpenHelper)
			// constructor, is rethrown unchecked with the class name.
			return cls.getConstructor(SQLiteOpenHelper.class).newInstance(helper);
		} catch (Exception e) {
			throw new RuntimeException("cannot create dao " + cls.getName(), e);
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {
		final Context context;

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The composite key makes an identity unique only within its type, so the same
			// identity can occur once per type.
			db.execSQL("CREATE TABLE " + TABLE_ITEM + " ("
					+ "identity TEXT NOT NULL, "
					+ "type TEXT NOT NULL, "
					+ "name TEXT, "
					+ "levelMark TEXT NOT NULL, "
					+ "selected INTEGER NOT NULL DEFAULT 0, "
					+ "jsonData BLOB, "
					+ "PRIMARY KEY (identity, type))");
			db.execSQL("CREATE TABLE " + TABLE_POST + " ("
					+ "modelId TEXT PRIMARY KEY, "
					+ "postUrl TEXT, "
					+ "params TEXT, "
					+ "dataUrl TEXT)");
		}

		/**
		 * Because this is empty, raising DB_VERSION alone leaves existing tables as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
