/*
 * Hosts the app's nine screens and the work they share. onCreate seeds the single settings row on
 * a first run, applies the portrait lock, records the window size and orientation, starts the
 * legend download when either legend file is missing, and shows section 1 unless a saved state
 * restores a screen. Menu item ids equal section numbers, so a pick goes straight to showSection.
 * City look-ups block on getCityLink, take row and col from the found link, store them and start
 * an update service. GPS updates end on the first fix or, once setTimeout is called, after
 * gpsTimeout minutes.
 */
package com.mibeto.skyicm.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.fragments.LegendFragment;
import com.mibeto.skyicm.fragments.Meteo60Fragment;
import com.mibeto.skyicm.fragments.Meteo84Fragment;
import com.mibeto.skyicm.fragments.MeteoCisnienieFrag;
import com.mibeto.skyicm.fragments.MeteoOpadyFrag;
import com.mibeto.skyicm.fragments.MeteoTemperaturaFrag;
import com.mibeto.skyicm.fragments.MeteoWiatrFrag;
import com.mibeto.skyicm.fragments.MeteoZachmurzenieFrag;
import com.mibeto.skyicm.fragments.SettingsFragment;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;
import com.mibeto.skyicm.services.SkyICMUpdateCustomService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;

/**
 * Launcher activity. Shows one of the nine screens at a time, picked from the options menu, and
 * holds what the screens share: screen size, city look-up and location updates.
 */
public class SkyICM extends Activity {
    // Section numbers 1 to 9 go with these titles and with the screens in showSection.
    private static final int[] TITLES = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
            R.string.title_section4, R.string.title_section5, R.string.title_section6, R.string.title_section7,
            R.string.title_section8, R.string.title_section9};
    /**
     * Fetched by getLegend only while legend.jpg or legendO.jpg is missing from the app's files
     * directory.
     */
    private static final String LEGEND_URL = "http://www.meteo.pl/um/metco/leg_um_pl.png";

    /**
     * Set once in onCreate: the window's size in pixels at creation, and its orientation as
     * "landscape" or "portrait".
     */
    public String orientStr;
    public int x, y;
    int currentSection;
    SkyICMDatabaseHandler db;
    LocationManager locationManager;
    /**
     * Built on the thread that constructs the activity, so timeoutRun runs on the main looper.
     */
    final Handler timeoutHandler = new Handler();

    /**
     * Coordinates are stored as String.valueOf of the doubles, e.g. 50.0647 becomes "50.0647".
     * Removing the listener before the service starts means later fixes cannot start it again.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            db.setLatitude(String.valueOf(location.getLatitude()));
            db.setLongitude(String.valueOf(location.getLongitude()));
            stopLocationUpdates();
            startService(new Intent(SkyICM.this, SkyICMUpdateAllService.class).putExtra("sourceActivity", "gotGPSfix"));
        }
    };

    /**
     * Only ends the updates and stores nothing, so a timeout without a fix leaves the last
     * coordinates in place.
     */
    final Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            stopLocationUpdates();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new SkyICMDatabaseHandler(this);
        // New install: the same default row the widgets seed.
        if (db.getRowCount() != 1) {
            // Any row count other than one, zero included, adds this row. The seventh value, auto,
            // starts at "0" on Android 6.0 and later and at "1" before it.
            db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "0" : "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
        }
        // Only "1" locks portrait; any other value leaves the orientation unspecified. Reading it
        // here keeps the lock after the activity is created again.
        if (db.getProps().get("orientation").equals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        x = size.x;
        y = size.y;
        orientStr = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // One bitmap is written to both names, so a single missing file triggers a download of
        // both.
        if (!new File(getFilesDir(), "legend.jpg").exists() || !new File(getFilesDir(), "legendO.jpg").exists()) {
            new getLegend().execute(LEGEND_URL);
        }
        // After a restart the fragment manager brings back the screen that was open.
        if (savedInstanceState == null) {
            showSection(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start asks for a full update, tagged "onStart".
        startService(new Intent(this, SkyICMUpdateAllService.class).putExtra("sourceActivity", "onStart"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id i + 1 makes ids 1 to 9 equal section numbers, and order i keeps the TITLES
        // order.
        for (int i = 0; i < TITLES.length; i++) {
            menu.add(Menu.NONE, i + 1, i, TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        showSection(item.getItemId());
        return true;
    }

    /**
     * Any number outside 2 to 9, including 1, falls to the 60-hour screen. replace on
     * android.R.id.content keeps one screen at a time, and nothing is added to the back stack.
     */
    void showSection(int number) {
        Fragment fragment;
        switch (number) {
            case 2: fragment = Meteo84Fragment.newInstance(number); break;
            case 3: fragment = MeteoTemperaturaFrag.newInstance(number); break;
            case 4: fragment = MeteoOpadyFrag.newInstance(number); break;
            case 5: fragment = MeteoCisnienieFrag.newInstance(number); break;
            case 6: fragment = MeteoWiatrFrag.newInstance(number); break;
            case 7: fragment = MeteoZachmurzenieFrag.newInstance(number); break;
            case 8: fragment = LegendFragment.newInstance(number); break;
            case 9: fragment = SettingsFragment.newInstance(number); break;
            default: fragment = Meteo60Fragment.newInstance(number);
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Expects 1 to 9; 0 or anything above 9 throws ArrayIndexOutOfBoundsException.
     */
    public void onSectionAttached(int number) {
        restoreActionBar(getString(TITLES[number - 1]));
    }

    public void restoreActionBar(String title) {
        getActionBar().setTitle(title);
    }

    public void setCurrentSection(int section) {
        currentSection = section;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and any request code qualifies.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /** On the first fix the coordinates are stored and the update service looks up their meteogram. */
    public void startLocationUpdates() {
        // A minimum time and distance of 0 deliver every fix, and the listener is called on the
        // calling thread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /** Ends the location updates after gpsTimeout minutes. */
    public void setTimeout() {
        // Removing the pending runnable first restarts the countdown rather than stacking a second
        // one. Example: gpsTimeout "2" gives 2 × 60000 = 120000 ms; a value that is not a number
        // throws NumberFormatException.
        timeoutHandler.removeCallbacks(timeoutRun);
        timeoutHandler.postDelayed(timeoutRun, Long.parseLong(db.getProps().get("gpsTimeout")) * 60000L);
    }

    /** The address of meteo.pl's page of a city: lower case, Polish letters made plain, words joined by _. */
    @NonNull
    public static String doLinka(@NonNull String city) {
        // Example "Zielona Góra": trimmed and lowered with Locale.ROOT to "zielona góra"; NFD
        // splits ó into o and a combining mark, \p{M} drops the mark, ł has no decomposition so it
        // is swapped by hand, and whitespace runs become "_", giving "zielona_gora".
        String name = Normalizer.normalize(city.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('ł', 'l').replaceAll("\\s+", "_");
        return "http://www.meteo.pl/miasta/" + name;
    }

    /** Stores the row and col of the city's meteogram and downloads it; false for an unknown city. */
    public boolean cityChecker(@NonNull String city) {
        // Nothing is written until the look-up succeeds, so an unknown city leaves city, row and
        // col unchanged. The service starts only after the writes, so it reads the new row and
        // col.
        String[] rowCol = cityRowCol(city);
        if (rowCol == null) {
            return false;
        }
        db.setCity(city);
        db.setRow(rowCol[0]);
        db.setCol(rowCol[1]);
        startService(new Intent(this, SkyICMUpdateAllService.class).putExtra("sourceActivity", "cityChecker"));
        return true;
    }

    /** As cityChecker, for the custom widget's city. */
    public boolean cityCheckerCustom(@NonNull String city) {
        String[] rowCol = cityRowCol(city);
        if (rowCol == null) {
            return false;
        }
        // The city name itself is not stored; only the custom row and col change.
        db.setRowCustom(rowCol[0]);
        db.setColCustom(rowCol[1]);
        startService(new Intent(this, SkyICMUpdateCustomService.class));
        return true;
    }

    /** Row and col of the 60-hour meteogram on the city's page, or null when there is none. */
    @Nullable
    private String[] cityRowCol(@NonNull String city) {
        String link;
        try {
            // Waits up to 30 seconds for the background fetch. A timeout, interruption or failed
            // task ends in null.
            link = new getCityLink().execute(doLinka(city)).get(30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The link must end with row=digits&col=digits, optionally followed by & and more. Example
        // "a?row=411&col=153&x=1": ".*.row=" cuts up to the last "row=", leaving
        // "411&col=153&x=1", and "&.*" leaves "411"; col gives "153".
        if (link == null || !link.matches(".*row=\\d+&col=\\d+(&.*)?")) {
            return null;
        }
        return new String[]{link.replaceAll(".*.row=", "").replaceAll("&.*", ""),
                link.replaceAll(".*.col=", "").replaceAll("&.*", "")};
    }

    /** Saves the 84-hour meteogram of the stored city through the open 84-hour screen. */
    public void startService84() {
        // Must be called while the 84-hour screen is shown, since the fragment in
        // android.R.id.content is cast to Meteo84Fragment.
        final Meteo84Fragment fragment = (Meteo84Fragment) getFragmentManager().findFragmentById(android.R.id.content);
        fragment.new getParams84() {
            @Override
            protected void onPostExecute(@Nullable String imgTag) {
                // A null tag starts no download. The src is cut out of the tag: example <img
                // src="a?x=1&amp;y=2"> gives a?x=1&y=2.
                if (imgTag != null) {
                    fragment.new getMeteo84Bitmap() {
                        @Override
                        protected void onPostExecute(@Nullable Bitmap meteo84) {
                            // The screen saves it; after the user has left, the next visit downloads again.
                            if (fragment.isAdded()) {
                                super.onPostExecute(meteo84);
                            }
                        }
                    }.execute(imgTag.replaceAll(".*src=\"", "").replaceAll("\".*", "").replace("&amp;", "&"));
                }
            }
        }.execute(doLinka(db.getProps().get("city")));
    }

    /**
     * The src of the first image with alt="miasto". Without one, first() is null and the resulting
     * exception turns into null, as does any network error.
     */
    public class getCityLink extends AsyncTask<String, Void, String> {
        @Nullable
        @Override
        protected String doInBackground(String... params) {
            try {
                return Jsoup.connect(params[0]).get().select("img[alt=miasto]").first().attr("src");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /** Saves meteo.pl's legend as legend.jpg and legendO.jpg. */
    public class getLegend extends AsyncTask<String, Void, Bitmap> {
        @Nullable
        @Override
        protected Bitmap doInBackground(String... urls) {
            // A null result makes onPostExecute write nothing, so the next onCreate finds the
            // files missing and tries again.
            return SkyICMUpdateAllService.loadBitmap(urls[0]);
        }

        @Override
        protected void onPostExecute(@Nullable Bitmap legend) {
            if (legend == null) {
                return;
            }
            // Runs on the main thread at JPEG quality 90; a failed write of one file does not stop
            // the other.
            for (String name : new String[]{"legend.jpg", "legendO.jpg"}) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name));
                    legend.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
