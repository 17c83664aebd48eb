/*
 * Serves map points of interest, saved waypoints and saved map views from one SQLite database
 * through the ContentProvider interface. The nested DatabaseHelper builds the three tables from
 * the column arrays. When the database is first created, it also fills pois from the '|'-separated
 * files in the pois asset folder. The helper stores its Context in a static field that the import
 * reads, so a helper must be constructed before any import runs. query, insert, delete and update
 * pick a table by comparing the request URI for exact equality with the public URIs, and each of
 * them opens the database through the helper created in onCreate.
 */
package com.meldaro.android.maps.chilefree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class POIProvider extends ContentProvider {

	
    protected static final String TAG = "POIProvider";

    /**
     * Set by each DatabaseHelper constructor and read by insertPOIDataRaw to reach the asset
     * files; it is null until a helper has been constructed.
     */
    private static Context context;
	
	public static final String TABLE_POIS = "pois";
	public static final String TABLE_WAYPOINTS = "waypoints";
	public static final String TABLE_MAPVIEWS = "mapviews";

	static final String DATABASE_NAME = "poi.db";
	
	public static final String COLUMN_ID = BaseColumns._ID;
	/**
	 * Asset folder holding the POI import files; each entry in it is opened as pois/<name>.
	 */
	private static final String path = "pois";

	// column, display name, sqlite column name, sqlite column type
	public static String[][] POI_CONFIG = {
		{"poitype", "", "POITYPE", "VARCHAR[100],"},
		{"name", "", "NAME", "TEXT,"},
		{"lat", "", "LAT", "FLOAT,"},
		{"lon", "", "LON", "FLOAT,"},
		{"cat", "", "CAT", "VARCHAR[15],"},
		{"fav", "", "FAV", "INT DEFAULT 0,"},
		{"search", "", "SEARCH", "TEXT"},
	};
	/**
	 * Same layout as POI_CONFIG. createTable uses only index 2 (the SQLite name) and index 3 (the
	 * type) and joins the rows with no separator, so every type except the last must end in its
	 * own comma.
	 */
	public static String[][] WAYPOINT_CONFIG = {
		{"name", "", "NAME", "TEXT,"},
		{"comment", "", "comment", "TEXT,"},
		{"lat", "", "LAT", "FLOAT,"},
		{"lon", "", "LON", "FLOAT"},
	};
	public static String[][] MAPVIEW_CONFIG = {
		{"name", "", "NAME", "TEXT,"},
		{"comment", "", "comment", "TEXT,"},
		{"lat", "", "LAT", "FLOAT,"},
		{"lon", "", "LON", "FLOAT,"},
		{"zoom", "", "ZOOM", "INT"},
	};

	/**
	 * Built once at class load from MeldaroMap.getMapName(), and the four URIs below derive from
	 * it. The CRUD methods match requests with Uri.equals, so a URI with an extra path segment or
	 * a query part matches none of them.
	 */
	protected static String AUTHORITY = "com.meldaro.android.maps." + MeldaroMap.getMapName() +".pois";
	public static Uri POI_URI = Uri.parse("content://"+AUTHORITY+"/pois");
	public static Uri DUMMY_URI = Uri.parse("content://"+AUTHORITY+"/dummy");
	public static Uri WAYPOINT_URI = Uri.parse("content://"+AUTHORITY+"/waypoints");
	public static Uri MAPVIEW_URI = Uri.parse("content://"+AUTHORITY+"/mapviews");

	/**
	 * Read once at class load; when it is null, imported rows get no SEARCH value.
	 */
	static Transliterator transliterator = MapConfiguration.getTransliterator();
    
    /**
     * Created by createDBHelper in onCreate and used by every CRUD method to open the database.
     */
    protected DatabaseHelper mOpenHelper;

    // This class helps open, create, and upgrade the database file
    protected static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Uses the name poi.db with the version returned by Utils.getVersionNumber.
		 * SQLiteOpenHelper calls onUpgrade when that number is higher than the one stored in the
		 * database file.
		 */
		protected DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, Utils.getVersionNumber(context));
			POIProvider.context = context;
		}

		protected DatabaseHelper(Context context, String name, String encryptionKey, int version) {
			super(context, name, null, version);
			POIProvider.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {


			// Locking is turned off for the table creation and the bulk import. The finally block
			// turns it back on even when the import throws.
			try {
				database.setLockingEnabled(false);
				createTables(database);
				insertPois(database);
			}
			finally {
				database.setLockingEnabled(true);
			}		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only pois is dropped. Because createTable uses CREATE TABLE IF NOT EXISTS, the
			// waypoints and mapviews tables keep their rows while pois is rebuilt and refilled
			// from the assets.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POIS);
			onCreate(db);
			
		}
		/**
		 * Builds one CREATE TABLE statement with _id INTEGER PRIMARY KEY as the first column. For
		 * WAYPOINT_CONFIG it yields CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY
		 * KEY,NAME TEXT,comment TEXT,LAT FLOAT,LON FLOAT);
		 */
		protected void createTable(SQLiteDatabase database, String table, String[][] tableConfig) {
			StringBuffer tableDefStringBuffer = new StringBuffer();
			tableDefStringBuffer.append("CREATE TABLE IF NOT EXISTS " + table + " (");
			tableDefStringBuffer.append(COLUMN_ID + " INTEGER PRIMARY KEY,");

			for (String[] columnDefinition : tableConfig) {
				tableDefStringBuffer.append(columnDefinition[2]);
				tableDefStringBuffer.append(" ");
				tableDefStringBuffer.append(columnDefinition[3]);
			}
			tableDefStringBuffer.append(");");
			database.execSQL(tableDefStringBuffer.toString());		
		}

		protected void createTables(SQLiteDatabase database) {
			createTable(database, TABLE_POIS, POI_CONFIG);
			
			createTable(database, TABLE_WAYPOINTS, WAYPOINT_CONFIG);
			createTable(database, TABLE_MAPVIEWS, MAPVIEW_CONFIG);
		}

    	/**
    	 * Streams every file under the pois asset folder into the given table, one row per line,
    	 * through a single InsertHelper whose column indexes are looked up once. An IOException
    	 * stops the import and is printed, and rows already inserted stay in place. The finally
    	 * block closes the inserter in every case.
    	 */
    	protected void insertPOIDataRaw(SQLiteDatabase database, String table) {
            DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, table);
            int indexType = inserter.getColumnIndex("POITYPE");
            int indexName = inserter.getColumnIndex("NAME");
            int indexLat = inserter.getColumnIndex("LAT");
            int indexLon = inserter.getColumnIndex("LON");
            int indexCat = inserter.getColumnIndex("CAT");
            int indexSearch = inserter.getColumnIndex("SEARCH");
            try {
                for (String asset : context.getAssets().list(path)) {
                	String file = path + File.separator + asset;
            		InputStream in = context.getAssets().open(file);
                	InputStreamReader inReader = new InputStreamReader(in);
                	// Closing the BufferedReader after each file also closes the wrapped reader
                	// and the asset stream.
                	try (BufferedReader bufReader = new BufferedReader(inReader, 4000)) {
                		for (String line = bufReader.readLine() ; line != null ; line=bufReader.readLine()) {
                			// The limit -1 keeps trailing empty fields, so x|y|1.5|2.5| yields
                			// five fields with an empty CAT. Every line needs at least five
                			// fields, because indexes 0 to 4 are read unconditionally and a
                			// shorter line throws ArrayIndexOutOfBoundsException.
                			String[] columns = line.split("\\|", -1);
                			// FAV is never bound, so it takes its DEFAULT 0. LAT and LON are bound
                			// as the text read from the file.
                			inserter.prepareForInsert();
                			inserter.bind(indexType, columns[0]);
                			inserter.bind(indexName, columns[1]);
                			inserter.bind(indexLat, columns[2]);
                			inserter.bind(indexLon, columns[3]);
                			inserter.bind(indexCat, columns[4]);
                			// SEARCH gets the transliterated NAME; without a transliterator the
                			// column stays unbound and therefore null.
                			if (transliterator != null) {
                    			inserter.bind(indexSearch, transliterator.transliterate(columns[1]));
                			}
                			inserter.execute();
                		}
                	}
                }
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				inserter.close();
			}
    	}
		protected void insertPois(SQLiteDatabase database){
    		insertPOIDataRaw(database, TABLE_POIS);
		}
    }

    /**
     * Protected factory, so a subclass can return its own helper; onCreate stores the result.
     */
    protected DatabaseHelper createDBHelper() {
    	return new DatabaseHelper(getContext());
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database file only on the first getReadableDatabase or
        // getWritableDatabase call. Table creation and the asset import therefore run on the first
        // request, not here.
        mOpenHelper = createDBHelper();
        return true;
    }

    // Handles requests for MIME type
    @Override
    public String getType(Uri uri) {
    	return null;
    }

    // Handles query requests from clients.
    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The caller's projection, selection and sort order are passed through unchanged for each
        // table. DUMMY_URI returns null instead of a cursor, and any other URI throws
        // IllegalArgumentException.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (uri.equals(POI_URI)) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_POIS);
            return qb.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        }
        else if (uri.equals(WAYPOINT_URI)) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_WAYPOINTS);
            return qb.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        }
        else if (uri.equals(MAPVIEW_URI)) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_MAPVIEWS);
            return qb.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        }
        else if (uri.equals(DUMMY_URI)) {
			return null;
        }
        throw new IllegalArgumentException(
                "uri invalid " + uri.toString());
    }

    // Handles insert requests from clients.
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	// Only waypoints and mapviews accept inserts, and the row id from SQLiteDatabase.insert is
    	// appended to the URI. A failed insert returns -1 and so yields a URI ending in /-1.
    	// POI_URI and unknown URIs return null without writing anything.
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (uri.equals(WAYPOINT_URI)) {
            long newId = db.insert(TABLE_WAYPOINTS, null, initialValues);
            return uri.buildUpon().appendPath(Long.toString(newId)).build();
        }
        else if (uri.equals(MAPVIEW_URI)) {
            long newId = db.insert(TABLE_MAPVIEWS, null, initialValues);
            return uri.buildUpon().appendPath(Long.toString(newId)).build();
        }
        return null;
	}

    // Handles delete requests from clients.
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		// POI rows are not deleted here, and unknown URIs also report 0 rows. For the other two
		// tables the where clause and its arguments go straight to SQLiteDatabase.delete.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (uri.equals(POI_URI)) {
			return 0;
		}
		else if (uri.equals(WAYPOINT_URI)) {
			return db.delete(TABLE_WAYPOINTS, where , selectionArgs);
        }
        else if (uri.equals(MAPVIEW_URI)) {
        	return db.delete(TABLE_MAPVIEWS, where , selectionArgs);
        }
        return 0;
	}

    // Handles update requests from clients.
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Unlike delete, update also accepts POI_URI, so existing POI rows can be changed. Unknown
		// URIs throw IllegalArgumentException.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (uri.equals(POI_URI)) {
			return db.update(TABLE_POIS, values, selection, selectionArgs);
		}
		else if (uri.equals(WAYPOINT_URI)) {
            return db.update(TABLE_WAYPOINTS, values, selection, selectionArgs);
        }
        else if (uri.equals(MAPVIEW_URI)) {
            return db.update(TABLE_MAPVIEWS, values, selection, selectionArgs);
        }
        throw new IllegalArgumentException(
                "uri invalid " + uri.toString());
    }
}
