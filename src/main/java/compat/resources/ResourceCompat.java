/*
 * Delegates resource lookups to AndroidX: color state lists come through ContextCompat, and
 * drawables come from AppCompat's ResourceManagerInternal singleton, which resolves the drawable
 * id against the given context.
 */
package compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int colorId) {
        return ContextCompat.getColorStateList(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ResourceManagerInternal.get().getDrawable(context, drawableId);
    }
}
