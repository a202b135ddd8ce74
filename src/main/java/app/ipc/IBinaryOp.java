/*
 * Binder-side dispatch for a remote interface with two calls: checking one text sentence and
 * registering a command handler. Stub receives each transaction, checks the interface token on
 * call codes, reads the arguments from the Parcel, calls the matching abstract method and writes
 * the reply.
 */
package app.ipc;

import android.os.Binder;
import android.os.IInterface;

public interface IBinaryOp extends IInterface {

    public static abstract class Stub extends Binder implements app.ipc.IBinaryOp {

        /**
         * Both sides must use this exact token: it is answered for INTERFACE_TRANSACTION and
         * checked against incoming call data.
         */
        private static final java.lang.String DESCRIPTOR = "de.dortetia.aftrack.plugin.gps.IBinaryOp";
        static final int TRANSACTION_filterSentence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setCommandHandler = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            // Only call-range codes carry the token; system codes such as INTERFACE_TRANSACTION
            // skip the check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_filterSentence: {
                    boolean res = this.filterSentence(data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(res ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setCommandHandler: {
                    // The binder read here goes through asInterface, so a null binder becomes a
                    // null handler.
                    this.setCommandHandler(IPluginCommandHandler.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public boolean filterSentence(String sentence);
    public void setCommandHandler(IPluginCommandHandler handler);
}
