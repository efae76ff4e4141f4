package de.rennotor.trainstationwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.AttributeSet;
import android.view.View;

import de.rennotor.traincore.TrainClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as its users meet it and writes what it shows to target/start/. Robolectric is the
 * Android host; this class plays Wear OS's part for the watch face. Not a test: it asserts nothing
 * and runs only by name (mvn -q test -Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class StartExample {

    @Test
    public void start() throws IOException {
        new File("target/start").mkdirs();

        // Wear OS binds the watch face, gives its engine a surface and shows it.
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(400, 400);
        TrainStationWatchFace service = Robolectric.buildService(TrainStationWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, 400, 400);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(holder.bitmap, "watchface.png", "watch face, interactive");
        // The watch goes ambient; Wear OS then sends a time tick each minute.
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        save(holder.bitmap, "watchface-ambient.png", "watch face, ambient");

        // The settings screen, opened from the launcher.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = ((SettingsFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println(preference.getKey() + " | " + preference.getTitle() + " | " + preference.getSummary());
        }
        View window = activity.getWindow().getDecorView();
        save(draw(window, window.getWidth(), window.getHeight()), "settings.png", "settings screen");

        // The clock view, as a layout inflates it and as a watch face built in code.
        Context context = RuntimeEnvironment.getApplication();
        TrainClock fromLayout = new TrainClock(context, (AttributeSet) null);
        fromLayout.surfaceChanged(400, 400, 0, 0);
        save(draw(fromLayout, 400, 400), "trainclock.png", "TrainClock from a layout");
        TrainClock watchFace = new TrainClock(context, true);
        watchFace.surfaceChanged(400, 400, 0, 0);
        save(draw(watchFace, 400, 400), "trainclock-watchface.png", "TrainClock as a watch face");
    }

    private static Bitmap draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Bitmap bitmap, String name, String what) throws IOException {
        try (FileOutputStream out = new FileOutputStream("target/start/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + ": target/start/" + name);
    }
}
