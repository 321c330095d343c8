/*
 * Declares the host service that a plug-in calls over Binder, along with a client-side proxy that
 * marshals those calls. asInterface returns the local object when the binder lives in the same
 * process, and a proxy otherwise. Each proxy method writes the interface token and its arguments
 * into pooled Parcels, sends a fixed transaction code, reads back any remote exception and the
 * result, and recycles both Parcels. When transact reports the code as not handled, the call goes
 * to a static default implementation if one has been set.
 */
package app.liveview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginService extends IInterface {

    /**
     * Registers the call-back.
     *
     * @param pluginName name of plugin
     * @param restoreDefaultSettings should settings of plug-in be returned to default settings
     * @param packageNames package names that can use the plug-in
     * @return status code
     */
    int registerCallback(IPluginCallback callback, String pluginName, String displayName,
                         boolean restoreDefaultSettings, final String packageNames)
            throws RemoteException;

    /**
     * Sends a message.
     *
     * @return status code
     */
    int sendMessage(String pluginName, String message) throws RemoteException;

    /**
     * Used to send a notification.
     *
     * @param eventId id for this event
     * @param ledColor color of Led notification
     * @param vibrate vibrator pattern
     * @param soundBackground sound effect
     * @param time time value of the notification
     * @param tickerText message to display in the status icon
     */
    void sendNotification(int eventId, String ledColor, String vibrate,
                          String soundBackground, long time,
                          String tickerText) throws RemoteException;

    abstract class PluginServiceStub extends Binder implements IPluginService {

        private static final String DESCRIPTOR =
                "com.sonyericsson.extras.liveview.IPluginServiceV1";

        /**
         * A null binder yields null rather than a proxy.
         */
        public static IPluginService asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is in this process and was attached under DESCRIPTOR.
            // Casting it then skips marshalling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof IPluginService)) {
                return ((IPluginService) iin);
            }
            return new PluginServiceProxy(obj);
        }

        /**
         * Returns whatever was assigned to the proxy's public static field, or null if nothing
         * was. The proxies consult it only when transact returns false.
         */
        public static IPluginService getDefaultImpl() {
            return PluginServiceProxy.defaultImpl;
        }

        private static class PluginServiceProxy implements IPluginService {

            /**
             * A mutable static shared by every proxy instance.
             */
            public static IPluginService defaultImpl;

            /**
             * The binder every call is sent through, and the value asBinder hands back.
             */
            private IBinder remote;

            PluginServiceProxy(final IBinder remoteProxy) {
                this.remote = remoteProxy;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int registerCallback(final IPluginCallback callback,
                                        final String pluginName,
                                        final String displayName,
                                        final boolean restoreDefaultSettings,
                                        final String packageNames)
                    throws RemoteException {
                // Both Parcels come from a pool and are recycled in finally, even on an exception
                // or an early return through the default implementation.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Stays 0 unless a result int is read from the reply.
                int _result = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder is sent, which is the object the host uses to call back into the
                    // plug-in.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    _data.writeString(pluginName);
                    _data.writeString(displayName);
                    // The boolean is sent as 1 or 0, the same encoding the callback stub decodes
                    // with != 0.
                    _data.writeInt((restoreDefaultSettings ? 1 : 0));
                    _data.writeString(packageNames);

                    // The literal codes 1, 3 and 7 are protocol values and must equal the codes
                    // the host service dispatches on.
                    boolean status = remote.transact(1, _data, _reply, 0);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            return getDefaultImpl().registerCallback(callback, pluginName,
                                    displayName, restoreDefaultSettings, packageNames);
                        }
                    }
                    // Rethrows an exception the remote side wrote, before the int result is read
                    // from the same reply.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void sendNotification(final int eventId, final String ledColor,
                                         final String vibrate, final String soundBackground,
                                         final long time, final String tickerText)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventId);
                    _data.writeString(ledColor);
                    _data.writeString(vibrate);
                    _data.writeString(soundBackground);
                    // The write order (id, three strings, time, ticker) is the wire order the host
                    // reads.
                    _data.writeLong(time);
                    _data.writeString(tickerText);

                    // The reply carries only an exception status and no return value.
                    boolean status = remote.transact(3, _data, _reply, 0);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().sendNotification(eventId, ledColor, vibrate,
                            soundBackground, time, tickerText);
                            // Returns without reading the reply, because the default
                            // implementation handled the call locally.
                            return;
                        }
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendMessage(final String pluginName, final String data)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pluginName);
                    _data.writeString(data);

                    // The message travels after the plug-in name, and the reply holds an exception
                    // status followed by an int status code.
                    boolean status = remote.transact(7, _data, _reply, 0);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            return getDefaultImpl().sendMessage(pluginName, data);
                        }
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


        }
    }
}
