/*
 * Finds an attached USB device, opens a UsbReader on it and keeps that connection alive across
 * unplug and replug. connect calls attachDevices, which starts a reader for each device present
 * and keeps the last one. When no device is present, it schedules UsbSearchTask on a Timer, and
 * the task rebroadcasts each device it finds as a custom intent. UsbReceiver handles that intent
 * and the system attach and detach broadcasts: on attach it replaces the reader, and on detach it
 * restarts the search. The reader is static and shared by all instances, while the timer and
 * receiver belong to each instance; stop tears all three down.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import usb.serial.PortConfig;
import usb.serial.UsbReader;

public class UsbService extends UsbServiceBase {

    private static final String TAG = "UsbService";

    /**
     * connect returns without attaching anything when this is 3.
     */
    public int state;
    public TrackLog listener;
    /**
     * Non-null only while a search is scheduled; every path that replaces or clears it cancels the
     * old Timer first, so an old schedule never keeps firing beside a new one.
     */
    public Timer searchTimer;
    /**
     * Registered once by attachDevices and unregistered by stop; clearing it to null is what lets
     * a later attachDevices register again.
     */
    public UsbReceiver receiver;
    public java.util.ArrayList pendingMessages;
    public int retryInterval;
    public Context context;
    /**
     * Static, so one reader is shared by every UsbService instance and by the inner classes
     * through getReader and setReader; null means no device is connected.
     */
    public static UsbReader reader;
    /**
     * Passed to every UsbReader created here and wrapped by messenger.
     */
    public Handler handler;
    public Messenger messenger;
    public Handler secondaryHandler;

    public UsbService(Context ctx, TrackLog listener, Handler handler)
    {
        context = ctx;
        state = 0;
        this.listener = listener;
        this.handler = handler;
        messenger = new Messenger(handler);
        secondaryHandler = null;
        pendingMessages = new ArrayList();
        retryInterval = 60;
        Log.e(TAG, "--- start ---");
    }

    public class ConnectionCallback implements UsbReader.StateListener {
        public int type;
        public final Handler handler;

        public ConnectionCallback(int type) {
            this.type = type;
            // new Handler() binds to the Looper of the constructing thread, which is the
            // receiver's thread or the caller of attachDevices; construction throws if that thread
            // has no Looper.
            handler = new Handler();
        }

        @Override
        public void onDisconnected() {

            // The log is posted so that it runs on the thread this callback was created on, not on
            // the thread that reports the loss.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "callback: usb connection lost");
                }
            };
            handler.post(r);
        }

        @Override
        public void onStopped() {
            Log.d(TAG, "callback: usb onStopped");
        }
    }

    /**
     * These static accessors let the inner classes read and replace both per-instance and shared
     * state; each setter returns the value it just stored.
     */
    public static Timer getSearchTimer(UsbService s) {
        return s.searchTimer;
    }

    public static Timer setSearchTimer(UsbService s, Timer t) {
        s.searchTimer = t;
        return s.searchTimer;
    }

    public static UsbReader getReader() {
        return reader;
    }

    public static UsbReader setReader(UsbReader r) {
        reader = r;
        return reader;
    }

    public static Handler getHandler(UsbService s) {
        return s.handler;
    }

    public static Context getContext(UsbService s) {
        return s.context;
    }

    /**
     * Runs on the Timer's background thread and never connects directly: it broadcasts each device
     * it finds, so that UsbReceiver creates the reader on the receiver's thread.
     */
    public class UsbSearchTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "UsbTimeTask: usb connection search");
            UsbManager manager = (UsbManager) getContext(UsbService.this).getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                return;
            }
            // While a reader exists, each tick does nothing, though the timer keeps firing until
            // something cancels it.
            if (getReader() != null) {
                Log.i(TAG, "Setting USBReceiver already connected");
                return;
            }

            java.util.Map<String, UsbDevice> deviceMap = manager.getDeviceList();
            java.util.Iterator<UsbDevice> iterator = deviceMap.values().iterator();
            // An empty device list ends the tick quietly, and the next attempt comes one period
            // later.
            if (iterator.hasNext()) {
                // devices  available
                Log.i(TAG, "found USBReceiver");
                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();
                    if (device == null)
                        continue;
                    // debug strings
                    Log.i(TAG, "Setting device id " + device.getDeviceId());
                    Log.i(TAG, "Setting device class " + device.getDeviceClass());
                    Log.i(TAG, "Setting device name " + device.getDeviceName());
                    Log.i(TAG, "Setting device protocol " + device.getDeviceProtocol());
                    Log.i(TAG, "Setting device prodId " + device.getProductId());
                    Log.i(TAG, "Setting device descr " + device.describeContents());
                    Log.i(TAG, "Setting device vendor " + device.getVendorId());
                    int count = device.getInterfaceCount();
                    Log.i(TAG, "Setting device interfaces " + count);
                    for (int i = 0; i < count; i++) {
                        UsbInterface ui = device.getInterface(i);
                        Log.i(TAG, "Setting device interface class  " + ui.getInterfaceClass());
                        Log.i(TAG, "Setting device interface subcl  " + ui.getInterfaceSubclass());
                        Log.i(TAG, "Setting device interface proto  " + ui.getInterfaceProtocol());
                        Log.i(TAG, "Setting device interface id     " + ui.getId());
                        Log.i(TAG, "device endpoints: " + ui.getEndpointCount());
                        for (int j = 0; j < ui.getEndpointCount(); j++) {
                            UsbEndpoint ep = ui.getEndpoint(j);
                            Log.v(TAG, "endPt: : " + ep + " type: " + ep.getType() + " dir: " + ep.getDirection());
                        }
                        Log.i(TAG, "--- interfaces ---");
                    }

                    Log.i(TAG, "found USBReceiver 2");
                    // The device travels as a Parcelable extra under "device", the key UsbReceiver
                    // reads back.
                    Intent usbIntent = new Intent();
                    usbIntent.setAction("com.example.app.USBReader.ACTION_USB_DEVICE_ATTACHED");
                    usbIntent.putExtra("device", device);
                    // With several devices, one broadcast goes out per device and the receiver
                    // replaces the reader for each, so the last one handled stays connected.
                    getContext(UsbService.this).sendBroadcast(usbIntent);
                }
            }
        }
    }

    /**
     * Every attach cancels the search and replaces the current reader; every detach drops the
     * reader and restarts the search.
     */
    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "Received intent "+action);
            // try to connect usb device if not already
            if (action.equals("com.example.app.USBReader.ACTION_USB_DEVICE_ATTACHED")) {
                UsbDevice usbDevice = intent.getParcelableExtra("device");

                if (usbDevice != null) {

                    // The timer is cancelled before being cleared, so no further search ticks run
                    // once a device has been found.
                    if (getSearchTimer(UsbService.this) != null) {
                        getSearchTimer(UsbService.this).cancel();
                    }
                    setSearchTimer(UsbService.this, null);
                    if (getReader() != null ) {
                        getReader().stop();
                    }
                    Log.i(TAG, "Setting USBReceiver " + usbDevice.getDeviceName());
                    // The new reader is bound to the device name and the service's handler; it is
                    // sent a PortConfig, given the callback and then started, in the same order
                    // attachDevices uses.
                    setReader(new UsbReader(context, usbDevice.getDeviceName(), getHandler(UsbService.this)));
                    getReader().send(new PortConfig());
                    getReader().setListener(new ConnectionCallback(1));
                    getReader().start();
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // The system broadcast is read under the literal key "device", which is the same
                // string UsbManager.EXTRA_DEVICE holds.
                UsbDevice usbDevice = intent.getParcelableExtra("device");

                if (usbDevice != null) {

                    if (getSearchTimer(UsbService.this) != null) {
                        getSearchTimer(UsbService.this).cancel();
                    }
                    if (getReader() != null ) {
                        getReader().stop();
                    }
                    setSearchTimer(UsbService.this, null);

                    Log.i(TAG, "Setting USBReceiver " + usbDevice.getDeviceName());
                    setReader(new UsbReader(context, usbDevice.getDeviceName(), getHandler(UsbService.this)));
                    getReader().send(new PortConfig());
                    getReader().setListener(new ConnectionCallback(1));
                    getReader().start();
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // The detached device is not compared with the connected one, so any detach drops
                // the current reader.
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {

                    if (getReader() != null) {
                        Log.i(TAG, "Dropping USBReceiver ");
                        getReader().stop();
                        setReader(null);
                    }
                    if (getSearchTimer(UsbService.this) != null) {
                        getSearchTimer(UsbService.this).cancel();
                    }
                    // The search restarts with a 10000 ms delay and period: the first check comes
                    // 10 s after the unplug, then one every 10 s until an attach cancels it.
                    setSearchTimer(UsbService.this, new Timer());
                    getSearchTimer(UsbService.this).schedule(new UsbSearchTask(), 10000L, 10000L);
                }
            } else if (action.equals("com.example.bridge.USBReader.USB_PERMISSION")) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                }
            } else {
                Log.e(TAG,"Unknown action "+action);
            }
        }
    }


    @Override
    public synchronized void connect(String str) {
        Log.i(TAG, "connect:" + str);
        // A state of 3 makes connect return at once; synchronized serialises connect with stop on
        // this instance.
        if (state == 3)
            return;
        attachDevices();
    }

    @Override
    public void disconnect() {
        // Delegates to stop, so the receiver, the search timer and the shared reader are all
        // released.
        stop();
        Log.i(TAG, "onDestroy ");
    }

    @Override
    public void restart() {
        // The same reader object is stopped and then started again; no new device lookup takes
        // place, so a different device is not picked up here.
        if (getReader() != null) {
            getReader().stop();
        }
        if (getReader() != null) {
            getReader().start();
        }
    }

    /**
     * The reader is stopped and started again, as after a lost connection.
     */
    @Override
    public void onCommandTimeout() {
        restart();
    }

    /**
     * Ends the search, the receiver and the reader, so a later connect starts afresh.
     */
    @Override
    public synchronized void stop() {
        Log.i(TAG, "stop ");

        // The timer is cancelled before the receiver is unregistered, so no later search tick
        // broadcasts an attach after the receiver is gone.
        if (getSearchTimer(this) != null) {
            getSearchTimer(this).cancel();
            setSearchTimer(this, null);
        }
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the field is cleared at once to keep a second stop from calling it
            // again.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (getReader() != null) {
            getReader().stop();
            setReader(null);
        }
    }

    @Override
    public void write(String s) {
        // Text is dropped without error while no reader is connected.
        if (getReader() != null) {
            getReader().write(s);
        }
    }

    public static Message createMessage(String s, int i)
    {
        // Message.obtain reuses a pooled Message; for example, createMessage("ok", 2) yields what
        // 2 and obj "ok".
        Message message = Message.obtain();
        message.what = i;
        message.obj = s;
        return message;
    }

    /**
     * Returns early, without registering the receiver, when there is no USB manager or when the
     * shared reader already exists.
     */
    public void attachDevices() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }
        if (getReader() != null ) {
            Log.i(TAG, "Setting USBReceiver already connected");
            return;
        }
        Log.i(TAG, "Setting USBReceiver");
        HashMap<String, UsbDevice> deviceMap = manager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        // With no devices present, the search timer takes over, and its ticks reach UsbReceiver
        // through the filter registered below.
        if (!iterator.hasNext()) {
            // no devices available
            Log.i(TAG, "USBReceiver no device found");
            if (getSearchTimer(UsbService.this) != null) {
                getSearchTimer(UsbService.this).cancel();
            }
            setSearchTimer(UsbService.this, new Timer());
            getSearchTimer(UsbService.this).schedule(new UsbSearchTask(), 10000L, 10000L);
        } else {
            // devices found
            while (iterator.hasNext()) {
                // Each non-null device gets a new reader in turn, and the previous one is stopped;
                // with two devices only the last one iterated stays open, and HashMap order
                // decides which that is.
                UsbDevice device = iterator.next();
                if (device == null)
                    continue;
                Log.i(TAG, "Setting device id " + device.getDeviceId());
                Log.i(TAG, "Setting device class " + device.getDeviceClass());
                Log.i(TAG, "Setting device name " + device.getDeviceName());
                Log.i(TAG, "Setting device protocol " + device.getDeviceProtocol());
                Log.i(TAG, "Setting device prodId " + device.getProductId());
                Log.i(TAG, "Setting device descr " + device.describeContents());
                Log.i(TAG, "Setting device vendor " + device.getVendorId());
                int count = device.getInterfaceCount();
                Log.i(TAG, "Setting device interfaces " + count);
                for (int i = 0; i < count; i++) {
                    UsbInterface ui = device.getInterface(i);
                    Log.i(TAG, "Setting device interface class  " + ui.getInterfaceClass());
                    Log.i(TAG, "Setting device interface subcl  " + ui.getInterfaceSubclass());
                    Log.i(TAG, "Setting device interface proto  " + ui.getInterfaceProtocol());
                    Log.i(TAG, "Setting device interface id     " + ui.getId());
                    Log.i(TAG, "device endpoints: " + ui.getEndpointCount());
                    for (int j = 0; j < ui.getEndpointCount(); j++) {
                        UsbEndpoint ep = ui.getEndpoint(j);
                        Log.v(TAG, "endPt: : " + ep + " type: " + ep.getType() + " dir: " + ep.getDirection());
                    }
                    Log.i(TAG, "--- interfaces ---");
                }

                Log.i(TAG, "Setting USBReceiver 2");
                if (getReader() != null) {
                    getReader().stop();
                }
                // The static field reader is read directly right after this call; it is the same
                // field setReader has just assigned.
                setReader( new UsbReader(context, device.getDeviceName(),handler));
                reader.send(new PortConfig());
                reader.setListener(new ConnectionCallback(1));
                reader.start();

            }
        }

        // Registered only after the devices present now have been handled, and only once. The
        // custom action is included so that broadcasts from UsbSearchTask reach the receiver; it
        // is not exported, so only this app and the system's USB broadcasts reach it.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.app.USBReader.ACTION_USB_DEVICE_ATTACHED");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        Log.i(TAG, "Setting registerUSBReceiver");
        receiver = new UsbReceiver();
        // The registerReceiver overload that takes a flag exists from API 33, so older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

}
