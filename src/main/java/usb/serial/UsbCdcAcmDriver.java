/*
 * Accepts any device that has a CDC communications interface or a CDC data interface, and sets its
 * line with the shared CDC requests. The data interface, which open() claims for the bulk
 * endpoints, is the CDC data interface when there is one and the communications interface
 * otherwise. Line requests go to the communications interface when there is one and to the data
 * interface otherwise. A device with only one of the two uses it for both.
 */
package usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB CDC ACM, the MTK chip's own USB port: a communications interface that takes the line
 * requests and a data interface with the bulk endpoints, or one of them alone.
 */
public class UsbCdcAcmDriver extends UsbDriver {

    public UsbCdcAcmDriver(UsbManager usbManager, UsbDevice device) throws ProbeException {
        super(usbManager, device);
        if (findInterface(UsbConstants.USB_CLASS_COMM) == null && findInterface(UsbConstants.USB_CLASS_CDC_DATA) == null) {
            throw new ProbeException("no CDC interface on " + device.getDeviceName());
        }
    }

    /**
     * Returns the first interface of the given class in device order, or null when none matches.
     */
    public final UsbInterface findInterface(int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbInterface findDataInterface() {
        final UsbInterface data = findInterface(UsbConstants.USB_CLASS_CDC_DATA);
        return data != null ? data : findInterface(UsbConstants.USB_CLASS_COMM);
    }

    @Override
    public void setLine() throws ProbeException {
        final UsbInterface comm = findInterface(UsbConstants.USB_CLASS_COMM);
        setLineCoding((comm != null ? comm : dataInterface).getId());
    }
}
