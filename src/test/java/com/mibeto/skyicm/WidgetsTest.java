/*
 * Before each test the meteo server is brought up through Phone and a full update is run, so the
 * pictures and props exist before any widget is placed. Widgets are placed with
 * ShadowAppWidgetManager.createWidget, which runs the provider's update at once, and are read back
 * through getViewFor; picture and text pull the image and labels out of such a view. remove copies
 * how the home screen takes a widget away: it drops the id from the shadow, then sends DELETED
 * and, once no widget of that provider is left, DISABLED. Schedules are read and fired through the
 * shadow of AlarmManager, and started services are read through the application's shadow.
 */
package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.app;
import static com.mibeto.skyicm.Phone.file;
import static com.mibeto.skyicm.Phone.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;
import com.mibeto.skyicm.services.SkyICMUpdateCustomService;
import com.mibeto.skyicm.widgets.SkyICMcisWidget;
import com.mibeto.skyicm.widgets.SkyICMcustomWidget;
import com.mibeto.skyicm.widgets.SkyICMmeteoWidget;
import com.mibeto.skyicm.widgets.SkyICMmultiWidget;
import com.mibeto.skyicm.widgets.SkyICMopadWidget;
import com.mibeto.skyicm.widgets.SkyICMtempWidget;
import com.mibeto.skyicm.widgets.SkyICMwiatrWidget;
import com.mibeto.skyicm.widgets.SkyICMzachmWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Jobs 10, 11 and 14 to 16: the home-screen widgets and their schedules. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Shadow of the app's AppWidgetManager, set in downloaded before each test; it creates widgets
     * and returns their views.
     */
    ShadowAppWidgetManager host;
    /**
     * The system AlarmManager, whose shadow lists and fires the scheduled update alarms.
     */
    AlarmManager alarms;

    @Before
    public void downloaded() throws Exception {
        Phone.meteoPlUp();
        host = shadowOf(AppWidgetManager.getInstance(app()));
        alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The onStart source runs the full download, so the widgets find their pictures, city and
        // times.
        app().startService(new Intent(app(), SkyICMUpdateAllService.class).putExtra("sourceActivity", "onStart"));
        runStartedServices();
    }

    static Bitmap picture(View widget) {
        // If the view has no drawable, getBitmap is called on null and throws, so this fails
        // instead of returning null.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageWidget)).getDrawable()).getBitmap();
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void theMeteogramWidgetShowsCityAndTimeAndItsButtonsWork() throws Exception {
        int id = host.createWidget(SkyICMmeteoWidget.class, R.layout.widget_meteo);
        View widget = host.getViewFor(id);
        // The widget keeps the 540-pixel width of the 60-hour meteogram.
        assertEquals(540, picture(widget).getWidth());
        assertEquals("Warszawa", text(widget, R.id.widgetCity));
        assertTrue(text(widget, R.id.lastUpWidget).matches("Aktualizacja \\d\\d:\\d\\d"));

        // Clearing drops the service started in downloaded, so the next started service is the one
        // the click starts.
        shadowOf(app()).clearStartedServices();
        widget.findViewById(R.id.showBtn).performClick();
        assertEquals(SkyICMUpdateAllService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        widget.findViewById(R.id.widgetSettings).performClick();
        // The settings button must open the SkyICM activity.
        assertEquals(SkyICM.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Settings' switch for widgets without the bar redraws it at once.
        SkyICM skyICM = Robolectric.buildActivity(SkyICM.class).setup().get();
        // Menu item 9 is the settings screen that holds the widget switches.
        shadowOf(skyICM).clickMenuItem(9);
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) skyICM.findViewById(R.id.switch4)).toggle();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is fetched again after the switch, so the check sees what the widget shows now.
        widget = host.getViewFor(id);
        // The layout without the bar has no widgetCity view, while the picture keeps its 540-pixel
        // width.
        assertNull(widget.findViewById(R.id.widgetCity));
        assertEquals(540, picture(widget).getWidth());
    }

    @Test
    public void bandWidgetsMarkTheCurrentTimeFromMeteoStartAndRedrawOnUpdate() {
        // The six band widgets all use the transparent layout and draw the current-time marker.
        Class<?>[] providers = {SkyICMmultiWidget.class, SkyICMtempWidget.class, SkyICMopadWidget.class,
                SkyICMcisWidget.class, SkyICMwiatrWidget.class, SkyICMzachmWidget.class};
        SkyICMDatabaseHandler db = new SkyICMDatabaseHandler(app());
        // 13 hours after the model run: 12 h past the hour before, 12000 * 564 / 100000 + 50 = 117.
        db.setMeteoStart(String.valueOf(System.currentTimeMillis() - 13 * 3600 * 1000L));
        int[] ids = new int[providers.length];
        for (int i = 0; i < providers.length; i++) {
            // The array holds Class<?>, so each entry is cast to the provider type that
            // createWidget takes.
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) providers[i];
            // createWidget runs the provider's update, so the marker can be checked at once.
            ids[i] = host.createWidget(provider, R.layout.activity_skyicm_widget_transparent);
            assertMarkerAt(117, picture(host.getViewFor(ids[i])));
        }

        // 25 hours after: 24000 * 564 / 100000 + 50 = 185.
        db.setMeteoStart(String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // This is the app's own widget update action; idling delivers it, so every placed widget
        // redraws from the new meteoStart.
        app().sendBroadcast(new Intent("android.appwidget.action.SKYICM_WIDGET_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertMarkerAt(185, picture(host.getViewFor(id)));
        }
    }

    @Test
    public void aBandWidgetPlacedBeforeAnyDownloadAsksForOne() {
        // With meteoCis.jpg gone, the cis widget has no band and must start SkyICMUpdateAllService
        // instead.
        file("meteoCis.jpg").delete();
        // Clearing drops the service started in downloaded, so the service checked below is the
        // one the widget started.
        shadowOf(app()).clearStartedServices();
        host.createWidget(SkyICMcisWidget.class, R.layout.activity_skyicm_widget_transparent);
        assertEquals(SkyICMUpdateAllService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** The marker (red or blue) stands at x and not beside it. */
    static void assertMarkerAt(int x, Bitmap picture) {
        // Row 67 lies 40 rows into the band below the 27-row header; the second pixel is 20 to the
        // right of the marker and must be inside the picture.
        int at = picture.getPixel(x, 27 + 40), beside = picture.getPixel(x + 20, 27 + 40);
        // At the marker, red or blue must exceed 180 with green under 90; the pixel's hex value is
        // the failure message.
        assertTrue(Integer.toHexString(at), Math.max(Color.red(at), Color.blue(at)) > 180 && Color.green(at) < 90);
        // Green above 120 beside the marker shows that the marker is narrower than 20 pixels.
        assertTrue(Integer.toHexString(beside), Color.green(beside) > 120);
    }

    @Test
    public void placingAWidgetSchedulesUpdatesAndRemovingTheLastCancelsThem() {
        // Placing the first widget sets up the schedule; idling lets its queued work run.
        int first = host.createWidget(SkyICMmultiWidget.class, R.layout.activity_skyicm_widget_transparent);
        shadowOf(Looper.getMainLooper()).idle();
        // There must be exactly one repeating alarm, with an interval of 3,600,000 ms, one hour.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(3600 * 1000L, shadowOf(alarms).getScheduledAlarms().get(0).interval);

        shadowOf(app()).clearStartedServices();
        // fireAlarm sends the alarm's intent; after idling, the update-all service must have been
        // started.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SkyICMUpdateAllService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The schedule lasts while any widget that shares it stays on the home screen.
        int second = host.createWidget(SkyICMmultiWidget.class, R.layout.activity_skyicm_widget_transparent);
        // A meteogram widget from a different provider is placed as well.
        int meteo = host.createWidget(SkyICMmeteoWidget.class, R.layout.widget_meteo);
        // With one multi widget still placed, the alarm stays.
        remove(second);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Removing the last multi widget also sends DISABLED for that provider, yet the meteogram
        // widget keeps the alarm.
        remove(first);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        remove(meteo);
        // The schedule is cancelled only after the last widget is gone.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** Takes the widget off the home screen, as the phone does: DELETED, then DISABLED after the last of its kind. */
    void remove(int id) {
        // The provider is looked up while the id is still registered; the id is then taken out of
        // the shadow's widgetInfos map by reflection, so getAppWidgetIds no longer counts it.
        Class<?> provider = host.getAppWidgetProviderFor(id).getClass();
        ((Map<?, ?>) ReflectionHelpers.getField(host, "widgetInfos")).remove(id);
        ComponentName component = new ComponentName(app(), provider);
        // DELETED goes straight to this provider through the explicit component and carries the
        // widget's id.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // DISABLED follows only when no id of this provider is left, as after the last widget of
        // its kind.
        if (AppWidgetManager.getInstance(app()).getAppWidgetIds(component).length == 0) {
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component));
        }
        // Idling delivers both broadcasts before the caller checks the alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCustomCityWidgetShowsItsOwnCitysMeteogram() throws Exception {
        // The activity is built and its start-up services are run, so the stored props exist
        // before the settings change.
        SkyICM skyICM = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        shadowOf(skyICM).clickMenuItem(9);
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) skyICM.findViewById(R.id.switch3)).toggle();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning on switch3 enables the custom widget's component in the package manager.
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), SkyICMcustomWidget.class)));
        ((EditText) skyICM.findViewById(R.id.customCityEdit)).setText("Gdańsk");
        // Saving stores the custom city apart from the main one.
        skyICM.findViewById(R.id.saveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Gdańsk", new SkyICMDatabaseHandler(app()).getProps().get("customWidget"));
        // These values match MeteoPlStub's grid for Gdańsk at 54.35 N 18.65 E: row 406 + (52.12 -
        // 54.35) * 28 = 343.56 rounds to 344, and col 250 + (18.65 - 21.21) * 17 = 206.48 rounds
        // to 206.
        assertEquals("344", new SkyICMDatabaseHandler(app()).getProps().get("rowCustom"));
        assertEquals("206", new SkyICMDatabaseHandler(app()).getProps().get("colCustom"));
        // The main city stays Warszawa.
        assertEquals("Warszawa", new SkyICMDatabaseHandler(app()).getProps().get("city"));
        // Running the services that the save started fills meteoCustom.jpg.
        runStartedServices();
        assertTrue(file("meteoCustom.jpg").length() > 0);

        int id = host.createWidget(SkyICMcustomWidget.class, R.layout.widget_meteo);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = host.getViewFor(id);
        assertNotNull(picture(widget));
        // The custom widget shows its own city, not the main one.
        assertEquals("Gdańsk", text(widget, R.id.widgetCity));
        assertTrue(text(widget, R.id.lastUpWidget).matches("Aktualizacja \\d\\d:\\d\\d"));

        // Its own schedule starts the custom service.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(app()).clearStartedServices();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm starts the custom service, not the update-all one.
        assertEquals(SkyICMUpdateCustomService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // A second custom widget is placed and removed; the first one still holds the schedule, so
        // one alarm remains.
        remove(host.createWidget(SkyICMcustomWidget.class, R.layout.widget_meteo));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        ((EditText) skyICM.findViewById(R.id.customCityEdit)).setText("Atlantyda");
        skyICM.findViewById(R.id.saveBtn).performClick();
        // An unknown city gives the short no-city status right after the click.
        assertEquals(skyICM.getString(R.string.noCityShort),
                ((TextView) skyICM.findViewById(R.id.customCityStatusTv)).getText().toString());
        // The failed lookup leaves the stored cell 344 unchanged.
        assertEquals("344", new SkyICMDatabaseHandler(app()).getProps().get("rowCustom"));
    }
}
