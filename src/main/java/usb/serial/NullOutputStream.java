/*
 * An OutputStream that discards every byte: both write overloads return without doing anything.
 */
package usb.serial;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    public static final NullOutputStream EMPTY_OUTPUT = new NullOutputStream();

    @Override
    public void write(int oneByte) {
    }

    @Override
    public void write(byte[] buffer, int offset, int size) {
    }
}
