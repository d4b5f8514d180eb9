/*
 * Drives the settings screen as a user would: typing into fields, pressing save and flipping
 * switches, then checking the stored row, started services, saved files, alarms, location
 * listeners and orientation. Before each test, meteo.pl requests go to a local server, the
 * activity is built, the update started by onStart runs, and menu item 9 opens settings. The
 * geocoder shadow names Kraków for any position, so the city found from a GPS fix comes from it.
 */
package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.app;
import static com.mibeto.skyicm.Phone.file;
import static com.mibeto.skyicm.Phone.runStartedServices;
import static com.mibeto.skyicm.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Jobs 6 to 12 and the 84-hour screen: the settings screen, as a user works it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.KrakowGeocoder.class)
public class SettingsTest {
    /**
     * The activity under test, built fresh for each test.
     */
    SkyICM app;

    /** The phone's geocoder, naming Kraków for every position. */
    @Implements(Geocoder.class)
    public static class KrakowGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(new Locale("pl"));
            address.setLocality("Kraków");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void openSettings() throws Exception {
        // The proxy is set first so that the onStart update's downloads reach the local server.
        Phone.meteoPlUp();
        app = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        shadowOf(app).clickMenuItem(9);
        // Idling commits the fragment transaction, so the settings views exist before a test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new handler on each call reads the row as it stands now.
     */
    HashMap<String, String> props() {
        return new SkyICMDatabaseHandler(app).getProps();
    }

    void save() {
        app.findViewById(R.id.saveBtn).performClick();
        // Idling lets work posted by the save handler finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int field, String text) {
        ((EditText) app.findViewById(field)).setText(text);
    }

    void flip(int toggle) {
        ((Switch) app.findViewById(toggle)).toggle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int view) {
        return ((TextView) app.findViewById(view)).getText().toString();
    }

    @Test
    public void aKnownCityWithOrWithoutPolishLettersIsStoredAndDownloaded() throws Exception {
        // The Polish letter is stored as typed, while row and col come from the city page.
        type(R.id.CityEdit, "Zielona Góra");
        save();
        assertEquals(app.getString(R.string.zapisano), text(R.id.cityStatusTv));
        assertEquals("Zielona Góra", props().get("city"));
        assertEquals("411", props().get("row"));
        assertEquals("153", props().get("col"));
        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals("cityChecker", update.getStringExtra("sourceActivity"));
        runStartedServices();
        assertTrue(file("meteo.jpg").length() > 0);

        // Resetting the row directly shows that the second save, typed lower case and without
        // Polish letters, finds the same page and writes 411 again.
        new SkyICMDatabaseHandler(app).setRow("406");
        type(R.id.CityEdit, "zielona gora");
        save();
        assertEquals("411", props().get("row"));
    }

    @Test
    public void anUnknownCityOrAnEmptyFieldShowsNoCityAndChangesNothing() {
        for (String city : new String[]{"Atlantyda", ""}) {
            // Cleared each round, so a service left from an earlier round cannot hide a new one.
            shadowOf(app).clearStartedServices();
            type(R.id.CityEdit, city);
            save();
            // Both inputs leave the onCreate seed values in place and start no service.
            assertEquals(app.getString(R.string.noCityShort), text(R.id.cityStatusTv));
            assertEquals("Warszawa", props().get("city"));
            assertEquals("406", props().get("row"));
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void the84HourScreenShowsTheStoredCitysMeteogramAndItsTime() throws Exception {
        type(R.id.CityEdit, "Kraków");
        save();
        // Menu item 2 opens the 84-hour screen, which downloads the meteogram of the city just
        // saved.
        shadowOf(app).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 300 × 0.1 s = 30 s; one more idle second lets the screen show the
        // picture and its time.
        waitFor(() -> file("meteo84.jpg").length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(((ImageView) app.findViewById(R.id.bigImage)).getDrawable());
        assertTrue(text(R.id.lastUpTV).matches("Aktualizacja \\d\\d:\\d\\d"));
        String lastUp84 = PreferenceManager.getDefaultSharedPreferences(app).getString("lastUp84", "");
        // The stamp must be no more than a minute old.
        assertTrue(System.currentTimeMillis() - Long.parseLong(lastUp84) < 60000);
    }

    @Test
    public void the84HourScreenStampsNoTimeWhenItsPictureFailsToDownload() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the test runs them one at a time and can
        // cut the network between them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(app).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The first queued task fetches the city page; idling after it lets its result queue the
        // picture download.
        background.remove(0).run();
        // The city page came; meteo.pl goes down before the picture is asked for.
        Phone.meteoPlDown();
        shadowOf(Looper.getMainLooper()).idle();
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The empty default means lastUp84 was never written.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("lastUp84", ""));
    }

    @Test
    public void automaticLocationFindsTheMeteogramAndCityOfAFixAndEnds() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Switching on stores auto "1" and asks for fine location permission; granting it and
        // reporting the result registers exactly one listener.
        flip(R.id.switch1);
        assertEquals("1", props().get("auto"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0647);
        fix.setLongitude(19.9450);
        // The fix removes the listener, stores its coordinates and starts a "gotGPSfix" update,
        // which finds row 464, col 228 and the city named by the geocoder shadow.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals("50.0647", props().get("latitude"));
        assertEquals("gotGPSfix", shadowOf(app).peekNextStartedService().getStringExtra("sourceActivity"));
        runStartedServices();
        assertEquals("464", props().get("row"));
        assertEquals("228", props().get("col"));
        assertEquals("Kraków", props().get("city"));
        assertTrue(file("meteo.jpg").length() > 0);

        // Saved with a one-minute GPS timeout, updates that get no fix end after that minute.
        app.startLocationUpdates();
        type(R.id.gpsTimeout, "1");
        save();
        assertEquals("1", props().get("gpsTimeout"));
        // A timeout of "1" is 60000 ms, so the listener is still there after 59 s and gone after
        // 61.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Switching off ends them at once.
        app.startLocationUpdates();
        // Switching off stores auto "0" and leaves no listener.
        flip(R.id.switch1);
        assertEquals("0", props().get("auto"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void wifiOnlyDownloadsOnWifiAndNotOnMobileData() throws Exception {
        // Stores useWifiOnly "1"; the active network is then set by hand for each half.
        flip(R.id.switch2);
        assertEquals("1", props().get("useWifiOnly"));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Deleted first so that its absence proves the mobile-data run downloaded nothing.
        file("meteo.jpg").delete();
        app.startService(new Intent(app, SkyICMUpdateAllService.class));
        runStartedServices();
        assertFalse(file("meteo.jpg").exists());

        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.startService(new Intent(app, SkyICMUpdateAllService.class));
        runStartedServices();
        assertTrue(file("meteo.jpg").length() > 0);
    }

    @Test
    public void aNewUpdateFrequencyReschedulesTheUpdates() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An update frequency of 3 gives one repeating alarm of 3 × 3600 × 1000 = 10800000 ms, and
        // firing it starts the update-all service.
        type(R.id.updateFreqEdit, "3");
        save();
        assertEquals("3", props().get("updateFreq"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(3 * 3600 * 1000L, scheduled.get(0).interval);

        shadowOf(alarms).fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SkyICMUpdateAllService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptiedNumberFieldsKeepTheStoredValues() {
        // Automatic location is switched on before both number fields are emptied and saved.
        flip(R.id.switch1);
        type(R.id.updateFreqEdit, "");
        type(R.id.gpsTimeout, "");
        save();
        // "1" and "2" are the values seeded by onCreate, so empty fields overwrite nothing.
        assertEquals("1", props().get("updateFreq"));
        assertEquals("2", props().get("gpsTimeout"));
    }

    @Test
    public void theOrientationLockHoldsPortraitAcrossStarts() {
        // Switch 5 stores "1" and locks portrait at once; a second activity reads the stored value
        // in onCreate and locks too.
        flip(R.id.switch5);
        assertEquals("1", props().get("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        SkyICM again = Robolectric.buildActivity(SkyICM.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());

        // Switching back stores "0" and returns the running activity to an unspecified
        // orientation.
        flip(R.id.switch5);
        assertEquals("0", props().get("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
    }
}
