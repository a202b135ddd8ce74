/*
 * Checks how UsbReceiver handles the permission answer and a detach. A grant for a device that is
 * not plugged in starts nothing, and neither does a refusal. A grant for the plugged logger starts
 * an InterruptReader thread, and detaching the logger stops it and clears the receiver's fields.
 */
package de.dortetia.aftrack.plugin.mtk.usb;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import de.dortetia.aftrack.plugin.mtk.LoggerTestBase;
import host.Host;
import logger.MtkLogger;
import usb.serial.InterruptReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsbReceiverTest extends LoggerTestBase {

    /**
     * This has to match the action the receiver reacts to, or the broadcasts below reach nothing.
     */
    public static final String PERMISSION = "de.dortetia.usb2tcp.USBReader.USB_PERMISSION";

    @Test
    public void grantedPermissionRunsAnInterruptReaderAndDetachStopsIt() throws InterruptedException {
        logger.plugInUsb(0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        UsbReceiver receiver = null;
        // Takes the last UsbReceiver among the app's registered receivers. If there is none, the
        // test later fails with a NullPointerException.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            final BroadcastReceiver registered = wrapper.getBroadcastReceiver();
            if (registered instanceof UsbReceiver) {
                receiver = (UsbReceiver) registered;
            }
        }
        final UsbReceiver usbReceiver = receiver;

        // The same ids as the plugged logger, but a different device path.
        final UsbDevice unplugged = MtkLogger.usbDevice("/dev/bus/usb/001/009", 0x0E8D, 0x3329, UsbConstants.USB_CLASS_CDC_DATA);
        app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, unplugged)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(usbReceiver.connection);

        app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(usbReceiver.loggerDevice);

        app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The reader starts asynchronously, so the test waits up to 5 s for it to report running.
        Host.idleUntil(() -> usbReceiver.loggerDevice != null && usbReceiver.loggerDevice.running, 5000);
        final InterruptReader reader = usbReceiver.loggerDevice;
        assertEquals(logger.usbDevice, usbReceiver.device);
        // After 1.5 s the thread must still be alive, which shows it keeps running rather than
        // ending at once.
        Thread.sleep(1500);
        assertTrue(reader.isAlive());

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, logger.usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(usbReceiver.loggerDevice);
        assertNull(usbReceiver.connection);
        // Detach clears the fields right away, but the thread may end a little later, so join
        // waits up to 5 s.
        reader.join(5000);
        assertFalse(reader.isAlive());
    }
}
