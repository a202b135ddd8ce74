/*
 * Talks to a GPS data logger over Bluetooth or USB with PMTK sentences: it reads the logger's
 * settings and counters, changes them, erases its memory, and downloads its flash into a binary
 * file that is then parsed into a GPX track. Every outgoing sentence goes through sendCommand into
 * a shared FIFO queue, and only one command is in flight at a time. The next command is released
 * when handleResponse sees a reply containing the expected text, or the current one is re-queued
 * by resendCommand. Connections report back through ResponseHandler, which drives onModeChanged
 * and handleResponse; both update deviceState, the views and the button states. exportPath is
 * fixed in onCreate before any file is touched, and the screen's result carries the GPX file once
 * exportLogFile has written it.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import usb.SentenceMessage;
import usb.UsbServiceBase;
import usb.GpxWriter;
import usb.OrientationLockDialog;
import usb.TrackLog;
import usb.UsbService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class PluginMTK extends Activity {

    /**
     * Default export folder. onCreate replaces it with the app's first external media or files
     * directory before any file is read or written, and every file name below is built by
     * appending "/name" to it.
     */
    public static String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/export/";

    /**
     * Last mode stored by onModeChanged. Mode 3 is the read mode in which status, set, clear and
     * export can be used, and updateButtons keys every button state off this value.
     */
    public int mode = 0;

    /**
     * Logger settings and counters parsed from replies. The same object is handed to each
     * SentenceMessage or UsbService built here, and clear reads the intervals back from it to
     * resend them after an erase.
     */
    public TrackLog deviceState = new TrackLog();

    /**
     * Current transport: a SentenceMessage for Bluetooth or a UsbService for USB. It is null until
     * a connect button is pressed, and it is set back to null after a finished download or a
     * download timeout.
     */
    public UsbServiceBase connection;

    /**
     * Set to a new ResponseHandler in onCreate; each connection built here also receives its own
     * ResponseHandler instance.
     */
    public static Handler messageHandler;

    /**
     * Result of the last ensurePermissions check. While it is false, the connect calls and the
     * bonded device lookup are skipped.
     */
    public static boolean bluetooth_permission = false;

    /**
     * Blocking dialog shown during clear and export. It is dismissed by mode 0 or 4, by the
     * $PMTK001,182,6 acknowledgement, at the end of a download, or when the download timer fires.
     */
    public OrientationLockDialog progressDialog = null;

    /**
     * Placeholder used as entry 0 of both device lists. A saved address equal to it, like an empty
     * one, means no Bluetooth device was chosen.
     */
    private final String EMPTY_BT = "none";

    /**
     * Parallel to deviceAddresses: index i names the device whose address is deviceAddresses[i],
     * and the spinner positions use the same indices.
     */
    public String[] deviceNames;

    public String[] deviceAddresses;

    public Button connectButton;

    public Button usbConnectButton;

    public Button setButton;

    public Button clearButton;

    public Button exportButton;

    public Button statusButton;

    public TextView messageView;

    public static TextView statusView;

    public TextView logStatusView;

    public TextView timeView;

    public TextView distanceView;

    public TextView speedView;

    public TextView formatView;

    public TextView addressView;

    public TextView recordCountView;

    public BluetoothAdapter bluetoothAdapter;

    public Spinner deviceSpinner;

    /**
     * Created by the first sendCommand and reused afterwards. It is started on each direct write
     * in sendCommand and cancelled by every $PMTK reply, so it fires only after timeoutTimer ms
     * with no reply at all.
     */
    public DownloadTimer downloadTimer = null;

    /**
     * Timeout in milliseconds (36 s), used both for each CommandTimer and for the download timer.
     */
    private final long timeoutTimer = 36000;

    /**
     * Field bits of the flags word used by exportLogFile, where bit n is 1 << n: for example
     * latitudeFlag is 4 and bit19Flag is 524288. Each set bit adds that field to every record, in
     * the order the bits are tested there.
     */
    public final int timeFlag = Integer.parseInt("1",2);

    public final int typeFlag = Integer.parseInt("10",2);

    public final int latitudeFlag = Integer.parseInt("100",2);

    public final int longitudeFlag = Integer.parseInt("1000",2);

    public final int altitudeFlag = Integer.parseInt("10000",2);

    public final int bit5Flag = Integer.parseInt("100000",2);

    public final int bit6Flag = Integer.parseInt("1000000",2);

    public final int bit7Flag = Integer.parseInt("10000000",2);

    public final int bit8Flag = Integer.parseInt("100000000",2);

    public final int bit9Flag = Integer.parseInt("1000000000",2);

    public final int bit10Flag = Integer.parseInt("10000000000",2);

    public final int bit11Flag = Integer.parseInt("100000000000",2);

    public final int bit12Flag = Integer.parseInt("1000000000000",2);

    public final int bit13Flag = Integer.parseInt("10000000000000",2);

    public final int bit14Flag = Integer.parseInt("100000000000000",2);

    public final int bit15Flag = Integer.parseInt("1000000000000000",2);

    public final int bit16Flag = Integer.parseInt("10000000000000000",2);

    public final int bit17Flag = Integer.parseInt("100000000000000000",2);

    public final int bit18Flag = Integer.parseInt("1000000000000000000",2);

    public final int bit19Flag = Integer.parseInt("10000000000000000000",2);

    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 29 the first external media directory is used, otherwise the first app-specific
        // external files directory. Index 0 is the primary volume, and mkdir does nothing when the
        // folder already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final List<File> fileList = new ArrayList<>(Arrays.asList(getExternalMediaDirs()));
            fileList.get(0).mkdir();
            exportPath = fileList.get(0).getAbsolutePath();
        } else {
            final List<File> fileList = new ArrayList<>(Arrays.asList(getExternalFilesDirs(null)));
            fileList.get(0).mkdir();
            exportPath = fileList.get(0).getAbsolutePath();
        }

        final Intent intent = getIntent();
        if (intent != null) {
            final String category = intent.getStringExtra("category");
            // A launch whose category extra names anything else ends the screen before the layout,
            // handler and command queue exist. A missing extra continues normally.
            if (category != null && !category.equalsIgnoreCase("aftrack.intent.category.GPS_PLUGIN")) {
                finish();
                return;
            }
        }

        // The handler and the queue must exist before any click can reach sendCommand or restart,
        // which both use commandQueue.
        messageHandler = new ResponseHandler();
        commandQueue = new ArrayList<>();

        setContentView(R.layout.activity_plugin_mtk_log);

        // Asking may show the system permission dialog. The answer arrives later in
        // onRequestPermissionsResult, which updates this flag again.
        bluetooth_permission = ensurePermissions();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The device arrays are filled here only with permission; onResume rebuilds them in any
        // case.
        if (bluetoothAdapter != null && bluetooth_permission) {
            loadDevices(bluetoothAdapter);
        }
        deviceSpinner = findViewById(R.id.deviceList);

        // remove old log
        final String fileName = PluginMTK.exportPath + "/mtk_out.log";
        File file = new File(fileName);
        if (file.exists()){
            file.delete();
        }

        connectButton = findViewById(R.id.getConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMessageView().setText("");

                usbConnectButton.setEnabled(false);

                // Without a Bluetooth adapter the click only clears the message, and the USB
                // button stays disabled.
                if(bluetoothAdapter==null)
                    return;
                // With Bluetooth on, a real saved address creates or reuses a SentenceMessage and
                // connects it, and restart then queues the status reads in either case. With
                // Bluetooth off, the system enable dialog is shown and nothing is queued.
                if (bluetoothAdapter.isEnabled()) {
                    connectButton.setEnabled(false);

                    final String deviceAddress = getSavedBluetoothDevice(getApplicationContext());
                    if (!deviceAddress.equals("") && !deviceAddress.equals(EMPTY_BT)) {
                        // An existing Bluetooth connection is reused; a USB one is stopped and
                        // replaced, since the cast below requires a SentenceMessage.
                        if (!(getConnection() instanceof SentenceMessage)) {
                            if (getConnection() != null) {
                                getConnection().stop();
                            }
                            setConnection(new SentenceMessage(getApplicationContext(), deviceState, new ResponseHandler()));
                        }
                        final SentenceMessage sentenceMessage1 = (SentenceMessage) getConnection();
                        // Sets SentenceMessage's retries field to 20 before connect is called.
                        sentenceMessage1.retries = 20;

                        if (bluetooth_permission) {
                            getConnection().connect(deviceAddress);
                        }
                    }
                    restart();

                } else {
                    final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 2);
                }
            }
        });

        usbConnectButton = findViewById(R.id.getUsbConnect);
        usbConnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMessageView().setText("");

                usbConnectButton.setEnabled(false);
                connectButton.setEnabled(false);

                // The status reads are queued before the connection is swapped. When no connection
                // exists yet, sendCommand only queues them, and they wait until read mode starts
                // sending.
                restart();

                // A Bluetooth connection is stopped and replaced, as it cannot connect over USB.
                if (!(getConnection() instanceof UsbService)) {
                    if (getConnection() != null) {
                        getConnection().stop();
                    }
                    setConnection(new UsbService(getApplicationContext(), deviceState, new ResponseHandler()));
                }
                if (bluetooth_permission) {
                    // UsbService.connect gets null because no device address applies; the call
                    // still depends on the permission flag.
                    getConnection().connect(null);
                }
            }
        });

        statusView = findViewById(R.id.tvStatus);
        timeView = findViewById(R.id.tvTime);
        distanceView = findViewById(R.id.tvDistance);
        speedView = findViewById(R.id.tvSpeed);
        recordCountView = findViewById(R.id.tvRcdCount);

        statusButton = findViewById(R.id.getStatus);
        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restart();
            }
        });

        setButton = findViewById(R.id.set);
        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // $PMTK101 is queued first. Each setting is then sent only if its field parses as
                // an integer; otherwise the field is reset to its default text and that command is
                // skipped. For example, "abc" in the time field shows "50" and sends no
                // $PMTK182,1,3.
                sendCommand("$PMTK101", "$PMTK010,");

                try {
                    final String value = getTimeView().getText().toString().trim();
                    final int i = Integer.parseInt(value);
                    // The value is also stored in deviceState, so the clear button can send it
                    // again after an erase.
                    deviceState.logInterval = i;
                    sendCommand("$PMTK182,1,3," + i, "$PMTK001,182,1,");
                } catch (NumberFormatException ex) {
                    getTimeView().setText("50");
                }
                
                try {
                    final String value = getDistanceView().getText().toString().trim();
                    final int i = Integer.parseInt(value);
                    deviceState.distanceInterval = i;
                    sendCommand("$PMTK182,1,4," + i, "$PMTK001,182,1");
                } catch (NumberFormatException ex) {
                    getDistanceView().setText("0");
                }
                try {
                    final String value = getSpeedView().getText().toString().trim();
                    final int i = Integer.parseInt(value);
                    deviceState.speedInterval = i;
                    sendCommand("$PMTK182,1,5," + i, "$PMTK001,182,1,");
                } catch (NumberFormatException ex) {
                    getSpeedView().setText("0");
                }

                try {
                    // Record mode 2 is always sent after the three interval commands.
                    sendCommand("$PMTK182,1,6,2", "$PMTK001,182,1");
                } catch (NumberFormatException ex) {
                }

            }
        });


        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMessageView().setText("");

                // Disabled at once; only updateButtons in read mode turns it back on, and only
                // when recordCount is above zero.
                getExportButton().setEnabled(false);

                int address = deviceState.usedMemory;
                // The dialog stays up until the $PMTK001,182,6 acknowledgement, or mode 0 or 4,
                // dismisses it.
                progressDialog = new OrientationLockDialog(PluginMTK.this);
                progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                sendCommand("$PMTK101", "$PMTK010,");
                sendCommand("$PMTK182,9", "$PMTK001,182,9,"); // Erase FLASH
                sendCommand("$PMTK182,10", "$PMTK001,182,10,");
                // Send the logging parameters again after the erase
                sendCommand("$PMTK182,1,3," + deviceState.logInterval, "$PMTK001,182,1,");
                sendCommand("$PMTK182,1,4," + deviceState.distanceInterval, "$PMTK001,182,1,");
                sendCommand("$PMTK182,1,5," + deviceState.speedInterval, "$PMTK001,182,1,");
                sendCommand("$PMTK182,1,6,2", "$PMTK001,182,1,");
                // The expected reply "$PMTK001,182,6,3" is matched with contains, so the queue
                // moves past this command only on that exact acknowledgement or through a resend.
                sendCommand("$PMTK182,6,1", "$PMTK001,182,6,3");
                // Finally all registers are read again, so the views show the counters after the
                // erase.
                queueInitCommands();

            }
        });

        final String fileName2 = PluginMTK.exportPath + "/mtk_out.bin";
        exportButton = findViewById(R.id.export);
        // The button first reflects whether a previous download is on disk. updateButtons below
        // then applies the mode rule, which disables it while mode is not 3.
        file = new File(fileName2);
        if (file.exists()){
            exportButton.setEnabled(true);
        } else {
            exportButton.setEnabled(false);
        }
        exportButton.setKeepScreenOn(true);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Export needs the permissions ensurePermissions checks. If one is missing, the
                // request is started and the click ends with the problem message.
                if(!ensurePermissions()){
                    getMessageView().setText(R.string.download_problem);
                    return;
                }

                getMessageView().setText("");
                getExportButton().setEnabled(false);

                log("Start export");

                // chunk factor 1 - 2KB, 2 - 4KB
                final String chunk = getChunkSetting(PluginMTK.this);
                // The chunk setting "4096" requests whole 4 KB blocks. Any other value, including
                // the default "2048", requests two 2 KB halves per block.
                setChunkFactor(1);
                // number of download chunks per 4 KB block
                int chunksPerBlock;
                if (chunk.equals("4096")) {
                    setChunkFactor(2);
                    chunksPerBlock = 1;
                } else {
                    chunksPerBlock = 2;
                }

                // One block more than the used memory fills is always counted. For example,
                // usedMemory 10000 gives 10000/4096 = 2, plus 1 = 3 blocks, so 6 chunks of 2048 or
                // 3 of 4096. chunksReceived is compared with this total to detect the end.
                totalChunks = ((deviceState.usedMemory / 4096) + 1) * chunksPerBlock;
                chunksReceived = 0;

                progressDialog = new OrientationLockDialog(PluginMTK.this);
                progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading) + " - " + getChunksReceived() + " / " + getTotalChunks());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Old output is deleted, because data replies are appended to mtk_out.bin and
                // would otherwise follow the previous download.
                final String fileName1 = PluginMTK.exportPath + "/mtk_out.txt";
                File file = new File(fileName1);
                if (file.exists()) {
                    file.delete();
                }

                final String fileName = PluginMTK.exportPath + "/mtk_out.bin";
                file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }

                // Pending status reads are dropped and the idle flag is forced, so the first
                // sendCommand below writes at once instead of waiting. sendCommand also cancels
                // the timer of the command in flight.
                commandQueue.clear();
                commandIdle = true;
                sendCommand("$PMTK101", "$PMTK010,");

                // Loggers that report logging on (isRunning) get $PMTK182,5 before the download and
                // $PMTK182,4 after it. The expected "$" accepts any $PMTK line.
                if (deviceState.isRunning()) {
                    sendCommand("$PMTK182,5", "$");
                }

                // Offsets are written as eight hex digits. Chunk 1 in 2 KB mode asks for offset
                // 00000800 with length 00000800 and waits for a data line starting
                // "$PMTK182,8,00000800". In 4 KB mode, chunk 1 asks for offset 00001000 and waits
                // for the line addressed 00001800, which is the offset plus 2048.
                for (int i = 0; i < getTotalChunks(); i++) {
                    if (chunksPerBlock == 2) {
                        final int offset = i * 2048;
                        sendCommand("$PMTK182,7," + String.format("%08X", offset) + ",00000800",
                                "$PMTK182,8," + String.format("%08X", offset));
                    } else {
                        final int offset = i * 4096;
                        sendCommand("$PMTK182,7," + String.format("%08X", offset) + ",00001000",
                                "$PMTK182,8," + String.format("%08X", offset + 2048));
                    }
                }

                if (deviceState.isRunning()) {
                    sendCommand("$PMTK182,4", "$");
                }

            }
        });

        updateButtons();

        messageView = findViewById(R.id.tvMessage);

        // send back a value - false
        final Intent resultIntent = getIntent();
        // Default result; exportLogFile replaces it with the GPX file URI and route true.
        resultIntent.putExtra("route", false);
        setResult(Activity.RESULT_OK, resultIntent);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Read before loadDevices, so the spinner can be set back to the stored device.
        final String savedDevice = getSavedBluetoothDevice(getApplicationContext());

        // The device list is rebuilt on every resume, and entry 0 is always the "none"
        // placeholder; without an adapter it is the only entry.
        loadDevices(bluetoothAdapter);
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < deviceNames.length; i++) {
            spinnerArrayAdapter.add(deviceNames[i]);
        }

        deviceSpinner.setAdapter(spinnerArrayAdapter);
        deviceSpinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                        // Stores the chosen address at once. Choosing entry 0 therefore saves
                        // "none", and a later connect click then only restarts the queue.
                        saveBluetoothDevice(PluginMTK.this, deviceAddresses[position]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        spinnerArrayAdapter.notifyDataSetChanged();
        // An address that is not among the bonded devices gives -1 and leaves the spinner's
        // default selection.
        final int index = findDeviceIndex(savedDevice);
        if (index != -1) {
            deviceSpinner.setSelection(index);
        }

        spinnerArrayAdapter.notifyDataSetChanged();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        if (getConnection() != null) {
            getConnection().stop();
        }
        // Kills the app's own process after the cleanup above, so static state such as the queue,
        // the handler and the flags does not outlive this screen.
        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plugin_mtk, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Opens the Prefs activity; getChunkSetting reads the same default shared
                // preferences.
                Intent i = new Intent(this, Prefs.class);
                startActivity(i);
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Every permission is checked again only when all requested ones were granted, so a
                // denial is not asked for again at once.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    bluetooth_permission = ensurePermissions();
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * commit writes synchronously, so a following getSavedBluetoothDevice already sees the new
     * address.
     */
    public static void saveBluetoothDevice(final Context context, final String bluetoothDeviceAddress) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString(PluginMTK.PREF_KEY_BLUETOOTH, bluetoothDeviceAddress);
        editor.commit();
    }

    /**
     * Returns "" when nothing was saved; the connect button treats both "" and "none" as no
     * device.
     */
    public static String getSavedBluetoothDevice(final Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_BLUETOOTH,  "");
    }

    private static final String PREF_KEY_BLUETOOTH = "bluetooth_device";

    /**
     * Stored as a string. Only the exact value "4096" switches the export to 4 KB requests.
     */
    public static String getChunkSetting(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_CHUNK, "2048");
    }

    private static final String PREF_KEY_CHUNK = "chunk";

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void restart() {
        // Drops the pending commands and queues the full status read. The command in flight is not
        // cancelled, so the new queue starts once that command is answered or resent.
        commandState = 0;
        commandQueue.clear();
        queueInitCommands();
    }

    public final void onModeChanged(final int newMode, final String tag) {
        // Values other than 0, 2, 3, 4 and 5 leave mode unchanged. On entry to mode 3 the queue
        // starts; while already in mode 3, each line goes to handleResponse, and a true result
        // refreshes the views. Modes 0 and 4 close the progress dialog, and mode 0 updates the
        // buttons only if a dialog was open.
        switch (newMode) {
            case 0:
                this.mode = newMode;
                if (progressDialog != null) {
                    updateButtons();
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;

            case 2:
                this.mode = newMode;
                break;

            case 3:
                // on entering read mode start sending the queued commands, afterwards handle the responses
                if (this.mode != 3) {
                    sendNextCommand();
                } else if (handleResponse(tag)) {
                    updateStatusViews();
                }
                this.mode = newMode;
                break;

            case 4:
                this.mode = newMode;
                updateButtons();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;

            case 5:
                this.mode = newMode;
                break;
        }
        // Buttons are refreshed after every mode except 0 and 5; for example, entering mode 3
        // enables status and set.
        if (this.mode != 5 && this.mode != 0) {
            updateButtons();
        }
    }

    /**
     * Returns 0 for text that is not hex, and also for values above 0x7FFFFFFF such as "FFFFFFFF",
     * which parseInt rejects. A malformed field therefore reads as zero instead of throwing.
     */
    public final int parseHex(String string) {
        int i = 0;
        try {
            i = Integer.parseInt(string, 16);
        } catch (NumberFormatException ex) {
        }
        return i;
    }

    /**
     * Returns 0 for text that is not decimal, for example "12a". A garbled sub-command then falls
     * into case 0 or no case of the switches.
     */
    public final int parseDecimal(String string) {
        int i = 0;
        try {
            i = Integer.parseInt(string);
        } catch (NumberFormatException ex) {
        }
        return i;
    }

    public void updateStatusViews() {
        // GPS Logger fields
        statusView.setText(deviceState.getStatus());
        // logStatusView, formatView and addressView are not looked up in onCreate, so they are
        // null-checked. The other views are dereferenced directly and must have been found there.
        if (logStatusView != null) {
            logStatusView.setText(deviceState.getRunStateText());
        }
        if (formatView != null) {
            formatView.setText(deviceState.getFormat());
        }
        timeView.setText(Integer.toString(deviceState.logInterval));
        distanceView.setText(Integer.toString(deviceState.distanceInterval));
        speedView.setText(Integer.toString(deviceState.speedInterval));
        if (addressView != null) {
            addressView.setText(Integer.toString(deviceState.usedMemory));
        }
        recordCountView.setText(Integer.toString(deviceState.recordCount));
    }

    /**
     * Empty, so every log call is a no-op; the Log.i and Log.e lines still reach logcat.
     */
    public void log(String message) {
        // debug output is disabled
    }

    /**
     * Static bridge that ResponseHandler uses to pass a mode and an optional line to
     * onModeChanged.
     */
    public static void handleState(PluginMTK activity, int i, String line) {
        activity.onModeChanged(i, line);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates it. Here that is the main thread, because it is created in onCreate and in click
     * handlers, which is why the views are updated directly.
     */
    public class ResponseHandler extends Handler {

        public ResponseHandler() {
        }

        @Override
        public void handleMessage(Message message) {

            // Message codes: 2 releases the next command and refreshes the views; 100 and 101
            // carry a mode in arg1, and 101 also carries a line in obj and is ignored when obj is
            // null; 102 resends the command in flight; 1 is ignored; any other code refreshes the
            // views.
            switch (message.what) {
                case 1:
                    break;

                case 2:
                    sendNextCommand();
                    updateStatusViews();
                    break;

                case 100:
                    handleState(PluginMTK.this, message.arg1, null);
                    break;

                case 101:
                    if (message.obj != null) {
                        handleState(PluginMTK.this, message.arg1, (String) message.obj);
                    }
                    break;

                case 102:
                    resendCommand();
                    break;

                default:
                    updateStatusViews();
                    break;
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public UsbServiceBase getConnection() {
        return connection;
    }

    public void setConnection(UsbServiceBase connection) {
        this.connection = connection;
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public class CommandTimer extends CountDownTimer {
        public String tag = "MtkCommand";
        public String command;
        public String expectedResponse;

        /**
         * The interval equals the timeout, so there is no tick before onFinish. The timer holds
         * the full sentence with its checksum and the reply text that releases the queue.
         */
        public CommandTimer(final String command, final String expectedResponse, long timeout) {
            super(timeout, timeout);
            this.command = command;
            this.expectedResponse = expectedResponse;
        }

        public String getCommand() {
            return command;
        }

        public String getExpectedResponse() {
            return expectedResponse;
        }

        @Override
        public void onFinish() {
            // Only the connection is told about the timeout; the queue itself is not advanced
            // here.
            if (getConnection() != null) {
                getConnection().onCommandTimeout();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public class DownloadTimer extends CountDownTimer {

        public DownloadTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs after timeoutTimer ms without any $PMTK reply since the last direct write. It
            // closes the dialog, then disconnects and drops the connection, so the next connect
            // click builds a new one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (getConnection() != null) {
                getConnection().disconnect();
                setConnection(null);
            }
            getMessageView().setText(getResources().getText(R.string.download_problem));
            getExportButton().setEnabled(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public int totalChunks;
    /**
     * Counts $PMTK001,182,7 acknowledgements during an export; the export button sets it back to
     * 0.
     */
    public int chunksReceived;
    /**
     * 1 for 2 KB requests and 2 for 4 KB requests; set when an export starts.
     */
    public int chunkFactor;
    /**
     * The command written last and still awaiting its reply; it is null once the queue has gone
     * idle.
     */
    public CommandTimer currentCommand;
    /**
     * FIFO of commands not yet written. It is static, so every instance in the process shares it,
     * and it is created in onCreate.
     */
    public static ArrayList<CommandTimer> commandQueue;
    /**
     * True while no command awaits a reply. sendCommand writes directly only while this is true.
     */
    public static boolean commandIdle = true;
    public static int commandState = 0;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public boolean handleResponse(String response) {
        // Returns true when the views need a refresh. Lines without the $PMTK prefix, or without
        // '*' in the last field, are ignored. The checksum after '*' is cut off but not verified.
        if (response == null) {
            return false;
        }
        if (!response.startsWith("$PMTK")) {
            return false;
        }

        log("in " + response);

        // Any $PMTK reply shows the link is alive, so the download timeout is cancelled. Only a
        // direct write in sendCommand starts it again.
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }

        fields = response.split(",");

        if (fields[fields.length - 1].indexOf('*') == -1) {
            return false;
        }
        // For example, "$PMTK182,3,8,0001A000*hh" splits into four fields, and the last field
        // becomes "0001A000".
        fields[fields.length - 1] = fields[fields.length - 1].substring(0, fields[fields.length - 1].indexOf('*'));

        if (currentCommand != null) {
            Log.i("PluginMTK", "wait for " + currentCommand.getExpectedResponse() + " - " + response.startsWith(currentCommand.getExpectedResponse()));
            // Matched with contains, not startsWith, so an expected "$" accepts any $PMTK line. A
            // match releases the next queued command before this reply is parsed.
            if (response.contains(currentCommand.getExpectedResponse())) {
                sendNextCommand();
            }
        }

        if (fields[0].equals("$PMTK182")) {

            // Sub-command 3 carries a register value in fields[3]. Registers 1 and 3 to 7 are
            // decimal; 2, 8, 10, 11 and 12 are hex. For example, register 8 with "0001A000" sets
            // usedMemory to 106496. Register 0 returns false; every other register returns true.
            switch (parseDecimal(fields[1])) {
                case 2:
                    return true;

                case 3:
                    int value;
                    switch (parseDecimal(fields[2])) {

                        case 0:
                            return false;
                        case 1:
                            deviceState.logFormat = parseDecimal(fields[3]);
                            break;

                        case 2:
                            value = parseHex(fields[3]);
                            deviceState.logFormatStatus = value;
                            break;

                        case 3:
                            value = parseDecimal(fields[3]);
                            deviceState.logInterval = value;
                            break;

                        case 4:
                            value = parseDecimal(fields[3]);
                            deviceState.distanceInterval = value;
                            break;

                        case 5:
                            value = parseDecimal(fields[3]);
                            deviceState.speedInterval = value;
                            break;

                        case 6:
                            value = parseDecimal(fields[3]);
                            deviceState.recordMode = value;
                            break;

                        case 7:
                            value = parseDecimal(fields[3]);
                            deviceState.logStatus = value;
                            break;

                        case 8:
                            value = parseHex(fields[3]);
                            deviceState.usedMemory = value;
                            break;

                        case 10:
                            value = parseHex(fields[3]);
                            deviceState.recordCount = value;
                            break;

                        case 11:
                            value = parseHex(fields[3]);
                            deviceState.failCount = value;
                            break;

                        // Register 12 is the last read queued by queueInitCommands, so clear and
                        // export are enabled here once records exist.
                        case 12:
                            value = parseHex(fields[3]);
                            deviceState.loggerVersion = value;

                            log("Status     " + deviceState.logFormat);
                            log("Format     " + deviceState.logFormatStatus);
                            log("Seconds    " + deviceState.logInterval);
                            log("Distance   " + deviceState.distanceInterval);
                            log("Speed      " + deviceState.speedInterval);
                            log("Rcd Method " + deviceState.recordMode);
                            log("Log Status " + deviceState.getRunStateText());
                            log("Address    " + deviceState.usedMemory);
                            log("Count      " + deviceState.recordCount);
                            log("Fail       " + deviceState.failCount);
                            log("Version    " + deviceState.loggerVersion);
                            log("Model      " + deviceState.firmwareVersion);
                            log("Hardware   " + deviceState.modelName + " - " + (deviceState.bufferSize / 1024 / 1024));
                            log("BT Name    " + deviceSpinner.getSelectedItem().toString());

                            if (deviceState.recordCount > 0) {
                                clearButton.setEnabled(true);
                            }
                            if (deviceState.recordCount > 0) {
                                exportButton.setEnabled(true);
                            }
                            break;
                    }
                    return true;

                // A data line: the hex payload in fields[3] is decoded and appended to mtk_out.bin
                // in arrival order, and the address in fields[2] is not used. The method returns
                // false, so the views are not refreshed for every chunk.
                case 8:
                    // RANGE DOWNLOAD RESPONSE
                    System.gc();
                    try {
                        final String fileName = exportPath + "/mtk_out.txt";
                        // Makes sure the export folder exists before the append.
                        String pathToWriteFile = new File(fileName).getParent();
                        File folder = new File(pathToWriteFile);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        // Append to file if we have multiple chunks
                        final FileOutputStream fos = new FileOutputStream(exportPath + "/mtk_out.bin",true);
                        try {
                            // An odd-length or non-hex payload throws here and is only logged;
                            // that chunk's bytes are then absent from the file.
                            byte[] bytes = hexToBytes(fields[3]);
                            fos.write(bytes);
                        } catch (Exception e) {
                            Log.e("Exception", "File write: "+ e.toString());
                        } finally {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }
                    return false;
            }

        } else if (fields[0].equals("$PMTK001")) {

            final int cmd = parseDecimal(fields[1]);
            final int cmd2 = parseDecimal(fields[2]);

            if (cmd == 182 && cmd2 == 2) {
                deviceState.addressStatus = parseDecimal(fields[3]);

            } else if (cmd == 182 && cmd2 == 7) {
                // DUMP MESSAGE RESPONSE
                chunksReceived++;
                if (progressDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading) + " - " + getChunksReceived() + " / " + getTotalChunks());
                            progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading) + " - " + getChunksReceived() + " / " + getTotalChunks());
                        }
                    });
                }
                // After the last acknowledgement, the connection is stopped before parsing so no
                // further lines arrive, and mtk_out.bin is then converted to GPX.
                if (chunksReceived >= totalChunks) {
                    final String fileName = exportPath + "/mtk_out.bin";
                    if (progressDialog != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading) + " -  ready ");
                                progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading) + " -  ready ");
                            }
                        });
                    }
                    getMessageView().setText(getResources().getText(R.string.start_export));
                    if (connection != null) {
                        connection.stop();
                        connection = null;
                    }
                    exportLogFile(fileName);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

            } else if (cmd == 182 && cmd2 == 6) {
                // Acknowledgement of $PMTK182,6, the last command the clear button sends before
                // the status reads, closes its dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return true;

        } else if (fields[0].equals("$PMTK500")) {
            return true;

        } else if (fields[0].equals("$PMTK514")) {
            return true;

        } else if (fields[0].equals("$PMTK704")) {
            return true;

        } else if (fields[0].equals("$PMTK705")) {
            // Example: "$PMTK705,A,B,C" gives the firmware text "A, B, C" and passes the product id
            // "B" to setProductId.
            deviceState.firmwareVersion = fields[1];
            int i = 2;
            while (i < fields.length) {
                deviceState.firmwareVersion = deviceState.firmwareVersion + ", " + fields[i];
                i++;
            }
            deviceState.setProductId(fields[2]);
            return true;

        } else if (fields[0].equals("$PMTK010,")) {
            return true;

        } else if (fields[0].equals("$PMTK011,")) {
            return true;
        }

        return false;
    }

    /**
     * Called on message 102. The failed command goes to the end of the queue, and a $PMTK101 is
     * put at the head unless the queue is empty or already starts with one. For example, with the
     * queue [B, C] and A failing, the queue becomes [$PMTK101, B, C, A], and $PMTK101 is written
     * at once.
     */
    public void resendCommand() {
        if (currentCommand != null) {
            currentCommand.cancel();
            Log.e("PluginMTK", "resend " + currentCommand.getCommand());
            log("resend " + currentCommand.getCommand());
            final String cmd = currentCommand.getCommand();
            final String resp = currentCommand.getExpectedResponse();
            commandIdle = true;
            if (commandQueue.size() > 0 && !commandQueue.get(0).getCommand().contains("$PMTK101")) {
                // This sentence already carries its checksum, so it is built directly instead of
                // through sendCommand.
                commandQueue.add(0, new CommandTimer("$PMTK101*32\r\n", "$PMTK010,", timeoutTimer));
            }
            // A failed $PMTK101 is not queued again.
            if (!cmd.contains("$PMTK101")) {
                commandQueue.add(new CommandTimer(cmd, resp, timeoutTimer));
            }

            sendNextCommand();
        }
    }

    /**
     * Appends "command*checksum\r\n" to the queue. When idle with a connection, it writes the
     * queue head at once and starts the download timer; the head is the oldest pending command,
     * not necessarily this one. Otherwise the command waits for sendNextCommand. For example,
     * "$PMTK182,2,8" becomes "$PMTK182,2,8*hh\r\n", with hh taken from computeChecksum.
     */
    public void sendCommand(String command, String expectedResponse) {
        if (downloadTimer == null) {
            downloadTimer = new DownloadTimer(timeoutTimer, timeoutTimer);
        }
        String str = String.format("%s*%s\r\n", command, computeChecksum(command));
        commandQueue.add(new CommandTimer(str, expectedResponse, timeoutTimer));
        if (commandIdle && connection != null) {
            commandIdle = false;
            if (currentCommand != null) {
                currentCommand.cancel();
            }
            currentCommand = commandQueue.get(0);
            currentCommand.start();
            commandQueue.remove(0);
            log("out " + currentCommand.getCommand());
            connection.write(currentCommand.getCommand());
            downloadTimer.start();
        }
    }

    /**
     * Called on a matching reply, on message 2 and on entry to read mode. It cancels the current
     * timer and writes the next queued command, or leaves the queue idle when the queue is empty
     * or there is no connection. It does not restart the download timer.
     */
    public void sendNextCommand() {
        commandIdle = true;
        if (currentCommand != null) {
            currentCommand.cancel();
        }
        currentCommand = null;
        if (commandQueue.size() > 0 && connection != null) {
            commandIdle = false;
            currentCommand = commandQueue.get(0);
            currentCommand.start();
            commandQueue.remove(0);
            log("out " + currentCommand.getCommand());
            connection.write(currentCommand.getCommand());
        }
    }

    /**
     * Outside read mode only the two connect buttons can be used. In read mode, status and set are
     * enabled, while clear and export are enabled only when recordCount is above zero and
     * otherwise keep their current state.
     */
    public void updateButtons() {
        if (mode != 3) {
            connectButton.setEnabled(true);
            usbConnectButton.setEnabled(true);

            statusButton.setEnabled(false);
            setButton.setEnabled(false);
            clearButton.setEnabled(false);
            exportButton.setEnabled(false);

        } else {
            connectButton.setEnabled(false);
            usbConnectButton.setEnabled(false);

            statusButton.setEnabled(true);
            setButton.setEnabled(true);
            if (deviceState.recordCount > 0) {
                clearButton.setEnabled(true);
            }
            if (deviceState.recordCount > 0) {
                exportButton.setEnabled(true);
            }
        }
    }

    public void queueInitCommands() {
        // Queues the full status read, with register 12 last. The "$" expectations let any $PMTK
        // reply release $PMTK604 and $PMTK704.
        sendCommand("$PMTK101", "$PMTK010,");
        sendCommand("$PMTK400", "$PMTK500,");

        // Device info
        sendCommand("$PMTK604", "$");
        sendCommand("$PMTK704", "$");
        sendCommand("$PMTK605", "$PMTK705,");

        // Configuration
        sendCommand("$PMTK182,2,1", "$PMTK182,3,1,"); // Logging format
        sendCommand("$PMTK182,2,3", "$PMTK182,3,3,"); // Time interval for periodic logging
        sendCommand("$PMTK182,2,4", "$PMTK182,3,4,"); // Minimum distance for distance based logging
        sendCommand("$PMTK182,2,5", "$PMTK182,3,5,"); // Minimum speed for speed based logging
        sendCommand("$PMTK182,2,6", "$PMTK182,3,6,"); // Log mode used for logging
        sendCommand("$PMTK182,2,7", "$PMTK182,3,7,"); // Logging Status
        sendCommand("$PMTK182,2,8", "$PMTK182,3,8,"); // Log address
        sendCommand("$PMTK182,2,10", "$PMTK182,3,10,"); // Records count
        sendCommand("$PMTK182,2,11", "$PMTK182,3,11,"); // Fail count
        sendCommand("$PMTK182,2,12", "$PMTK182,3,12,"); // Version
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * xorChecksum
     *
     * @param bytes byte array
     * @return NMEA XOR checksum
     */
    public byte xorChecksum(byte[] bytes) {

        // An empty array throws here. For example, {0x01, 0x03, 0x04} gives 0x01 ^ 0x03 ^ 0x04 =
        // 0x06.
        byte checksum = bytes[0];

        for (int i = 1; i < bytes.length; i++) {
            checksum ^= bytes[i];
        }

        return checksum;
    }

    public static boolean isValidLocation(final Location location) {
        // Rejects null, and coordinates outside ±90 latitude or ±180 longitude. A record without
        // position fields keeps 0,0 and passes.
        return location != null && Math.abs(location.getLatitude()) <= 90 && Math.abs(location.getLongitude()) <= 180;
    }

    /**
     * Parses the downloaded flash image into locations and writes them as a GPX file in
     * exportPath. The file is walked sector by sector: a header at the sector start supplies the
     * flags word, records begin 512 bytes in, and the loop ends when a read past the end throws
     * EOFException. Any other exception also stops parsing, and whatever was collected up to then
     * is still written.
     */
    public void exportLogFile(final String path) {

        long start = System.currentTimeMillis();
        RandomAccessFile r = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final File file = new File(path);
        if (file.exists()) {
            final byte[] byteArray = new byte[(int) file.length()];
            List<Location> points = new ArrayList<>();
            List<Location> waypoints = new ArrayList<>();
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            int pointCount = 0;
            boolean hasHolux = false,hasWPHolux = false;
            int nextBlock = 0, sectorCount = 0;

            Location location = null;

            try {
                r = new RandomAccessFile(path, "r");

                nextBlock = 0;
                while (true) {
                    sectorCount++;
                    int packetCount = 0;
                    r.seek(nextBlock);
                    // Header values are little-endian, so each read is byte-reversed. A count of
                    // -1 (0xFFFF) falls back to recordCount; of the header values only flags
                    // affects parsing.
                    packetCount = r.readShort();
                    packetCount = Short.reverseBytes((short) packetCount);

                    log("in  sector count " + packetCount + " " + deviceState.recordCount);
                    if (packetCount == -1) {
                        packetCount = deviceState.recordCount;
                    }
                    r.seek(nextBlock + 2);
                    // The flags word selects which fields every following record in this sector
                    // contains.
                    int flags = r.readInt();
                    flags = Integer.reverseBytes(flags);
                    r.seek(nextBlock + 6);
                    int payLoadLength = r.readShort();
                    payLoadLength = Short.reverseBytes((short) payLoadLength);
                    r.seek(nextBlock + 8);
                    int bulkStartTime = r.readInt();
                    bulkStartTime = Integer.reverseBytes(bulkStartTime);
                    r.seek(nextBlock + 12);
                    int bulkEndTime = r.readInt();
                    bulkEndTime = Integer.reverseBytes(bulkEndTime);
                    r.seek(nextBlock + 16);
                    int reserved = r.readInt();
                    reserved = Integer.reverseBytes(reserved);
                    byte[] headers = new byte[32];
                    r.read(headers, 0, 32);
                    r.seek(nextBlock + 508);
                    // Read big-endian, but all four bytes of the compared pattern are equal, so
                    // byte order does not matter here. A mismatch is only logged.
                    int finalChecksum = r.readInt();
                    // sector header end marker
                    if (finalChecksum != 0xBBBBBBBB) {
                        log("wrong  pattern     " + String.format("%d sector %d #%08X", sectorCount, finalChecksum, finalChecksum));
                    }
                    // Records start right after the 512-byte sector header.
                    nextBlock += 512;
                    r.seek(nextBlock);
                    // Each pass inspects a 16-byte window at nextBlock. It then either skips a
                    // special packet, skips a marker, leaves the sector, or parses one record.
                    while (true) {
                        r.seek(nextBlock);
                        byte[] searchBytes = new byte[16];
                        r.read(searchBytes, 0, 16);
                        boolean isPacket = true;
                        int nullCount = 0;
                        // A special packet has 0xAA in bytes 0 to 6 and 0xBB in bytes 12 to 15.
                        // Four or more 0xFF bytes anywhere in the window count as erased space.
                        for (int i = 0; i < 16; i++) {
                            if (searchBytes[i] != (byte) 0xAA && i < 7) {
                                isPacket = false;
                            }
                            if ((i > 11) && (searchBytes[i] != (byte) 0xBB)) {
                                isPacket = false;
                            }
                            if (searchBytes[i] == (byte) 0xFF) {
                                nullCount++;
                            }
                        }
                        if (nullCount >= 4) {
                            // empty space: continue with the next 64 KB sector
                            nextBlock = nextBlock + 16 >= 0 ? 65536 * sectorCount : 0;
                            break;
                        }

                        if (isPacket) {
                            ByteBuffer bb = ByteBuffer.wrap(searchBytes);
                            // Byte 7 is the packet type. Types below 6 carry a little-endian int
                            // at byte 8, and type 2 replaces the flags word for the records that
                            // follow. Other types read a short that is not used.
                            final byte packetType = bb.get(7);
                            if (packetType < 6) {
                                final int value = bb.getInt(8);
                                final int packet = Integer.reverseBytes(value);
                                if (packetType == 2) {
                                    flags = packet;
                                }
                            } else {
                                final short value = bb.getShort(8);
                                final int packet = Short.reverseBytes(value);
                            }

                            nextBlock += 16;
                            r.seek(nextBlock);
                            continue;
                        } else if (searchBytes[0] == (byte) 0x48 && searchBytes[1] == (byte) 0x4F && searchBytes[2] == (byte) 0x4C && searchBytes[3] == (byte) 0x55 && searchBytes[4] == (byte) 0x58) {
                            String title = "HOLUX format       ";
                            log("# " + title + String.format("%s", new String(searchBytes)));
                            nextBlock += 20;
                            if (new String(searchBytes).contains("WAYPNT")) {
                                hasWPHolux = true;
                            }
                            r.seek(nextBlock);
                            hasHolux = true;
                            continue;
                        }

                        // Otherwise the window is a record. startIndex tracks its length as each
                        // present field is read in bit order, and every seek re-anchors at
                        // nextBlock + startIndex.
                        r.seek(nextBlock);

                        location = new Location("pt");
                        int startIndex = 0;
                        boolean isValid = true;

                        if ((flags & timeFlag) != 0) {
                            // Unsigned little-endian seconds, masked to avoid sign extension, then
                            // converted to milliseconds; for example, 1000 becomes 1000000 ms.
                            long timeStamp = r.readInt();
                            timeStamp = Integer.reverseBytes((int) timeStamp) & 0x00000000ffffffffL;
                            location.setTime(timeStamp * 1000L);
                            startIndex += 4;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & typeFlag) != 0) {
                            // Only the type values 2, 4, 8, 16 and 0x40 keep the record valid.
                            int recordType = r.readShort();
                            recordType = Short.reverseBytes((short) recordType) & 0x0000ffff;
                            if ((recordType != 2 && recordType != 4 && recordType != 8 && recordType != 16 && recordType != 0x40)) {
                                isValid = false;
                            }
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & latitudeFlag) != 0) {
                            // Latitude and longitude are 4-byte floats in the hasHolux layout and
                            // 8-byte doubles otherwise, both little-endian.
                            if (hasHolux) {
                                location.setLatitude(Float.intBitsToFloat(Integer.reverseBytes(r.readInt())));
                                startIndex += 4;
                            } else {
                                location.setLatitude(Double.longBitsToDouble(Long.reverseBytes(r.readLong())));
                                startIndex += 8;
                            }
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & longitudeFlag) != 0) {
                            if (hasHolux) {
                                location.setLongitude(Float.intBitsToFloat(Integer.reverseBytes(r.readInt())));
                                startIndex += 4;
                            } else {
                                location.setLongitude(Double.longBitsToDouble(Long.reverseBytes(r.readLong())));
                                startIndex += 8;
                            }
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & altitudeFlag) != 0) {
                            if (hasHolux) {
                                // Three stored bytes become the upper three bytes of a
                                // little-endian float with a zero low byte. b is [0, x1, x2, x3],
                                // readInt gives 00 x1 x2 x3, and reverseBytes yields x3 x2 x1 00
                                // as the float bits.
                                byte[] b = new byte[4];
                                r.read(b, 1, 3);
                                b[0] = (byte) 0;
                                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                                DataInputStream dis = new DataInputStream(bais);
                                int ii = dis.readInt();
                                dis.close();
                                location.setAltitude(Float.intBitsToFloat(Integer.reverseBytes(ii)));
                                startIndex += 3;
                            } else {
                                location.setAltitude(Float.intBitsToFloat(Integer.reverseBytes(r.readInt())));
                                startIndex += 4;
                            }
                            r.seek(nextBlock + startIndex);
                        }

                        // The fields for bits 5 to 11 are skipped by size only: 4, 4, 2, 4, 2, 2
                        // and 2 bytes.
                        if ((flags & bit5Flag) != 0) {
                            startIndex += 4;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit6Flag) != 0) {
                            startIndex += 4;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit7Flag) != 0) {
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit8Flag) != 0) {
                            startIndex += 4;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit9Flag) != 0) {
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit10Flag) != 0) {
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit11Flag) != 0) {
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit12Flag) != 0) {
                            // Of the two bytes read, only the second is checked; if it is zero,
                            // the record is invalid.
                            short b2 = r.readByte();
                            b2 = r.readByte();
                            if (b2 == 0x00) {
                                isValid = false;
                            }
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        // The count byte sits 2 bytes into this field, and 0xFF reads as -1, which
                        // means zero. Each entry takes 4 bytes, plus 2 for each of bits 14, 15 and
                        // 16 that is set; with a count of zero the field takes 4 bytes. For
                        // example, count 3 with only bit14 set adds 3 * 6 = 18 bytes.
                        if ((flags & bit13Flag) != 0) {
                            r.seek(nextBlock + startIndex + 2);
                            int wordCount = r.readByte();
                            if (wordCount == -1) {
                                wordCount = 0x00;
                            }
                            r.seek(nextBlock + startIndex);
                            for (int i = 0; i < wordCount; i++) {
                                startIndex += 4;
                                if ((flags & bit14Flag) != 0) {
                                    startIndex += 2;
                                }
                                if ((flags & bit15Flag) != 0) {
                                    startIndex += 2;
                                }
                                if ((flags & bit16Flag) != 0) {
                                    startIndex += 2;
                                }
                                r.seek(nextBlock + startIndex);
                            }
                            if (wordCount == 0x00) {
                                startIndex += 4;
                                r.seek(nextBlock + startIndex);
                            }
                        }

                        if ((flags & bit17Flag) != 0) {
                            // Little-endian value: 8 adds the location to waypoints at once, and
                            // any value above 8 marks the record invalid.
                            int b7 = r.readShort();

                            b7 = Short.reverseBytes((short) b7);
                            r.seek(nextBlock + startIndex);
                            byte[] res = new byte[2];
                            r.read(res, 0, 2);
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                            if (b7 == 8) {
                                waypoints.add(location);
                            }
                            if (b7 > 8) {
                                isValid = false;
                            }
                        }

                        // Bits 18 and 19 add 2 and 8 bytes.
                        if ((flags & bit18Flag) != 0) {
                            startIndex += 2;
                            r.seek(nextBlock + startIndex);
                        }

                        if ((flags & bit19Flag) != 0) {
                            startIndex += 8;
                            r.seek(nextBlock + startIndex);
                        }


                        // Up to 100 bytes after the fields are read to find the checksum. r.read
                        // does not throw at end of file, so a short tail leaves zeros in the
                        // buffer.
                        byte[] result = new byte[100];
                        r.read(result, 0, 100);
                        // holux
                        byte checksum = 0x00;
                        // In the hasHolux layout the checksum byte directly follows the fields,
                        // and the XOR covers only the fields.
                        if (hasHolux) {
                            checksum = result[0];
                            byte[] record = new byte[startIndex];
                            r.seek(nextBlock);
                            r.read(record, 0, startIndex);
                            if (checksum != xorChecksum(record)) {
                                isValid = false;
                            }
                        } else {
                            // Otherwise the fields are followed by bytes up to a '*', then the
                            // checksum byte, and the XOR covers everything before the '*'. For
                            // example, 14 field bytes with the '*' right after give counter 0 and
                            // the checksum at result[1], and the next record starts 16 bytes on.
                            int counter = 0;
                            while (counter < 100) {
                                if (result[counter] == '*') {
                                    break;
                                }
                                counter++;
                            }
                            startIndex += counter;
                            // Without a '*' and its checksum byte in the window the record is
                            // invalid, and parsing goes on after it.
                            if (counter < 99) {
                                checksum = result[counter + 1];
                            } else {
                                isValid = false;
                            }
                            byte[] record = new byte[startIndex];
                            r.seek(nextBlock);
                            r.read(record, 0, startIndex);
                            if (checksum != xorChecksum(record)) {
                                isValid = false;
                            }
                        }

                        // Moves past the record and its checksum byte, and, outside the hasHolux
                        // layout, past the '*' as well.
                        if (hasHolux) {
                            nextBlock += startIndex + 1;
                        } else {
                            nextBlock += startIndex + 2;
                        }

                        // After a WAYPNT marker, the first valid record becomes a waypoint and the
                        // flag is cleared; other valid records become track points. Invalid
                        // records are dropped but still counted in pointCount.
                        if (hasWPHolux && isValid && isValidLocation(location)) {
                            waypoints.add(location);
                            hasWPHolux = false;
                        } else if (isValid && isValidLocation(location)) {
                            points.add(location);
                        }


                        pointCount++;
                        log("# --------- " + pointCount);

                    }

                }


            } catch (EOFException e) {
                // end of file reached
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // When no location survived, nothing is written and the result stays at route false.
            if (points.size() + waypoints.size() > 0) {
                final GpxWriter gpxWriter = new GpxWriter(this);
                gpxWriter.setDescription(deviceSpinner.getSelectedItem().toString());

                // Named after the first track point, or the first waypoint when there is none.
                final Location first = points.isEmpty() ? waypoints.get(0) : points.get(0);
                final String fileName = exportPath + "/" + GpxWriter.buildTrackName(first.getTime()) + ".gpx";
                log("# --------- export to " + GpxWriter.buildTrackName(first.getTime()) + ".gpx");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(new File(fileName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                gpxWriter.open(fos);

                gpxWriter.writeGpxHeader();

                // Waypoints come first, each written with its list index, followed by one track
                // with a single segment that holds every point in order.
                final int waypoint_size = waypoints.size();
                for (int i = 0; i < waypoint_size; i++) {
                    gpxWriter.writeWaypoint(waypoints.get(i), i);
                }

                final int points_size = points.size();
                if (points_size > 0) {
                    int i = 0;
                    gpxWriter.writeTrackStart(points.get(0));

                    gpxWriter.writeTrackSegStart(points.get(0));

                    for (i = 0; i < points_size; i++) {
                        gpxWriter.writeTrackPoint(points.get(i));
                    }
                    gpxWriter.writeTrackSegEnd();

                    // After the loop i equals points_size, so i - 1 is the last point.
                    gpxWriter.writeTrackEnd(points.get(i - 1));
                }

                gpxWriter.writeGpxEnd();

                gpxWriter.close();

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final File new_file = new File(fileName);
                // Replaces the default result, so the caller receives the GPX file URI with route
                // true.
                final Intent data = new Intent();
                data.setDataAndType(Uri.fromFile(new_file), "*/*");
                data.putExtra("route", true);
                setResult(Activity.RESULT_OK, data);
                log("# --------- export ready " + points_size);
                messageView.setText(getResources().getText(R.string.end_export) + " " + points_size + " Points");
            }

        }

        Log.i("PluginMTK", "Rendering overall: " + (System.currentTimeMillis() - start) + "ms");
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public final boolean ensurePermissions() {

        // Below API 23, true is returned without checking. Otherwise storage is checked below API
        // 33, BLUETOOTH_SCAN from API 31, and fine location always; values not checked keep
        // PERMISSION_GRANTED. Any missing permission triggers request 101 and a false result.
        if (Build.VERSION.SDK_INT >= 23) {

            int hasWriteExternalStoragePermission = PackageManager.PERMISSION_GRANTED;

            if (Build.VERSION.SDK_INT < 33) {
                hasWriteExternalStoragePermission = checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            int hasBluetoothPermission = 0;

            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (Build.VERSION.SDK_INT >= 31) {
                hasBluetoothPermission = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);

            }

            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED
                 || hasBluetoothPermission != PackageManager.PERMISSION_GRANTED
                || locationPermission != PackageManager.PERMISSION_GRANTED) {

                // Storage is asked for below API 33, where it is checked above.
                if (Build.VERSION.SDK_INT >= 33) {
                    requestPermissions(new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                            101);
                } else if (Build.VERSION.SDK_INT >= 31) {
                    requestPermissions(new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                } else {
                    requestPermissions(new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }
                return false;
            }
        }
        return true;
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public final int findDeviceIndex(final String address) {
        // Returns the first index whose address equals the argument, or -1. "none" matches index
        // 0, and "" matches nothing.
        if (deviceAddresses != null && deviceAddresses.length > 0) {
            for (int loops = 0; loops < deviceAddresses.length; ++loops) {
                if (deviceAddresses[loops].equals(address)) {
                    return loops;
                }
            }
        }
        return -1;
    }

    /**
     * Decodes two hex digits per byte; for example, "0A1F" gives {0x0A, 0x1F}. An odd length
     * throws IllegalArgumentException, and a non-hex pair throws NumberFormatException from
     * parseInt.
     */
    public final byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("No even number of characters: " + hex);
        }
        int j = hex.length() / 2;
        byte[] bytes = new byte[j];
        char[] chars = hex.toCharArray();

        for (int k = 0; ; k += 2) {
            if (k >= chars.length) {
                return bytes;
            }
            StringBuilder pair = new StringBuilder(2).append(chars[k]).append(chars[k + 1]);
            bytes[k / 2] = (byte) Integer.parseInt(pair.toString(), 16);
        }
    }

    /**
     * NMEA checksum: the XOR of every character except '$' and '*', as lowercase hex padded to two
     * digits. For example, "$AB" gives 0x41 ^ 0x42 = 0x03, returned as "03". sendCommand passes
     * the sentence without the '*' and appends the result after one.
     */
    public static String computeChecksum(String sentence) {
        int checksum = 0;

        int i = 0;
        int j = sentence.length();
        while (i < j) {
            char c = sentence.charAt(i);
            if ((c == '$') || (c == '*')) {

            } else {
                if (checksum == 0) {
                    checksum = (byte) c;
                } else {
                    checksum ^= (byte) c;
                }
            }
            i++;
        }
        String hex = Integer.toHexString(checksum);
        if (hex.length() == 1) {
            return "0" + hex;
        }
        return hex;
    }

    /**
     * Fields of the last reply split by handleResponse, with the checksum cut off the last one.
     */
    public String[] fields;

    private TextView getTimeView() {
        return timeView;
    }

    private TextView getDistanceView() {
        return distanceView;
    }

    private TextView getSpeedView() {
        return speedView;
    }

    private TextView getMessageView() {
        return messageView;
    }

    private Button getExportButton() {
        return exportButton;
    }

    private int getTotalChunks() {
        return totalChunks;
    }

    private int getChunksReceived() {
        return chunksReceived;
    }

    private int setChunkFactor(int chunks) {
        chunkFactor = chunks;
        return chunkFactor;
    }

    /**
     * Builds both arrays one slot larger than the bonded set: slot 0 holds "none", and the bonded
     * devices follow in the set's iteration order. Without an adapter or permission, only the
     * placeholder exists. The return value is always 0.
     */
    public final int loadDevices(final BluetoothAdapter bluetoothAdapter) {

        Set<BluetoothDevice> deviceSet = new HashSet<>();
        if (bluetoothAdapter != null && bluetooth_permission) {
            deviceSet = bluetoothAdapter.getBondedDevices();
        }

        deviceAddresses = new String[deviceSet.size() + 1];
        deviceNames = new String[deviceSet.size() + 1];

        deviceAddresses[0] = this.EMPTY_BT;
        deviceNames[0] = this.EMPTY_BT;

        int counter = 1;
        for (final BluetoothDevice device : deviceSet) {
            deviceAddresses[counter] = device.getAddress();
            deviceNames[counter] = device.getName();
            counter = counter + 1;
        }

        return 0;
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------

}
