/*
 * Runs TrainStationWatchFace's engine through the lifecycle Wear OS drives, drawing into a 400×400
 * BitmapSurfaceHolder, and checks pixels and frame counts. start fixes the system clock at
 * 9:20:28.500, creates the engine and makes it visible. idle then advances Robolectric's main
 * looper and clock, so each idled second runs about 30 redraws and moves the hands. Pixels are
 * found by angle and distance from the centre (200, 200) and classified by colour ranges rather
 * than exact values, which tolerates anti-aliasing.
 */
package de.rennotor.trainstationwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/** Drives the watch face as Wear OS would, through the stand-in, and reads the drawn pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "de.rennotor")
public class WatchFaceTest {
    /**
     * Captured at class load so a zone changed by a test can be restored after it.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(400, 400);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Starts the watch face as Wear OS does, at 9:20:28.500 local time. */
    private CanvasWatchFaceService.Engine start() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JANUARY, 1, 9, 20, 28);
        calendar.set(Calendar.MILLISECOND, 500);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        TrainStationWatchFace service = Robolectric.buildService(TrainStationWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        // The holder is handed over in onCreate before the surface size; drawing starts once the
        // engine is made visible.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, 400, 400);
        engine.onVisibilityChanged(true);
        // Runs the messages already posted, which draws the first frame, without advancing the
        // clock.
        idle(Duration.ZERO);
        return engine;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The colour at an angle (degrees clockwise from 12), a distance from the centre and a distance to the side. */
    private int at(double degrees, double radius, double side) {
        double a = Math.toRadians(degrees);
        // Along the hand the screen direction is (sin a, −cos a); the side offset uses the
        // perpendicular (cos a, sin a), which points clockwise. For example, at(180, 108, 20)
        // reads (180, 308), 20 px beside the downward hand.
        return holder.bitmap.getPixel((int) Math.round(200 + Math.sin(a) * radius + Math.cos(a) * side),
                (int) Math.round(200 - Math.cos(a) * radius + Math.sin(a) * side));
    }

    private int at(double degrees, double radius) {
        return at(degrees, radius, 0);
    }

    private static boolean black(int c) {
        return Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static boolean white(int c) {
        return Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230;
    }

    private static boolean red(int c) {
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static boolean grey(int c) {
        // Equal channels between 101 and 169 pick out the ambient grey and exclude black, white
        // and red.
        return Color.red(c) > 100 && Color.red(c) < 170 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    private Bitmap logo() {
        return Bitmap.createBitmap(holder.bitmap, 170, 70, 60, 45);
    }

    /**
     * Counts red pixels instead of matching the logo's shape.
     */
    private int redIn(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (red(bitmap.getPixel(x, y))) count++;
            }
        }
        return count;
    }

    @Test
    public void drawsTheStationClockAtTheCurrentTime() {
        // 9:20:28.500: hour hand at 280 degrees, minute hand at 120, the sweeping second hand at 180
        start();
        assertTrue("outside the dial", black(holder.bitmap.getPixel(3, 3)));
        assertTrue("dial", white(at(45, 90)));
        assertTrue("hour hand", black(at(280, 60)));
        assertTrue("minute hand", black(at(120, 100)));
        assertTrue("second hand, lower line", red(at(180, 50)));
        // At 108 px out the second hand forms a ring: red 20 px to the side, white on its centre
        // line.
        assertTrue("second hand, ring", red(at(180, 108, 20)));
        assertTrue("second hand, inside the ring", white(at(180, 108)));
        assertTrue("second hand, upper line", red(at(180, 170)));
        assertTrue("long hour tick", black(at(0, 140)));
        assertTrue("short hour tick", black(at(30, 170)));
        // The 1 o'clock tick is short: dark at 170 px, white at 138 px, where the 12 o'clock tick
        // is still dark at 140.
        assertTrue("no long part on a short tick", white(at(30, 138)));
        assertTrue("minute tick", black(at(6, 183)));
        assertTrue("centre circle", black(at(180, 6)));
        assertTrue("logo", redIn(logo()) > 30);
    }

    @Test
    public void handsTickWithoutAnimationAndShowTheTimeFiveMinutesLateWithDelay() {
        prefs.edit().putBoolean("settings_show_animation", false).putBoolean("settings_add_delay", true).commit();
        start();
        // Without animation the second hand jumps to whole seconds, 28×6 = 168 degrees. With the
        // delay on, the minute hand shows 9:15, 15×6 = 90 degrees.
        assertTrue("second hand at 28 s", red(at(168, 50)));
        assertFalse("no sweep", red(at(180, 50)));
        assertTrue("minute hand at 9:15", black(at(90, 100)));
        assertTrue("not at 9:20", white(at(120, 100)));
    }

    @Test
    public void ambientModeShowsThinGreyHandsOnBlackAndLeavingItRestoresTheLook() {
        prefs.edit().putBoolean("settings_show_shadows", true).commit();
        CanvasWatchFaceService.Engine engine = start();
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        int frames = holder.frames;
        idle(Duration.ofSeconds(1));
        // Ambient mode stops the redraw loop: a second of idling draws no frame.
        assertEquals("loop stopped", frames, holder.frames);
        assertTrue("dial", black(at(45, 90)));
        assertTrue("hour hand", grey(at(280, 60)));
        // 4 px beside the centre line is already background, so the ambient hand is thinner than
        // the interactive one checked below, where that point is dark.
        assertTrue("thin hour hand", black(at(280, 60, 4)));
        assertTrue("hour tick", grey(at(0, 140)));
        assertTrue("no minute tick", black(at(6, 183)));
        assertTrue("no second hand", black(at(180, 50)));
        assertTrue("half-size centre circle", grey(at(90, 2)) && black(at(90, 6)));

        engine.onAmbientModeChanged(false);
        idle(Duration.ofSeconds(1));
        assertTrue("loop running", holder.frames > frames + 25);
        assertTrue("dial", white(at(45, 90)));
        assertTrue("hour hand", black(at(280, 60)));
        assertTrue("wide hour hand", black(at(280, 60, 4)));
        // With shadows on, the point 7 px beside the hour hand is shaded, not white.
        assertFalse("shadow beside the hour hand", white(at(280, 60, 7)));
        // Two idled seconds since start make 30.500 s; 30 500 / 950 = 32 whole steps, and 32×6 =
        // 192 degrees.
        assertTrue("second hand, two seconds on", red(at(192, 50)));
        assertTrue("minute tick", black(at(6, 183)));
    }

    @Test
    public void redrawLoopRunsWhileVisibleAndTheTimeZoneReceiverOnlyThen() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        CanvasWatchFaceService.Engine engine = start();
        Intent zoneChange = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        int frames = holder.frames;
        idle(Duration.ofSeconds(1));
        assertEquals("about 30 frames a second", 30, holder.frames - frames, 2);

        engine.onVisibilityChanged(false);
        // Hiding unregisters the time-zone receiver as well as stopping the loop.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(zoneChange));
        frames = holder.frames;
        idle(Duration.ofSeconds(1));
        assertEquals("stopped when hidden", frames, holder.frames);
        engine.onTimeTick();
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 10, 10, 0);
        // While hidden, a time tick and a tap each draw exactly one frame.
        assertEquals("time tick and tap redraw", frames + 2, holder.frames);

        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(zoneChange));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        // The clock was set to 9:20 under GMT. With the default now GMT+03:00, the broadcast makes
        // the engine show 12:20, so the hour hand sits at 0×30 + 20×0.5 = 10 degrees.
        RuntimeEnvironment.getApplication().sendBroadcast(zoneChange);
        idle(Duration.ZERO);
        assertTrue("hour hand at 12:20", black(at(10, 60)));

        // Destroying stops the loop even though the face was last made visible.
        engine.onDestroy();
        frames = holder.frames;
        idle(Duration.ofSeconds(1));
        assertEquals("stopped when destroyed", frames, holder.frames);
    }

    @Test
    public void propertiesChangedAppliesTheValueColoursAndFlags() {
        CanvasWatchFaceService.Engine engine = start();
        prefs.edit().putInt("settings_background_color_value", Color.BLUE)
                .putInt("settings_primary_highlight_color_value", Color.GREEN)
                .putInt("settings_primary_color_value", Color.YELLOW)
                .putBoolean("settings_show_logo", false)
                .putBoolean("settings_show_animation", false).commit();
        // The _value keys take effect after onPropertiesChanged, and the pixels change only after
        // the onTimeTick redraw.
        engine.onPropertiesChanged(new Bundle());
        engine.onTimeTick();
        assertEquals(Color.BLUE, at(45, 90));
        // With animation off the second hand sits at 168 degrees, now in the highlight colour.
        assertEquals(Color.GREEN, at(168, 50));
        assertEquals(Color.YELLOW, at(280, 60));
        // Once the logo is off, (30, 22) in the logo region shows plain background.
        assertEquals("no logo", Color.BLUE, logo().getPixel(30, 22));
    }

    /** The logo region drawn with the given logo text, or none stored. */
    private Bitmap logoWith(CanvasWatchFaceService.Engine engine, String text) {
        prefs.edit().putString("settings_custom_logo_text", text).commit();
        // The test relies on this surface change to apply the new logo text before the redraw.
        engine.onSurfaceChanged(holder, 0, 400, 400);
        engine.onTimeTick();
        return logo();
    }

    @Test
    public void logoTextIsEmptyForDefaultOneCharacterAsItIsMoreTheFirstTwoUpperCased() {
        CanvasWatchFaceService.Engine engine = start();
        Bitmap byDefault = logo();
        // Empty text draws the default logo. Two letters are upper-cased, and "abc" draws like
        // "AB", so only the first two count. A single letter keeps its case.
        assertTrue(logoWith(engine, "").sameAs(byDefault));
        assertFalse(logoWith(engine, "ab").sameAs(byDefault));
        assertTrue(logoWith(engine, "abc").sameAs(logoWith(engine, "AB")));
        assertFalse(logoWith(engine, "x").sameAs(logoWith(engine, "X")));
    }
}
