/*
 * Drives SettingsFragment inside SettingsActivity under Robolectric. open builds the activity and
 * takes its fragment and preference screen, click invokes a preference as a tap would, and the
 * test reads back summaries and the default shared preferences. Image picking runs in two steps: a
 * permission request, then a picker started for a result. Both answers go through the activity's
 * shadow so they reach the fragment as the system's replies would. ImageProvider answers the
 * picked content URIs so the fragment can resolve a file path.
 */
package de.rennotor.trainstationwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Opens SettingsActivity as the launcher does and works its SettingsFragment. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PATH = "settings_background_picture_path";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity activity;
    private SettingsFragment fragment;
    private PreferenceScreen screen;

    private void open() {
        // setup() runs the activity through create, start and resume, so SettingsActivity has
        // committed its fragment before it is looked up.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        screen = fragment.getPreferenceScreen();
    }

    private void click(String key) {
        // Calls the fragment's click handler directly with the preference found by key; a key
        // missing from the screen passes null.
        fragment.onPreferenceTreeClick(screen, screen.findPreference(key));
    }

    private CharSequence pathShown() {
        // The choose-image preference's summary is where the fragment shows the stored picture
        // path.
        return screen.findPreference("settings_choose_image").getSummary();
    }

    /** The intent that the activity started for a result last, or null. */
    private Intent started() {
        // Robolectric hands out each started-for-result intent once, so a second call returns the
        // next intent or null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Answers the pending permission request, as the system's dialog would. */
    private void answerPermission(int result) {
        Intent request = started();
        // Robolectric records a permission request as an activity started for a result with this
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The result code is RESULT_OK either way; the grant or denial travels in the results
        // array, which the shadow passes on as a permission-request result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private static void assertPicker(Intent intent) {
        assertEquals(Intent.ACTION_PICK, intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.getData());
    }

    /** Plays MediaStore: a picked image resolves to one file path; a cloud image has a row but no path column. */
    public static class ImageProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean cloud = uri.getPathSegments().get(0).equals("cloud");
            MatrixCursor cursor = new MatrixCursor(cloud ? new String[]{"_display_name"} : projection);
            // Each row holds one value, so this works only when the query asks for a single
            // column; that value is read as the file path.
            cursor.addRow(new Object[]{cloud ? "train.jpg" : "/sdcard/DCIM/train.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void screenShowsEveryPreferenceAndTheStoredPicturePath() {
        open();
        String[] keys = {"settings_primary_color", "settings_primary_highlight_color", "settings_background_color",
                "setting_surrounding_color", "settings_show_animation", "settings_add_delay", "settings_show_shadows",
                "settings_show_clock_shadow", "settings_choose_image", "settings_remove_image",
                "settings_restore_default_settings", "settings_confirm"};
        // Both the order and the count of preferences are checked.
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        // With no stored path the summary reads "None".
        assertEquals("None", pathShown());

        prefs.edit().putString(PATH, "/sdcard/a.jpg").commit();
        // Reopening rebuilds the screen, so the summary reflects the newly stored path.
        open();
        assertEquals("/sdcard/a.jpg", pathShown());
    }

    @Test
    public void chooseImageAsksForThePermissionAndOpensThePickerOnceGranted() {
        open();
        // The permission is not granted yet, so the click first requests it instead of opening the
        // picker.
        click("settings_choose_image");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertPicker(started());
    }

    @Test
    public void aRefusedPermissionToastsAndOpensNothing() {
        open();
        click("settings_choose_image");
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A refusal starts nothing and shows a toast.
        assertNull(started());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("I need that permission"));
    }

    @Test
    public void withThePermissionAPickedImageStoresItsPathAndACancelledPickChangesNothing() {
        // With the permission already granted, the click opens the picker at once, with no request
        // step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers ImageProvider under the authority media.test so the picked content URIs below
        // resolve through its query.
        Robolectric.setupContentProvider(ImageProvider.class, "media.test");
        open();
        click("settings_choose_image");
        Intent picker = started();
        assertPicker(picker);
        Intent picked = new Intent().setData(Uri.parse("content://media.test/images/1"));

        // Neither a cancelled pick nor a direct result with request code 1 may store a path.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, picked);
        fragment.onActivityResult(1, Activity.RESULT_OK, picked);
        assertFalse(prefs.contains(PATH));
        assertEquals("None", pathShown());

        // A cloud image gives no file path: the screen stays open and shows "None".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/cloud/1")));
        // A row without a path column stores nothing, and the summary stays "None".
        assertFalse(prefs.contains(PATH));
        assertEquals("None", pathShown());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals("/sdcard/DCIM/train.jpg", prefs.getString(PATH, null));
        assertEquals("/sdcard/DCIM/train.jpg", pathShown());
    }

    @Test
    public void removeImageStoresAndShowsNone() {
        prefs.edit().putString(PATH, "/sdcard/a.jpg").commit();
        open();
        click("settings_remove_image");
        // Removing stores the literal "None" rather than deleting the key.
        assertEquals("None", prefs.getString(PATH, null));
        assertEquals("None", pathShown());
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreDefaultsStoresAndShowsEveryDefaultAndTheColourPreferencesKeepTheirColours() {
        // Only the two switches named in onByDefault start on. Each switch is first stored as the
        // opposite of its default, so restoring must change every one.
        String[] switches = {"settings_show_animation", "settings_add_delay", "settings_show_shadows", "settings_show_clock_shadow"};
        String onByDefault = "settings_show_animation settings_show_clock_shadow";
        SharedPreferences.Editor changed = prefs.edit().putString(PATH, "/sdcard/a.jpg").putString("settings_custom_logo_text", "XY");
        for (String key : switches) {
            // contains checks the key against the space-separated list; neither of the other two
            // switch keys occurs inside that string.
            changed.putBoolean(key, !onByDefault.contains(key));
        }
        changed.commit();
        open();
        click("settings_restore_default_settings");

        assertEquals(0xff000000, prefs.getInt("settings_primary_color", 0));
        assertEquals(0xffff0000, prefs.getInt("settings_primary_highlight_color", 0));
        assertEquals(0xffffffff, prefs.getInt("settings_background_color", 0));
        assertEquals(0xff000000, prefs.getInt("setting_surrounding_color", 0));
        // Size and position are stored too, although no preference for them is on the screen.
        assertEquals(57, prefs.getInt("setting_size_of_clock", 0));
        assertEquals(50, prefs.getInt("setting_horizontal_of_clock", 0));
        assertEquals(34, prefs.getInt("setting_vertical_of_clock", 0));
        for (String key : switches) {
            boolean on = onByDefault.contains(key);
            // The fallback is the opposite of the expected value, so a key that restore did not
            // write fails.
            assertEquals(key, on, prefs.getBoolean(key, !on));
            // The switches on screen must show the restored values as well as the stored ones.
            assertEquals(key, on, ((SwitchPreference) screen.findPreference(key)).isChecked());
        }
        assertEquals("FB", prefs.getString("settings_custom_logo_text", null));
        assertEquals("None", prefs.getString(PATH, null));
        assertEquals("None", pathShown());
    }

    @Test
    public void confirmClosesTheScreen() {
        open();
        click("settings_confirm");
        // Confirm finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
