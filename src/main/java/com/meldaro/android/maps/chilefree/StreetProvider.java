/*
 * Serves street data from an SQLite table that is built on first open from pipe-separated text
 * files in the "streets" asset folder. DatabaseHelper creates the table from STREET_CONFIG and
 * fills it. Its version is the app version number, so a new version drops the table and reloads
 * it. query answers STREETS_URI, returns null for DUMMY_URI and throws for any other URI. update
 * works on the same table, delete throws, and insert and getType return null.
 */
package com.meldaro.android.maps.chilefree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provide access to street data
 */
public class StreetProvider extends ContentProvider {

	/**
	 * The authority includes the map name, so each map build has its own provider.
	 */
	static final String AUTHORITY = "com.meldaro.android.maps."
			+ MeldaroMap.getMapName() + ".streets";
	static final Uri DUMMY_URI = Uri.parse("content://" + AUTHORITY
			+ "/dummy");
	static final Uri STREETS_URI = Uri.parse("content://"
			+ AUTHORITY + "/streets");

	public static final String COLUMN_ID = "_id";

	public static final String TABLE_STREETS = "streets";

	static final String DATABASE_NAME = "street.db";

	// asset directory holding the street files
	private static final String path = "streets";
	
	/**
	 * Set by each DatabaseHelper constructor and read while loading the assets. A helper is always
	 * built, in onCreate, before the database can be created.
	 */
	private static Context context;

	// inner class to get/create a SQLiteDatabase via SQLiteOpenHelper
	protected static class DatabaseHelper extends SQLiteOpenHelper {

		protected DatabaseHelper(Context context) {
			// A change in the app version number makes SQLiteOpenHelper call onUpgrade.
			super(context, DATABASE_NAME, null, Utils
					.getVersionNumber(context));
			StreetProvider.context = context;
		}

		protected DatabaseHelper(Context context, String name, String factory,
				int version) {
			super(context, name, null, version);
			StreetProvider.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Locking is turned off for the bulk load and turned back on in finally, even if
				// loading throws.
				db.setLockingEnabled(false);
				createTables(db);
				insertStreets(db);
			} finally {
				db.setLockingEnabled(true);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table is rebuilt wholly from the assets, so rows changed through update are
			// replaced.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREETS);
			onCreate(db);
		}

		protected void createTable(SQLiteDatabase db, String tableName,
				String[][] config) {
			// Builds the statement from index 2 (column name) and index 3 (type with its trailing
			// comma) of each config row. The last row has no comma, which gives "CREATE TABLE
			// streets (_id INTEGER PRIMARY KEY,NAME TEXT,MINLAT FLOAT,...,INFO TEXT);".
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE " + tableName + " (");
			sb.append(StreetProvider.COLUMN_ID + " INTEGER PRIMARY KEY,");
			for (String[] itconfig : config) {
				sb.append(itconfig[2]).append(" ").append(itconfig[3]);
			}
			String cmd = sb.append(");").toString();
			db.execSQL(cmd);
		}

		protected void createTables(SQLiteDatabase db) {
			createTable(db, TABLE_STREETS, STREET_CONFIG);
		}

		protected void insertStreetDataRaw(SQLiteDatabase db, String tableName) {
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(
                    db, tableName);

            // Column indexes are looked up once and reused for every row of every file.
            final int nameColumn = helper
                    .getColumnIndex("NAME");
            final int minlatColumn = helper
                    .getColumnIndex("MINLAT");
            final int maxlatColumn = helper
                    .getColumnIndex("MAXLAT");
            final int minlonColumn = helper
                    .getColumnIndex("MINLON");
            final int maxlonColumn = helper
                    .getColumnIndex("MAXLON");
            final int ctrlatColumn = helper
                    .getColumnIndex("CTRLAT");
            final int ctrlonColumn = helper
                    .getColumnIndex("CTRLON");
            final int searchtermColumn = helper
                    .getColumnIndex("SEARCH");
            final int infoColumn = helper
                    .getColumnIndex("INFO");

			try {
				AssetManager am = StreetProvider.context.getAssets();
				// Loads every file in the asset folder into the same table.
				String[] streetfiles = am.list(path);
				for (String streetfile : streetfiles) {
					String filenameAndPath = path + File.separator + streetfile;
					InputStream is = StreetProvider.context.getAssets().open(filenameAndPath);
					InputStreamReader r = new InputStreamReader(is);
					// Try-with-resources closes the reader, and with it the asset stream, for each
					// file.
					try (BufferedReader br = new BufferedReader(r, 4000)) {
						String line = br.readLine();
						while (line != null) {
							// The limit of -1 keeps trailing empty fields, so a line ending in "|"
							// still gives an empty info value. A line with fewer than eight fields
							// makes the index out of range. Numbers are bound as text, and
							// SQLite's FLOAT column affinity stores them as numbers.
							String[] columnValues = line.split("\\|", -1);
							helper.prepareForInsert();
							helper.bind(nameColumn, columnValues[0]);
							helper.bind(minlatColumn, columnValues[1]);
							helper.bind(maxlatColumn, columnValues[2]);
							helper.bind(minlonColumn, columnValues[3]);
							helper.bind(maxlonColumn, columnValues[4]);
							helper.bind(ctrlatColumn, columnValues[5]);
							helper.bind(ctrlonColumn, columnValues[6]);
							helper.bind(infoColumn, columnValues[7]);
							// Without a transliterator the search column is left unbound for the
							// row, because prepareForInsert clears earlier bindings.
							if (transliterator != null) {
								helper.bind(searchtermColumn, transliterator
										.transliterate(columnValues[0]));
							}
							helper.execute();
							line = br.readLine();
						}
					}
				}
			} catch (IOException e) {
				// A read error stops loading. Rows inserted before the error stay in the table.
				e.printStackTrace();
			} finally {
				helper.close();
			}
		}

		protected void insertStreets(SQLiteDatabase db) {
			insertStreetDataRaw(db, TABLE_STREETS);
		}

	}

	protected DatabaseHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// forbidden
		throw new IllegalArgumentException("uri invalid " + uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is made here. The database is opened, and on first use built, when the
		// first query or update runs.
		mOpenHelper = createDBHelper();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The first call can be slow, because it creates and fills the table from the assets.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		if (uri.equals(STREETS_URI)) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(TABLE_STREETS);
			// Projection, selection, arguments and order are passed through unchanged, with no
			// grouping.
			return qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
		} else if (uri.equals(DUMMY_URI)) {
			// silently do nothing and return null Cursor
		} else {
			throw new IllegalArgumentException("uri invalid " + uri.toString());
		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (uri.equals(STREETS_URI)) {
			// Returns the number of rows changed.
			return db.update(TABLE_STREETS, values, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("uri invalid " + uri.toString());
		}
	}

	protected DatabaseHelper createDBHelper() {
		return new DatabaseHelper(getContext());
	}

	static final boolean hasStreetInfo = true;
	/**
	 * Column definitions for the streets table. createTable reads only index 2 and index 3 of each
	 * row. Only the last type lacks a comma, which closes the column list.
	 */
	public static String[][] STREET_CONFIG = { 
			// colName, format, table column name, type
			new String[] { "name", "", "NAME",
					"TEXT," }, 
			new String[] { "minlat", "", "MINLAT",
					"FLOAT," }, 
			new String[] { "maxlat", "", "MAXLAT",
			        "FLOAT," }, 
			new String[] { "minlon", "", "MINLON",
			        "FLOAT," }, 
			new String[] { "maxlon", "", "MAXLON",
				    "FLOAT," }, 		
			new String[] { "ctrlat", "", "CTRLAT",
					"FLOAT," }, 
			new String[] { "ctrlon", "", "CTRLON",
			        "FLOAT," }, 
			new String[] { "search", "", "SEARCH",
	                "TEXT," }, 		
			new String[] { "info", "", "INFO",
					"TEXT" } };

	/**
	 * May be null. In that case the search column is not filled during loading.
	 */
	static final Transliterator transliterator = MapConfiguration.getTransliterator();
}
