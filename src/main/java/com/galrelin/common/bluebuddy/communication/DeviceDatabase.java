/*
 * Stores known Bluetooth devices in a SQLite table named Devices and maps its rows to DeviceRecord
 * objects. open builds a DatabaseHelper, which creates or upgrades the table using getDatabaseName
 * and getVersion, and keeps the writable database. findByAddress and save call checkLoaded first,
 * so open must succeed before either is used. Rows are read through a CursorArchive and written
 * through a ContentValuesArchive, and DeviceRecord decides which columns each one fills.
 * Subclasses can add their own schema through onCreateExtra, onUpgradeExtra and getColumns.
 */
package com.galrelin.common.bluebuddy.communication;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.xml.ContentValuesArchive;
import com.galrelin.common.serialize.xml.CursorArchive;

import java.io.IOException;

public class DeviceDatabase {
	protected static final String[] DEVICE_ID_COLUMNS =
			new String[] {"_id"};
			
	protected static final String[] DEVICE_COLUMNS =
			new String[] {"_id", "dev_name", "addr", "usr_name",
					"private_password", "last_seen",
					"mfr_data_type", "mfr_data"};

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// The name and version come from the outer instance's overridable methods, so a
			// subclass can change both without touching the helper.
			super(context, DeviceDatabase.this.getDatabaseName(), null,
					DeviceDatabase.this.getVersion());
		}

		private void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Devices("
					+ "_id INTEGER PRIMARY KEY, "
					+ "dev_name TEXT, "
					+ "addr TEXT, "
					+ "usr_name TEXT, "
					+ "last_seen REAL, "
					+ "private_password TEXT, "
					+ "mfr_data_type INTEGER, " 
					+ "mfr_data BLOB);");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
			onCreateExtra(db);
		}

		/**
		 * Runs only the steps the old table lacks. An old low-nibble version of 3 adds last_seen
		 * and both manufacturer columns. Version 4 adds only the manufacturer columns, and version
		 * 5 adds nothing before the subclass hook runs.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			/* the low four bits hold the version of the Devices table */
			if ((oldVersion & 0xf) < 4) {
				db.execSQL("ALTER TABLE Devices ADD last_seen REAL");
			}
			if ((oldVersion & 0xf) < 5) {
				db.execSQL("ALTER TABLE Devices ADD mfr_data_type INTEGER");
				db.execSQL("ALTER TABLE Devices ADD mfr_data BLOB");
			}
			onUpgradeExtra(db, oldVersion, newVersion);
		}
	}

	protected DatabaseHelper helper;

	protected SQLiteDatabase database;

	public DeviceRecord fromBluetoothDevice(BluetoothDevice device) {
		DeviceRecord record = new DeviceRecord();
		record.address = device.getAddress();
		record.name = device.getName();
		return record;
	}

	/**
	 * Advances the cursor by one row and maps it, so only the first match is returned; the result
	 * is null when no row is left.
	 */
	protected DeviceRecord fromCursor(Cursor cursor) {
		DeviceRecord record = null;
		if (cursor.moveToNext()) {
			CursorArchive archive = new CursorArchive(cursor);
			record = new DeviceRecord();
			record.readFrom(archive);
		}
		return record;
	}

	public DeviceRecord findByAddress(String address) {
		checkLoaded();
		Cursor cursor = database.query(
				"Devices",
				getColumns(),
				"addr = ?", new String[] {String.valueOf(address)},
				null, null, null);
		DeviceRecord result = fromCursor(cursor);
		cursor.close();
		return result;
	}

	protected void checkLoaded() {
		if (database == null) {
			throw new IllegalStateException( 
					"Device database has not been loaded");
		}
	}

	protected void onCreateExtra(SQLiteDatabase sqld) {
	}

	protected void onUpgradeExtra(SQLiteDatabase db, int oldVersion, 
			int newVersion) {
	}

	/**
	 * Chooses between update and insert. An id of 0 or more updates that row; otherwise a row with
	 * the same address is updated. Only when no such row exists is a new row inserted, and its id
	 * is stored back in the record.
	 */
	public void save(DeviceRecord record) {
		checkLoaded();
		long id;

		if (record.id >= 0) {
			id = record.id;
		} else {
			DeviceRecord existingRecord =
					findByAddress(record.address);
			if (existingRecord != null) {
				id = existingRecord.id;
			} else {
				id = -1;
			}
		}

		ContentValues values = new ContentValues();
		SerialArchive archive = new ContentValuesArchive(values);

		if (id >= 0) {
			try {
				record.writeTo(archive);
				archive.close();

				database.update(
						"Devices", values, "_id = " + id, null);

			} catch (IOException e) {
			}
		} else {
			try {
				record.writeTo(archive);
				archive.close();

				record.id = database.insert(
						"Devices", null, values);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes any database and helper opened earlier before making new ones, so open can be called
	 * again.
	 */
	public boolean open(Context context) {
		if (helper != null) {
			database.close();
			helper.close();
		}

		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
		return (database != null);
	}

	protected int getVersion() {
		return 5;
	}

	protected String getDatabaseName() {
		return "BuddyDevices";
	}

	protected String[] getColumns() {
		return DEVICE_COLUMNS;
	}
}
