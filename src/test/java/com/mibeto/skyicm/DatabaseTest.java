/*
 * Checks the settings database on Robolectric's SQLite. One test changes every value of the single
 * row through its setter and reads it back by the getProps keys, which are camel-cased where the
 * column names are not. The other builds each older schema by hand and checks that opening it
 * keeps old values and fills the rest with defaults.
 */
package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.app;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Job 17: the settings row and the upgrade of older databases. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Column names in table order; an old version with n columns has the first n, city first.
     */
    static final String[] COLUMNS = {"city", "row", "col", "lastupdate", "latitude", "longitude", "auto",
            "locationstr", "gpstimeout", "updatefreq", "usewifionly", "widgetnobar", "customwidget",
            "meteostart", "orientation", "customrow", "customcol"};

    @Test
    public void everySetterChangesItsOwnValueOfTheOneRow() {
        SkyICMDatabaseHandler db = new SkyICMDatabaseHandler(app());
        // The setters change an existing row, so it is added first; the count must still be one
        // afterwards.
        db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "0", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
        db.setCity("Łódź");
        db.setRow("430");
        db.setCol("212");
        db.setLastUpdate("1700000000000");
        db.setLatitude("51.7592");
        db.setLongitude("19.4560");
        db.setAuto("1");
        db.setLocationstr("51751945");
        db.setGPSTimeout("5");
        db.setUpdateFreq("6");
        db.setUseWifi("1");
        db.setWidgetNoBar("1");
        db.setCustomWidget("Gdańsk");
        db.setMeteoStart("1699999200000");
        db.setOrientationLock("1");
        db.setRowCustom("344");
        db.setColCustom("206");

        assertEquals(1, db.getRowCount());
        HashMap<String, String> props = db.getProps();
        // Keys differ from column names, e.g. column locationstr is read as "locationStr".
        String[] keys = {"city", "row", "col", "lastupdate", "latitude", "longitude", "auto", "locationStr", "gpsTimeout",
                "updateFreq", "useWifiOnly", "widgetNoBar", "customWidget", "meteoStart", "orientation", "rowCustom", "colCustom"};
        String[] values = {"Łódź", "430", "212", "1700000000000", "51.7592", "19.4560", "1", "51751945", "5",
                "6", "1", "1", "Gdańsk", "1699999200000", "1", "344", "206"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], props.get(keys[i]));
        }
        assertEquals("51.7592", db.getGpsData().get("latitude"));
        assertEquals("19.4560", db.getGpsData().get("longitude"));
    }

    @Test
    public void aDatabaseOfEachOlderVersionGainsTheMissingSettingsWithTheirDefaults() {
        // Columns each older version had: every upgrade branch adds the rest.
        int[][] versions = {{1, 8}, {2, 10}, {3, 11}, {4, 11}, {5, 13}, {6, 14}, {7, 15}};
        // Each pass deletes the file, creates the table with version[1] columns holding 'Poznań'
        // then '7' in every other column, sets the version number and closes, so the handler opens
        // an older database.
        for (int[] version : versions) {
            app().deleteDatabase("skyicm");
            SQLiteDatabase old = app().openOrCreateDatabase("skyicm", 0, null);
            StringBuilder create = new StringBuilder("CREATE TABLE setts(city TEXT UNIQUE");
            StringBuilder insert = new StringBuilder("INSERT INTO setts VALUES('Poznań'");
            for (int c = 1; c < version[1]; c++) {
                create.append(", ").append(COLUMNS[c]).append(" TEXT");
                insert.append(", '7'");
            }
            old.execSQL(create + ")");
            old.execSQL(insert + ")");
            old.setVersion(version[0]);
            old.close();

            // Building the handler and reading the props opens the old file, so its upgrade steps
            // run first.
            HashMap<String, String> props = new SkyICMDatabaseHandler(app()).getProps();
            assertEquals("Poznań", props.get("city"));
            assertEquals("7", props.get("locationStr"));
            // A column the old table had keeps "7"; a missing one gets its default. Example:
            // version 1 has 8 columns ending at locationstr, so gpsTimeout becomes "2".
            assertEquals(version[1] > 8 ? "7" : "2", props.get("gpsTimeout"));
            assertEquals(version[1] > 10 ? "7" : "0", props.get("useWifiOnly"));
            assertEquals(version[1] > 12 ? "7" : "no", props.get("customWidget"));
            assertEquals(version[1] > 13 ? "7" : "123456", props.get("meteoStart"));
            assertEquals(version[1] > 14 ? "7" : "0", props.get("orientation"));
            // No old table reaches customrow, the sixteenth column, so rowCustom and colCustom
            // always hold their defaults.
            assertEquals("406", props.get("rowCustom"));
            assertEquals("250", props.get("colCustom"));
        }
    }
}
