/*
 * Holds the connection to one USB serial device and turns it into byte streams. A probe builds a
 * subclass for a device. open() then opens and claims the data interface, picks its bulk
 * endpoints, has the subclass set the line through control() and prepares one UsbRequest on the in
 * endpoint. getInputStream and getOutputStream capture the connection, request and out endpoint as
 * they are at that moment, so they must be fetched after open() and stop working after close().
 * open and close are synchronized on the driver. config feeds setLine, controlLines and baudRate.
 */
package usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A USB serial chip. A subclass's constructor throws ProbeException for a device that is not its
 * own. open() claims the data interface, finds its bulk endpoints and sets the serial line from
 * the PortConfig with the chip's own requests.
 */
public abstract class UsbDriver {

    /**
     * Milliseconds allowed for every bulk write and control transfer.
     */
    public static final int TIMEOUT = 1000;

    public static class ProbeException extends Exception {
        public ProbeException(String message) {
            super(message);
        }
    }

    public final UsbManager usbManager;
    public final UsbDevice device;
    /**
     * Starts as a default PortConfig; setQueue replaces it, and the new values take effect at the
     * next setLine, that is, the next open().
     */
    public PortConfig config = new PortConfig();
    public UsbDeviceConnection connection;
    public UsbInterface dataInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * The one request that every read queues, one byte at a time, as InterruptReader reads.
     */
    public UsbRequest request;

    public UsbDriver(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /**
     * Sets the serial line on the open connection.
     */
    public abstract void setLine() throws ProbeException;

    /**
     * The interface that carries the serial data: the first one unless a subclass knows better.
     */
    public UsbInterface findDataInterface() {
        return device.getInterface(0);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setQueue(PortConfig config) {
        this.config = config;
    }

    public PortConfig getConfig() {
        return config;
    }

    public synchronized void open() throws ProbeException {
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new ProbeException("cannot open " + device.getDeviceName());
        }
        dataInterface = findDataInterface();
        // The claim is forced, taking the interface from any kernel driver; on failure the
        // connection is closed and cleared, so no open handle stays behind.
        if (!connection.claimInterface(dataInterface, true)) {
            connection.close();
            connection = null;
            throw new ProbeException("cannot claim the interface of " + device.getDeviceName());
        }
        inEndpoint = null;
        outEndpoint = null;
        // When an interface has several bulk endpoints in one direction, the last one wins;
        // interrupt and other endpoint types are ignored.
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            // close() releases the claimed interface and closes the connection; request is still
            // null at this point.
            close();
            throw new ProbeException("no bulk endpoints on " + device.getDeviceName());
        }
        // setLine runs with connection and dataInterface already set, which control() and the
        // subclasses' interface ids rely on.
        setLine();
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
    }

    /**
     * Each read waits for one byte and returns it; a failed request ends the stream with an
     * IOException.
     */
    public InputStream getInputStream() {
        final UsbDeviceConnection connection = this.connection;
        final UsbRequest request = this.request;
        return new InputStream() {
            final ByteBuffer buffer = ByteBuffer.allocate(1);

            @Override
            public int read() throws IOException {
                final byte[] b = new byte[1];
                read(b, 0, 1);
                // The mask turns the signed byte into 0..255, so 0xFF reads as 255 and never as
                // the -1 that marks end of stream.
                return b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                buffer.clear();
                // One byte is queued and requestWait blocks until some request finishes; if
                // queueing fails or the finished request is not this one, the read throws. Each
                // call returns one byte, which is a short read when len is larger.
                if (!request.queue(buffer, 1) || !request.equals(connection.requestWait())) {
                    throw new IOException("usb read failed");
                }
                b[off] = buffer.get(0);
                return 1;
            }
        };
    }

    public OutputStream getOutputStream() {
        final UsbDeviceConnection connection = this.connection;
        final UsbEndpoint endpoint = this.outEndpoint;
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The slice off..off+len is copied so the transfer starts at index 0; a negative
                // result, which includes a timeout after TIMEOUT ms, becomes an IOException.
                if (connection.bulkTransfer(endpoint, Arrays.copyOfRange(b, off, off + len), len, TIMEOUT) < 0) {
                    throw new IOException("usb write failed");
                }
            }
        };
    }

    /**
     * Each part is released only when present and its field is cleared, so a second call or a call
     * before open does nothing more.
     */
    public synchronized void close() {
        if (request != null) {
            request.close();
            request = null;
        }
        if (connection != null) {
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }
    }

    public void control(int requestType, int request, int value, int index, byte[] data) throws ProbeException {
        // The data length follows the array and is zero when data is null.
        if (connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, TIMEOUT) < 0) {
            throw new ProbeException("control request " + request + " failed");
        }
    }

    /**
     * DTR in bit 0, RTS in bit 1.
     */
    public int controlLines() {
        // For example, DTR on and RTS off gives 1, and both on gives 3.
        return (config.dtrEnabled ? 1 : 0) | (config.rtsEnabled ? 2 : 0);
    }

    /**
     * The baud rate as the chips take it: four bytes, little-endian.
     */
    public byte[] baudRate() {
        // For example, 9600 becomes the bytes 0x80, 0x25, 0x00, 0x00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(config.baudRate).array();
    }

    /**
     * The CDC class requests SET_LINE_CODING (baud rate, one stop bit, parity, data bits) and
     * SET_CONTROL_LINE_STATE, which the PL2303 takes as well.
     */
    public void setLineCoding(int index) throws ProbeException {
        // The seven-byte payload holds the four baud bytes, a zero stop-bit byte, then parity and
        // data bits, in that order.
        control(0x21, 0x20, 0, index, ByteBuffer.allocate(7).put(baudRate()).put((byte) 0)
                .put((byte) config.parity).put((byte) config.dataBits).array());
        control(0x21, 0x22, controlLines(), index, null);
    }
}
