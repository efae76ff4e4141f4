package de.rennotor.trainstationwatchface;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the settings screen; SettingsFragment closes it on confirm.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
