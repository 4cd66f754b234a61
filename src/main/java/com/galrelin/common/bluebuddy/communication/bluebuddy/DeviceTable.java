/*
 * Converts Bluetooth devices and database rows into BuddyDeviceRecord objects, and extends the
 * base device table with a last_download column. The superclass drives the hooks here: record
 * conversion, schema creation and upgrade, the version number, the database name and the column
 * list. The combined column list is built once and then shared by every instance through a static
 * cache.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrelin.common.bluebuddy.communication.DeviceDatabase;
import com.galrelin.common.serialize.xml.CursorArchive;

import java.util.ArrayList;
import java.util.List;

class DeviceTable extends DeviceDatabase {
	private static final String[] TABLE_COLUMNS_EXTRA =  {

		"last_download",
		

	};
	
	/**
	 * Static, so the first getColumns call on any instance fills it and all later calls reuse that
	 * array.
	 */
	private static String[] columnsCache = null;
	
	@Override
	public com.galrelin.common.bluebuddy.communication.DeviceRecord fromBluetoothDevice(BluetoothDevice device) {
		return this.recordFromDevice(device);
	}
	
	@Override
	protected com.galrelin.common.bluebuddy.communication.DeviceRecord fromCursor(Cursor cursor) {
		return this.recordFromCursor(cursor);
	}
	
	@Override
	protected void onCreateExtra(SQLiteDatabase database) {
		
		// Alters the Devices table instead of creating it, so that table must already exist when
		// this runs.
		String stmt = "ALTER TABLE Devices" + 
			" ADD last_download" +
			" REAL";
		database.execSQL(stmt);
	}

	@Override
	protected void onUpgradeExtra(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		int majorVersion = (oldVersion & 0x00f0) >> 4;
	}
	
	@Override
	protected int getVersion() {
		return 37;
	}
	
	public BuddyDeviceRecord recordFromDevice(BluetoothDevice device) {
		BuddyDeviceRecord convertedRecord = new BuddyDeviceRecord();
		convertedRecord.address = device.getAddress();
		convertedRecord.name = device.getName();
		return convertedRecord;
	}
	
	protected BuddyDeviceRecord recordFromCursor(Cursor cursor) {
		BuddyDeviceRecord record = null;
		// Each call moves the cursor forward one row and reads it, and returns null once no row is
		// left.
		if (cursor.moveToNext()){
			CursorArchive archive = new CursorArchive(cursor);
			record = new BuddyDeviceRecord();
			record.readFrom(archive);
		}
		return record;
	}

	@Override
	protected String getDatabaseName() {
		return "BlueBuddyDevices";
	}
	
	@Override
	protected String[] getColumns() {
		// Base columns come first, then TABLE_COLUMNS_EXTRA: base [a, b] gives [a, b,
		// last_download].
		if (columnsCache == null) {
			String[] superColumns = super.getColumns();
			List<String> columns = new ArrayList<String>();
			for (String column : superColumns) {
				columns.add(column);
			}
			for (String column : TABLE_COLUMNS_EXTRA) {
				columns.add(column);
			}
			columnsCache = columns.toArray(new String[columns.size()]);
		}
		return columnsCache;
	}
}
