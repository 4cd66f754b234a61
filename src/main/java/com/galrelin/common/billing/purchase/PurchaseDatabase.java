package com.galrelin.common.billing.purchase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.license.LicenseUtils;

import java.util.ArrayList;

import security.license.crypto.util.Obfuscator;

public class PurchaseDatabase {
	public static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };


	/**
	 * Query projection; cursor reads rely on these indexes: 1 productId, 2 state, 3 purchaseTime.
	 */
	private static final String[] columns = { "_id", "productId", "state", "purchaseTime",
			"developerPayload" };
	
	private PurchaseDatabaseHelper openHelper;
	private SQLiteDatabase database;
	private Obfuscator obfuscator;

	public PurchaseDatabase(Context context) {
		// Callers are expected to check isDatabaseExists first; a missing file throws
		// IllegalStateException.
		if (isDatabaseExists(context) == false) {
			throw new IllegalStateException("Legacy database does not exist, "
					+ "please call isDatabaseExists before instantiating.");
		}

		openHelper = new PurchaseDatabaseHelper(context);
		try {
			database = openHelper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			database = null;
			openHelper.close();
			openHelper = null;
			throw e;
		}

		obfuscator = createObfuscator(context);
	}

	public static boolean isDatabaseExists(Context context) {
		return context.getApplicationContext().getDatabasePath("purchase.db").exists();
	}

	public static Obfuscator createObfuscator(Context context) {
		String deviceId = LicenseUtils.getDeviceId2(context);
		return new Obfuscator(salt, deviceId);
	}

	private class PurchaseDatabaseHelper extends SQLiteOpenHelper {

		public PurchaseDatabaseHelper(Context context) {
			super(context, "purchase.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The helper is created with version 1, so this only logs and makes no schema change.
			if (newVersion != 1) {
				Log.w("PurchaseDatabase", "Database upgrade from old: " + oldVersion + " to: "
						+ newVersion);
			}
		}
	}

	public boolean hasPurchase(String platform) {
		Cursor cursor = database.query("history", columns,
				"developerPayload=?", new String[] { obfuscator.obfuscate(platform) }, null, null, null);
		if (cursor == null)
			return false;

		try {
			while (cursor.moveToNext()) {
				int rowState = cursor.getInt(2);
				if (rowState == 0)
					return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns null, not an empty array, when no state-0 row matches. Each Purchase gets the plain
	 * payload passed in rather than the stored column, and empty strings for its other text
	 * fields.
	 */
	public Purchase[] getPurchasesByPayload(String payload) {
		Cursor cursor = database.query("history", columns,
				"developerPayload=?", new String[] { obfuscator.obfuscate(payload) }, null, null, null);
		if (cursor == null)
			return null;

		ArrayList<Purchase> purchases = new ArrayList<Purchase>();

		try {
			while (cursor.moveToNext()) {
				int rowState = cursor.getInt(2);
				if (rowState == 0) {
					long purchaseTime = cursor.getLong(3);
					String productId = cursor.getString(1);
					Purchase purchase = new Purchase(rowState, "", productId, "", purchaseTime, payload);

					purchases.add(purchase);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (purchases.size() > 0) {
			Purchase[] array = new Purchase[purchases.size()];
			array = purchases.toArray(array);
			return array;
		}

		return null;
	}
}
