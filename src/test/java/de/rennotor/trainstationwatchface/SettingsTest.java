package de.rennotor.trainstationwatchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    private final PreferenceScreen screen = fragment.getPreferenceScreen();

    private void click(String key) {
        fragment.onPreferenceTreeClick(screen, screen.findPreference(key));
    }

    /** Answers the permission request that is pending, as the system's dialog would. */
    private void answerPermission(int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void chooseImageAsksForThePermissionAndOpensThePickerOnceGranted() {
        click("settings_choose_image");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
    }
}
