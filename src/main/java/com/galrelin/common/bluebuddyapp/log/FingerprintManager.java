/*
 * Stores device log fingerprints in a local SQLite table and looks them up by device, by log id or
 * by fingerprint value. open must succeed before the query and write methods, which call
 * ensureOpen and throw IllegalStateException otherwise. open creates the nested helper, whose
 * onCreate builds the Fingerprints table the first time the database is made. Each lookup runs a
 * query over COLUMNS and hands the cursor to readRecord, which fills a FingerprintRecord from the
 * first row; save goes the other way, through writeFields and a ContentValuesArchive. Fingerprint
 * bytes are kept as Base64 text, so matching compares encoded strings.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.xml.ContentValuesArchive;
import com.galrelin.common.serialize.xml.CursorArchive;
import com.galrelin.common.util.StreamUtil;

import java.io.IOException;

public class FingerprintManager {

	protected static final String[] ID_COLUMNS = new String[] {
		"_id" };
	/**
	 * Every query selects these columns so that the cursor holds each name that
	 * FingerprintRecord.readFields asks for.
	 */
	protected static final String[] COLUMNS = new String[] {
		"_id",
		"log_id",
		"log_fingerprint",
		"log_time",
		"dev_make",
		"dev_model",
		"dev_serial"
	};

	/**
	 * open sets the helper and the database together and clears both when opening fails, so a null
	 * database means there is no usable store.
	 */
	protected FingerprintDbHelper dbHelper;
	protected SQLiteDatabase database;

	private class FingerprintDbHelper extends SQLiteOpenHelper {

		public FingerprintDbHelper(Context context) {
			super(context, "DEVICE_FINGERPRINT", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE Fingerprints");
			builder.append("(_id INTEGER PRIMARY KEY, ");
			builder.append("log_id TEXT, ");
			builder.append("log_fingerprint TEXT, ");
			builder.append("log_time REAL, ");
			builder.append("dev_make INTEGER, ");
			builder.append("dev_model INTEGER, ");
			builder.append("dev_serial TEXT");
			builder.append(");");
			database.execSQL(builder.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,int newVersion) {

		}
	}

	public boolean isOpen() {
		return database != null;
	}

	public boolean hasFingerprint(int make, int model, String serial, byte[] fingerprint)
	{
		// Make and model are written into the selection text, while serial and fingerprint are
		// bound as arguments. The fingerprint is encoded with the same Base64 flags that
		// writeFields uses, because the stored column is matched as text.
		Cursor cursor = database.query(
				"Fingerprints",
				COLUMNS,
				"dev_make = '" + make + "'" +
				"AND dev_model = \"" + model + "\" AND dev_serial = ?" +
				" AND log_fingerprint = ?",
				new String[] { String.valueOf(serial), Base64.encodeToString(fingerprint, Base64.DEFAULT) },
				null, null, null, null);

		boolean hasFingerprint = cursor.getCount() > 0;
		cursor.close();

		return hasFingerprint;
	}

	public FingerprintRecord findLatestByDevice (int make, int model, String serial) {
		ensureOpen();
		FingerprintRecord fingerprint = null;
		// Sorting by log_time descending with a limit of one returns only the most recent record
		// for the device, or null when none match.
		Cursor cursor = database.query(
				"Fingerprints",
				COLUMNS,
				"dev_make = \"" + make + "\" AND dev_model = \"" + model + "\" AND dev_serial = ?",
				new String[] { String.valueOf(serial) }, null, null, "log_time DESC","1");
		fingerprint = readRecord(cursor);
		cursor.close();
		return fingerprint;
	}

	public FingerprintRecord findByLogId(String logId) {
		ensureOpen();

		FingerprintRecord fingerprint = null;
		// An id that StreamUtil.isEmpty reports as empty returns null without querying.
		if(!StreamUtil.isEmpty(logId))
		{
			Cursor cursor = database.query(
					"Fingerprints",
					COLUMNS,
					"log_id = ?",
					new String[] { String.valueOf(logId) }, null, null, null, null);

			fingerprint = readRecord(cursor);
			cursor.close();
		}

		return fingerprint;
	}

	protected FingerprintRecord readRecord(Cursor cursor)
	{
		FingerprintRecord fingerprint = null;

		// Only the first row is read and any further rows are ignored. An empty cursor yields
		// null.
		if(cursor.moveToNext())
		{
			CursorArchive archive = new CursorArchive(cursor);

			fingerprint = new FingerprintRecord();
			fingerprint.readFields(archive);
		}

		return fingerprint;
	}

	public void save(FingerprintRecord record) {

		this.ensureOpen();
		long rowId = -1;

		// A non-negative rowId means the record already came from the table, so that row is
		// updated in place.
		if (record.rowId >= 0) {
			rowId = record.rowId;
		} 
		else {
			FingerprintRecord updateRecord = null;

			// Otherwise the table is searched for a row whose _id equals the record's current
			// rowId. If one is found, its id is used for an update instead of an insert.
			Cursor cursor = database.query(
					"Fingerprints", 
					COLUMNS,
					"_id = \"" + record.rowId + "\"", 
					null, 
					null, 
					null, 
					null
					);
			updateRecord = readRecord(cursor);
			cursor.close();
			if (updateRecord != null) {
				rowId = updateRecord.rowId;
			}			
		}

		ContentValues values = new ContentValues();
		SerialArchive archive = new ContentValuesArchive(values);				

		if (rowId >= 0) 
		{
			try 
			{	
				record.writeFields(archive);
				archive.close();
				database.update("Fingerprints", values, "_id = " + rowId, null);
			} 
			catch (IOException ex) 
			{

			}
		} 
		else 
		{
			try 
			{
				record.writeFields(archive);
				archive.close();
				// insert returns the new row id, or -1 on error. Storing it on the record makes
				// the next save of the same object take the update path.
				record.rowId = database.insert("Fingerprints", null, values);
			} 
			catch (IOException ex) 
			{

			}
		}
	}

	public boolean open(Context context) {
		// Any earlier connection is closed before a new helper replaces it.
		if (dbHelper != null) {
			this.database.close();
			this.dbHelper.close();
		}

		this.dbHelper = new FingerprintDbHelper(context);

		boolean result = false;
		try {
			// getWritableDatabase creates or opens the file and runs onCreate on first creation.
			// If it cannot open, both fields are left null, so isOpen reports false.
			this.database = dbHelper.getWritableDatabase();
			result = this.database != null;
		} catch (SQLiteCantOpenDatabaseException ex) {
			this.database = null;
			this.dbHelper.close();
			this.dbHelper = null;

			Log.w("LogFingerprintManager", ex);
		}

		return result;
	}

	protected void ensureOpen() {
		if (database == null) {
			throw new IllegalStateException("Device database has not been loaded");
		}
	}

	public void deleteByLogId(String logId) {
		ensureOpen();

		if(!StreamUtil.isEmpty(logId))
		{
			database.delete("Fingerprints", "log_id = ?", new String[] { String.valueOf(logId) });
		}
	}

	public boolean containsRecord(FingerprintRecord record) {
		return this.hasFingerprint(record.make, record.model, record.serial, record.fingerprint);
	}
}
