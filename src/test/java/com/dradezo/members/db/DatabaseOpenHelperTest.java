package com.dradezo.members.db;

import static com.dradezo.members.db.DatabaseOpenHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallCreatesEveryTableAtVersion6() {
		// On an empty path the helper creates the schema, so no upgrade step runs here.
		SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
		assertEquals(6, db.getVersion());
		assertEquals(new TreeSet<>(Arrays.asList(TABLE_NAME_SHOP, TABLE_NAME_BEACON, TABLE_NAME_SHOP_ACTION, TABLE_NAME_BEACON_ACTION, TABLE_NAME_BEACON_SHOP,
				TABLE_NAME_BEACON_NOTIFICATION_HIS, TABLE_NAME_EVENT, TABLE_NAME_NEWS, TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)), schema(db).keySet());
		insertRows(db, true);
		assertRows(db, true);
		// A second shop row with the same shop_id 3 must be rejected, so shop_id carries a
		// uniqueness constraint.
		assertThrows(SQLiteConstraintException.class, () -> db.execSQL(
				"insert into " + TABLE_NAME_SHOP + " (shop_id, update_datetime) values (?, ?)", new Object[] {3, "2026-12-18"}));
	}

	@Test
	public void upgradeFromEachOlderVersionKeepsRowsAndGivesDefaults() throws Exception {
		Map<String, String> fresh = freshSchema();
		// Below version 3 no event row is stored, so assertRows then expects the event table to be
		// empty.
		for (int version = 1; version <= 5; version++) {
			SQLiteDatabase old = createAt(version);
			insertRows(old, version >= 3);
			old.close();

			DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			assertEquals(6, db.getVersion());
			// The upgraded schema must match the fresh one column for column, including types,
			// not-null flags and defaults.
			assertEquals(fresh, schema(db));
			assertRows(db, version >= 3);
			helper.close();
			// Deleting the file makes the next version's createAt start from an empty database.
			context.deleteDatabase("masterdata");
		}
	}

	@Test
	public void failedUpgradeRollsBackEveryStepAndRunsAgainOnNextOpen() throws Exception {
		Map<String, String> fresh = freshSchema();
		// Hiding the table that step 6 alters makes step 6 throw after step 5 has run.
		SQLiteDatabase old = createAt(4);
		old.execSQL("alter table " + TABLE_NAME_BEACON_ACTION + " rename to hidden");
		old.close();
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		// The open fails because step 6 finds no table to alter.
		assertThrows(SQLiteException.class, helper::getWritableDatabase);

		old = open();
		// Version 4 and the missing brand_ids column show that the whole upgrade was undone, not
		// only the step that failed.
		assertEquals(4, old.getVersion());
		assertFalse(schema(old).get(TABLE_NAME_SHOP).contains("brand_ids"));
		old.execSQL("alter table hidden rename to " + TABLE_NAME_BEACON_ACTION);
		old.close();

		// After the table is restored, the same helper instance upgrades from 4 again and now
		// reaches 6.
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(6, db.getVersion());
		assertEquals(fresh, schema(db));
	}

	@Test
	public void getInstanceKeepsTheFirstHelperAndItsContext() throws Exception {
		// The helper's static instance outlives the application of an earlier test in this run.
		Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field makes the next getInstance build a helper from this test's
		// context.
		instance.set(null, null);

		DatabaseOpenHelper first = DatabaseOpenHelper.getInstance(context);
		// A different context still yields the first helper.
		assertSame(first, DatabaseOpenHelper.getInstance(new ContextWrapper(context)));
	}

	/** Stores a row, with only the columns that V1 (and V3) require, in each table that a later step alters. */
	private static void insertRows(SQLiteDatabase db, boolean event) {
		db.execSQL("insert into " + TABLE_NAME_SHOP + " (shop_id, update_datetime) values (?, ?)", new Object[] {3, "d"});
		db.execSQL("insert into " + TABLE_NAME_BEACON_ACTION + " (beacon_action_id, beacon_id, control_id, action_id, update_datetime) values (?, ?, ?, ?, ?)",
				new Object[] {4, 5, 2, 6, "d"});
		db.execSQL("insert into " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " (member_id) values (?)", new Object[] {7});
		db.execSQL("insert into " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " (member_id, update_datetime) values (?, ?)", new Object[] {8, "d"});
		if (event) {
			db.execSQL("insert into " + TABLE_NAME_EVENT + " (event_id) values (?)", new Object[] {9});
		}
	}

	private static void assertRows(SQLiteDatabase db, boolean event) {
		// The shop row stored with only shop_id 3 reads back as "3|0|null", showing that
		// delete_flg defaults to 0 and brand_ids to null.
		assertEquals("3|0|null", rows(db, "select shop_id, delete_flg, brand_ids from " + TABLE_NAME_SHOP));
		assertEquals("4|2|6|null", rows(db, "select beacon_action_id, control_id, action_id, purchase_item_cd from " + TABLE_NAME_BEACON_ACTION));
		// History rows stored with only member_id gain control_id 1 and action_id 0.
		assertEquals("7|1|0", rows(db, "select member_id, control_id, action_id from " + TABLE_NAME_BEACON_NOTIFICATION_HIS));
		assertEquals("8|1|0", rows(db, "select member_id, control_id, action_id from " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
		assertEquals(event ? "9|0" : "", rows(db, "select event_id, mypage_non_disp_flg from " + TABLE_NAME_EVENT));
	}

	private SQLiteDatabase open() {
		return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("masterdata"), null);
	}

	private Map<String, String> freshSchema() {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		Map<String, String> fresh = schema(helper.getWritableDatabase());
		helper.close();
		context.deleteDatabase("masterdata");
		return fresh;
	}

	/** Builds the database that an app at the given version left behind, by running its steps. */
	private SQLiteDatabase createAt(int version) throws Exception {
		SQLiteDatabase db = open();
		// The helper serves only as the receiver of the private steps, which write to db, a
		// database opened without the helper.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		for (int step = 1; step <= version; step++) {
			Method method = DatabaseOpenHelper.class.getDeclaredMethod("updateDbVersion" + step, SQLiteDatabase.class);
			method.setAccessible(true);
			method.invoke(helper, db);
		}
		// Setting the version after the steps makes the helper's next open treat the file as this
		// older version and upgrade from it.
		db.setVersion(version);
		return db;
	}

	/** Each table's columns, with their types, not-null flags and defaults, as table_info gives them. */
	private static Map<String, String> schema(SQLiteDatabase db) {
		Map<String, String> tables = new TreeMap<>();
		// The 't%' filter leaves out tables whose names don't start with t, such as the platform's
		// own bookkeeping tables.
		try (Cursor names = db.rawQuery("select name from sqlite_master where type = ? and name like ?", new String[] {"table", "t%"})) {
			while (names.moveToNext()) {
				tables.put(names.getString(0), rows(db, "pragma table_info(" + names.getString(0) + ")"));
			}
		}
		return tables;
	}

	/** The rows of a query, their values joined by "|", rows by ";". */
	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder rows = new StringBuilder();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// The first value of each row is preceded by ";", except for the very first
					// row, and every later value by "|", so three rows of one column give "a;b;c".
					rows.append(i == 0 ? (rows.length() == 0 ? "" : ";") : "|").append(cursor.getString(i));
				}
			}
		}
		// Lowercasing makes comparisons ignore the case in which types and defaults are written.
		return rows.toString().toLowerCase(Locale.ROOT);
	}
}
