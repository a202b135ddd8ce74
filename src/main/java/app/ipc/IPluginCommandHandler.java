/*
 * Binder interface for a command handler, with a Stub that turns a raw IBinder into this
 * interface. asInterface returns the object itself when the binder is local under the same
 * descriptor, and otherwise wraps it in Proxy, which keeps the remote binder and hands it back
 * from asBinder.
 */
package app.ipc;

import android.os.Binder;
import android.os.IInterface;

public interface IPluginCommandHandler extends IInterface {

    public abstract static class Stub extends Binder implements IPluginCommandHandler {

        private static final java.lang.String DESCRIPTOR = "de.dortetia.aftrack.plugin.gps.IPluginCommandHandler";

        public static IPluginCommandHandler asInterface(android.os.IBinder obj) {
            // A null binder maps to null rather than to a Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPluginCommandHandler))) {
                return ((IPluginCommandHandler) iin);
            }
            return new Stub.Proxy(obj);
        }

        public static class Proxy implements IPluginCommandHandler {
            /**
             * The remote binder every call through this proxy would target.
             */
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

        }
    }
}
