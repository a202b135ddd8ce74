/*
 * Link tests against the test base's simulated logger. They cover connecting over Bluetooth and
 * over USB, retrying and replacing a failed link, starting and stopping UsbService and UsbReader,
 * picking a USB driver for each device, and the timers that catch a command or a download with no
 * answer. Much of the work runs on other threads, so tests wait with Host.idleUntil and a timeout,
 * and move the main looper's clock forward with idleFor so timers fire. UsbService keeps its
 * reader in static state, which tests stop or clear so that later tests start without it.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import host.Host;
import logger.MtkLogger;
import usb.SentenceMessage;
import usb.TrackLog;
import usb.UsbService;
import usb.serial.PortConfig;
import usb.serial.UsbDriver;
import usb.serial.UsbReader;
import usb.serial.UsbCdcAcmDriver;
import usb.serial.UsbCp210xDriver;
import usb.serial.UsbPl2303Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends LoggerTestBase {

    /**
     * These are the values the simulated logger's status answers leave on the screen once a
     * connection has read them; both links must produce the same ones.
     */
    public void assertStatusShown() {
        assertEquals("run ovp", PluginMTK.statusView.getText().toString());
        assertEquals("15", screen.timeView.getText().toString());
        assertEquals("3", screen.recordCountView.getText().toString());
        assertEquals("747 A+", screen.deviceState.modelName);
        assertTrue(screen.statusButton.isEnabled() && screen.exportButton.isEnabled());
        assertFalse(screen.connectButton.isEnabled());
    }

    @Test
    public void bluetoothConnectReadsTheStatus() throws InterruptedException {
        logger.load(threePoints(), 3);
        connectBluetooth();
        assertTrue(screen.getConnection() instanceof SentenceMessage);
        assertStatusShown();
    }

    @Test
    public void usbConnectReadsTheStatus() throws InterruptedException {
        logger.load(threePoints(), 3);
        connectUsb();
        assertTrue(screen.getConnection() instanceof UsbService);
        assertStatusShown();
    }

    @Test
    public void bluetoothConnectGoesAgainAfterAFailedAttempt() throws InterruptedException {
        logger.load(threePoints(), 3);
        logger.unreachable = 2;
        // With unreachable set to 2, the connect still succeeds, and the link's retry counter is
        // left at 19.
        connectBluetooth();
        assertStatusShown();
        assertEquals(19, ((SentenceMessage) screen.getConnection()).retries);
    }

    @Test
    public void bluetoothStopEndsTheReaderAndAConnectTaskThatHasNotRun() throws InterruptedException {
        connectBluetooth();
        final SentenceMessage link = (SentenceMessage) screen.getConnection();
        final Thread reader = link.connectedThread;
        link.stop();
        // The reader thread must end within two seconds of stop().
        reader.join(2000);
        assertFalse(reader.isAlive());

        final List<Runnable> waiting = new ArrayList<>();
        // Holding the AsyncTask runnables instead of running them lets stop() happen before the
        // connect task does.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        link.retries = 20;
        link.connect(MtkLogger.ADDRESS);
        link.stop();
        // Running the held task after stop() must not leave a reader thread behind.
        waiting.forEach(Runnable::run);
        assertEquals(4, link.state);
        assertNull(link.connectedThread);
    }

    /**
     * Clicks one connect button and, once the buttons are back, the other, which reads the status.
     */
    public void connectAfterTheOtherLink(boolean usbFirst) throws InterruptedException {
        logger.load(threePoints(), 3);
        logger.pairOverBluetooth();
        open();
        // The spinner is set to the logger's entry so that the Bluetooth button connects to it.
        screen.deviceSpinner.setSelection(screen.findDeviceIndex(MtkLogger.ADDRESS));
        final Button first = usbFirst ? screen.usbConnectButton : screen.connectButton;
        final Button second = usbFirst ? screen.connectButton : screen.usbConnectButton;
        first.performClick();
        // The second button is enabled again only after the first attempt has ended, so this waits
        // up to 10 s for that.
        Host.idleUntil(second::isEnabled, 10000);
        second.performClick();
        waitForQueue();
        assertStatusShown();
    }

    @Test
    public void bluetoothConnectReplacesAUsbLinkThatFoundNoDriver() throws InterruptedException {
        // The probe test shows this vendor and product pair gets no driver, so the USB attempt
        // ends and the Bluetooth one takes over.
        logger.plugInUsb(0x10C4, 0x0001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        connectAfterTheOtherLink(true);
        assertTrue(screen.getConnection() instanceof SentenceMessage);
        // No USB reader is left behind once Bluetooth holds the connection.
        assertNull(UsbService.getReader());
    }

    @Test
    public void usbConnectReplacesABluetoothLinkThatFails() throws InterruptedException {
        logger.unreachable = 1000;
        logger.plugInUsb(0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        connectAfterTheOtherLink(false);
        assertTrue(screen.getConnection() instanceof UsbService);
    }

    public int registered(String receiverClass) {
        return (int) shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(receiverClass)).count();
    }

    public static void assertCancelled(Timer timer) {
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled
        // or its thread has ended, so the throw shows the timer is no longer live.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    public static boolean connected(UsbReader reader) {
        // A reader counts as connected when its controller thread has a driver and its state is 3.
        // Each step checks for null first, because each part appears only as the connection comes
        // up.
        return reader != null && reader.controller.thread != null && reader.controller.thread.getDriver() != null
                && reader.controller.thread.state == 3;
    }

    @Test
    public void usbServiceStopsWhatItStartedAndConnectsAgain() throws InterruptedException {
        final UsbService service = new UsbService(app, new TrackLog(), new Handler(Looper.getMainLooper()));
        service.connect(null);
        final Timer firstSearch = service.searchTimer;
        // A second connect cancels the search timer that the first one started and still leaves a
        // single receiver registered.
        service.connect(null);
        assertCancelled(firstSearch);
        assertEquals(1, registered("usb.UsbService$UsbReceiver"));
        final Timer search = service.searchTimer;
        // stop() cancels the current timer and unregisters the receiver.
        service.stop();
        assertCancelled(search);
        assertEquals(0, registered("usb.UsbService$UsbReceiver"));

        logger.plugInUsb(0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        // A second device that no driver takes is added beside the CDC logger, so the reader must
        // pick the right one.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
                MtkLogger.usbDevice("/dev/bus/usb/001/003", 0x10C4, 0x0001, UsbConstants.USB_CLASS_VENDOR_SPEC), false);
        service.connect(null);
        // connect() now registers the reader's controller receiver.
        assertEquals(1, registered("usb.serial.UsbReader$UsbController$"));
        Host.idleUntil(() -> connected(UsbService.getReader()), 10000);
        service.stop();
        // After stop(), a new connect() brings the link up again.
        service.connect(null);
        Host.idleUntil(() -> connected(UsbService.getReader()), 10000);

        final Intent detach = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice);
        app.sendBroadcast(detach);
        shadowOf(Looper.getMainLooper()).idle();
        final Timer afterDetach = service.searchTimer;
        // A second detach cancels the search timer that the first detach started.
        app.sendBroadcast(detach);
        shadowOf(Looper.getMainLooper()).idle();
        assertCancelled(afterDetach);
        service.stop();
    }

    @Test
    public void usbReaderLetsAnUnpluggedLoggerGoAndTakesItAgain() throws InterruptedException {
        logger.plugInUsb(0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        final UsbReader reader = new UsbReader(app, "logger", new Handler(Looper.getMainLooper()));
        reader.send(new PortConfig());
        reader.start();
        Host.idleUntil(() -> connected(reader), 10000);
        final UsbDriver first = reader.controller.thread.getDriver();
        final UsbManager manager = app.getSystemService(UsbManager.class);
        shadowOf(manager).removeUsbDevice(logger.usbDevice);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice));
        // Once the device is removed and the detach broadcast is sent, the controller thread drops
        // its driver within 5 s.
        Host.idleUntil(() -> reader.controller.thread.getDriver() == null, 5000);
        shadowOf(manager).addOrUpdateUsbDevice(logger.usbDevice, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice));
        // On reattach, a new driver object is probed instead of reusing the earlier one.
        Host.idleUntil(() -> connected(reader) && reader.controller.thread.getDriver() != first, 10000);
        reader.stop();
    }

    @Test
    public void usbServicePicksTheDriverOfEachKind() throws InterruptedException {
        // Each row is the vendor id, product id and interface class of one device per driver kind,
        // matched by index with drivers.
        final int[][] kinds = {
                {0x0E8D, 0x3329, UsbConstants.USB_CLASS_COMM},
                {0x10C4, 0xEA60, UsbConstants.USB_CLASS_VENDOR_SPEC},
                {0x067B, 0x2303, UsbConstants.USB_CLASS_VENDOR_SPEC}};
        final Class<?>[] drivers = {UsbCdcAcmDriver.class, UsbCp210xDriver.class, UsbPl2303Driver.class};
        for (int i = 0; i < kinds.length; i++) {
            final MtkLogger device = new MtkLogger().plugInUsb(kinds[i][0], kinds[i][1], kinds[i][2]);
            new UsbService(app, new TrackLog(), new Handler(Looper.getMainLooper())).connect(null);
            Host.idleUntil(() -> UsbService.getReader().controller.thread.getDriver() != null, 10000);
            assertEquals(drivers[i], UsbService.getReader().controller.thread.getDriver().getClass());
            UsbService.getReader().stop();
            // Clearing the static reader and removing the device lets the next round probe only
            // its own device.
            UsbService.setReader(null);
            shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).removeUsbDevice(device.usbDevice);
            device.stop();
        }
    }

    @Test
    public void driverProbesTakeOnlyTheirOwnDevices() {
        final UsbReader.UsbController controller = new UsbReader(app, "probe", new Handler(Looper.getMainLooper())).controller;
        final UsbDevice cdc = MtkLogger.usbDevice("a", 0x1234, 1, UsbConstants.USB_CLASS_CDC_DATA);
        final UsbDevice listed = MtkLogger.usbDevice("b", 0x2405, 0x0003, UsbConstants.USB_CLASS_VENDOR_SPEC);
        final UsbDevice unlisted = MtkLogger.usbDevice("c", 0x10C4, 0x0001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        final UsbDevice prolific = MtkLogger.usbDevice("d", 0x067B, 0x0609, UsbConstants.USB_CLASS_VENDOR_SPEC);
        // A CDC data interface is taken whatever the vendor, a pair listed in DeviceTable goes to
        // CP210x, and the Prolific vendor id goes to PL2303 whatever the product.
        assertTrue(controller.probeDevice(cdc) instanceof UsbCdcAcmDriver);
        assertTrue(controller.probeDevice(listed) instanceof UsbCp210xDriver);
        assertTrue(controller.probeDevice(prolific) instanceof UsbPl2303Driver);
        // A pair missing from DeviceTable gets no driver at all.
        assertNull(controller.probeDevice(unlisted));
        final UsbDriver driver = controller.probeDevice(cdc);
        // Each probe builds a new driver bound to the device it probed.
        assertEquals(cdc, driver.getDevice());
    }

    /**
     * The logger leaves the model query of a status refresh unanswered; its timer runs out.
     */
    public void loseTheModelQuery() throws InterruptedException {
        final int queries = count("PMTK605");
        // The logger ignores this query, so the status refresh's timer must run out.
        logger.drop = "PMTK605";
        screen.statusButton.performClick();
        Host.idleUntil(() -> count("PMTK605") == queries + 1, 10000);
        // Advancing the main looper by 36 s lets the command's timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        waitForQueue();
        // The timeout sends the query once more, and since the model name comes back, the repeated
        // query was answered.
        assertEquals(queries + 2, count("PMTK605"));
        assertEquals("747 A+", screen.deviceState.modelName);
    }

    @Test
    public void commandWithNoAnswerReconnectsAndGoesAgain() throws InterruptedException {
        connectBluetooth();
        // Clearing the model name shows that it is read again after the timeout.
        screen.deviceState.modelName = null;
        loseTheModelQuery();
        // After the reconnect, the Bluetooth link's retry counter is back at 19, the same as after
        // a plain connect.
        assertEquals(19, ((SentenceMessage) screen.getConnection()).retries);
    }

    @Test
    public void usbCommandWithNoAnswerRestartsTheReader() throws InterruptedException {
        connectUsb();
        final UsbReader.UsbController.ConnectionThread first = UsbService.getReader().controller.thread;
        screen.deviceState.modelName = null;
        loseTheModelQuery();
        // The USB link recovers by replacing the reader's controller thread.
        assertTrue(first != UsbService.getReader().controller.thread);
    }

    @Test
    public void downloadWatchdogClosesTheDialogAndShowsTheProblem() throws InterruptedException {
        logger.load(threePoints(), 3);
        connectBluetooth();
        final int hotStarts = count("PMTK101");
        // The logger ignores PMTK101, which the export sends once, so the download watchdog must
        // fire.
        logger.drop = "PMTK101";
        screen.exportButton.performClick();
        assertTrue(screen.progressDialog.isShowing());
        Host.idleUntil(() -> count("PMTK101") == hotStarts + 1, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        // After 36 s the watchdog has closed the dialog, shown the download problem and dropped
        // the connection.
        assertFalse(screen.progressDialog != null && screen.progressDialog.isShowing());
        assertEquals(app.getString(R.string.download_problem), screen.messageView.getText().toString());
        assertNull(screen.getConnection());
    }
}
