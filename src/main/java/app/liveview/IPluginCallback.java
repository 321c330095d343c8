/*
 * Declares the callbacks a host delivers to a plug-in over Binder, plus an abstract stub that
 * receives them. A caller sends a transaction code and a Parcel. onTransact checks the interface
 * token, reads the arguments in a fixed order, calls the matching method that a subclass
 * implements, and writes a reply with no exception. The transaction codes and the descriptor form
 * the wire contract, so they must match what the caller sends.
 */
package app.liveview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginCallback extends IInterface {

    /**
     * Returns the plug-in name.
     */
    String getPluginName();

    void onConnected();

    void onAcknowledge();

    /**
     * Delivers a message.
     */
    void onMessage(String message);

    void onDisconnected();

    /**
     * Called when the display format has changed.
     *
     * @param width width of plug-in view
     * @param height height of plug-in view
     */
    void onDisplayChanged(int width, int height);

    /**
     * Callback for settings parameter change.
     *
     * @param settingsKey the settings
     * @param value new value of parameter
     * @param requiresRestart true of plug-in restart is required
     */
    void onSettingsChanged(String settingsKey, boolean value, boolean requiresRestart);

    /**
     * Delivers button click.
     *
     * @param buttonId the button id number
     */
    void onButtonPressed(int buttonId);

    abstract class PluginCallbackStub extends Binder implements IPluginCallback {

        /**
         * The interface token. enforceInterface rejects a call whose token differs, and
         * INTERFACE_TRANSACTION returns this value.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.extras.liveview" +
                ".IPluginServiceCallbackV1";

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order.
         * onConnected is offset 0 and onAcknowledge is 1, so getPluginName, at offset 2, arrives
         * as code 3 because FIRST_CALL_TRANSACTION is 1.
         */
        static final int TRANSACTION_getPluginName = Binder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_onConnected = Binder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onAcknowledge = Binder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onMessage = Binder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_onDisconnected = Binder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_onDisplayChanged = Binder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_onSettingsChanged = Binder.FIRST_CALL_TRANSACTION + 6;

        static final int TRANSACTION_onButtonPressed = Binder.FIRST_CALL_TRANSACTION + 7;


        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in the
         * same process returns it directly instead of a proxy.
         */
        public PluginCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(final int code,
                                  final Parcel data,
                                  final Parcel reply,
                                  final int flags) throws RemoteException {
            // Each case must read its arguments in the exact order the caller wrote them, because
            // a Parcel is read sequentially.
            switch (code) {
                case TRANSACTION_getPluginName:
                    // The token sits at the front of the data, so it is checked before any
                    // argument is read. A mismatch throws SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    String result = getPluginName();
                    // The no-exception marker goes first, so the caller's readException and then
                    // readString line up with what is written.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_onConnected:
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAcknowledge:
                    data.enforceInterface(DESCRIPTOR);
                    this.onAcknowledge();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    this.onMessage(message);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDisconnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisplayChanged:
                    data.enforceInterface(DESCRIPTOR);
                    int width = data.readInt();
                    // Width is read before height, matching the order of onDisplayChanged's
                    // parameters.
                    int heigth = data.readInt();
                    this.onDisplayChanged(width, heigth);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSettingsChanged:
                    data.enforceInterface(DESCRIPTOR);
                    String settingsKey = data.readString();
                    // Booleans travel as ints, and any nonzero value counts as true. The order is
                    // key, then value, then the restart flag.
                    boolean value = data.readInt() != 0;
                    boolean restart = data.readInt() != 0;
                    this.onSettingsChanged(settingsKey, value, restart);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onButtonPressed:
                    data.enforceInterface(DESCRIPTOR);
                    int button = data.readInt();
                    this.onButtonPressed(button);
                    reply.writeNoException();
                    return true;

                // A system query for the descriptor. It carries no token, so enforceInterface is
                // not called.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);

        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder that gets sent to the host.
            return this;
        }
    }
}
