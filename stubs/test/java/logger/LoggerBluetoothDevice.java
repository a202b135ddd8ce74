package logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * STAND-IN part of MtkLogger: the RFCOMM socket that the app opens to the paired logger gets the
 * logger at its other end, a fresh socket for each connect as on a real device, secure or not.
 * While the logger is unreachable, the socket is closed, so its connect fails.
 */
@Implements(BluetoothDevice.class)
public class LoggerBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    public BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        final MtkLogger logger = MtkLogger.attached;
        if (logger == null || !MtkLogger.ADDRESS.equals(device.getAddress())) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // For the logger's address any UUID reaches the logger, unlike Android, whose connect
        // looks the UUID up on the remote device.
        final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (logger.unreachable > 0) {
            logger.unreachable--;
            socket.close();
            return socket;
        }
        logger.serve(new MtkLogger.Link() {
            @Override
            public boolean isOpen() {
                return socket.isConnected();
            }

            @Override
            public InputStream commands() {
                return shadow.getOutputStreamSink();
            }

            @Override
            public void reply(byte[] data) throws IOException {
                shadow.getInputStreamFeeder().write(data);
                shadow.getInputStreamFeeder().flush();
            }
        });
        return socket;
    }

    /**
     * This returns the secure socket, unlike Android, which creates one without authentication or
     * encryption.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
