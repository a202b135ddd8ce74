/*
 * Robolectric tests of the helper classes: a clickable span's forwarding of its action, the
 * resource and interpolator compatibility helpers, and the accessibility record's max-scroll
 * accessors. Each runs with the application from RuntimeEnvironment.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;
import android.view.animation.Interpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import accessibility.AccessibilityRecordCompat;
import accessibility.ClickableSpanAction;
import compat.animation.InterpolatorCompat;
import compat.resources.ResourceCompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    public final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clickableSpanForwardsTheClickWithItsSpanId() {
        // One-element arrays let the lambda store what it received so the assertions can read it.
        final Bundle[] seen = new Bundle[1];
        final int[] action = new int[1];
        final ClickableSpanAction span = new ClickableSpanAction(7, (a, arguments) -> {
            action[0] = a;
            seen[0] = arguments;
        }, 16);
        span.onClick(new View(app));
        assertEquals(16, action[0]);
        // The span passes on the action it was built with, 16, and puts its id, 7, into the bundle
        // under ACCESSIBILITY_CLICKABLE_SPAN_ID.
        assertEquals(7, seen[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void resourceCompatLoadsColourListsAndDrawables() {
        final ColorStateList colours = ResourceCompat.getColorStateList(app, android.R.color.primary_text_light);
        assertTrue(colours.isStateful());
        assertNotNull(ResourceCompat.getDrawable(app, android.R.drawable.btn_default));
    }

    @Test
    public void interpolatorsRunFromZeroToOneAlongTheirCurves() {
        final Interpolator easeOut = InterpolatorCompat.createCubic(0.4f, 0f, 0.2f, 1f);
        assertEquals(0f, easeOut.getInterpolation(0f), 0.01f);
        assertEquals(1f, easeOut.getInterpolation(1f), 0.01f);
        // Sampling at 0.25 and 0.75 checks that the curve rises in between.
        assertTrue(easeOut.getInterpolation(0.25f) < easeOut.getInterpolation(0.75f));
        final Interpolator quad = InterpolatorCompat.PathInterpolatorCompat.createQuad(0f, 1f);
        // With its control point at (0, 1), the quadratic curve lies above the diagonal, so at 0.5
        // its value is past 0.5.
        assertTrue(quad.getInterpolation(0.5f) > 0.5f);

        final Path back = new Path();
        back.lineTo(0.8f, 0.5f);
        back.lineTo(0.4f, 0.7f);
        back.lineTo(1f, 1f);
        // The path's x goes to 0.8 and then back to 0.4, so y is not a function of x and
        // createFromPath rejects the path.
        assertThrows(IllegalArgumentException.class, () -> InterpolatorCompat.PathInterpolatorCompat.createFromPath(back));
    }

    @Test
    public void accessibilityRecordCompatPassesTheMaxScrollValues() {
        final AccessibilityRecord record = AccessibilityRecord.obtain();
        AccessibilityRecordCompat.setMaxScrollX(record, 120);
        AccessibilityRecordCompat.setMaxScrollY(record, 340);
        assertEquals(120, AccessibilityRecordCompat.MaxScrollAccessor.getMaxScrollX(record));
        assertEquals(340, AccessibilityRecordCompat.MaxScrollAccessor.getMaxScrollY(record));
    }
}
