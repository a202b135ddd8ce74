package host;

import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.dortetia.aftrack.plugin.mtk.PluginMTK;
import logger.Dump;
import logger.LoggerBluetoothDevice;
import logger.LoggerUsbManager;
import logger.MtkLogger;

/**
 * STAND-IN start (the host's part, run by the README's start command): opens the plug-in as the
 * host does, with the stand-in logger paired over Bluetooth, picks the logger, clicks Connect and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoggerBluetoothDevice.class, LoggerUsbManager.class})
public class HostStart {

    public MtkLogger logger;
    public PluginMTK screen;

    @Test
    public void start() throws InterruptedException {
        final long now = System.currentTimeMillis() / 1000;
        logger = new MtkLogger().load(new Dump().sector(2, Dump.POINT_FORMAT)
                .point(now - 60, 2, 48.1173, 11.5167, 545.4f)
                .point(now - 45, 2, 48.1175, 11.5170, 546.0f).bytes(), 2).pairOverBluetooth();
        screen = Host.launch(Host.CATEGORY).setup().get();
        screen.deviceSpinner.setSelection(1);
        screen.connectButton.performClick();
        Host.idleUntil(() -> screen.mode == 3 && Host.queueDone(), 60000);

        System.out.println("Logger:   " + screen.deviceSpinner.getSelectedItem());
        System.out.println("Status:   " + PluginMTK.statusView.getText());
        System.out.println("Time:     " + screen.timeView.getText());
        System.out.println("Distance: " + screen.distanceView.getText());
        System.out.println("Speed:    " + screen.speedView.getText());
        System.out.println("Records:  " + screen.recordCountView.getText());
        final StringBuilder enabled = new StringBuilder();
        for (Button b : new Button[] {screen.connectButton, screen.usbConnectButton, screen.statusButton,
                screen.setButton, screen.clearButton, screen.exportButton}) {
            if (b.isEnabled()) {
                enabled.append(' ').append(b.getText());
            }
        }
        System.out.println("Enabled: " + enabled);
    }

    @After
    public void stop() {
        if (screen != null && screen.getConnection() != null) {
            screen.getConnection().stop();
        }
        logger.stop();
    }
}
