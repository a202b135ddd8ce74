package compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.j0_2;
import core.ColorStateListCompat;

/**
 * Declared abstract so it is never instantiated; it only holds static resource lookups.
 */
public abstract class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int colorId) {
        return ColorStateListCompat.getColorStateList(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return j0_2.h().j(context, drawableId);
    }
}
