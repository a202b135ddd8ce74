package usb.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import usb.SentenceMessage;
import usb.UsbService;

/**
 * Reads NMEA sentences from a receiver connected to the USB host port of an
 * Android device
 */
public class UsbReader {

    public static final String TAG = UsbReader.class.getSimpleName();
    public final UsbController controller;
    public StateListener listener;
    public Messenger uiMessenger;
    public Context context;

    /**
     * onDisconnected runs on the connection thread after each lost connection. onStopped runs on
     * whichever thread calls stop.
     */
    public interface StateListener {
        void onDisconnected();

        void onStopped();
    }

    /**
     * No-op default, so the listener field is never null and callbacks need no null check.
     */
    public static final StateListener EMPTY_LISTENER = new StateListener() {
        @Override
        public void onDisconnected() {
            // empty
        }

        @Override
        public void onStopped() {
            // empty
        }

    };

    /**
     * Throws IllegalStateException from UsbController when the USB service is unavailable.
     */
    public UsbReader(final Context context, final String key, final Handler uiHandler) {
        controller = new UsbController(context);
        listener = EMPTY_LISTENER;
        uiMessenger = new Messenger(uiHandler);
        this.context = context;
    }

    /**
     * Null is rejected so the non-null listener rule holds.
     */
    public void setListener(final StateListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            throw new IllegalStateException();
        }
    }

    public void send(PortConfig config) {
        controller.enqueue(config);
    }

    public void start() {
        controller.start();
    }

    public void stop() {
        Log.v(TAG, "stop()");
        controller.stop();
    }

    /**
     * Write failures are only printed. write throws when start has not run or stop already
     * cleared the thread.
     */
    public void write(final String command) {
        try {
            controller.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Handles USB attach/detach and permission events, manages the driver of the
     *  connected device and forwards received lines.
     */
    public class UsbController {

        public Context context;
        public UsbManager usbManager;
        /**
         * Opened when the state becomes 3 and on stop, closed on every other state, so a waiter
         * wakes once the port is open or the reader has stopped.
         */
        public final ConditionVariable portOpenSignal;
        public final PortConfig queue;
        public ConnectionThread thread;
        public boolean trackingEnabled = false;
        /**  the last command sent to the device */
        public String lastCommand;
        /**  indicates if we are waiting for a PMTK reply */
        public boolean awaitingReply;
        /**  number of lines received since the last command without a PMTK reply */
        public int noAnswerCount = 0;
        /** set to 2 when a command has to be repeated after no answer */
        public int retryState;
        /** the command which was not answered and has to be repeated */
        public String retryCommand;

        public UsbController(final Context context) {
            this.context = context;
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            this.portOpenSignal = new ConditionVariable(false);
            this.queue = new PortConfig();
            if (this.usbManager == null) {
                throw new IllegalStateException("USB not available");
            }
        }

        public final UsbDevice findSupportedDevice() {
            final HashMap<String, UsbDevice> usbDeviceList = this.usbManager.getDeviceList();
            Log.v(TAG, "DeviceList size: " + usbDeviceList.size());
            for (UsbDevice dev : usbDeviceList.values()) {
                UsbDriver ctrl = probeDevice(dev);
                if (ctrl != null) {
                    return dev;
                }
            }
            return null;
        }

        public void processLine(final String s) {
            if (s == null) {
                return;
            }
            // Fires after 101 lines pass without a reply. It stores the last command with
            // retryState 2 and resets the counter, so it fires at most once per 101 lines.
            if (this.awaitingReply && this.noAnswerCount > 100) {
                Log.e(TAG, "no answer - again");
                this.retryCommand = lastCommand;
                this.retryState = 2;
                this.noAnswerCount = 0;
            }
            // Any $PMTK line counts as the awaited reply, whichever command it answers. The 182,6
            // acknowledgement clears the flag that writeCommand sets for PMTK182,6,1.
            if (s.startsWith("$PMTK")) {
                this.awaitingReply = false;
                if (s.contains("PMTK001,182,6")) {
                    trackingEnabled = false;
                }
                this.noAnswerCount = 0;
            } else {
                this.noAnswerCount++;
            }
            // Every line, replies included, goes to the UI with what 101 and arg1 3.
            final Message msg = SentenceMessage.buildMessage(s, 101);
            msg.arg1 = 3;
            try {
                uiMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * start registers this receiver for the permission, attach and detach actions.
         */
        public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                Log.v(TAG, "Received intent " + action);
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    final UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    onDeviceAttached(device);
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    final UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    onDeviceDetached(device);
                } else if (action.equals("com.example.usbgps.USBReader.USB_PERMISSION")) {
                    final UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    final boolean permitted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // A denial is dropped. Permission is asked again only by onDeviceAttached or
                    // start.
                    if (permitted) {
                        onPermissionGranted(device);
                    }
                } else {
                    Log.e(TAG, "Unknown action " + action);
                }
            }
        };

        /**
         * The probed driver only decides whether to ask for permission. onPermissionGranted probes
         * a new one.
         */
        public void onDeviceAttached(final UsbDevice device) {
            Log.d(TAG, "onUsbDeviceAttached() device=" + device.toString());
            final UsbDriver ctrl = this.probeDevice(device);
            if (ctrl != null) {
                this.requestPermission(device);
            }
        }

        /**
         * Needs start to have run, since it reads thread. Only the current driver's device
         * matters. setDriver(null) closes that driver and the gate, so attach blocks again.
         */
        public synchronized void onDeviceDetached(final UsbDevice device) {
            Log.d(TAG, "onUsbDeviceDetached() device=" + device.toString());
            final UsbDriver ctrl = this.thread.getDriver();
            if (ctrl == null) {
                return;
            }
            if (!device.equals(ctrl.getDevice())) {
                return;
            }
            this.thread.setDriver(null);
        }

        /**
         * The first granted device wins. Later grants are ignored while a driver is set. The queue
         * is attached before setDriver, so the driver has it when attach wakes.
         */
        public synchronized void onPermissionGranted(final UsbDevice device) {
            Log.d(TAG, "onUsbPermissionGranted() device=" + device.toString());
            if (this.thread.getDriver() != null) {
                return;
            }
            final UsbDriver ctrl = this.probeDevice(device);
            if (ctrl == null) {
                return;
            }
            ctrl.setQueue(this.queue);
            this.thread.setDriver(ctrl);
        }

        /**
         * Drivers are tried in order CDC ACM, CP210x, PL2303, and the first constructor without
         * ProbeException wins. Order therefore decides which driver claims a device that several
         * accept. Only the PL2303 failure is logged. Returns null when none accepts.
         */
        public final UsbDriver probeDevice(final UsbDevice device) {
            Log.d(TAG, "probeDevice() device=" + device.toString());
            try {
                return new UsbCdcAcmDriver(this.usbManager, device);
            } catch (UsbDriver.ProbeException e1) {
                try {
                    return new UsbCp210xDriver(this.usbManager, device);
                } catch (UsbDriver.ProbeException e2) {
                    try {
                        return new UsbPl2303Driver(this.usbManager, device);
                    } catch (UsbDriver.ProbeException e3) {
                        Log.d(TAG, "device error: " + e3.getMessage());
                    }
                }
            }
            return null;
        }

        /**
         * The action string must equal the one in usbReceiver and in start's filter, or the grant
         * never arrives.
         */
        public final void requestPermission(final UsbDevice device) {
            Log.d(TAG, "requestPermission() device=" + device.toString());
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this.context, 0, new Intent("com.example.usbgps.USBReader.USB_PERMISSION"),
                    PendingIntent.FLAG_MUTABLE);
            this.usbManager.requestPermission(device, permissionIntent);
        }



        /**
         * Drivers receive this same queue object in onPermissionGranted.
         */
        public synchronized void enqueue(PortConfig message) {
            this.queue.add(message);
        }

        /**
         * The receiver is registered and the thread started before looking for an already
         * connected device. A permission reply then finds both a receiver and a thread waiting in
         * attach. A device unplugged and plugged in again is let go and asked for again.
         */
        public synchronized void start() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.usbgps.USBReader.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            Log.v(TAG, "UsbReceiver start and register ");
            this.context.registerReceiver(this.usbReceiver, filter);
            this.thread = new ConnectionThread();
            this.thread.start();
            UsbDevice d = this.findSupportedDevice();
            if (d != null) {
                this.requestPermission(d);
            }
        }

        /**
         * Must follow start. portOpenSignal is opened last so anything waiting on it is released.
         */
        public synchronized void stop() {
            Log.v(TAG, "UsbReceiver stop and unregister ");
            this.context.unregisterReceiver(this.usbReceiver);
            this.thread.shutdown();
            this.thread = null;
            this.portOpenSignal.open();
        }

        /**
         * Holding the controller lock keeps this from racing stop clearing thread.
         */
        public synchronized void write(final String out) throws IOException {
            if (this.thread != null) {
                this.thread.writeCommand(out);
            } else {
                throw new IOException("not connected");
            }
        }

        /** Transfers data to and from the device.
         *  States: 2 connecting, 3 connected, 5 disconnected.
         */
        public class ConnectionThread extends Thread {
            public InputStream inputStream = NullInputStream.EMPTY_INPUT;
            public OutputStream outputStream = NullOutputStream.EMPTY_OUTPUT;
            /**
             * 0 until run sets 2.
             */
            public int state = 0;
            public volatile boolean stopped = false;
            public UsbDriver driver = null;
            /**
             * Open while a driver is set, and after shutdown. attach waits on it.
             */
            public final ConditionVariable driverReady = new ConditionVariable(false);

            /**
             * onStopped runs on the caller's thread while this thread's lock is held, before the
             * driver is closed. Opening driverReady releases a thread still waiting in attach.
             */
            public synchronized void shutdown() {
                this.stopped = true;
                UsbReader.this.listener.onStopped();
                if (this.driver != null) {
                    this.driver.close();
                    this.driver = null;
                }
                this.driverReady.open();
            }

            /**
             * Blocks holding no lock, then takes the controller lock before the thread lock. That
             * is the same order as the synchronized controller methods that call getDriver and
             * setDriver, so the two never deadlock. checkNotStopped after waking keeps a stopped
             * reader from opening the port.
             */
            public final void attach() throws DisconnectedException, UsbDriver.ProbeException {
                this.driverReady.block();
                synchronized (UsbController.this) {
                    synchronized (this) {
                        this.checkNotStopped();
                        Log.v(TAG, "attach(). conf: " + this.driver.getConfig().toString());
                        this.driver.open();
                        this.inputStream = this.driver.getInputStream();
                        this.outputStream = this.driver.getOutputStream();
                    }
                }
            }

            /**
             * On ProbeException it reports state 5 and retries every 2 s. A stop during the wait
             * is noticed by the next attach.
             */
            public final void connectLoop() throws DisconnectedException {
                Log.v(TAG, "connectLoop()");
                while (true) {
                    try {
                        this.attach();
                        return;
                    } catch (UsbDriver.ProbeException e) {
                        Log.e(TAG, "connectLoop " + e.getMessage());
                        synchronized (this) {
                            this.checkNotStopped();
                            this.setState(5);
                            try {
                                this.wait(2000);
                            } catch (InterruptedException e2) {
                                this.checkNotStopped();
                            }
                        }
                    }
                }
            }

            public synchronized UsbDriver getDriver() {
                return this.driver;
            }

            /**
             * Closing driverReady before the old driver closes keeps attach from passing the gate
             * with a closed driver. Setting null leaves the gate closed.
             */
            public synchronized void setDriver(final UsbDriver driver) {
                if (this.driver != null) {
                    this.driverReady.close();
                    this.driver.close();
                }
                this.driver = driver;
                if (driver != null) {
                    this.driverReady.open();
                }
            }

            /**
             * Every change sends what 100 with arg1 set to the new state. Entering 3 also opens
             * portOpenSignal and first sends what 102.
             */
            public final synchronized void setState(final int newState) {
                final int oldState = this.state;
                this.state = newState;
                Log.d(TAG, "setState() " + oldState + " -> " + newState);
                Message msg;
                if (this.state == 3) {
                    UsbController.this.portOpenSignal.open();
                    msg = Message.obtain();
                    msg.what = 102;
                    try {
                        uiMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    UsbController.this.portOpenSignal.close();
                }
                msg = UsbService.createMessage(null, 100);
                msg.arg1 = newState;
                try {
                    uiMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }

            public final synchronized void checkNotStopped() throws DisconnectedException {
                if (this.stopped) {
                    throw new DisconnectedException();
                }
            }

            public final void transferDataLoop() throws DisconnectedException {
                final byte[] buffer = new byte[8192];
                List<Byte> byteString = new ArrayList<>();
                final char[] bufferchar = new char[8192];
                List<Character> charString = new ArrayList<>();
                // becomes true at the first newline; data before it may be a partial line
                boolean gotFirstLf = false;
                try {
                    // Depends on the driver's exact simple class name. Renaming that class
                    // silently switches to the byte path.
                    boolean truncateBuffer = (this.driver.getClass().getSimpleName()
                            .equals("UsbCp210xController"));
                    for (; ; ) {
                        int n = this.inputStream.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            if (this.state != 3) {
                                this.setState(3);
                            }
                            try {
                                if (truncateBuffer) {
                                    for (int i = 0; i < n; i++) {
                                        // The cast sign-extends: byte 0xB0 (-80) becomes char
                                        // 0xFFB0, not 0x00B0.
                                        bufferchar[i] = (char)buffer[i];
                                    }
                                    for (int i = 0; i < n; i++) {
                                        char b = bufferchar[i];
                                        // Text before the first newline is forwarded only if it
                                        // starts with '$', and without a terminator. Later lines
                                        // get \r\n appended. A \r sent by the device stays in
                                        // charString, so "...*47\r\n" arrives as "...*47\r\r\n".
                                        if (b == '\n') {
                                            if (gotFirstLf) {
                                                // complete line: terminate it with \r\n
                                                char[] readChars = new char[charString.size() + 2];
                                                int j = 0;
                                                for (j = 0; j < charString.size(); j++) {
                                                    readChars[j] = charString.get(j);
                                                }

                                                readChars[j] = '\r';
                                                readChars[j + 1] = '\n';
                                                processLine(String.copyValueOf(readChars, 0, readChars.length));
                                            } else {
                                                StringBuilder str = new StringBuilder(charString.size());
                                                for (int j = 0; j < charString.size(); j++) {
                                                    str.append(charString.get(j));
                                                }
                                                String line = str.toString();
                                                if (line.startsWith("$")) {
                                                    processLine(line);
                                                }
                                            }
                                            charString.clear();
                                            gotFirstLf = true;
                                        } else {
                                            charString.add(b);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < n; i++) {
                                        byte b = buffer[i];
                                        // Bytes before the first newline are not collected. Later
                                        // lines go out without the \n but keep any \r, decoded
                                        // with the platform default charset.
                                        if (b == '\n') {
                                            if (gotFirstLf) {
                                                byte[] readBytes = new byte[byteString.size()];
                                                for (int j = 0; j < byteString.size(); j++) {
                                                    readBytes[j] = byteString.get(j);
                                                }
                                                processLine(new String(readBytes));
                                            } else {
                                                // Decodes the chunk up to this first newline; the
                                                // lines after it are collected below.
                                                String line = new String(Arrays.copyOf(buffer, i), "US-ASCII");
                                                if (line.startsWith("$")) {
                                                    processLine(line);
                                                }
                                            }
                                            byteString.clear();
                                            gotFirstLf = true;
                                        } else if (gotFirstLf) {
                                            byteString.add(b);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // n == 0 simply reads again. -1 ends the loop, and NullInputStream always
                        // returns it.
                        if (n < 0) {
                            throw new IOException("EOF");
                        }
                    }
                } catch (IOException e) {
                    Log.e(this.toString(), "transferDataLoop: " + e);
                }
                // The driver is closed but stays assigned, so the next attach reopens it. A
                // stopped thread exits here. Otherwise run reports state 5 and reconnects.
                synchronized (this) {
                    if (this.driver != null) {
                        this.driver.close();
                    }
                    this.inputStream = NullInputStream.EMPTY_INPUT;
                    this.outputStream = NullOutputStream.EMPTY_OUTPUT;
                    this.checkNotStopped();
                }
            }

            /**
             * The reply tracking is set even when writeBytes drops the command for not being
             * connected. No line ending is added, so cmd must carry its own. The length is
             * cmd.length(), so commands are expected to be ASCII, where chars and bytes count the
             * same.
             */
            public void writeCommand(final String cmd) throws IOException {
                Log.d(TAG, "out " + cmd);
                if (cmd.contains("PMTK182,6,1")) {
                    trackingEnabled = true;
                }
                awaitingReply = true;
                noAnswerCount = 0;
                lastCommand = cmd;
                writeBytes(cmd.getBytes(), 0, cmd.length());
            }

            /**
             * The stream is read under the lock but written outside it, so a slow write never
             * holds up state changes.
             */
            public void writeBytes(final byte[] data, final int offset, final int len)
                    throws IOException {
                OutputStream ostream;
                synchronized (this) {
                    if (this.state != 3) {
                        Log.e(TAG, "write() error: not connected");
                        return;
                    }
                    ostream = this.outputStream;
                }
                ostream.write(data, offset, len);
            }

            /**
             * Reports state 2 once, then cycles connect and transfer. Each lost connection reports
             * 5 and calls onDisconnected. Only DisconnectedException after a stop ends the thread.
             */
            @Override
            public void run() {
                Log.i(TAG, "BEGIN UsbToLocalSocket-USB");
                setName("UsbToLocalSocket-USB");
                try {
                    this.setState(2);
                    while (true) {
                        checkNotStopped();
                        this.connectLoop();
                        this.setState(3);
                        this.transferDataLoop();
                        this.setState(5);
                        UsbReader.this.listener.onDisconnected();
                    }
                } catch (DisconnectedException e) {
                    return;
                }
            }

        }

        /**
         * Thrown only by checkNotStopped to unwind the connection thread.
         */
        @SuppressWarnings("serial")
        public class DisconnectedException extends Exception
        {
        }
    }
}
