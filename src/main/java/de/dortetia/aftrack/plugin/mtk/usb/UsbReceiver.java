/*
 * Broadcast receiver that opens and closes a connection to one USB device. When permission is
 * granted for a device, it opens the device, claims its first interface, stores the device and
 * connection in its fields and starts an InterruptReader on them with the service field. On a
 * detach broadcast for the stored device, it stops the reader, closes the connection and clears
 * those fields, so a later permission result can set up again. The tag, debug and service fields
 * are read but never assigned in this class.
 */
package de.dortetia.aftrack.plugin.mtk.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import usb.UsbService;

import usb.serial.InterruptReader;

public class UsbReceiver extends android.content.BroadcastReceiver {
    public String tag;
    public boolean debug;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    /**
     * Holds the running reader from setup until detach, and is null while no device is active.
     */
    public InterruptReader loggerDevice;
    public UsbService service;
    public UsbDevice device;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (debug) Log.d(tag, "USB receiver " + action );
        // Permission results arrive under this custom action; any other action apart from detach
        // is ignored.
        if ("de.dortetia.usb2tcp.USBReader.USB_PERMISSION".equals(action)) {
            // Setup runs under the receiver's lock, so two permission results do not interleave
            // their writes to the fields.
            synchronized (this) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (dev != null) {
                        if (debug) Log.d(tag, "setup device " + dev);
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        UsbDeviceConnection usbConn = usbManager.openDevice(dev);
                        // No connection ends the setup. A descriptor of -1 is only logged, and
                        // setup continues.
                        if (usbConn == null) {
                            Log.e(tag, "could not open usb device");
                            return;
                        }
                        if (usbConn.getFileDescriptor() == -1) {
                            Log.d("USB", "Fails to open DeviceConnection");
                        }
                        else {
                            if (debug) Log.d("USB", "DeviceConnection open");
                        }
                        // Without an interface nothing can be claimed, so the connection is closed
                        // and the fields stay unchanged.
                        if (dev.getInterfaceCount() == 0) {
                            Log.e(tag, "could not find usb interface");
                            usbConn.close();
                        } else {

                            // Only interface 0 is used, so on a device with several interfaces
                            // only the first is claimed.
                            UsbInterface intf = dev.getInterface(0);
                            Log.i(tag, "open succeeded");
                            // Passing true forces the claim, detaching any kernel driver bound to
                            // the interface.
                            if (usbConn.claimInterface(intf, true)) {
                                if (debug) Log.i(tag, "claim interface succeeded");
                                // The device and connection are stored before the reader is built,
                                // so a later detach of this device still closes the connection
                                // even if the reader was never created.
                                device = dev;
                                connection = usbConn;
                                try {
                                    loggerDevice = new InterruptReader(service, connection, intf);

                                }
                                catch (Exception e) {
                                    Log.i(tag, "UsbLoggerDevice Problem");
                                    e.printStackTrace();
                                    return;
                                }
                                if (debug) Log.i(tag, "call start");
                                // The reader is kept in loggerDevice, so a detach can stop it
                                // later.
                                loggerDevice.start();
                            } else {
                                Log.e(tag, "usb claim interface failed");
                                usbConn.close();
                            }
                        }
                    }
                } else {
                    // dev may be null here, and the log then shows null.
                    Log.d(tag, "permission denied for device " + dev);
                }
            }
        }
        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // This local shadows the field. Only the stored device's detach tears down the current
            // connection.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && device.equals(this.device)) {
                if (debug) Log.d(tag, "USB detached");
                // The teardown runs only when a connection is stored, and device and connection
                // are always set together during setup.
                if (connection != null) {
                    if (loggerDevice != null) {
                        // The reader is stopped before the connection it reads from is closed.
                        loggerDevice.stopReading();
                        loggerDevice = null;
                    }

                    if (usbInterface != null) {
                        usbInterface = null;
                    }
                    // Closing also releases the claimed interface, and clearing both fields lets
                    // the next permission result start fresh.
                    connection.close();
                    this.device = null;
                    this.connection = null;
                }
            }
        }

    }
}
