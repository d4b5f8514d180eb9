package com.mibeto.skyicm;

import static com.mibeto.skyicm.Phone.file;
import static com.mibeto.skyicm.Phone.runStartedServices;
import static com.mibeto.skyicm.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.time.Duration;

/** Job 1 and 2: the start of the app and its nine screens. */
@RunWith(RobolectricTestRunner.class)
public class SkyICMTest {

    @Before
    public void meteoPl() throws Exception {
        Phone.meteoPlUp();
    }

    @Test
    public void startSeedsSettingsDownloadsAndShowsThe60HourMeteogram() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();

        assertEquals("Warszawa", new SkyICMDatabaseHandler(app).getProps().get("city"));
        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals("onStart", update.getStringExtra("sourceActivity"));
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNotNull(((ImageView) app.findViewById(R.id.bigImage)).getDrawable());
        String lastUp = ((TextView) app.findViewById(R.id.lastUpTV)).getText().toString();
        assertTrue(lastUp, lastUp.matches("Aktualizacja \\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.title_section1), app.getActionBar().getTitle());
        waitFor(() -> file("legend.jpg").exists() && file("legendO.jpg").exists());
        assertTrue(file("legendO.jpg").exists());
    }

    @Test
    public void eachScreenOpensFromTheMenuWithItsTitle() throws Exception {
        SkyICM app = Robolectric.buildActivity(SkyICM.class).setup().get();
        runStartedServices();
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5, R.string.title_section6,
                R.string.title_section7, R.string.title_section8, R.string.title_section9};
        for (int section = 9; section >= 1; section--) {
            assertTrue(shadowOf(app).clickMenuItem(section));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(titles[section - 1]), app.getActionBar().getTitle());
        }
    }
}
