package usb.serial;

// This class encapsulates the configuration settings of a serial port
public class PortConfig {
    /**
     * Defaults are 9600 baud, 8 data bits, parity and flow control 0, DTR on and RTS off.
     */
    public int baudRate = 9600;
    public int dataBits = 8;
    public int parity = 0;
    public int flowControl = 0;
    public boolean rtsEnabled = false;
    public boolean dtrEnabled = true;

    public PortConfig() {
        // empty
    }

    /**
     * Takes over the given settings.
     */
    public void add(PortConfig config) {
        this.baudRate = config.baudRate;
        this.dataBits = config.dataBits;
        this.parity = config.parity;
        this.flowControl = config.flowControl;
        this.rtsEnabled = config.rtsEnabled;
        this.dtrEnabled = config.dtrEnabled;
    }
}
