/*
 * Binds PluginService as the host would and calls its binder with raw transactions. It checks the
 * interface descriptor, checks that an NMEA line sent with the first code returns 0, and checks
 * that a handler binder can be registered with the next code and then cleared.
 */
package de.dortetia.aftrack.plugin.mtk;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ipc.IPluginCommandHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {

    public static final String BINARY_OP = "de.dortetia.aftrack.plugin.gps.IBinaryOp";

    /**
     * asBinder returns the object itself, so the binder written into the parcel is this very
     * instance.
     */
    public static class Handler extends IPluginCommandHandler.Stub {
        public Handler() {
            attachInterface(this, "de.dortetia.aftrack.plugin.gps.IPluginCommandHandler");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * A call as the host makes it: the interface token, then the arguments.
     */
    public static Parcel call(IBinder binder, int code, Object argument) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(BINARY_OP);
        // A null argument fails the instanceof test and is written as a null binder; this is how
        // the test clears the handler.
        if (argument instanceof String) {
            data.writeString((String) argument);
        } else {
            data.writeStrongBinder((IBinder) argument);
        }
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // Rewinding lets the reply be read from its start. readException rethrows any exception
        // the service wrote, so a failing call fails the test before its result is read.
        reply.readException();
        return reply;
    }

    @Test
    public void hostBindsTheServiceAndCallsItThroughIBinaryOp() throws RemoteException {
        final IBinder binder = Robolectric.buildService(PluginService.class).create().get().onBind(new Intent());
        assertEquals(BINARY_OP, binder.getInterfaceDescriptor());

        assertEquals(0, call(binder, IBinder.FIRST_CALL_TRANSACTION, "$PMTK001,182,1,3*2A").readInt());
        assertEquals(0, call(binder, IBinder.FIRST_CALL_TRANSACTION, "$GPRMC,,V,,,,,,,,,,N*53").readInt());

        final Handler handler = new Handler();
        // The call happens in the same process, so the service is given this exact object, as
        // assertSame checks.
        call(binder, IBinder.FIRST_CALL_TRANSACTION + 1, handler);
        assertSame(handler, PluginService.commandHandler);
        call(binder, IBinder.FIRST_CALL_TRANSACTION + 1, null);
        assertNull(PluginService.commandHandler);
    }
}
