/*
 * Keeps the app's settings in one SQLite table of text columns, built on Android's
 * SQLiteOpenHelper. The helper opens the file and calls onCreate when the file is new, or
 * onUpgrade when its stored version is below DATABASE_VERSION. addProps inserts a full row and
 * getProps reads the first row back into a map with fixed keys. Each set method rewrites one
 * column in every row with a bound parameter. Every public method opens the database through the
 * helper and closes it before returning, and getProps reads columns by position, so onCreate and
 * onUpgrade must produce the same column order.
 */
package com.mibeto.skyicm.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import java.util.HashMap;

public class SkyICMDatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 8;

    // Database Name
    private static final String DATABASE_NAME = "skyicm";

    // Settings table name
    private static final String TABLE_SETTINGS = "setts";

    // Settings Table Columns names
    private static final String KEY_CITY = "city";
    /**
     * Column names are used both in SQL text and as ContentValues keys; the order declared in
     * onCreate fixes the positions getProps reads, from city at 0 to customcol at 16.
     */
    private static final String KEY_ROW = "row";
    private static final String KEY_COL = "col";
    private static final String KEY_LASTUPDATE = "lastupdate";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_AUTO = "auto";
    private static final String KEY_LOCATIONSTR = "locationstr";
    private static final String KEY_GPSTIMEOUT = "gpstimeout";
    private static final String KEY_UPDATEFREQUENCY = "updatefreq";
    private static final String KEY_USEWIFI = "usewifionly";
    private static final String KEY_WIDGETNOBAR = "widgetnobar";
    private static final String KEY_CUSTOMWIDGET = "customwidget";
    private static final String KEY_METOSTART = "meteostart";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_ROW_CUSTOM = "customrow";
    private static final String KEY_COL_CUSTOM = "customcol";


    /**
     * Passing DATABASE_VERSION makes the helper compare it with the version stored in the file on
     * first open; a file created at version 5, for example, leads to onUpgrade(db, 5, 8). The null
     * factory selects the default cursors.
     */
    public SkyICMDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        // Runs only for a file with no stored version, and IF NOT EXISTS keeps it from failing
        // when the table is already present. Every column has TEXT affinity, so numbers written
        // later come back from getString as text, and city is UNIQUE, so two rows cannot hold the
        // same non-null city.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "("
                + KEY_CITY + " TEXT UNIQUE," + KEY_ROW + " TEXT,"
                + KEY_COL + " TEXT,"
                + KEY_LASTUPDATE + " TEXT, "
                + KEY_LATITUDE + " TEXT, "
                + KEY_LONGITUDE + " TEXT, "
                + KEY_AUTO + " TEXT, "
                + KEY_LOCATIONSTR + " TEXT, "
                + KEY_GPSTIMEOUT + " TEXT, "
                + KEY_UPDATEFREQUENCY + " TEXT, "
                + KEY_USEWIFI + " TEXT, "
                + KEY_WIDGETNOBAR + " TEXT, "
                + KEY_CUSTOMWIDGET + " TEXT, "
                + KEY_METOSTART + " TEXT, "
                + KEY_ORIENTATION + " TEXT, "
                + KEY_ROW_CUSTOM + " TEXT, "
                + KEY_COL_CUSTOM + " TEXT"
                + " )";
        db.execSQL(CREATE_TABLE);
    }

    // Upgrading database: add the columns missing in the old version and fill in their defaults
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch matches exactly one old version and adds every column introduced after it,
        // so a single branch runs and carries the table straight to version 8. A version 3 file,
        // for example, takes the 3-or-4 branch and gains widgetnobar through customcol. Raising
        // DATABASE_VERSION needs a new branch here as well as a new column in onCreate.
        if (newVersion > oldVersion){
            if (oldVersion == 1){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_GPSTIMEOUT + " TEXT");
                // ADD COLUMN leaves existing rows NULL in the new column, so each addition is
                // followed by an UPDATE with no WHERE that writes the default into every row.
                // Numeric defaults such as 2 are stored as the text 2 because of TEXT affinity.
                String Query = "UPDATE " + TABLE_SETTINGS + " SET gpstimeout = 2";
                db.execSQL(Query);
                // Columns are added in the same order as in onCreate, because ADD COLUMN appends
                // at the end and getProps reads by position; changing this order would shift the
                // values it returns.
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_UPDATEFREQUENCY + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET updatefreq = 1";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_USEWIFI + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET usewifionly = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_WIDGETNOBAR + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET widgetnobar = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_CUSTOMWIDGET + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customwidget = \"no\"";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_METOSTART + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET meteostart = 123456";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ORIENTATION + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
            // Version 2 files already have gpstimeout and updatefreq, so this branch starts at
            // usewifionly.
            if (oldVersion == 2){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_USEWIFI + " TEXT");
                String Query = "UPDATE " + TABLE_SETTINGS + " SET usewifionly = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_WIDGETNOBAR + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET widgetnobar = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_CUSTOMWIDGET + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customwidget = \"no\"";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_METOSTART + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET meteostart = 123456";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ORIENTATION + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
            // Versions 3 and 4 are handled alike: both already have usewifionly, so they take the
            // same steps from widgetnobar onward.
            if (oldVersion == 3 || oldVersion == 4){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_WIDGETNOBAR + " TEXT");
                String Query = "UPDATE " + TABLE_SETTINGS + " SET widgetnobar = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_CUSTOMWIDGET + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customwidget = \"no\"";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_METOSTART + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET meteostart = 123456";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ORIENTATION + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
            // A version 5 file lacks only the last four columns.
            if (oldVersion == 5){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_METOSTART + " TEXT");
                String Query = "UPDATE " + TABLE_SETTINGS + " SET meteostart = 123456";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ORIENTATION + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
            // A version 6 file lacks orientation and the two custom size columns.
            if (oldVersion == 6){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ORIENTATION + " TEXT");
                String Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = 0";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
            // A version 7 file lacks only customrow and customcol, which get 406 and 250.
            if (oldVersion == 7){
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_ROW_CUSTOM + " TEXT");
                String Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = 406";
                db.execSQL(Query);
                db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + KEY_COL_CUSTOM + " TEXT");
                Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = 250";
                db.execSQL(Query);
            }
        }
    }

    // Storing settings in database
    public void addProps(String city, String row, String col, String lastupdate, String latitude, String longitude, String auto, String locationstr, String gpstimeout,
                         String updateFreq, String useWifiOnly, String widgetNoBar, String customWidget, String meteoStart, String orientation,
                         String rowCustom, String colCustom){
        // Writes one new row holding all seventeen settings; a null argument becomes SQL NULL in
        // its column.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CITY, city);
        values.put(KEY_ROW, row);
        values.put(KEY_COL, col);
        values.put(KEY_LASTUPDATE, lastupdate);
        values.put(KEY_LATITUDE, latitude);
        values.put(KEY_LONGITUDE, longitude);
        values.put(KEY_AUTO, auto);
        values.put(KEY_LOCATIONSTR, locationstr);
        values.put(KEY_GPSTIMEOUT, gpstimeout);
        values.put(KEY_UPDATEFREQUENCY, updateFreq);
        values.put(KEY_USEWIFI, useWifiOnly);
        values.put(KEY_WIDGETNOBAR, widgetNoBar);
        values.put(KEY_CUSTOMWIDGET, customWidget);
        values.put(KEY_METOSTART, meteoStart);
        values.put(KEY_ORIENTATION, orientation);
        values.put(KEY_ROW_CUSTOM, rowCustom);
        values.put(KEY_COL_CUSTOM, colCustom);

        // If the city is already stored, the UNIQUE constraint fails and insert returns -1 without
        // adding a row; that return value is not checked here.
        db.insert(TABLE_SETTINGS, null, values);
        // Closing ends the helper's open connection; the next getWritableDatabase or
        // getReadableDatabase call opens it again.
        db.close();
    }

    private boolean existsColumnInTable(String columnToCheck) {
        boolean exists;
        try {
            // LIMIT 0 returns no rows but still gives the cursor the table's column names, so
            // getColumnIndex returns -1 only when the column is absent.
            Cursor mCursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_SETTINGS + " LIMIT 0", null);
            exists = mCursor.getColumnIndex(columnToCheck) != -1;
        } catch (Exception Exp) {
            // Any exception, such as one raised because the table does not exist, is reported as
            // the column being absent.
            exists = false;
        }
        return exists;
    }

    // Getting settings from database
    @NonNull
    public HashMap<String, String> getProps(){
        // The caller gets an empty map, never null, when the table has no rows; only the first row
        // is read even if more exist.
        HashMap<String,String> props = new HashMap<>();
        String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The cursor must be positioned before getString; on an empty cursor moveToFirst returns
        // false, and the count check below keeps the reads from running.
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            // Indices follow the column order from onCreate and onUpgrade, not the column names,
            // so a column placed anywhere but the end would shift every later value. A NULL column
            // gives a null map value.
            props.put("city",cursor.getString(0));
            props.put("row",cursor.getString(1));
            props.put("col",cursor.getString(2));
            props.put("lastupdate", cursor.getString(3));
            props.put("latitude", cursor.getString(4));
            props.put("longitude", cursor.getString(5));
            props.put("auto", cursor.getString(6));
            // Some keys differ from their column names, such as locationStr for locationstr and
            // gpsTimeout for gpstimeout, and callers must use the keys written here.
            props.put("locationStr", cursor.getString(7));
            props.put("gpsTimeout", cursor.getString(8));
            props.put("updateFreq", cursor.getString(9));
            props.put("useWifiOnly", cursor.getString(10));
            props.put("widgetNoBar", cursor.getString(11));
            props.put("customWidget", cursor.getString(12));
            props.put("meteoStart", cursor.getString(13));
            props.put("orientation", cursor.getString(14));
            props.put("rowCustom", cursor.getString(15));
            props.put("colCustom", cursor.getString(16));
            // Both branches close the cursor and then the database, and the map is filled before
            // either is closed.
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }
        return props;
    }

    // Number of rows in the settings table
    public int getRowCount() {
        // Counts by selecting every row and taking the cursor's count, which is read into rowCount
        // before the database and cursor are closed.
        String countQuery = "SELECT  * FROM " + TABLE_SETTINGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();
        return rowCount;
    }

    @NonNull
    public String setLatitude(String latitude)
    {
            // With no WHERE clause the value goes into every row, and on an empty table nothing
            // changes. The bound parameter keeps the value out of the SQL text. The result is
            // always OK, however many rows were changed.
            String Query = "UPDATE " + TABLE_SETTINGS + " SET latitude = ?";
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(Query, new Object[]{latitude});
            db.close();
            return "OK";
    }

    @NonNull
    public String setLongitude(String longitude)
    {
        // Writes longitude in every row, following the same pattern as setLatitude; getGpsData
        // reads it back together with latitude.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET longitude = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{longitude});
        db.close();
        return "OK";
    }

    @NonNull
    public String setCity(String city)
    {
        // SQLite matches column names without regard to case, so CITY names the city column. With
        // two or more rows every row would get the same city, and the UNIQUE constraint would make
        // the update fail.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET CITY = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{city});

        db.close();

        return "OK";

    }

    @NonNull
    public String setRow(String row)
    {

        // Writes row in every row, following the same pattern as setLatitude.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET row = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{row});

        db.close();

        return "OK";

    }

    @NonNull
    public String setCol(String col)
    {

        // Writes col in every row, following the same pattern as setLatitude.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET col = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{col});

        db.close();

        return "OK";

    }

    @NonNull
    public String setLastUpdate(String lastupdate)
    {
        // Stores whatever text the caller passes as lastupdate; no format is checked here.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET lastupdate = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{lastupdate});
        db.close();
        return "OK";
    }

    @NonNull
    public String setAuto(String auto)
    {
        // Writes auto in every row; getProps returns it under the key auto.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET auto = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{auto});
        db.close();
        return "OK";

    }

    @NonNull
    public String setLocationstr(String locationstr)
    {
        // Writes locationstr, which getProps returns under the key locationStr.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET locationstr = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{locationstr});

        db.close();

        return "OK";

    }

    @NonNull
    public String setGPSTimeout(String gpsTimeout)
    {
        // Writes gpstimeout, which upgrades from version 1 set to 2; getProps returns it under
        // gpsTimeout.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET gpstimeout = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{gpsTimeout});
        db.close();
        return "OK";
    }

    @NonNull
    public String setUpdateFreq(String updateFreq)
    {
        // Writes updatefreq, whose upgrade default is 1; getProps returns it under updateFreq.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET updatefreq = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{updateFreq});
        db.close();
        return "OK";
    }

    @NonNull
    public String setUseWifi(String useWifiOnly)
    {
        // Writes usewifionly, whose upgrade default is 0; getProps returns it under useWifiOnly.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET usewifionly = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{useWifiOnly});
        db.close();
        return "OK";
    }

    @NonNull
    public String setWidgetNoBar(String widgetNoBar)
    {
        // Writes widgetnobar, whose upgrade default is 0; getProps returns it under widgetNoBar.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET widgetnobar = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{widgetNoBar});
        db.close();
        return "OK";
    }

    @NonNull
    public String setCustomWidget(String customWidget){
        // Writes customwidget, which upgrades set to no; getProps returns it under customWidget.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET customwidget = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{customWidget});
        db.close();
        return "OK";
    }

    @NonNull
    public String setMeteoStart(String meteoStart){
        // Writes meteostart, which getProps returns under meteoStart.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET meteostart = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{meteoStart});
        db.close();
        return "OK";
    }

    @NonNull
    public String setOrientationLock(String orientation){
        // Writes the orientation column, whose upgrade default is 0.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET orientation = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(Query, new Object[]{orientation});
        db.close();
        return "OK";
    }

    @NonNull
    public HashMap<String, String> getGpsData(){
        HashMap<String,String> gpsData = new HashMap<>();
        // Positions here follow the SELECT list, not the table, so 0 is latitude and 1 is
        // longitude. Only the first row is read, and an empty table gives an empty map.
        String selectQuery = "SELECT  latitude, longitude FROM " + TABLE_SETTINGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            gpsData.put("latitude",cursor.getString(0));
            gpsData.put("longitude",cursor.getString(1));
        }
        cursor.close();
        db.close();
        return gpsData;
    }

    @NonNull
    public String setRowCustom(String row)
    {
        // Writes customrow in every row; its upgrade default is 406 and getProps returns it under
        // rowCustom.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET customrow = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{row});

        db.close();

        return "OK";
    }

    @NonNull
    public String setColCustom(String col)
    {
        // Writes customcol in every row; its upgrade default is 250 and getProps returns it under
        // colCustom.
        String Query = "UPDATE " + TABLE_SETTINGS + " SET customcol = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(Query, new Object[]{col});

        db.close();

        return "OK";
    }
}
