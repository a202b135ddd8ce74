package core;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

public abstract class ColorStateListCompat {

    /**
     * Loads the colour state list with the context's theme.
     */
    public static ColorStateList getColorStateList(Context context, int colorId) {
        return ContextCompat.getColorStateList(context, colorId);
    }
}
