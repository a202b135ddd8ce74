/*
 * Drives the plug-in screen through its buttons, spinner and menu, with MtkLogger at the other
 * end. It checks the start state, the saved logger choice, reading the status, setting values,
 * clearing and the preferences screen. Clicks start command exchanges that finish only once the
 * main looper runs, so each test idles the looper or calls waitForQueue before it asserts.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import host.Host;
import logger.MtkLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends LoggerTestBase {

    @Test
    public void hostLaunchOpensTheScreenAndAnotherCategoryClosesAtOnce() {
        open();
        // Before any connection, only the two connect buttons are enabled.
        assertTrue(screen.connectButton.isEnabled() && screen.usbConnectButton.isEnabled());
        assertFalse(screen.statusButton.isEnabled() || screen.exportButton.isEnabled());
        assertEquals("none", screen.deviceSpinner.getItemAtPosition(0));
        // Creating the screen already sets RESULT_OK with route set to false.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("route", true));

        final ActivityController<PluginMTK> other = Host.launch("aftrack.intent.category.OTHER").create();
        // Any category other than the plug-in's own finishes the screen during create.
        assertTrue(other.get().isFinishing());
        other.destroy();

        // Without Bluetooth, the list still opens with its "none" entry.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final PluginMTK noBluetooth = Host.launch(Host.CATEGORY).setup().get();
        assertEquals("none", noBluetooth.deviceSpinner.getItemAtPosition(0));
    }

    @Test
    public void pickedLoggerIsSavedAndShownOnTheNextResume() {
        logger.pairOverBluetooth();
        open();
        final int index = screen.findDeviceIndex(MtkLogger.ADDRESS);
        // Position 0 is the "none" entry, so the logger has to be found after it.
        assertTrue(index > 0);
        screen.deviceSpinner.setSelection(index);
        // The looper has to run before the selection reaches the saved preference.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MtkLogger.ADDRESS, PluginMTK.getSavedBluetoothDevice(app));

        // Destroying the screen and opening it again shows that the choice is read back from the
        // application's storage, not kept in the old activity.
        controller.pause().stop().destroy();
        open();
        assertEquals(MtkLogger.NAME, screen.deviceSpinner.getSelectedItem());
    }

    @Test
    public void statusButtonReadsTheStatusAgain() throws InterruptedException {
        connectBluetooth();
        // The logger's values change after connecting, so the views can show 30 and 3 only if the
        // status is read again.
        logger.settings.put(3, 30);
        logger.load(threePoints(), 3);
        screen.statusButton.performClick();
        waitForQueue();
        assertEquals("30", screen.timeView.getText().toString());
        assertEquals("3", screen.recordCountView.getText().toString());
        assertTrue(screen.clearButton.isEnabled() && screen.exportButton.isEnabled());
    }

    @Test
    public void setSendsTheTypedValuesAndResetsAFieldThatIsNoNumber() throws InterruptedException {
        connectBluetooth();
        screen.timeView.setText("5");
        // "ten" is not a number, and " 20 " has spaces that must be trimmed before 20 can be sent.
        screen.distanceView.setText("ten");
        screen.speedView.setText(" 20 ");
        screen.setButton.performClick();
        waitForQueue();
        assertEquals(5, (int) logger.settings.get(3));
        assertEquals(20, (int) logger.settings.get(5));
        assertEquals(2, (int) logger.settings.get(6));
        // The bad field is reset to 0, and no PMTK182,1,4 command goes out at all.
        assertEquals("0", screen.distanceView.getText().toString());
        assertEquals(0, count("PMTK182,1,4,ten"));
        assertTrue(logger.received.stream().noneMatch(c -> c.startsWith("PMTK182,1,4")));
    }

    @Test
    public void clearErasesSendsTheParametersAgainAndReadsTheStatus() throws InterruptedException {
        logger.load(threePoints(), 3);
        // Setting 4 is 50 when the screen reads it on connect; the logger then drops it to 0, so
        // seeing 50 back on the logger proves that clear sent the screen's values again.
        logger.settings.put(4, 50);
        connectBluetooth();
        logger.settings.put(4, 0);
        screen.clearButton.performClick();
        // The dialog shows while the erase runs and is gone once the queue has drained.
        assertTrue(screen.progressDialog.isShowing());
        waitForQueue();
        assertEquals(0, logger.recordCount);
        assertEquals(50, (int) logger.settings.get(4));
        // Exactly one PMTK182,10 is sent, and the record count then reads 0.
        assertEquals(1, count("PMTK182,10"));
        assertFalse(screen.progressDialog.isShowing());
        assertEquals("0", screen.recordCountView.getText().toString());
    }

    @Test
    public void settingsMenuOpensPrefsWithTheTwoSettings() {
        open();
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        final Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Prefs.class.getName(), started.getComponent().getClassName());

        final Prefs prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
        final Fragment fragment = prefs.getSupportFragmentManager().findFragmentById(R.id.main_settings);
        final PreferenceFragmentCompat settings = (PreferenceFragmentCompat) fragment;
        assertNotNull(settings.findPreference("timelimit"));
        assertNotNull(settings.findPreference("chunk"));
        // With nothing stored, the defaults are 15 minutes and a chunk of 2048.
        assertEquals(15, Prefs.getTimeLimit(prefs));
        assertEquals("2048", PluginMTK.getChunkSetting(prefs));
    }
}
