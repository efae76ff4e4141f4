/*
 * Presents the watch face's settings screen from an XML preference resource and acts on clicks on
 * a few preference keys. Choosing a background image first checks read-storage permission; if it
 * is missing, the permission is requested and the image picker is started from the permission
 * callback instead. The picked image's file path comes back through onActivityResult. Picking,
 * removing and resetting all write the "settings_background_picture_path" key and then call
 * updatePathSummary, so the chooser row shows the current value. The reset writes fixed defaults
 * and also updates the color and switch widgets directly, so the open screen matches what was
 * stored.
 */
package de.rennotor.trainstationwatchface;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    /**
     * Request code that tags the picker result; onActivityResult only handles results carrying
     * this value.
     */
    private static final int RESULT_LOAD_IMAGE = 123;
    /**
     * Request code that tags the permission result; onRequestPermissionsResult only handles this
     * value.
     */
    private static final int MY_PERMISSIONS_REQUEST = 456;
    /**
     * Captured in onCreate; restoreSettings reads the default color resources through it.
     */
    private Context mContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        this.addPreferencesFromResource(R.xml.prefs);

        // The handler at the end of the class has an empty body, so change events have no effect
        // here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // A missing key falls back to "None", the same string that the remove and reset actions
        // store.
        updatePathSummary(getPreferenceScreen().getSharedPreferences().getString("settings_background_picture_path", "None"));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Log.d(TAG, "onPreferenceTreeClick: " + preference);
        Log.d(TAG, "onPreferenceTreeClick: " + preference.getKey());
        // Keys not listed here do nothing extra and go straight on to the base class below.
        switch (preference.getKey()) {
            case "settings_choose_image":
                Log.d(TAG, "onPreferenceTreeClick: Clicked on Image Chooser");
                startImageChooser();
                break;
            case "settings_remove_image":
                Log.d(TAG, "onPreferenceTreeClick: Clicked on Image Delete");
                Log.d(TAG, "onPreferenceTreeClick: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Remove stores the string "None" rather than deleting the key, so the stored
                // value matches the default used in onCreate.
                SharedPreferences.Editor editor_del = preferenceScreen.getSharedPreferences().edit();
                editor_del.putString("settings_background_picture_path", "None");
                editor_del.apply();
                editor_del.commit();
                updatePathSummary("None");
                Toast.makeText(getContext(), "Removed", Toast.LENGTH_SHORT).show();
                break;
            case "settings_confirm":
                // Confirm just finishes the hosting activity; nothing is saved in this branch.
                getActivity().finish();
                break;
            case "settings_restore_default_settings":
                Log.d(TAG, "onPreferenceTreeClick: RESTORE SETTINGS");
                restoreSettings();
                break;

        }
        // Every click, handled or not, is still passed to the base class.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void startImageChooser() {
        // When permission is missing, checkHasPermission has already fired the request, so return
        // here; the picker is then opened from onRequestPermissionsResult once the user grants it.
        if (!checkHasPermission()) return;

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);

    }

    /**
     * Returns true only when the permission is already granted; a false result means a request has
     * just been started as a side effect.
     */
    private boolean checkHasPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST);


            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same picker intent as startImageChooser, repeated here because the original
                    // click returned early while permission was pending.
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);

                } else {
                    // Shown when the user denies the request or the result arrays are empty.
                    Toast.makeText(getContext(), "I need that permission to get access to your image storage! Permission for contacts is used for images in your cloud.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode " + requestCode + " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result with data is handled; a cancelled pick leaves the stored
        // path unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // Asks the media provider for the DATA column, which holds the image's file path.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A provider with no row or no path column, e.g. a cloud image, gives a null path.
            String picturePath = null;
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // getColumnIndex returns -1 when the column is absent, in which case
                    // picturePath stays null.
                    if (columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                // The finally block closes the cursor even if reading the row throws.
                cursor.close();
            }
            Log.d(TAG, "onActivityResult: picturePath " + picturePath);

            SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
            // A null path is written as well; updatePathSummary then shows "None" for it.
            editor.putString("settings_background_picture_path", picturePath);
            editor.apply();
            editor.commit();


            updatePathSummary(picturePath);
        }
    }

    /**
     * Both null and the stored "None" string display as "None", so the row reads the same in
     * either case.
     */
    private void updatePathSummary(String picturePath) {
        Preference preference = findPreference("settings_choose_image");
        // findPreference returns null when the key is not in the loaded XML; the summary is then
        // left alone.
        if (preference != null) {
            if (picturePath == null) {
                preference.setSummary("None");
            } else {
                preference.setSummary(picturePath);
            }
        }
    }

    /**
     * Colors are set through each picker preference's own onColorChanged, while the other values
     * go through one editor that is saved before the switch widgets are updated.
     */
    private void restoreSettings() {
        Log.d(TAG, "restoreSettings: start");
        int defaultPrimaryColor = mContext.getColor(R.color.defaultPrimary);
        int defaultPrimaryHighlightColor = mContext.getColor(R.color.defaultHighlight);
        int defaultBackgroundColor = mContext.getColor(R.color.defaultBackground);
        int defaultSurroundingColor = mContext.getColor(R.color.defaultSurrounding);
        Log.d(TAG, "restoreSettings: get editor");
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        Log.d(TAG, "restoreSettings: got editor");
        //colors
        ((ColorPickerPreference) findPreference("settings_primary_color")).onColorChanged(defaultPrimaryColor);
        ((ColorPickerPreference) findPreference("settings_primary_highlight_color")).onColorChanged(defaultPrimaryHighlightColor);
        ((ColorPickerPreference) findPreference("settings_background_color")).onColorChanged(defaultBackgroundColor);
        ((ColorPickerPreference) findPreference("setting_surrounding_color")).onColorChanged(defaultSurroundingColor);
        Log.d(TAG, "restoreSettings: setted up colors");
        //dimensions
        editor.putInt("setting_size_of_clock", 57);
        // Size and position are stored as plain ints; no range is checked here.
        editor.putInt("setting_horizontal_of_clock", 50);
        editor.putInt("setting_vertical_of_clock", 34);
        Log.d(TAG, "restoreSettings: setted up dimensions");
        //bools
        editor.putBoolean("settings_show_animation", true);
        editor.putBoolean("settings_add_delay", false);
        editor.putBoolean("settings_show_shadows", false);
        editor.putBoolean("settings_show_clock_shadow", true);
        // These booleans are also set on the matching SwitchPreference widgets after saving, so
        // the visible switches agree with the stored values.
        Log.d(TAG, "restoreSettings: setted up bools");
        //Strings
        editor.putString("settings_custom_logo_text", "FB");
        // The path is reset to "None", the same value the remove action stores; the chooser
        // summary is refreshed at the end of the method.
        editor.putString("settings_background_picture_path", "None");
        Log.d(TAG, "restoreSettings: setted up strings");
        //Save
        editor.apply();
        Log.d(TAG, "restoreSettings: applied");
        editor.commit();
        Log.d(TAG, "restoreSettings: committed");
        //set bool preferences
        ((SwitchPreference) findPreference("settings_show_animation")).setChecked(true);
        ((SwitchPreference) findPreference("settings_add_delay")).setChecked(false);
        ((SwitchPreference) findPreference("settings_show_shadows")).setChecked(false);
        ((SwitchPreference) findPreference("settings_show_clock_shadow")).setChecked(true);
        Log.d(TAG, "restoreSettings: setting bool preferences");

        //Set path preference back to None
        updatePathSummary("None");

        Log.d(TAG, "restoreSettings: done");
    }

    /**
     * Required by the listener interface the class implements; the body is empty.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }
}
