/*
 * An InputStream that is always at end of stream: both read overloads return -1 without touching
 * the buffer.
 */
package usb.serial;

import java.io.InputStream;

public class NullInputStream extends InputStream {

    public static final NullInputStream EMPTY_INPUT = new NullInputStream();

    @Override
    public int read() {
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int size) {
        return -1;
    }
}
