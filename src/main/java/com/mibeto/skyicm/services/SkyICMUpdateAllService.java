/*
 * Downloads a weather meteogram image for one grid cell, cuts it into a header and panels, saves
 * them as JPEG files and broadcasts that new images exist. Each queued intent is handled on the
 * service worker thread. The sourceActivity extra and the stored settings decide whether to reuse
 * the row and column saved in the database or to find a new cell from coordinates, by following a
 * search address to its final URL and reading row and col out of it. The worker blocks on
 * AsyncTask calls with 30-second limits. getAddresses and getBitmap read service fields (latD,
 * lngD, db) directly, so those must be set before the tasks start.
 */
package com.mibeto.skyicm.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread for one intent at a time, and
 * the fields below carry over between intents handled by the same instance.
 */
public class SkyICMUpdateAllService extends IntentService{

    /**
     * Set only on the auto-location paths, then used once to read the last known network location.
     */
    private LocationManager locationManager;
    /**
     * Last known network fix; null when the provider has none, which sends those paths back to the
     * stored row and column.
     */
    private Location location;
    /**
     * Coordinates for the current lookup. getAddresses reads these fields, not its parameters, so
     * they must be set before that task is executed.
     */
    public double latD;
    public double lngD;
    /**
     * Eight-digit location key: the first two characters of each coordinate string plus the two
     * digits after the point. For example, 52.1201 and 21.2101 give 52122121.
     */
    public String locationStr;
    /**
     * Final address returned by the meteogram search; row and col are parsed out of it.
     */
    public String linkData;
    /**
     * Last image fetched by getBitmap, written from its background thread.
     */
    public Bitmap bigMeteo1;

    /**
     * Header strip cut from the meteogram and stacked above each panel crop below.
     */
    public Bitmap topBmp;
    @Nullable public Bitmap tempBmp;
    @Nullable public Bitmap opadBmp;
    @Nullable public Bitmap zachmBmp;
    @Nullable public Bitmap cisBmp;
    @Nullable public Bitmap wiatrBmp;
    @Nullable public Bitmap chmurBmp;
    /**
     * Geocoder results for latD and lngD, at most five; null when lookup failed or has not run.
     */
    public List<Address> addresses;
    /**
     * Created anew for each intent in onHandleIntent and also read and written by
     * getBitmap.onPostExecute.
     */
    SkyICMDatabaseHandler db;
    /**
     * Grid cell numbers kept as strings, taken either from the stored settings or from linkData.
     */
    String row;
    String col;
    /**
     * Value of the sourceActivity extra that selects the branch in onHandleIntent.
     */
    @Nullable String fromIntent;
    /**
     * Both flags are recomputed at the start of every intent.
     */
    boolean isWifiConnected;
    boolean useWifiOnly;


    public SkyICMUpdateAllService() {
        // Used to name the worker thread, important only for debugging.
        super("SkyICMUpdateAllService");
    }

    /** METEOGRAM SEARCH START **/
    @NonNull
    public static String icmGpsStringBuild (String lat, String latM, String lon, String lonM){
        // Each coordinate is sent as its integer part, a point and two fraction digits, so lat 52
        // and latM 12 give NALL=52.12.
        return "http://meteo.pl/um/php/mgram_search.php?NALL="+lat+"."+latM+"&EALL="+lon+"."+lonM+"&lang=pl";
    }
    /** METEOGRAM SEARCH END **/


    /** METEOGRAM START **/
    @NonNull
    public static String icmStringBuild(String row, String col){
        String lang;
        // Only a Polish default locale gets Polish labels; every other language, German for
        // example, falls back to en.
        if (Locale.getDefault().getLanguage().equals("pl")){lang = "pl";}else{lang = "en";}
        return "http://www.meteo.pl/um/metco/mgram_pict.php?ntype=0u&row="+row+"&col="+col+"&lang="+lang;
    }
    /** METEOGRAM END **/


    /** COMBINE IMAGES START **/
    @Nullable
    public static Bitmap combineImages(@NonNull Bitmap c, @NonNull Bitmap s) {
        // The result is as wide as the wider input and as tall as both together. For example, a
        // 27-row header over an 85-row panel gives 112 rows.
        Bitmap cs = null;

        int width, height = 0;

        if(c.getWidth() > s.getWidth()) {
            width = c.getWidth();
            height = c.getHeight() + s.getHeight();
        } else {
            // Equal widths also land here, which gives the same width.
            width = s.getWidth();
            height = c.getHeight() + s.getHeight();
        }

        // A new ARGB_8888 bitmap starts fully transparent, so any area the narrower input does not
        // cover stays transparent.
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        // The second image is drawn directly below the first, starting at the first image's
        // height.
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);

        return cs;
    }
    /** COMBINE IMAGES END **/



    @Override
    protected void onHandleIntent(@NonNull Intent intent) {

        // Opened for each intent and kept in the field so getBitmap can read and write settings
        // after the download.
        db = new SkyICMDatabaseHandler(this);
        // When the table does not report exactly one row, a default Warszawa row is inserted with
        // cell 406/250 and key 52122121, so the getProps lookups below find values.
        if((!String.valueOf(db.getRowCount()).equals("1")) || (String.valueOf(db.getRowCount()) == null)) {
            db.addProps("Warszawa", "406", "250", "123456", "52.1201", "21.2101", "1", "52122121", "2", "1", "0", "0", "no", "123456", "0", "406", "250");
        }

        // Only an active, connected Wi-Fi network counts; mobile or still-connecting networks
        // leave this false.
        if (isConnectedWifi()){
            isWifiConnected = true;
        }else{
            isWifiConnected = false;
        }

        // The stored useWifiOnly setting holds the string 1 when it is on.
        if(db.getProps().get("useWifiOnly").equals("1")){
            useWifiOnly = true;
        }else{
            useWifiOnly = false;
        }

        // Reset for an intent with no extras, because the same service instance handles queued
        // intents one after another.
        if(intent.getExtras() != null) {
            fromIntent = intent.getExtras().getString("sourceActivity");
        } else {
            fromIntent = null;
        }

        // For gotGPSfix, the coordinates come from the stored latitude and longitude, not from the
        // location provider, and a new cell is always searched for.
        if ((fromIntent != null) && (fromIntent.equals("gotGPSfix"))){
            // parseDouble throws NumberFormatException if the stored value is not a number.
            latD = Double.parseDouble(db.getProps().get("latitude"));
            lngD = Double.parseDouble(db.getProps().get("longitude"));
            locationStr = Double.toString(latD).substring(0, 2)+Double.toString(latD).substring(3, 5)+Double.toString(lngD).substring(0, 2)+Double.toString(lngD).substring(3, 5);
            // The key is saved before the search, so it changes even if the search or download
            // then fails.
            db.setLocationstr(locationStr);
            String lat = Double.toString(latD).substring(0, 2);
            String latM = Double.toString(latD).substring(3, 5);
            String lon = Double.toString(lngD).substring(0, 2);
            String lonM = Double.toString(lngD).substring(3, 5);
            try {
                // Each get blocks this worker thread for up to 30 seconds. If getParams throws,
                // getAddresses is not run, and each field keeps its earlier value, which may come
                // from a previous intent on this instance.
                linkData = new getParams().execute(icmGpsStringBuild(lat, latM, lon, lonM)).get(30000, TimeUnit.MILLISECONDS);
                addresses = new getAddresses().execute().get(30000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            // Each of the first five addresses that has a locality overwrites the stored city, so
            // the last such address wins.
            if ((addresses != null) && (addresses.size() > 0)) {
                for (int i = 0; i < Math.min(5, addresses.size()); i++) {
                    if (addresses.get(i).getLocality() != null) {
                        db.setCity(addresses.get(i).getLocality());
                    }
                }
            }
            // If linkData is null or lacks both numbers, the stored cell stays as it was and no
            // image is fetched.
            if ((linkData != null) && linkData.matches(".*row=\\d+&col=\\d+(&.*)?")) {
                // Only an address that carries both numbers names a cell. The first replace drops
                // everything up to and including "row=", and the second drops every later
                // parameter. For "...&row=406&col=250&lang=pl" this yields "406".
                row = linkData.replaceAll(".*.row=", "").replaceAll("&.*", "");
                // The same two replaces apply to col: ...&row=406&col=250&lang=pl gives 250.
                col = linkData.replaceAll(".*.col=", "").replaceAll("&.*", "");
                db.setRow(row);
                db.setCol(col);
                try {
                    // get waits only for doInBackground. onPostExecute, which crops, saves and
                    // broadcasts, is posted to the main thread and may run after this method
                    // returns.
                    new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // cityChecker and onStart skip the location checks and the connectivity check, and
            // redraw the stored cell.
            if((fromIntent != null) && ((fromIntent.equals("cityChecker")) || (fromIntent.equals("onStart")))) {
                row = db.getProps().get("row");
                col = db.getProps().get("col");
                try {
                    new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }else{
                // With no active or connecting network nothing is fetched. With Wi-Fi only set and
                // no Wi-Fi, neither inner branch runs either.
                if(isOnline()) {
                    if (isWifiConnected && useWifiOnly) {
                        if (db.getProps().get("auto").equals("1")) { //gdy jest wlaczona opcja lokalizacja, jest dostep do wifi i wlaczona opcja korzystania tylko z wifi
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            // Only the cached network-provider fix is read; no new fix is
                            // requested, so the value may be null or old.
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            locationStr = db.getProps().get("locationStr");
                            if (location != null) {
                                latD = location.getLatitude();
                                lngD = location.getLongitude();
                                // When the current fix gives the same key as the stored one, the
                                // saved cell is reused and the search is skipped. For example,
                                // moving from 52.1201 to 52.1299 still gives 5212 for latitude and
                                // keeps the cell.
                                if (locationStr.equals(Double.toString(latD).substring(0, 2) + Double.toString(latD).substring(3, 5) + Double.toString(lngD).substring(0, 2) + Double.toString(lngD).substring(3, 5))) {
                                    row = db.getProps().get("row");
                                    col = db.getProps().get("col");
                                    try {
                                        new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The key changed, so the new key is stored and the cell is
                                    // searched for as in the gotGPSfix branch.
                                    locationStr = Double.toString(latD).substring(0, 2) + Double.toString(latD).substring(3, 5) + Double.toString(lngD).substring(0, 2) + Double.toString(lngD).substring(3, 5);
                                    db.setLocationstr(locationStr);
                                    String lat = Double.toString(latD).substring(0, 2);
                                    String latM = Double.toString(latD).substring(3, 5);
                                    String lon = Double.toString(lngD).substring(0, 2);
                                    String lonM = Double.toString(lngD).substring(3, 5);
                                    try {
                                        linkData = new getParams().execute(icmGpsStringBuild(lat, latM, lon, lonM)).get(30000, TimeUnit.MILLISECONDS);
                                        addresses = new getAddresses().execute().get(30000, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    }
                                    if ((addresses != null) && (addresses.size() > 0)) {
                                        for (int i = 0; i < Math.min(5, addresses.size()); i++) {
                                            if (addresses.get(i).getLocality() != null) {
                                                db.setCity(addresses.get(i).getLocality());
                                            }
                                        }
                                    }
                                    if ((linkData != null) && linkData.matches(".*row=\\d+&col=\\d+(&.*)?")) {
                                        row = linkData.replaceAll(".*.row=", "").replaceAll("&.*", "");
                                        col = linkData.replaceAll(".*.col=", "").replaceAll("&.*", "");
                                        db.setRow(row);
                                        db.setCol(col);
                                        try {
                                            new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (TimeoutException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // With no cached fix, the stored cell is redrawn.
                                row = db.getProps().get("row");
                                col = db.getProps().get("col");
                                try {
                                    new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (TimeoutException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else { //gdy nie jest wlaczona opcja lokalizacja, jest dostep do wifi i wlaczona opcja korzystania tylko z wifi
                            // Auto location is off, so the stored cell is redrawn.
                            row = db.getProps().get("row");
                            col = db.getProps().get("col");
                            try {
                                new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (!useWifiOnly) { //gdy wylaczona opcja korzystania tylko z wifi
                        // These are the same steps as in the Wi-Fi branch above, run on any
                        // network type.
                        if (db.getProps().get("auto").equals("1")) {
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            locationStr = db.getProps().get("locationStr");
                            if (location != null) {
                                latD = location.getLatitude();
                                lngD = location.getLongitude();
                                if (locationStr.equals(Double.toString(latD).substring(0, 2) + Double.toString(latD).substring(3, 5) + Double.toString(lngD).substring(0, 2) + Double.toString(lngD).substring(3, 5))) {
                                    row = db.getProps().get("row");
                                    col = db.getProps().get("col");
                                    try {
                                        new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    locationStr = Double.toString(latD).substring(0, 2) + Double.toString(latD).substring(3, 5) + Double.toString(lngD).substring(0, 2) + Double.toString(lngD).substring(3, 5);
                                    db.setLocationstr(locationStr);
                                    String lat = Double.toString(latD).substring(0, 2);
                                    String latM = Double.toString(latD).substring(3, 5);
                                    String lon = Double.toString(lngD).substring(0, 2);
                                    String lonM = Double.toString(lngD).substring(3, 5);
                                    try {
                                        linkData = new getParams().execute(icmGpsStringBuild(lat, latM, lon, lonM)).get(30000, TimeUnit.MILLISECONDS);
                                        addresses = new getAddresses().execute().get(30000, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    }
                                    if ((addresses != null) && (addresses.size() > 0)) {
                                        for (int i = 0; i < Math.min(5, addresses.size()); i++) {
                                            if (addresses.get(i).getLocality() != null) {
                                                db.setCity(addresses.get(i).getLocality());
                                            }
                                        }
                                    }
                                    if ((linkData != null) && linkData.matches(".*row=\\d+&col=\\d+(&.*)?")) {
                                        row = linkData.replaceAll(".*.row=", "").replaceAll("&.*", "");
                                        col = linkData.replaceAll(".*.col=", "").replaceAll("&.*", "");
                                        db.setRow(row);
                                        db.setCol(col);
                                        try {
                                            new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (TimeoutException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                row = db.getProps().get("row");
                                col = db.getProps().get("col");
                                try {
                                    new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (TimeoutException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Auto location is off, so the stored cell is redrawn.
                            row = db.getProps().get("row");
                            col = db.getProps().get("col");
                            try {
                                new getBitmap().execute(icmStringBuild(row, col)).get(30000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        // No binding is offered; the service is used only through started intents.
        return null;
    }

    public boolean isConnectedWifi(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Null network info means there is no active network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike isConnectedWifi, this accepts any network type and counts a connection still
        // being set up.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Reverse-geocodes the outer latD and lngD into up to five addresses. The string parameters
     * are ignored, and an IOException from the Geocoder leaves the result null.
     */
    public class getAddresses extends AsyncTask<String, Void, List<Address>> {

        List<Address> adresy;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected List<Address> doInBackground(String... params) {
            Geocoder gcd = new Geocoder(SkyICMUpdateAllService.this, Locale.getDefault());
            try {
                adresy = gcd.getFromLocation(latD, lngD, 5);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return adresy;
        }
    }

    /** METEOGRAM SEARCH START **/
    public class getParams extends AsyncTask<String, Void, String> {
        String resultTextFmt;
        String rawLink;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            try{
                Connection.Response response = Jsoup.connect(params[0]).execute();
                System.out.println(response.statusCode() + " : " + response.url());
                // Jsoup follows redirects by default, so this is the address reached after the
                // last redirect.
                rawLink = response.url().toString();

            }catch(Exception e){
                e.printStackTrace();
            }
            return rawLink;
        }
    }
    /** METEOGRAM SEARCH END **/

    /** METEOGRAM DOWNLOAD START **/
    @Nullable
    public static Bitmap loadBitmap(String URL1) {
        // Fetches an image over HTTP with a browser User-Agent header. It returns null on an
        // IOException or when BitmapFactory cannot decode the stream.
        Bitmap bitmap = null;
        try {
            URL url = new URL(URL1);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Downloads the meteogram in the background. Then, on the main thread, it cuts the image into
     * a header and six panels, saves them and signals an update. Any failure to get an image shows
     * the noMeteo toast.
     */
    public class getBitmap extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Nullable
        @Override
        protected Bitmap doInBackground(@NonNull String... URL1) {
            // The result is stored in the service field as well as returned.
            bigMeteo1 = loadBitmap(URL1[0]);
            return bigMeteo1;
        }

        @Override
        protected void onPostExecute(@Nullable Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                // Makes a mutable ARGB_8888 copy. copy returns null if the copy cannot be made,
                // which also ends in the toast.
                Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
                if (mutableBitmap != null) {
                    // These are fixed pixel bands. The header covers rows 28 to 54. Panels start
                    // at rows 55, 140, 225, 310, 435 and 520, with heights of 85 each except 122
                    // for the one at 310, so rows 432 to 434 are skipped. createBitmap throws if
                    // the image has fewer than 605 rows.
                    topBmp = Bitmap.createBitmap(mutableBitmap, 0, 28, mutableBitmap.getWidth(), 27);
                    tempBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 55, mutableBitmap.getWidth(), 85));
                    opadBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 140, mutableBitmap.getWidth(), 85));
                    cisBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 225, mutableBitmap.getWidth(), 85));
                    wiatrBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 310, mutableBitmap.getWidth(), 122));
                    chmurBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 435, mutableBitmap.getWidth(), 85));
                    zachmBmp = combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 520, mutableBitmap.getWidth(), 85));

                    // Stacks the header with the two panels starting at rows 55 and 140 into one
                    // image of 197 rows.
                    Bitmap multiBmp = combineImages(
                            combineImages(topBmp, Bitmap.createBitmap(mutableBitmap, 0, 55, mutableBitmap.getWidth(), 85)),
                            Bitmap.createBitmap(mutableBitmap, 0, 140, mutableBitmap.getWidth(), 85));

                    // Each call writes name.jpg in the app's files directory and replaces the
                    // previous file.
                    SaveImageNew(multiBmp,"meteoMulti");
                    SaveImageNew(mutableBitmap, "meteo");
                    SaveImageNew(tempBmp, "meteoTemp"); //index 1 + topBmp
                    SaveImageNew(opadBmp, "meteoOpad");
                    SaveImageNew(zachmBmp, "meteoZachm");
                    SaveImageNew(cisBmp, "meteoCis");
                    SaveImageNew(chmurBmp, "meteoChmur");
                    SaveImageNew(wiatrBmp, "meteoWiatr");

                    latD = Double.parseDouble(db.getProps().get("latitude"));
                    lngD = Double.parseDouble(db.getProps().get("longitude"));
                    String lat = Double.toString(latD).substring(0, 2);
                    String latM = Double.toString(latD).substring(3, 5);
                    String lon = Double.toString(lngD).substring(0, 2);
                    String lonM = Double.toString(lngD).substring(3, 5);

                    // Stores the last update time in epoch milliseconds, as a string.
                    db.setLastUpdate(String.valueOf(System.currentTimeMillis()));
                    // The model runs start at 00, 06, 12 and 18 UTC; the marker counts from the last one.
                    db.setMeteoStart(String.valueOf(System.currentTimeMillis() / 21600000L * 21600000L));

                    Intent intent = new Intent();
                    // Tells any receiver registered for this action that new images are on disk.
                    intent.setAction("android.appwidget.action.SKYICM_WIDGET_UPDATE");
                    sendBroadcast(intent);

                } else {
                    Toast.makeText(SkyICMUpdateAllService.this, R.string.noMeteo, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(SkyICMUpdateAllService.this, R.string.noMeteo, Toast.LENGTH_SHORT).show();
            }

        }
    }
    /** METEOGRAM DOWNLOAD END **/


    /** SAVE IMAGE START **/
    protected void SaveImageNew (@NonNull Bitmap finalBitmap, String name ) {
        // Creates the directory if needed and deletes the old file first. The try-with-resources
        // closes the stream, and any exception is only logged, which leaves the file absent or
        // partly written.
        String root = getApplicationContext().getFilesDir().toString();
        File myDir = new File(root);
        myDir.mkdirs();
        String fname = name+".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete ();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compresses as JPEG at quality 90 out of 100.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /** SAVE IMAGE END **/

}
