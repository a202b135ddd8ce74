package host;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import de.dortetia.aftrack.plugin.mtk.PluginMTK;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host app and the phone it runs on, under Robolectric: the permissions granted,
 * external storage present, and the plug-in screen started as the host starts it.
 */
public class Host {

    public static final String CATEGORY = "aftrack.intent.category.GPS_PLUGIN";

    public static Application phone() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        if (app.getExternalMediaDirs().length == 0) {
            ShadowEnvironment.addExternalDir("media");
        }
        return app;
    }

    /**
     * The launch: the plug-in screen with the category extra, for the caller to drive through its
     * lifecycle.
     */
    public static ActivityController<PluginMTK> launch(String category) {
        final Intent intent = new Intent(phone(), PluginMTK.class).putExtra("category", category);
        return Robolectric.buildActivity(PluginMTK.class, intent);
    }

    /**
     * Runs the main looper, which the plug-in's links post to, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * True once the plug-in's command queue is empty and no command waits for its answer.
     */
    public static boolean queueDone() {
        return PluginMTK.commandQueue.isEmpty() && PluginMTK.commandIdle;
    }
}
