/*
 * Keeps a Bluetooth RFCOMM link to a device that exchanges newline-ended text sentences, and
 * reports status and every received line through a Messenger that wraps the given Handler.
 * connect() starts a ConnectTask that tries a secure and then an insecure socket off the main
 * thread. On success, onSocketConnected starts a ConnectedThread that reads lines and writes
 * commands, and commands queued in pendingCommands go out one per reply line. Failures set state 0
 * and go through retry(), which counts down retries and calls restart() to connect the same
 * address again, until retries run out or stop() sets state 4. The synchronized methods guard
 * state, connectTask and connectedThread.
 */
package usb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.dortetia.aftrack.plugin.mtk.PluginMTK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class SentenceMessage extends UsbServiceBase {

    /**
     * Taken once at construction. connect() asks for the default adapter again and checks it for
     * null, while disconnect() and tryConnect() use this field.
     */
    public final BluetoothAdapter adapter;

    public BluetoothDevice device;

    public ConnectedThread connectedThread;

    /**
     * Values set here are 2 while a connect is underway, 3 once a socket is connected and its
     * reader started, 4 after stop(), and 0 after a failure or cancel. setState() posts every
     * change.
     */
    public int state;
    public final Handler handler;

    public Context context;

    public Messenger messenger;

    public Handler callbackHandler;

    /**
     * Commands waiting to be sent. sendPendingCommand writes the head each time a reply line
     * arrives, so they leave in order, one per reply.
     */
    public ArrayList<String> pendingCommands;

    public ConnectTask connectTask;

    /**
     * Kept so that restart() can reconnect the same device.
     */
    public String address;

    /**
     * Set from the reader when a command stayed unanswered before a reconnect. onSocketConnected
     * logs it and clears it.
     */
    public String lastCommand;

    /**
     * Counted down by retry() and by each failed connect attempt, and restart() reconnects only
     * while it is above zero. Starting at 20, the twentieth failure brings it to 0 and ends
     * retrying.
     */
    public int retries = 20;
    public TrackLog trackLog;
    public long startTime = 0L;
    public static final byte[] initCommands = {4, 36, 14, 0, -3, 0, 0, 0, -62, 1, 0, 48, 13, 10};
    /**
     * The standard Serial Port Profile UUID, used for both the secure and the insecure socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connects on the AsyncTask background thread. The socket is kept in a field so that
     * onCancelled() can close it.
     */
    public class ConnectTask extends AsyncTask<BluetoothDevice, Void, Void> {

        public BluetoothDevice device;

        public BluetoothSocket socket;

        public String lastError;

        public ConnectTask() {
        }

        /**
         * Only the first device is used. If both the secure and the insecure socket fail, the
         * error is reported (state 0), the thread waits 500 ms, counts a retry and calls
         * restart(), which may start a new task from this thread. A failure to create a socket is
         * reported without a retry.
         */
        public Void connectDevice(BluetoothDevice... params) {
            this.device = params[0];
            Log.i("BTService", "connectMethod " + 0);
            try {
                Log.i("BTService", "Try create secure");
                this.socket = this.device.createRfcommSocketToServiceRecord(SentenceMessage.SPP_UUID);
                if (!tryConnect(this.socket)) {
                    Log.i("BTService", "Try create insecure");
                    this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SentenceMessage.SPP_UUID);
                    if (!tryConnect(this.socket)) {
                        SentenceMessage.this.reportError("Socket: " + this.lastError);
                        try {
                            synchronized (this) {
                                // wait() needs this object's monitor, and the timed wait spaces
                                // retries 500 ms apart.
                                wait(500L);
                            }
                        } catch (InterruptedException e) {
                        }
                        SentenceMessage.this.retries--;
                        SentenceMessage.this.restart();
                    }
                }
            } catch (IOException e) {
                SentenceMessage.this.reportError("connect: " + e.getLocalizedMessage());
            }
            return null;
        }

        public void handleResult(Void result) {
            super.onPostExecute(result);
        }

        public void handleProgress(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Returns false at once if the task was cancelled. Discovery is cancelled first because a
         * running scan slows a connect. On success the socket is handed to onSocketConnected on
         * this background thread; on failure it is closed and its message kept in lastError.
         */
        public final boolean tryConnect(BluetoothSocket socket) {
            if (isCancelled()) {
                Log.i("BTService", "tryConectToSocket Cancelled ");
                return false;
            }
            if (SentenceMessage.this.getAdapter().isDiscovering()) {
                Log.i("BTService", "Try cancelDiscovery");
                SentenceMessage.this.getAdapter().cancelDiscovery();
            }
            try {
                Log.i("BTService", "Try connect");
                socket.connect();
                Log.i("BTService", "Passed Connect");
                SentenceMessage.this.onSocketConnected(socket, this.device);
                return true;
            } catch (IOException e) {
                Log.e("BTService", "not connected " + e);
                try {
                    socket.close();
                } catch (IOException closeException) {
                    Log.e("BTService", "unable to close() socket during connection failure", closeException);
                }
                this.lastError = e.getLocalizedMessage();
                return false;
            }
        }

        @Override // android.os.AsyncTask
        public Void doInBackground(BluetoothDevice... params) {
            return connectDevice(params);
        }

        @Override // android.os.AsyncTask
        public void onCancelled() {
            super.onCancelled();
            // Closing the socket makes a connect() blocked on the background thread fail, so the
            // task can end.
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                Log.e("BTService", "close() of connect socket failed", e);
            }
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Void result) {
            handleResult(result);
        }

        @Override // android.os.AsyncTask
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override // android.os.AsyncTask
        public void onProgressUpdate(Void[] values) {
            handleProgress(values);
        }
    }

    public class ConnectedThread extends Thread {

        public BluetoothSocket socket;

        public InputStream inStream;

        public OutputStream outStream;

        public SentenceMessage owner;
        public String lastCommand;

        public boolean awaitingReply;
        public boolean lineSynced;

        public int unansweredLines = 0;

        public boolean logDownloadActive = false;

        // 1 = reading, 2 = reconnect requested, 0 = stopped
        public int runMode = 1;

        public ConnectedThread(BluetoothSocket socket, SentenceMessage owner) {
            Log.d("BTService", "create ConnectedThread");
            this.socket = socket;
            this.owner = owner;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BTService", "temp sockets not created", e);
            }
            this.inStream = tmpIn;
            this.outStream = tmpOut;
            this.runMode = 1;
        }

        /**
         * Clears the reply tracking, closes the socket only if it is still connected, and drops
         * the reference. Close errors are only logged.
         */
        public void closeSocket() {
            try {
                Log.d("BTService", "close() socket");
                this.unansweredLines = 0;
                this.awaitingReply = false;
                if (this.socket.isConnected()) {
                    this.socket.close();
                }
                this.socket = null;
                Log.d("BTService", "socket closed");
            } catch (IOException e) {
                Log.e("BTService", "close() of connect socket failed", e);
            }
        }

        /**
         * Runs on the reader thread, and every line goes to the Messenger as what 101, arg1 3,
         * with the line as obj. A line with the prefix checked here ends the wait for a reply and
         * sends the next queued command from this same thread. Other lines count as unanswered.
         * After a write, the 102nd unanswered line while still waiting sets runMode 2, so the
         * reader leaves its loop and retries once the current read is handled.
         */
        public void handleLine(String line) {
            if (line == null || this.owner == null) {
                return;
            }
            if (this.awaitingReply && this.unansweredLines > 100) {
                Log.e("BTService", "no answer - again");
                SentenceMessage.this.lastCommand = this.lastCommand;
                this.runMode = 2;
            }
            if (line.startsWith("$PMTK")) {
                this.awaitingReply = false;
                // This acknowledgement clears the flag that writeCommand set for the matching
                // command, so idle polling can again trigger a reopen.
                if (line.contains("PMTK001,182,6")) {
                    this.logDownloadActive = false;
                }
                this.unansweredLines = 0;
                SentenceMessage.this.sendPendingCommand();
            } else {
                this.unansweredLines++;
            }
            Message msg = SentenceMessage.buildMessage(line, 101);
            msg.arg1 = 3;
            try {
                SentenceMessage.getMessenger(SentenceMessage.this).send(msg);
            } catch (RemoteException e) {
                Log.e("BTService", e.toString());
            }
        }

        /**
         * Sleeps 20 ms at least once, then keeps waiting while state is 3 and the reader has not
         * yet seen a line end after a reopen, so a command is not sent into a resync. The text
         * goes out with '\n' in the platform default charset. The reply counters reset before the
         * write, and lastCommand is set only after a successful flush.
         */
        public void writeCommand(String text) {
            try {
                do {
                    Thread.sleep(20L);
                } while (SentenceMessage.getState(SentenceMessage.this) == 3 && !this.lineSynced);
                if (text.contains("PMTK182,6,1")) {
                    this.logDownloadActive = true;
                }
                this.awaitingReply = true;
                this.unansweredLines = 0;
                this.outStream.write((text + "\n").getBytes());
                this.outStream.flush();
                this.lastCommand = text;
            } catch (IOException e) {
                Log.e("BTService", "Exception during write", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Polls available() and sleeps 50 ms when nothing is there, so it never blocks in read().
         * The counter counts consecutive empty polls, and 101 of them take about 5 s.
         */
        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            Log.d("BTService", "BEGIN ConnectedThread");
            ArrayList<Byte> tmpList = new ArrayList<>();
            byte[] buffer = new byte[8186];
            this.lineSynced = true;
            int counter = 0;
            try {
                while (this.runMode == 1) {
                    int available = this.inStream.available();
                    // after more than 100 idle polls outside a log download the connection is reopened
                    if (!this.logDownloadActive && counter > 100) {
                        Log.e("BTService", "reopen socket");
                        this.lineSynced = false;
                        if (this.inStream.markSupported()) {
                            this.inStream.mark(0);
                            this.inStream.reset();
                        }
                        // The unanswered command is stored on the outer object before the
                        // reconnect.
                        if (this.awaitingReply) {
                            SentenceMessage.this.lastCommand = this.lastCommand;
                        }
                        this.runMode = 2;
                        counter = 0;
                    }
                    if (available > 0) {
                        int len = this.inStream.read(buffer);
                        // Bytes before a '\n' collect in tmpList across reads, so one line may
                        // span several read() calls.
                        for (int i = 0; i < len; i++) {
                            byte bt = buffer[i];
                            // A '\r' is not stripped, so a line ending in "\r\n" reaches
                            // handleLine with a trailing '\r'.
                            if (bt == '\n') {
                                if (this.lineSynced) {
                                    byte[] ret = new byte[tmpList.size()];
                                    for (int j = 0; j < tmpList.size(); j++) {
                                        ret[j] = tmpList.get(j);
                                    }
                                    handleLine(new String(ret));
                                } else {
                                    // While unsynced, the whole current read is decoded as ASCII
                                    // and passed on only if it starts with '$'. After this line
                                    // end the reader is synced again.
                                    byte[] copy = Arrays.copyOf(buffer, len);
                                    String lineString = new String(copy, "US-ASCII");
                                    if (lineString.startsWith("$")) {
                                        handleLine(lineString);
                                    }
                                }
                                tmpList.clear();
                                this.lineSynced = true;
                            } else if (this.lineSynced) {
                                tmpList.add(bt);
                            }
                        }
                        counter = 0;
                    } else {
                        counter++;
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure, such as the socket having been closed, counts as a lost link and
                // goes through retry().
                Log.e("BTService", "disconnected", e);
                SentenceMessage.this.retry();
            } catch (IndexOutOfBoundsException e) {
                Log.e("BTService", "index oob", e);
                SentenceMessage.this.retry();
            }
            // Only runMode 2 retries here. runMode 0, set by cancelConnecting, ends the thread
            // without one.
            if (this.runMode == 2) {
                SentenceMessage.this.retry();
            }
        }
    }

    /**
     * Every status change and received line is posted to handler through messenger. No connection
     * is started here.
     */
    public SentenceMessage(Context context, TrackLog logFile, Handler handler) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.trackLog = logFile;
        this.handler = handler;
        this.messenger = new Messenger(handler);
        this.callbackHandler = null;
        this.pendingCommands = new ArrayList<>();
        this.retries = 20;
        Log.e("BTService", "--- start ---");
    }

    public static int getState(SentenceMessage btService) {
        return btService.state;
    }

    public static Messenger getMessenger(SentenceMessage btService) {
        return btService.messenger;
    }

    /**
     * The second argument becomes what and the text becomes obj, so buildMessage(line, 101) yields
     * what 101 carrying the line.
     */
    public static Message buildMessage(String text, int state) {
        Message message = Message.obtain();
        message.what = state;
        message.obj = text;
        return message;
    }

    /**
     * Ignored while state is 3. A task still connecting is cancelled and an old reader's socket
     * closed before a new ConnectTask starts. With no adapter it only logs, and with Bluetooth
     * disabled it returns and leaves state as it was. Because this method holds the lock through
     * setState(2), a fast onSocketConnected, also synchronized, cannot set 3 before 2 is set.
     */
    @Override // usb.UsbServiceBase
    public synchronized void connect(String address) {
        Log.d("BTService", "connect " + address + " " + this.state);
        if (this.state == 3) {
            return;
        }
        if (this.state == 2 && this.connectTask != null) {
            this.connectTask.cancel(true);
            this.connectTask = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.closeSocket();
            this.connectedThread = null;
        }
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                this.device = adapter.getRemoteDevice(this.address);
                this.connectTask = new ConnectTask();
                this.connectTask.execute(this.device);
                setState(2);
                return;
            }
            return;
        }
        Log.i("BTService", "initService no BT found");
    }

    @Override // usb.UsbServiceBase
    public void disconnect() {
        // stop() comes first so that no retry reconnects. The adapter state is only logged.
        stop();
        if (getAdapter().isDiscovering()) {
            Log.i("BTService", "Try cancelDiscovery");
            getAdapter().cancelDiscovery();
        }
        int blueState = getAdapter().getState();
        Log.i("BTService", "bt state " + blueState);
    }

    /**
     * Does nothing after stop (state 4). With retries left, it sets state 2 and reconnects only if
     * PluginMTK.bluetooth_permission is set. Otherwise it ends in state 0.
     */
    @Override // usb.UsbServiceBase
    public synchronized void restart() {
        if (this.state == 4) {
            return;
        }
        if (this.retries > 0) {
            Log.d("BTService", "restart gps service " + this.retries);
            setState(2);
            if (PluginMTK.bluetooth_permission) {
                connect(this.address);
            }
        } else {
            Log.e("BTService", "restart gps service over " + this.retries);
            setState(0);
            cancelConnecting();
        }
    }

    /**
     * The reader leaves its loop and retries, as when no input came in time.
     */
    @Override // usb.UsbServiceBase
    public synchronized void onCommandTimeout() {
        if (this.connectedThread != null) {
            this.connectedThread.runMode = 2;
        }
    }

    @Override // usb.UsbServiceBase
    public synchronized void stop() {
        Log.i("BTService", "stop ");
        // State 4 is set before cancelConnecting, which sets 0, and again after it, so state ends
        // at 4 and restart() returns early. Zero retries also stop a reconnect.
        setState(4);
        this.retries = 0;
        cancelConnecting();
        setState(4);
    }

    @Override // usb.UsbServiceBase
    public void write(String out) {
        ConnectedThread thread;
        synchronized (this) {
            // The state check and the thread reference are taken under the lock. The possibly
            // waiting writeCommand runs outside it, so other synchronized methods are not blocked.
            // Writes are dropped unless state is 3.
            if (this.state != 3) {
                return;
            }
            thread = this.connectedThread;
        }
        Log.d("BTService", "out " + out);
        thread.writeCommand(out);
    }

    /**
     * Called from the connect task's thread. An earlier reader is joined for only 10 ms and is not
     * stopped before the new one replaces it.
     */
    public synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device) {
        if (this.connectedThread != null) {
            try {
                this.connectedThread.join(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.connectedThread = null;
        }
        // The new reader is started before state 3 is posted, so commands written after the state
        // message find it running.
        this.connectedThread = new ConnectedThread(socket, this);
        this.connectedThread.setPriority(Thread.MAX_PRIORITY);
        this.connectedThread.start();
        setState(3);
        if (this.lastCommand != null) {
            Log.i("BTService", "found -- " + this.lastCommand);
            this.lastCommand = null;
        }
    }

    public void reportError(String msg) {
        // Only reports a state of 0 and a log line. Retrying is left to the caller.
        setState(0);
        Log.i("BTService", msg);
    }

    public void retry() {
        // State is set to 0 first, so connect(), reached through restart(), does not return early
        // on state 3.
        setState(0);
        this.retries--;
        restart();
    }

    /**
     * Cancels any connect task, also after stop() has set state 4. The reader leaves its loop
     * without a retry, its socket is closed, and it is joined for at most 40 ms and dropped.
     */
    public synchronized void cancelConnecting() {
        if (this.connectTask != null) {
            this.connectTask.cancel(true);
            this.connectTask = null;
        }
        setState(0);
        if (this.connectedThread != null) {
            this.connectedThread.runMode = 0;
            this.connectedThread.closeSocket();
            try {
                this.connectedThread.join(40L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.connectedThread = null;
        }
    }

    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Every call posts what 100 with arg1 set to the new state, and entering 3 first posts an
     * extra what 102. Both go through messenger to the handler.
     */
    public final synchronized void setState(int state) {
        this.state = state;
        if (state == 3) {
            Message msg = Message.obtain();
            msg.what = 102;
            try {
                this.messenger.send(msg);
            } catch (RemoteException e) {
                Log.e("BTService", e.toString());
            }
        }
        Message msg2 = buildMessage(null, 100);
        msg2.arg1 = state;
        try {
            this.messenger.send(msg2);
        } catch (RemoteException e) {
            Log.e("BTService", e.toString());
        }
    }

    /**
     * Called from the reader thread after each reply line. Writes the head of the queue, then
     * removes it once writeCommand returns, so commands leave in order, one per reply.
     */
    public void sendPendingCommand() {
        ConnectedThread thread;
        synchronized (this) {
            if (this.state != 3) {
                return;
            }
            thread = this.connectedThread;
        }
        if (thread != null && this.pendingCommands.size() > 0) {
            thread.writeCommand(this.pendingCommands.get(0));
            this.pendingCommands.remove(0);
        }
    }
}
