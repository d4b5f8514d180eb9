/*
 * Each test first calls Phone.meteoPlUp, builds the SkyICM activity through its lifecycle with
 * Robolectric, runs the services it started with runStartedServices, and then checks views,
 * action-bar titles or files named through Phone.file. Menu item numbers 1 to 9 pick the screens,
 * so the title array and the band loops index sections by those numbers. Main-looper work queued
 * by clicks or downloads runs only when a test idles the looper, which is why each click is
 * followed by idle or idleFor.
 */
package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.file;
import static com.mibeto.skyicm.Phone.runStartedServices;
import static com.mibeto.skyicm.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 1, 2, 4 and 5: the start of the app and its screens. */
@RunWith(RobolectricTestRunner.class)
public class SkyICMTest {

    @Before
    public void meteoPl() throws Exception {
        // Runs before every test in this class, so each one starts after the same Phone.meteoPlUp
        // call.
        Phone.meteoPlUp();
    }

    @Test
    public void startSeedsSettingsDownloadsAndShowsThe60HourMeteogram() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();

        // The first start has already stored Warszawa as the city in the props map.
        assertEquals("Warszawa", new SkyICMDatabaseHandler(app).getProps().get("city"));
        // peekNextStartedService leaves the intent in the queue, so runStartedServices below still
        // gets it; the extra marks this start as coming from onStart.
        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals("onStart", update.getStringExtra("sourceActivity"));
        runStartedServices();
        // idleFor moves the main looper's clock on ten seconds and runs everything posted for that
        // span, so delayed view updates land before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNotNull(((ImageView) app.findViewById(R.id.bigImage)).getDrawable());
        String lastUp = ((TextView) app.findViewById(R.id.lastUpTV)).getText().toString();
        // The pattern takes two-digit hours and minutes, for example Aktualizacja 09:45.
        assertTrue(lastUp, lastUp.matches("Aktualizacja \\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.title_section1), app.getActionBar().getTitle());
        // The assertion repeats the condition, so the test still fails if both legend files are
        // not yet filled when waitFor returns.
        waitFor(() -> file("legend.jpg").length() > 0 && file("legendO.jpg").length() > 0);
        assertTrue(file("legend.jpg").length() > 0 && file("legendO.jpg").length() > 0);
    }

    @Test
    public void eachScreenOpensFromTheMenuWithItsTitle() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5, R.string.title_section6,
                R.string.title_section7, R.string.title_section8, R.string.title_section9};
        // Going from 9 down to 1 opens each screen from a different one; titles[section - 1] maps
        // section 1 to title_section1 through section 9 to title_section9.
        for (int section = 9; section >= 1; section--) {
            // clickMenuItem reports whether the activity handled the item, so an unhandled section
            // fails here.
            assertTrue(shadowOf(app).clickMenuItem(section));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(titles[section - 1]), app.getActionBar().getTitle());
        }
    }

    @Test
    public void bandScreensShowTheirBandAndLegendStripAndTheLegendScreenTheLegend() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        waitFor(() -> file("legendO.jpg").length() > 0);
        // Sections 3 to 7 show a band in imageBig3 with its strip of the legend in legendBig3;
        // section 8 shows the whole legend in legendBigScroll.
        for (int section = 3; section <= 7; section++) {
            shadowOf(app).clickMenuItem(section);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(((ImageView) app.findViewById(R.id.imageBig3)).getDrawable());
            assertNotNull(((ImageView) app.findViewById(R.id.legendBig3)).getDrawable());
        }
        shadowOf(app).clickMenuItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) app.findViewById(R.id.legendBigScroll)).getDrawable());
    }

    @Test
    public void bandScreensScaleABandTallerThanTheScreenAndOpenWithoutOne() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        waitFor(() -> file("legendO.jpg").length() > 0);
        String[] bands = {"meteoTemp.jpg", "meteoOpad.jpg", "meteoCis.jpg", "meteoWiatr.jpg", "meteoZachm.jpg"};
        for (String band : bands) {
            // Each band file is overwritten with a blank 540 by 600 JPEG, taller than it is wide,
            // so the screen has to scale it.
            try (FileOutputStream out = new FileOutputStream(file(band))) {
                Bitmap.createBitmap(540, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        for (int section = 3; section <= 7; section++) {
            shadowOf(app).clickMenuItem(section);
            shadowOf(Looper.getMainLooper()).idle();
            // The expected ratio is 0.7 * 540 / 600 = 0.63, and the 0.02 delta accepts 0.61 to
            // 0.65; a screen 1000 pixels tall would show the band about 630 pixels wide.
            Bitmap shown = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.imageBig3)).getDrawable()).getBitmap();
            // Scaled to the screen's height with its width at 7/10 of the band's proportion.
            assertEquals(0.7 * 540 / 600, (double) shown.getWidth() / shown.getHeight(), 0.02);
        }

        // With the band files gone, each band screen must still open.
        for (String band : bands) {
            file(band).delete();
        }
        for (int section = 3; section <= 7; section++) {
            shadowOf(app).clickMenuItem(section);
            shadowOf(Looper.getMainLooper()).idle();
            // Without a band file the band view stays empty, while the legend strip is still
            // drawn.
            assertNull(((ImageView) app.findViewById(R.id.imageBig3)).getDrawable());
            assertNotNull(((ImageView) app.findViewById(R.id.legendBig3)).getDrawable());
        }
    }
}
