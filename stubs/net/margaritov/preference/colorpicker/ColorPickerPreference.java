/*
 * Small working replacement for the colour-picker preference library, which no registry here
 * serves: a preference that stores the colour it is given under its key. It has no picker dialog.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onColorChanged(int color) {
        persistInt(color);
        notifyChanged();
    }
}
