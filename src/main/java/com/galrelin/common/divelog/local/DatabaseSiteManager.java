/*
 * Keeps dive sites and their PNG icons in a local SQLite database with two tables: one row per
 * site, and icon rows linked to a site by its row id. One shared instance must be opened with a
 * Context before any other call, because every data method first checks the database handle and
 * throws if it is absent. Sites are written through an archive that maps DiveSite fields into
 * ContentValues, and read back through a Cursor archive. Searches build a SQL WHERE clause from
 * whichever search fields are set. Upsert, icon saving, icon loading and hasSite all resolve a
 * site's row through findSiteId.
 */
package com.galrelin.common.divelog.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.xml.ContentValuesArchive;
import com.galrelin.common.serialize.xml.CursorArchive;
import com.galrelin.common.util.StreamUtil;

import java.io.ByteArrayOutputStream;

public class DatabaseSiteManager implements SiteStore
{
	private final String logTag = "DatabaseSiteManager";

	private final String databaseName = "DivePalSites";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which is
	 * how version 1 databases gain the waterType column.
	 */
	private final int databaseVersion = 2;
	
	private final String sitesTable = "Sites";
	private final String iconsTable = "Icons";

	private SiteDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	/**
	 * Picks the SQL comparison that appendCondition writes; the two STRING kinds quote and escape
	 * the value, and the others insert it unquoted.
	 */
	private enum SearchOperator
	{
		EQUALS,
		NOT_EQUALS,
		STRING_EQUALS,
		STRING_CONTAINS,
		GREATER_THAN,
		GREATER_THAN_OR_EQUAL,
		LESS_THAN,
		LESS_THAN_OR_EQUAL,		
	}
	
	/**
	 * _id is the SQLite row id, used both as a site's local id and as the siteId link in Icons;
	 * the "id" column holds the site's external id, which findSiteId matches on.
	 */
	private final String idColumn = "_id";
	private final String[] idColumns = new String[] {idColumn};
	private final String localIdColumn = "id";
	private final String nameColumn = "name";
	private final String countryColumn = "country";
	private final String stateColumn = "state";
	private final String countyColumn = "county";
	private final String cityColumn = "city";
	private final String longitudeColumn = "longitude";
	private final String latitudeColumn = "latitude";
	private final String maxDepthColumn = "maxDepth";
	private final String elevationColumn = "elevation";
	private final String descriptionColumn = "description";
	private final String ratingColumn = "rating";
	private final String waterTypeColumn = "waterType";
	
	private final String[] siteColumns = new String[] {
		idColumn,
		localIdColumn,
		nameColumn,
		countryColumn,
		stateColumn,
		countyColumn,
		cityColumn,
		longitudeColumn,
		latitudeColumn,
		maxDepthColumn,
		elevationColumn,
		descriptionColumn,
		ratingColumn,
		waterTypeColumn,
	};
	
	private final String siteIdColumn = "siteId";
	private final String filenameColumn = "filename";
	private final String dataColumn = "data";
	private final String updatedColumn = "updated";
	/**
	 * loadIcon reads the image by position with getBlob(3), so data must stay at index 3 of this
	 * array.
	 */
	private final String[] iconColumns = new String[] {
		idColumn,
		siteIdColumn,
		filenameColumn,
		dataColumn,
		updatedColumn,
	};
	
	//==========  special singleton stuff
	private static DatabaseSiteManager sInstance = null;
	/**
	 * Creates the shared instance on first call; it holds no database until open succeeds.
	 */
	public static DatabaseSiteManager getInstance()
	{
		if (sInstance == null)
			sInstance = new DatabaseSiteManager();
			
		return sInstance;
	}
	
	private DatabaseSiteManager() {}
	
	//===========  search stuff
	private static String escapeQuotes(String value)
	{
		// Doubling single quotes keeps a value as one SQL literal, e.g. reef's edge becomes
		// 'reef''s edge'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns sql unchanged when doAppend is false; otherwise it adds " AND " if sql already holds
	 * a condition, then one formatted comparison. For example, "" with country, STRING_CONTAINS
	 * and Fiji gives "country LIKE '%Fiji%'".
	 */
	private String appendCondition(String sql, String columnName, SearchOperator operator,
		String value, boolean doAppend)
	{
		String result = sql;
		
		if (doAppend)
		{
			if (!StreamUtil.isEmpty(result))
				result += " AND ";

			String expression = "%s = %s";
			switch (operator)
			{
				case EQUALS:
					expression = "%s = %s";
					break;
					
				case NOT_EQUALS:
					expression = "%s <> %s";
					break;
					
				case STRING_EQUALS:
					expression = "%s = '%s'";
					value = escapeQuotes(value);
					break;
					
				case STRING_CONTAINS:
					// The doubled %% become literal % wildcards after String.format, so the value
					// matches anywhere inside the column text.
					expression = "%s LIKE '%%%s%%'";
					value = escapeQuotes(value);
					break;
					
				case GREATER_THAN:
					expression = "%s > %s";
					break;
					
				case GREATER_THAN_OR_EQUAL:
					expression = "%s >= %s";
					break;
					
				case LESS_THAN:
					expression = "%s < %s";
					break;
					
				case LESS_THAN_OR_EQUAL:
					expression = "%s <= %s";
					break;
			}
			
			result += String.format(expression, columnName, value);
		}
		
		return result;
	}
	
	/**
	 * Called first by every data method; a failed or missing open leaves db null, so these calls
	 * throw instead of failing later.
	 */
	private void checkDatabase()
	{
		if (db == null)
			throw new IllegalStateException("Sites database has not been loaded");
	}
	
	/**
	 * Serializes every site field and overwrites the row whose _id equals id; if no row has that
	 * id, nothing changes.
	 */
	public void updateSite(int id, DiveSite site)
	{
		checkDatabase();
		
		ContentValues cv = new ContentValues();
		ContentValuesArchive va = new ContentValuesArchive(cv);

		try
		{
			site.serializeFields(va);
			va.close();
		
    		// A SerializeException thrown before this call skips the update
    		// silently.
    		db.update(sitesTable, cv,
				idColumn + " = " + id, null);
    	}
    	catch (SerializeException e) {}
	}
	
	/**
	 * Updates when findSiteId resolves an existing row, otherwise inserts and stores the new row
	 * id as the site's local id so later lookups find it directly. SQLiteDatabase.insert returns
	 * -1 on failure, which leaves the site marked as not stored.
	 */
	public void upsertSite(DiveSite site)
	{
		checkDatabase();
		
		int id = findSiteId(site);
		if (id >= 0)
		{
			updateSite(id, site);
		}
		else
		{
			ContentValues cv = new ContentValues();
			ContentValuesArchive va = new ContentValuesArchive(cv);
			
			try
			{
				site.serializeFields(va);
				va.close();
				site.setLocalId((int) db.insert(sitesTable, null, cv));
			}
	    	catch (SerializeException e) {}
		}
	}
	
	//===========  SiteStore method overrides
	@Override
	public void deleteSite(DiveSite site, Context context)
	{
		checkDatabase();
		
		// Only a site with a local id is removed; its icon rows go too, and the local id is reset
		// to -1 so the object reads as unstored.
		if (site.getLocalId() >= 0)
		{
			db.delete(sitesTable, idColumn + " = " + site.getLocalId(), null);
			db.delete(iconsTable, siteIdColumn + " = " + site.getLocalId(), null);
			site.setLocalId(-1);
		}
	}
	
	@Override
	public void saveIcon(DiveSite site, Bitmap bmp, Context context)
	{
		checkDatabase();
		
		//Insert/update site icon
		int siteId = site.getLocalId();
		// A site without a local id is looked up by external id; if that also fails, the icon is
		// dropped without error.
		if (siteId < 0)
			siteId = findSiteId(site);
		
		if (siteId >= 0)
		{
			//get encoded image
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect on the bytes.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] bytes = bos.toByteArray();
			
			//if site already has icon, update it rather than insert
			String where = siteIdColumn + " = " + siteId;
			ContentValues cv = new ContentValues();
			cv.put(dataColumn, bytes);
			cv.put(siteIdColumn, siteId);
			
			// Checking for an existing row means repeated saves by this method keep a single icon
			// row per site.
			Cursor c = db.query(iconsTable, idColumns, where, null, null, null, null);

			//insert/update current icon
			if (c.getCount() > 0)
				db.update(iconsTable, cv, where, null);
			else
				db.insert(iconsTable, null, cv);
			c.close();
		}
	}
	
	/**
	 * Closes any earlier handle and helper before reopening, so repeated calls do not leave
	 * connections open. On failure both are nulled and the warning is logged, and the result tells
	 * the caller whether the store is usable.
	 */
	public boolean open(Context context)
	{
		if (dbHelper != null)
		{
			db.close();
			dbHelper.close();
		}

		dbHelper = new SiteDatabaseHelper(context);

		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch (SQLiteCantOpenDatabaseException e)
		{
			db = null;
			dbHelper.close();
			dbHelper = null;
			Log.w(logTag, e);
		}

		return db != null;
	}	

	/**
	 * Always reports success; serialization errors inside upsertSite are swallowed.
	 */
	@Override
	public boolean saveSite(Context context, DiveSite site)
	{
		upsertSite(site);
		return true;
	}
	
	@Override
	public DiveSite[] searchSites(DiveSiteSearch params)
	{
		DiveSite[] sites = null;
		checkDatabase();
		String filter = "";

		if (params != null)
		{		
			filter = appendCondition(filter, countryColumn, SearchOperator.STRING_CONTAINS,
				params.country, !StreamUtil.isEmpty(params.country));

			filter = appendCondition(filter, stateColumn, SearchOperator.STRING_CONTAINS,
				params.state, !StreamUtil.isEmpty(params.state));

			filter = appendCondition(filter, nameColumn, SearchOperator.STRING_CONTAINS,
				params.name, !StreamUtil.isEmpty(params.name));

			// The value is arithmetic text evaluated by SQLite: latitude 12.5 with radius 0.5
			// gives "latitude >= 12.5-0.5", i.e. 12.0. The four bounds together form a box of
			// ±searchRadius around the point, and a zero latitude or longitude drops that axis.
			filter = appendCondition(filter, latitudeColumn, SearchOperator.GREATER_THAN_OR_EQUAL,
				Double.toString(params.latitude) + "-" + Float.toString(params.searchRadius),
				params.latitude != 0 && params.searchRadius != 0);

			filter = appendCondition(filter, latitudeColumn, SearchOperator.LESS_THAN_OR_EQUAL,
				Double.toString(params.latitude) + "+" + Float.toString(params.searchRadius),
				params.latitude != 0 && params.searchRadius != 0);

			filter = appendCondition(filter, longitudeColumn, SearchOperator.GREATER_THAN_OR_EQUAL,
				Double.toString(params.longitude) + "-" + Float.toString(params.searchRadius),
				params.longitude != 0 && params.searchRadius != 0);

			filter = appendCondition(filter, longitudeColumn, SearchOperator.LESS_THAN_OR_EQUAL,
				Double.toString(params.longitude) + "+" + Float.toString(params.searchRadius),
				params.longitude != 0 && params.searchRadius != 0);
		}
		
		// An empty filter becomes null so the query applies no WHERE clause.
		if (filter.length() == 0)
			filter = null;
		
		//run query
		Cursor cursor = db.query(sitesTable, siteColumns, filter, null, null, null, null);
		if (cursor.getCount() != 0)
		{
			//populate site array
			sites = new DiveSite[cursor.getCount()];

			int i = 0;
			CursorArchive ca = new CursorArchive(cursor);
			Object encodingVariables = ca.nextElement(null);

			// The state object from nextElement is fed back in to step through the rows. The loop
			// also stops at the array size, and any slots not reached stay null.
			while ((encodingVariables != null) && (i < sites.length))
			{
				DiveSite site = new DiveSite();
				site.deserializeFields(ca);
				sites[i] = site;
				encodingVariables = ca.nextElement(encodingVariables);
				i++;
			}
		}
		cursor.close();

		return sites;		
	}

	@Override
	public Bitmap loadIcon(DiveSite site, Context context)
	{
		checkDatabase();
		
		//see if site already has icon
		Bitmap bmp = null;
		int siteId = site.getLocalId();
		if (siteId < 0)
			siteId = findSiteId(site);
		
		if (siteId >= 0)
		{
    		Cursor c = db.query(iconsTable, iconColumns,
    			siteIdColumn + " = " + siteId, null, null, null, null);
    		if (c.moveToFirst())
    		{
    			byte[] bytes = c.getBlob(3);
    			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    		}
    		c.close();
		}
		
		return bmp;
	}
	
	@Override
	public boolean hasSite(DiveSite site)
	{
		return findSiteId(site) >= 0;
	}
	
	@Override
	public DiveSite[] getAllSites()
	{
		DiveSite[] sites = null;
		checkDatabase();
		
		//run query
		Cursor cursor = db.query(sitesTable, siteColumns, null, null, null, null, null);
		if (cursor.getCount() != 0)
		{
			//populate site array
			sites = new DiveSite[cursor.getCount()];

			int i = 0;
			CursorArchive ca = new CursorArchive(cursor);
			Object encodingVariables = ca.nextElement(null);

			while ((encodingVariables != null) && (i < sites.length))
			{
				DiveSite site = new DiveSite();
				site.deserializeFields(ca);
				sites[i] = site;
				encodingVariables = ca.nextElement(encodingVariables);
				i++;
			}
		}
		cursor.close();
		
		return sites;		
	}	
	
	@Override
	public int getSiteCount()
	{
		checkDatabase();
		
		// number of stored sites
		Cursor cursor = db.query(sitesTable, idColumns, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * The external id takes precedence: when set, the row with that value in the id column gives
	 * the result, or -1 if there is none, even if the object has a local id. More than one match
	 * throws. Only a site without an external id falls back to its own local id.
	 */
	public int findSiteId(DiveSite site)
	{
		checkDatabase();
		
		if (!StreamUtil.isEmpty(site.getExternalId()))
		{
			//if site has external id try to use that to find site
			Cursor c = db.query(sitesTable, idColumns,
					localIdColumn + " = ?", new String[] {site.getExternalId()}, null, null, null);
			try
			{
			if (c.getCount() > 1)
				throw new IllegalStateException("Multiple sites with same LocalId");
			else if (c.getCount() == 1)
			{
	    		if (c.moveToFirst())
	    			return c.getInt(0);
			}			
			}
			finally
			{
				c.close();
			}
		}
		else if (site.getLocalId() >= 0) //site obtained from database
		{
    		return site.getLocalId();
		}
		
		//not found
		return -1;
	}

    // =============  SQLite helper class
    private class SiteDatabaseHelper extends SQLiteOpenHelper
    {
        public SiteDatabaseHelper(Context context)
        {
        	super(context, databaseName, null, databaseVersion);
        }
        
        private void createSitesTable(SQLiteDatabase db)
        {
        	// Column names must match the constants above; the table's column order does not
        	// matter because every query names its columns.
        	String sql = "CREATE TABLE Sites(" +
        			"_id INTEGER PRIMARY KEY, " +
        			"name TEXT, " +
        			"id TEXT, " +
        			"country TEXT, " +
        			"state TEXT, " +
        			"county TEXT, " +
        			"city TEXT, " +
        			"longitude REAL, " +
        			"latitude REAL, " +
        			"maxDepth REAL, " +
        			"elevation REAL, " +
        			"description TEXT, " +
        			"rating INTEGER, " +
        			"waterType INTEGER)";
			
        	db.execSQL(sql);
        }
        
        private void createIconsTable(SQLiteDatabase db)
        {
			String sql = "CREATE TABLE Icons(" +
					"_id INTEGER PRIMARY KEY, " +
					"siteId INTEGER, " +
					"filename TEXT, " +
					"data BLOB, " +
					"updated INTEGER)";
			
			db.execSQL(sql);
        }
        
        /**
         * Runs only when the database file does not yet exist, and creates both tables in their
         * current form, including waterType.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	createSitesTable(db);
        	createIconsTable(db);
        }

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    	{
    		// Version 1 tables lack waterType; ALTER TABLE adds it in place, and existing rows get
    		// NULL in that column.
    		if (oldVersion <= 1)
    		{
    			//add new waterType column
    			String sql = "ALTER TABLE Sites ADD waterType INTEGER";
    			db.execSQL(sql);
    		}
    	}
    }
}
