/*
 * Each test sets up the meteo server through Phone and starts an update service, either through
 * SkyICMStartServiceReceiver or directly with a sourceActivity extra. It then runs the service
 * with runStartedServices and checks what was saved under Phone.file, the props kept by
 * SkyICMDatabaseHandler, the toasts and the broadcasts. Three cases are covered: a server that
 * answers, one that cannot be reached, and one whose page holds no meteogram.
 */
package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.app;
import static com.mibeto.skyicm.Phone.file;
import static com.mibeto.skyicm.Phone.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.services.SkyICMStartServiceReceiver;
import com.mibeto.skyicm.services.SkyICMUpdateAllService;
import com.mibeto.skyicm.services.SkyICMUpdateCustomService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Job 13: the update services, as the schedule and the app start them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /** Colour at the middle of the band under the 27-pixel header strip of a saved band picture. */
    static int band(String name) {
        Bitmap picture = BitmapFactory.decodeFile(file(name).getPath());
        // Row 87 lies 60 rows into the band below the 27-row header, and the column is the middle
        // of the picture.
        return picture.getPixel(picture.getWidth() / 2, 27 + 60);
    }

    @Test
    public void savesTheMeteogramAndItsBandsStampsTheTimesAndTellsTheWidgets() throws Exception {
        Phone.meteoPlUp();
        // Taken before the receiver runs, so the times it stamps can be bounded by it.
        long before = System.currentTimeMillis();
        new SkyICMStartServiceReceiver().onReceive(app(), new Intent());
        runStartedServices();

        for (String name : new String[]{"meteo", "meteoMulti", "meteoTemp", "meteoOpad", "meteoCis", "meteoWiatr", "meteoZachm", "meteoChmur"}) {
            assertTrue(name, file(name + ".jpg").length() > 0);
        }
        // Each saved band is the 27-row header plus its band: 27 + 85 = 112 for temperature, 27 +
        // 122 = 149 for wind, and 27 + 85 + 85 = 197 for the two bands of meteoMulti.
        assertEquals(27 + 85, BitmapFactory.decodeFile(file("meteoTemp.jpg").getPath()).getHeight());
        assertEquals(27 + 122, BitmapFactory.decodeFile(file("meteoWiatr.jpg").getPath()).getHeight());
        assertEquals(27 + 85 + 85, BitmapFactory.decodeFile(file("meteoMulti.jpg").getPath()).getHeight());
        // The stand-in paints temperature red, precipitation blue and pressure green.
        assertTrue(Color.red(band("meteoTemp.jpg")) > Color.blue(band("meteoTemp.jpg")) + 40);
        // The margins of 40 and 30 leave room for JPEG compression shifting the colours.
        assertTrue(Color.blue(band("meteoOpad.jpg")) > Color.red(band("meteoOpad.jpg")) + 40);
        assertTrue(Color.green(band("meteoCis.jpg")) > Color.red(band("meteoCis.jpg")) + 30);

        HashMap<String, String> props = new SkyICMDatabaseHandler(app()).getProps();
        assertTrue(Long.parseLong(props.get("lastupdate")) >= before);
        long meteoStart = Long.parseLong(props.get("meteoStart"));
        // meteoStart must be a multiple of six hours (21,600,000 ms) in epoch time, the last one
        // at or before the start: a run at 14:30 UTC gives 12:00 UTC.
        assertEquals(0, meteoStart % (6 * 3600 * 1000L));
        assertTrue(meteoStart <= before && before - meteoStart < 6 * 3600 * 1000L);
        // The widget update is expected to be the first broadcast the app sent.
        assertEquals("android.appwidget.action.SKYICM_WIDGET_UPDATE",
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void withMeteoPlUnreachableItShowsNoMeteoAndSavesNothing() throws Exception {
        Phone.meteoPlDown();
        app().startService(new Intent(app(), SkyICMUpdateAllService.class)
                .putExtra("sourceActivity", "onStart"));
        runStartedServices();

        assertEquals(app().getString(R.string.noMeteo), ShadowToast.getTextOfLatestToast());
        assertFalse(file("meteo.jpg").exists());
        // The stored lastupdate keeps its earlier value 123456, so a failed run stamps no time.
        assertEquals("123456", new SkyICMDatabaseHandler(app()).getProps().get("lastupdate"));

        app().startService(new Intent(app(), SkyICMUpdateCustomService.class));
        runStartedServices();
        // Each service shows one toast, so the count reaches two and the latest is again noMeteo.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.noMeteo), ShadowToast.getTextOfLatestToast());
        assertFalse(file("meteoCustom.jpg").exists());
    }

    @Test
    public void aSearchAnsweredWithoutACellKeepsTheStoredOne() throws Exception {
        Phone.meteoPlAnswers("<html><body>Brak meteogramu</body></html>");
        app().startService(new Intent(app(), SkyICMUpdateAllService.class)
                .putExtra("sourceActivity", "gotGPSfix"));
        runStartedServices();

        HashMap<String, String> props = new SkyICMDatabaseHandler(app()).getProps();
        assertEquals("406", props.get("row"));
        assertEquals("250", props.get("col"));
    }
}
