package logger;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;

/**
 * STAND-IN part of MtkLogger on USB: a connection opened to the plugged-in logger gets the
 * logger at its other end, a device that is not attached opens no connection, and a permission
 * request is granted with the broadcast that the app asked for, as the user would grant it in
 * Android's dialog.
 */
@Implements(UsbManager.class)
public class LoggerUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!getDeviceList().containsValue(device)) {
            return null;
        }
        final UsbDeviceConnection connection = super.openDevice(device);
        final MtkLogger logger = MtkLogger.attached;
        if (logger != null && device.equals(logger.usbDevice)) {
            final ShadowUsbDeviceConnection shadow = Shadow.extract(connection);
            logger.serve(new MtkLogger.Link() {
                @Override
                public boolean isOpen() {
                    try {
                        // fails while no request reads from the connection
                        shadow.writeIncomingData(new byte[0]);
                        return true;
                    } catch (IllegalStateException e) {
                        return false;
                    }
                }

                @Override
                public InputStream commands() {
                    return shadow.getOutgoingDataStream();
                }

                @Override
                public void reply(byte[] data) {
                    shadow.writeIncomingData(data);
                }
            });
        }
        return connection;
    }

    /**
     * The user's answer comes after the request, on the main thread, as from Android's dialog.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Permission is always granted and no dialog is shown, unlike Android, where the user may
        // deny it and the broadcast then carries false in EXTRA_PERMISSION_GRANTED.
        grantPermission(device);
        final Intent intent = new Intent();
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, intent);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
