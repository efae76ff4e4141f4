package de.rennotor.trainstationwatchface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "de.rennotor")
public class WatchFaceTest {
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(400, 400);

    /** Starts the watch face as Wear OS does, at the given local time of day. */
    private CanvasWatchFaceService.Engine start(int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JANUARY, 1, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        TrainStationWatchFace service = Robolectric.buildService(TrainStationWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, 400, 400);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** The colour at the given angle (degrees clockwise from 12) and distance from the centre. */
    private int at(double degrees, double radius) {
        double a = Math.toRadians(degrees);
        return holder.bitmap.getPixel((int) Math.round(200 + Math.sin(a) * radius),
                (int) Math.round(200 - Math.cos(a) * radius));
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

    @Test
    public void drawsTheStationClockAtTheCurrentTime() {
        // 9:20:28.500 - hour hand at 280 degrees, minute hand at 120, second hand at 180
        start(9, 20, 28, 500);
        assertTrue("outside the dial", black(holder.bitmap.getPixel(3, 3)));
        assertTrue("dial", white(at(45, 90)));
        assertTrue("hour hand", black(at(280, 60)));
        assertTrue("minute hand", black(at(120, 150)));
        assertTrue("second hand", red(at(180, 50)));
        assertTrue("second hand tip", red(at(180, 170)));
        assertTrue("long hour tick", black(at(0, 140)));
        assertTrue("short hour tick", black(at(30, 170)));
        assertTrue("no long part on a short tick", white(at(30, 138)));
        assertTrue("minute tick", black(at(6, 183)));
        assertTrue("centre circle", black(at(180, 4)));
    }
}
