/*
 * Picks the bulk in and out endpoints of a USB interface when constructed. Once started as a
 * thread, it repeatedly queues a one-byte read on the in endpoint and waits for it on the shared
 * connection. Each received byte is decoded only for debug logging, and nothing else uses it.
 * stopReading clears the running flag the loop tests, and the request is closed when the loop ends
 * for any reason.
 */
package usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import usb.UsbService;

public class InterruptReader extends Thread {

    /**
     * Debug switch for logging.
     */
    public boolean debug = false;
    /**
     * Logging tag.
     */
    public String logTag = "UsbLoggerDevice";
    public boolean autoStart = true;
    public boolean pendingRead = false;
    public UsbService service;
    /**
     * USB connection used for the requests.
     */
    public UsbDeviceConnection connection;
    /**
     * The USB interface holding the endpoints.
     */
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint, outEndpoint;
    public String serial;
    /**
     * Volatile because stopReading is called on a thread other than the one in run. run sets it
     * true itself, so calling stopReading before start has no lasting effect.
     */
    public volatile boolean running;

    public InterruptReader(UsbService service,
                           UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.service = service;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.serial = connection.getSerial();
        if (debug) Log.d(this.logTag, "mSerial: " + this.serial);
        if (debug) Log.d(this.logTag, "endpoints: "
                + usbInterface.getEndpointCount());
        UsbEndpoint in = null, out = null;

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only bulk endpoints count, the last one of each direction.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }

        }
        // With exactly one endpoint, that endpoint becomes both in and out whatever its type and
        // direction, even if the scan already found one side. Any other interface lacking both a
        // bulk in and a bulk out endpoint is rejected.
        if ((in == null) || (out == null)) {
            if (usbInterface.getEndpointCount() == 1) {
                in = usbInterface.getEndpoint(0);
                out = usbInterface.getEndpoint(0);
            } else {
                throw new IllegalArgumentException("not all endpoints found");
            }
        }
        this.inEndpoint = in;
        this.outEndpoint = out;

    }

    /**
     * Takes effect only when the loop next tests running, that is after the pending requestWait
     * returns.
     */
    public void stopReading() {
        this.running = false;
    }

    @Override
    public void run() {
        String str;
        ByteBuffer buffer = ByteBuffer.allocate(1);
        UsbRequest request = new UsbRequest();
        request.initialize(this.connection, inEndpoint);
        this.running = true;
        try {
            while (this.running) {
                boolean queued = request.queue(buffer, 1);
                if (debug) Log.d(logTag, "usb request: " + queued);
                // requestWait returns whichever request on this connection completed. Only a match
                // with this reader's request is treated as data; anything else just pauses 20 ms
                // before the next pass.
                if (request.equals(connection.requestWait())) {
                    byte[] packetBuffer = new byte[1];
                    // the request leaves the position after the byte it put
                    ((Buffer) buffer).flip();
                    buffer.get(packetBuffer, 0, 1);
                    // A zero byte is logged as empty rather than decoded.
                    if (packetBuffer[0] != (byte) 0) {
                        str = new String(packetBuffer, "US-ASCII");
                        String arr = Arrays.toString(packetBuffer);
                        if (debug)
                            Log.d(this.logTag, "usb data: 1 " + str);
                        if (debug)
                            Log.d(this.logTag, "usb data: 1 " + arr);
                    } else {
                        if (debug)
                            Log.d(this.logTag, "usb data: buffer 0 ");
                    }
                    ((Buffer) buffer).clear();
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (debug)
                Log.i(this.logTag, "running ... close");
            request.close();
        }

    }
}
