package logger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for an MTK GPS logger, the device at the other end of the plug-in's Bluetooth or USB
 * link (a device is not rebuilt here). It holds log settings, a status and a flash memory, answers
 * the PMTK commands that the plug-in sends and, like a real logger, sends a position sentence
 * about once a second. Under Robolectric it is paired as a Bluetooth device or plugged in as a
 * USB device; the shadows LoggerBluetoothDevice and LoggerUsbManager hand it the links.
 */
public class MtkLogger {

    public static final String ADDRESS = "00:0B:0D:4A:12:34";
    public static final String NAME = "MTK GPS Logger";
    public static final String RELEASE = "M-core_1.94";
    public static final String PRODUCT_ID = "0002";
    public static final int FLASH_SIZE = 2 * 1024 * 1024;
    /** The $PMTK182 parameters that go out as hex; the others are decimal. */
    public static final List<Integer> HEX = Arrays.asList(2, 8, 10, 11, 12);

    /** The logger the shadows serve. */
    public static volatile MtkLogger attached;

    /** $PMTK182 parameters by number: 2 format, 3 seconds, 4 metres, 5 km/h, 6 method, 7 status. */
    public final Map<Integer, Integer> settings = Collections.synchronizedMap(new HashMap<>());
    public final byte[] flash = new byte[FLASH_SIZE];
    /** The first free byte of the flash memory. */
    public volatile int address;
    public volatile int recordCount;
    /** Every well-formed command, without '$' and checksum, in order of arrival. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The next command that starts with this is left unanswered, as when a link loses it. */
    public volatile String drop;
    public volatile boolean running = true;
    /** The next this many Bluetooth connects fail, as while the logger is out of range. */
    public volatile int unreachable;
    public UsbDevice usbDevice;

    /**
     * One link to the plug-in: what it writes and a way to answer it.
     */
    public interface Link {
        boolean isOpen();

        InputStream commands() throws IOException;

        void reply(byte[] data) throws IOException;
    }

    public MtkLogger() {
        Arrays.fill(flash, (byte) 0xFF);
        settings.put(1, 1);
        settings.put(2, 0x3F);
        settings.put(3, 15);
        settings.put(4, 0);
        settings.put(5, 0);
        settings.put(6, 1);
        settings.put(7, 1);
        settings.put(11, 0);
        settings.put(12, 1);
    }

    /**
     * Loads a dump in the logger's flash layout; records is the count that the logger reports.
     */
    public MtkLogger load(byte[] dump, int records) {
        System.arraycopy(dump, 0, flash, 0, dump.length);
        address = dump.length;
        recordCount = records;
        return this;
    }

    /**
     * Pairs the logger with the default Bluetooth adapter, beside the devices paired already, and
     * turns the adapter on.
     */
    public MtkLogger pairOverBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        final Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        attached = this;
        return this;
    }

    /**
     * Plugs the logger in over USB with the given ids and a single interface of the given class
     * that holds a bulk in and a bulk out endpoint.
     */
    public MtkLogger plugInUsb(int vendorId, int productId, int interfaceClass) {
        usbDevice = usbDevice("/dev/bus/usb/001/002", vendorId, productId, interfaceClass);
        final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice, false);
        attached = this;
        return this;
    }

    public static UsbDevice usbDevice(String name, int vendorId, int productId, int interfaceClass) {
        final UsbInterface usbInterface = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "logger", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "MTK", "GPS Logger", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /**
     * Ends every link's thread.
     */
    public void stop() {
        running = false;
        if (attached == this) {
            attached = null;
        }
    }

    /**
     * Serves the link on a thread of its own from the moment it opens until it closes.
     */
    public void serve(Link link) {
        final Thread thread = new Thread(() -> {
            try {
                while (running && !link.isOpen()) {
                    Thread.sleep(10);
                }
                final InputStream commands = link.commands();
                final StringBuilder line = new StringBuilder();
                long nextFix = 0;
                while (running && link.isOpen()) {
                    if (System.currentTimeMillis() >= nextFix) {
                        // Each second only one GPRMC sentence goes out, always with the same
                        // coordinates and zero speed. An MTK receiver reports its real fix and by
                        // default also sends other NMEA sentences such as GGA and GSV.
                        link.reply(sentence(position()));
                        nextFix = System.currentTimeMillis() + 1000;
                    }
                    while (commands.available() > 0) {
                        final int c = commands.read();
                        if (c == '\n') {
                            handle(line.toString(), link);
                            line.setLength(0);
                        } else if (c != '\r') {
                            line.append((char) c);
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (IOException | IllegalStateException | InterruptedException e) {
                // the link is gone
            }
        }, "mtk-logger");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Handles one command line such as "$PMTK182,2,8*3E"; a line whose checksum is wrong is
     * ignored.
     */
    public void handle(String line, Link link) throws IOException {
        final int star = line.lastIndexOf('*');
        if (!line.startsWith("$") || star < 0) {
            return;
        }
        final String body = line.substring(1, star);
        if (!checksum(body).equalsIgnoreCase(line.substring(star + 1).trim())) {
            return;
        }
        received.add(body);
        if (drop != null && body.startsWith(drop)) {
            drop = null;
            return;
        }
        final String[] f = body.split(",");
        switch (f[0]) {
            case "PMTK101":
                link.reply(sentence("PMTK010,001"));
                break;
            case "PMTK400":
                link.reply(sentence("PMTK500,1000,0,0,0.0,0.0"));
                break;
            case "PMTK605":
                link.reply(sentence("PMTK705," + RELEASE + "," + PRODUCT_ID + ",GPS-LOGGER,1.0"));
                break;
            case "PMTK182":
                logCommand(f, link);
                break;
            default:
                // unsupported command
                link.reply(sentence("PMTK001," + f[0].substring(4) + ",1"));
        }
    }

    public void logCommand(String[] f, Link link) throws IOException {
        final int sub = Integer.parseInt(f[1]);
        switch (sub) {
            case 1:
                final int key = Integer.parseInt(f[2]);
                settings.put(key, Integer.parseInt(f[3], HEX.contains(key) ? 16 : 10));
                break;
            case 2:
                final int query = Integer.parseInt(f[2]);
                final int value = query == 8 ? address : query == 10 ? recordCount : settings.getOrDefault(query, 0);
                link.reply(sentence("PMTK182,3," + query + "," + (HEX.contains(query) ? String.format("%08X", value) : Integer.toString(value))));
                return;
            case 4:
                settings.put(7, 1);
                break;
            case 5:
                settings.put(7, 2);
                break;
            case 7:
                final int offset = Integer.parseInt(f[2], 16);
                final int length = Integer.parseInt(f[3], 16);
                for (int start = offset; start < offset + length; start += 2048) {
                    final StringBuilder hex = new StringBuilder();
                    for (int i = start; i < Math.min(start + 2048, offset + length); i++) {
                        hex.append(String.format("%02X", i < FLASH_SIZE ? flash[i] : (byte) 0xFF));
                    }
                    link.reply(sentence(String.format("PMTK182,8,%08X,", start) + hex));
                }
                break;
            case 9:
                Arrays.fill(flash, (byte) 0xFF);
                address = 0;
                recordCount = 0;
                break;
            case 6:
            case 10:
                break;
            default:
                link.reply(sentence("PMTK001,182," + sub + ",1"));
                return;
        }
        link.reply(sentence("PMTK001,182," + sub + ",3"));
    }

    /**
     * A fix at the logger's place, with the time now.
     */
    public String position() {
        final SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSS,'A',", Locale.US);
        final SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date now = new Date();
        return "GPRMC," + format.format(now) + "4807.0380,N,01131.0000,E,0.0,0.0," + date.format(now) + ",,,A";
    }

    public static byte[] sentence(String body) {
        return ("$" + body + "*" + checksum(body) + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * NMEA checksum: XOR of the characters between '$' and '*', as two hex digits.
     */
    public static String checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("%02X", sum);
    }
}
