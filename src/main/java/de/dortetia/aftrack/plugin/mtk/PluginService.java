/*
 * Android service that hands out an IBinaryOp binder to bound clients and also accepts start
 * requests. A client registers its command handler through the binder, which stores it in a static
 * field visible to all code in the process. Start requests from both the old and the new start
 * callbacks go to handleIntent.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import app.ipc.IBinaryOp;
import app.ipc.IPluginCommandHandler;

import usb.TrackLog;

public class PluginService extends Service {

    /**
     * Static, so a handler set through one binder is shared process-wide and outlives any single
     * service instance; each new registration replaces the previous one.
     */
    public static IPluginCommandHandler commandHandler;

    public static IPluginCommandHandler setCommandHandler(IPluginCommandHandler handler) {
        commandHandler = handler;
        return commandHandler;
    }

    /**
     * Created once at class load and shared by all instances of the service.
     */
    public static TrackLog trackLog = new TrackLog();

    /**
     * Computed at class load from the external storage root; it ends in a slash so a file name can
     * be appended directly.
     */
    public final static String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/export/";

    public PluginService() {
    }

    public final void handleIntent(Intent intent, int startid) {

    }


    public final IBinaryOp.Stub binder = new IBinaryOp.Stub() {

        @Override
        public void setCommandHandler(IPluginCommandHandler handler) {
            PluginService.setCommandHandler(handler);
        }

        @Override
        public boolean filterSentence(String s) {
            if (s.startsWith("$PMTK")) {
                // $PMTK sentences get no special handling
            }
            // Every sentence gets false, including $PMTK ones.
            return false;
        }


    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        handleIntent(intent, startid);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        super.onStartCommand(intent, flags, startid);
        handleIntent(intent, startid);
        // START_STICKY asks the system to recreate the service after it is killed, and a restart
        // can bring a null intent.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
