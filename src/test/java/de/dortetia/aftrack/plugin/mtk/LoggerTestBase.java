/*
 * Base for tests that drive the plug-in screen against an MtkLogger under Robolectric. The @Before
 * step grants permissions and adds external storage. open() launches the screen.
 * connectBluetooth() and connectUsb() first make the logger reachable, then click connect and
 * block until the command queue drains. The @After step stops both ends and resets the static
 * state that tests share.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.app.Application;
import android.hardware.usb.UsbConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.Host;
import logger.Dump;
import logger.LoggerBluetoothDevice;
import logger.LoggerUsbManager;
import logger.MtkLogger;
import usb.UsbService;

/**
 * The plug-in screen as the host starts it, with the stand-in logger at the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoggerBluetoothDevice.class, LoggerUsbManager.class})
public abstract class LoggerTestBase {

    // A fixed time in seconds, so records built from it carry the same times in every run.
    public static final long T0 = 1_700_000_000L;

    public Application app;
    public MtkLogger logger = new MtkLogger();
    public ActivityController<PluginMTK> controller;
    public PluginMTK screen;

    @Before
    public void phone() {
        app = Host.phone();
    }

    public PluginMTK open() {
        controller = Host.launch(Host.CATEGORY).setup();
        screen = controller.get();
        return screen;
    }

    /**
     * Three valid points a minute apart.
     */
    public static byte[] threePoints() {
        return new Dump().sector(3, Dump.POINT_FORMAT)
                .point(T0, 2, 48.1, 11.5, 520f)
                .point(T0 + 60, 2, 48.2, 11.6, 530f)
                .point(T0 + 120, 2, 48.3, 11.7, 540f).bytes();
    }

    public PluginMTK connectBluetooth() throws InterruptedException {
        // Pairing has to come before open(), so that the device list the screen builds already
        // holds the logger.
        logger.pairOverBluetooth();
        open();
        screen.deviceSpinner.setSelection(screen.findDeviceIndex(MtkLogger.ADDRESS));
        screen.connectButton.performClick();
        waitForQueue();
        return screen;
    }

    public PluginMTK connectUsb() throws InterruptedException {
        logger.plugInUsb(0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        open();
        screen.usbConnectButton.performClick();
        waitForQueue();
        return screen;
    }

    public void waitForQueue() throws InterruptedException {
        // Fails with an AssertionError from Host.idleUntil if this takes longer than 60 s.
        Host.idleUntil(() -> screen.mode == 3 && Host.queueDone(), 60000);
    }

    public int count(String command) {
        // Streams while holding the list's lock, so code that takes the same lock cannot add to
        // the list in the middle of a count.
        synchronized (logger.received) {
            return (int) logger.received.stream().filter(command::equals).count();
        }
    }

    @After
    public void unplug() {
        logger.stop();
        if (screen != null && screen.getConnection() != null) {
            screen.getConnection().stop();
        }
        // These static fields outlive the test instance; clearing them keeps a reader, or a
        // command still waiting, out of the next test.
        UsbService.setReader(null);
        PluginMTK.commandIdle = true;
    }
}
