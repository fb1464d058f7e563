/*
 * Creates and migrates the local SQLite database "masterdata", which holds shop, beacon, action,
 * notification history, event and news tables, with the table names exposed as public constants.
 * The schema is built by a chain of versioned steps. On a fresh install onCreate runs every step
 * from V1 to V6 in one transaction. On an older install onUpgrade runs only the steps newer than
 * the stored version. getInstance hands out one shared helper for the process.
 */
package com.dradezo.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "masterdata";

	/**
	 * Must equal the highest updateDbVersionN step; a new step needs this raised and a call added
	 * to both onCreate and onUpgrade.
	 */
	private static final int DB_VERSION = 6;

	/**
	 * The format yields names such as "t_7044_t_td_shp_shop"; every table below except the
	 * send-wait table shares this prefix.
	 */
	public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "7044");
	public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "7044");
	public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "7044");
	public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "7044");
	public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "7044");
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "7044");
	public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "7044");
	public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "7044");

	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";

	/**
	 * Cached for the life of the process, so only the Context from the first getInstance call is
	 * used to build the helper.
	 */
	private static DatabaseOpenHelper instance = null;

	/**
	 * コンストラクタ
	 * @param context
	 */
    public DatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
	 * シングルトン
	 * @param context
	 * @return
	 */
	public static synchronized DatabaseOpenHelper getInstance(Context context) {
		// The method is synchronized, so concurrent first calls still create a single helper.
		if (instance == null) {
			instance = new DatabaseOpenHelper(context);
		}
		return instance;
	}

	/**
	 * テーブル作成
	 * @param db
	 */
    @Override
    public void onCreate(SQLiteDatabase db) {
		// If any step throws, endTransaction runs without setTransactionSuccessful and everything
		// rolls back, so no half-built schema is left.
		db.beginTransaction();
		try {
			// Order matters because later steps alter tables from earlier ones: V2 alters the V1
			// notification tables, and V4 alters the V3 event table.
			updateDbVersion1(db);
			updateDbVersion2(db);
			updateDbVersion3(db);
			updateDbVersion4(db);
			updateDbVersion5(db);
			updateDbVersion6(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
    }

	/**
	 * テーブル更新
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal or lower versions do nothing here.
		if (oldVersion < newVersion) {
			db.beginTransaction();
			try {
				// These are separate ifs, not else-ifs, so they cascade; from version 3 to 6,
				// steps 4, 5 and 6 run in order. V1 is never rerun, since any existing database
				// already has those tables.
				if (oldVersion < 2) {
					updateDbVersion2(db);
				}
				if (oldVersion < 3) {
					updateDbVersion3(db);
				}
				if (oldVersion < 4) {
					updateDbVersion4(db);
				}
				if (oldVersion < 5) {
					updateDbVersion5(db);
				}
				if (oldVersion < 6) {
					updateDbVersion6(db);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * テーブル作成 V1
	 * @param db
	 */
	private void updateDbVersion1(SQLiteDatabase db) {
		// Each master table has a unique id plus the same update_datetime, delete_datetime and
		// delete_flg (default 0) columns.
		db.execSQL(String.format("create table %s (", TABLE_NAME_SHOP)
			+ "shop_id integer unique not null,"
			+ "latitude text,"
			+ "longitude text,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON)
			+ "beacon_id integer unique not null,"
			+ "proximity_uuid text not null,"
			+ "major_val integer not null,"
			+ "minor_val integer not null,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		db.execSQL(String.format("create table %s (", TABLE_NAME_SHOP_ACTION)
			+ "shop_action_id integer unique not null,"
			+ "shop_id integer not null,"
			+ "control_id integer not null,"
			+ "action_id integer not null,"
			+ "control_val integer default 0,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_ACTION)
			+ "beacon_action_id integer unique not null,"
			+ "beacon_id integer not null,"
			+ "control_id integer not null,"
			+ "action_id integer not null,"
			+ "control_val integer default 0,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_SHOP)
			+ "beacon_shop_id integer unique not null,"
			+ "beacon_id integer not null,"
			+ "shop_id integer not null,"
			+ "update_datetime text not null,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		// Only member_id is required here; the notification id and the beacon and shop ids may be
		// null.
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS)
			+ "beacon_notification_id integer unique,"
			+ "beacon_id integer,"
			+ "shop_id integer,"
			+ "member_id integer not null,"
			+ "notification_datetime text,"
			+ "delete_datetime text,"
			+ "delete_flg boolean not null default 0"
			+ ");");
		// No column is unique, so identical rows can be stored more than once.
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
			+ "beacon_id integer,"
			+ "shop_id integer,"
			+ "member_id integer not null,"
			+ "update_datetime text not null"
			+  ");");
	}

	/**
	 * テーブル作成 V2
	 * 通知履歴テーブルと送信待ちテーブルに control_id, action_id カラム追加
	 * @param db
	 */
	private void updateDbVersion2(SQLiteDatabase db) {
		// SQLite needs a default to add a not null column, so existing rows get control_id 1 and
		// action_id 0.
		db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
			+ " add control_id integer not null default 1");
		db.execSQL(String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS));
		db.execSQL(String.format("alter table %s add control_id integer not null default 1", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
		db.execSQL(String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
	}

	/**
	 * テーブル作成 V3
	 * イベントテーブルとニューステーブルを作成
	 * @param db
	 */
	private void updateDbVersion3(SQLiteDatabase db) {
		// Unlike the V1 tables, the event and news tables have no update or delete columns.
		db.execSQL(String.format("create table %s (", TABLE_NAME_EVENT)
				+ "event_id integer unique,"
				+ "period_start text,"
				+ "period_end text"
				+ ");");
		db.execSQL(String.format("create table %s (", TABLE_NAME_NEWS)
				+ "news_id integer unique,"
				+ "period_start text,"
				+ "period_end text"
				+ ");");
	}

	/**
	 * テーブル作成 V4
	 * イベントテーブルにマイページ非表示フラグ追加
	 * @param db
	 */
	private void updateDbVersion4(SQLiteDatabase db) {
		db.execSQL(String.format("alter table %s add mypage_non_disp_flg integer not null default 0", TABLE_NAME_EVENT));
	}

	/**
	 * テーブル作成 V5
	 * 店舗テーブルに brand_ids カラム追加
	 * @param db
	 */
	private void updateDbVersion5(SQLiteDatabase db) {
		// The column is nullable with no default, so shops stored before V5 have null brand_ids.
		db.execSQL(String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP));
	}

	/**
	 * テーブル作成 V6
	 * ビーコンアクションテーブルに purchase_item_cd カラム追加
	 * @param db
	 */
	private void updateDbVersion6(SQLiteDatabase db) {
		// Beacon actions stored before V6 get null in this column.
		db.execSQL(String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION));
	}
}
