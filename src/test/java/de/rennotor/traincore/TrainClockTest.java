/*
 * Draws TrainClock into 400×400 bitmaps and reads single pixels to check which preference keys,
 * sizes and modes it uses. Each test builds a clock through either the layout constructor (via
 * fromLayout) or the watch-face constructor, sizes it with surfaceChanged, and renders it with
 * draw. Between draws, propertiesChanged and ambientModeChanged restyle the same instance.
 * Background colours come from the default shared preferences set before each test.
 */
package de.rennotor.traincore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** The clock view as another screen uses it: inflated from a layout, or built in code as a watch face. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "de.rennotor")
public class TrainClockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void twentyPastNine() {
        // hour hand at 280 degrees, minute hand at 120, second hand at 180
        Calendar calendar = Calendar.getInstance();
        // 28 500 ms is exactly 30 sweep steps of 950 ms, so the second hand sits at 30×6 = 180
        // degrees with no partial step.
        calendar.set(2024, Calendar.JANUARY, 1, 9, 20, 28);
        calendar.set(Calendar.MILLISECOND, 500);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        // The two background keys get different colours so a pixel shows which key a clock read:
        // blue for the plain key, green for the _value key.
        prefs.edit().putInt("settings_background_color", Color.BLUE).putInt("settings_background_color_value", Color.GREEN).commit();
    }

    private static Bitmap draw(TrainClock clock) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static TrainClock fromLayout(int width, int offset) {
        TrainClock clock = new TrainClock(RuntimeEnvironment.getApplication(), (AttributeSet) null);
        // Width is used for both sides and offset for both axes, so the dial is a square of that
        // width placed at (offset, offset).
        clock.surfaceChanged(width, width, offset, offset);
        return clock;
    }

    private static Bitmap logo(Bitmap clock) {
        // The 60×45 region above the centre where the logo is drawn.
        return Bitmap.createBitmap(clock, 170, 70, 60, 45);
    }

    @Test
    public void fromALayoutItUsesThePlainKeysAndAsAWatchFaceTheValueKeysOnBlack() {
        Bitmap plain = draw(fromLayout(400, 0));
        // (263, 136) lies about 90 px from the centre at 45 degrees, on the dial and clear of the
        // hands; (200, 250) lies on the second hand pointing down at 180 degrees.
        assertEquals(Color.BLUE, plain.getPixel(263, 136));
        assertEquals("outside the dial undrawn", Color.TRANSPARENT, plain.getPixel(3, 3));
        assertEquals(Color.RED, plain.getPixel(200, 250));
        Bitmap byDefault = logo(plain);
        prefs.edit().putString("settings_custom_logo_text", "TC").commit();
        // Storing the text "TC" draws the same logo region as storing no text.
        assertTrue("TC logo by default", logo(draw(fromLayout(400, 0))).sameAs(byDefault));

        TrainClock watchFace = new TrainClock(context, true);
        watchFace.surfaceChanged(400, 400, 0, 0);
        Bitmap filled = draw(watchFace);
        assertEquals(Color.GREEN, filled.getPixel(263, 136));
        // The watch-face clock paints black outside the dial, where the layout clock leaves it
        // transparent.
        assertEquals(Color.BLACK, filled.getPixel(3, 3));
    }

    @Test
    public void surfaceChangedSizesAndPlacesTheDialWithoutCompoundingTheScale() {
        TrainClock clock = fromLayout(400, 0);
        // The radius is 100, half the smaller side of 200. The centre is (100 + 200/2, 50 + 300/2)
        // = (200, 200), so x = 85 and y = 35 fall outside the dial.
        clock.surfaceChanged(200, 300, 100, 50);
        Bitmap moved = draw(clock);
        assertEquals("dial around (200, 200)", Color.BLUE, moved.getPixel(232, 168));
        assertEquals(Color.TRANSPARENT, moved.getPixel(85, 200));
        assertEquals(Color.TRANSPARENT, moved.getPixel(200, 35));
        // the hour hand is 5 % of the radius wide: 5 px here, not the 10 px it was at 400
        assertEquals(Color.BLACK, moved.getPixel(170, 195));
        // (170, 198) is about 3 px from the hour hand's centre line at 280 degrees: outside a 5 px
        // hand but inside a 10 px one. So the width is recomputed from this radius rather than
        // scaled from the earlier size.
        assertNotEquals(Color.BLACK, moved.getPixel(170, 198));
    }

    @Test
    public void propertiesChangedRestylesAmbientModeChangedSwitchesTheLookAndTheClockShadowFollowsItsSetting() {
        // A square of 300 at (50, 50) gives centre (200, 200) and radius 150, so the dial top is y
        // = 50 and (200, 48) lies just above it, where only the clock shadow draws.
        TrainClock clock = fromLayout(300, 50);
        assertNotEquals("clock shadow", Color.TRANSPARENT, draw(clock).getPixel(200, 48));
        prefs.edit().putInt("settings_background_color", Color.YELLOW).putBoolean("settings_show_clock_shadow", false).commit();
        // Preferences are re-read on propertiesChanged; without this call the draw keeps the blue
        // dial and the shadow.
        clock.propertiesChanged();
        Bitmap changed = draw(clock);
        assertEquals(Color.YELLOW, changed.getPixel(250, 150));
        assertEquals("no clock shadow", Color.TRANSPARENT, changed.getPixel(200, 48));

        TrainClock watchFace = new TrainClock(context, true);
        watchFace.surfaceChanged(400, 400, 0, 0);
        watchFace.ambientModeChanged(true);
        Bitmap ambient = draw(watchFace);
        assertEquals("dial black", Color.BLACK, ambient.getPixel(263, 136));
        assertEquals("no second hand", Color.BLACK, ambient.getPixel(200, 250));
        // (141, 190) is about 60 px from the centre at 280 degrees, on the hour hand.
        assertEquals("grey hour hand", 0xff888888, ambient.getPixel(141, 190));
        watchFace.ambientModeChanged(false);
        assertEquals(Color.RED, draw(watchFace).getPixel(200, 250));
    }
}
