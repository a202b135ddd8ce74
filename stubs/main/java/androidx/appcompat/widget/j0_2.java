package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Stand-in for the drawable manager of AppCompat under the name that ResourceCompat calls; the
 * served androidx.appcompat library does the loading.
 */
public class j0_2 {

    public static final j0_2 INSTANCE = new j0_2();

    public static j0_2 h() {
        return INSTANCE;
    }

    public Drawable j(Context context, int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }
}
