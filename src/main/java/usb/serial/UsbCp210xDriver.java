/*
 * Accepts only devices whose vendor and product ids DeviceTable lists, and sets the line with four
 * vendor requests to the data interface in a fixed order: enable first, then baud rate, line
 * control and the control lines.
 */
package usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Silicon Labs CP210x, the devices that DeviceTable lists. Its vendor requests: interface
 * enable, baud rate, line control (data bits, parity, one stop bit) and the modem handshake
 * lines DTR and RTS.
 */
public class UsbCp210xDriver extends UsbDriver {

    public UsbCp210xDriver(UsbManager usbManager, UsbDevice device) throws ProbeException {
        super(usbManager, device);
        if (!DeviceTable.isSupported(device.getVendorId(), device.getProductId())) {
            throw new ProbeException("not a CP210x: " + device.getDeviceName());
        }
    }

    @Override
    public void setLine() throws ProbeException {
        final int index = dataInterface.getId();
        control(0x41, 0x00, 1, index, null);
        control(0x41, 0x1E, 0, index, baudRate());
        // Data bits go in the high byte and parity from bit 4 up.
        control(0x41, 0x03, (config.dataBits << 8) | (config.parity << 4), index, null);
        // the mask bits 8 and 9 let the request change DTR and RTS
        control(0x41, 0x07, controlLines() | 0x0300, index, null);
    }
}
