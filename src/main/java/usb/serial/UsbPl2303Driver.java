/*
 * Accepts any device with the Prolific vendor id, whatever its product, and sets the line with the
 * CDC line requests sent to interface 0.
 */
package usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Prolific PL2303 (vendor 0x067B): its line coding and control line requests.
 */
public class UsbPl2303Driver extends UsbDriver {

    public static final int VENDOR_PROLIFIC = 0x067B;

    public UsbPl2303Driver(UsbManager usbManager, UsbDevice device) throws ProbeException {
        super(usbManager, device);
        if (device.getVendorId() != VENDOR_PROLIFIC) {
            throw new ProbeException("not a PL2303: " + device.getDeviceName());
        }
    }

    @Override
    public void setLine() throws ProbeException {
        setLineCoding(0);
    }
}
