package usb;

/**
 * Operations a link must offer; SentenceMessage implements them over Bluetooth.
 */
public abstract class UsbServiceBase {
    public abstract void connect(String deviceName);

    public abstract void disconnect();

    public abstract void restart();

    public abstract void stop();

    public abstract void write(String data);

    /**
     * A command got no answer in time: the link reconnects as after a lost connection.
     */
    public abstract void onCommandTimeout();
}
