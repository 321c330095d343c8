/*
 * Defines a Binder IPC contract for a player that can prepare a path or text-to-speech source,
 * start and stop playback, report whether it is playing and toggle looping. A caller gets an
 * IPlayer from asInterface: a same-process stub is returned directly, otherwise a proxy marshals
 * each call into a Parcel and sends it with transact. On the receiving side onTransact reads the
 * arguments back in the same order and calls the concrete implementation. Proxy and stub must
 * agree on the descriptor, each transaction code and the order and encoding of every argument.
 */
package com.pelvofen.mailapplib.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayer extends IInterface{
    boolean prepare(String path, int index, boolean useTts, int speechRate) throws RemoteException;

    void startPlayback(String ttsEngine, int voiceChoice, int language,
                       int utteranceId) throws RemoteException;

    void stop() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void setLooping(boolean loop) throws RemoteException;

    abstract class IPlayerStub extends Binder implements IPlayer {
        /**
         * Written first into every request and checked by enforceInterface before any argument is
         * read, so a parcel meant for another interface is rejected.
         */
        static final String DESCRIPTOR = "com.pelvofen.mailapplib.service.IPlayer";

        /**
         * Proxy and stub both use these codes to pick the method, so each number must stay the
         * same on both sides.
         */
        static final int TRANSACTION_prepare = 1;
        static final int TRANSACTION_startPlayback = 2;
        static final int TRANSACTION_stop = 3;
        static final int TRANSACTION_isPlaying = 4;
        static final int TRANSACTION_setLooping = 5;

        public IPlayerStub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to it with no parceling; otherwise the binder is wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlayer))) {
                return (IPlayer) iin;
            }
            return new IPlayerStub.IPlayerProxy(obj);
        }

        public static IPlayer getDefaultImpl() {
            return IPlayerStub.IPlayerProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the framework's descriptor query and is answered with the
            // descriptor string, not routed to a method.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_prepare:
                        // Reads must mirror the proxy's writes exactly: string, int, boolean as
                        // int, int; reading out of order would hand values to the wrong
                        // parameters.
                        data.enforceInterface(descriptor);
                        String paramString1 = data.readString();
                        int paramInt1 = data.readInt();
                        // Booleans travel as ints, and any nonzero value counts as true, so the
                        // proxy's 1 becomes true and 0 becomes false.
                        boolean paramBoolean = data.readInt() != 0;
                        int paramInt2 = data.readInt();
                        boolean result = prepare(paramString1, paramInt1, paramBoolean, paramInt2);
                        // The no-exception marker must precede the result because the proxy calls
                        // readException before readInt.
                        reply.writeNoException();
                        reply.writeInt(((result) ? 1 : 0));
                        return true;
                    case TRANSACTION_startPlayback:
                        data.enforceInterface(descriptor);
                        String paramString = data.readString();
                        paramInt1 = data.readInt();
                        paramInt2 = data.readInt();
                        int paramInt3 = data.readInt();
                        startPlayback(paramString, paramInt1, paramInt2, paramInt3);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_stop:
                        data.enforceInterface(descriptor);
                        stop();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_isPlaying:
                        data.enforceInterface(descriptor);
                        boolean isPlayingResult = isPlaying();
                        reply.writeNoException();
                        reply.writeInt(((isPlayingResult) ? 1 : 0));
                        return true;
                    case TRANSACTION_setLooping:
                        data.enforceInterface(descriptor);
                        setLooping(data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
            // Codes not matched by the switch fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class IPlayerProxy implements IPlayer {
            private IBinder remote;
            /**
             * Fallback used by every proxy method when transact returns false, and only when it is
             * non-null.
             */
            public static IPlayer defaultImpl;

            IPlayerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void startPlayback(String ttsEngine, int voiceChoice, int language, int utteranceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Both parcels come from a shared pool and are recycled in the finally block, so
                // they are returned even when transact or readException throws.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ttsEngine);
                    _data.writeInt(voiceChoice);
                    _data.writeInt(language);
                    _data.writeInt(utteranceId);
                    boolean _status = remote.transact(TRANSACTION_startPlayback, _data, _reply, 0);
                    // A false status means the remote side did not handle the code; the call is
                    // then delegated to the default implementation if one is set, and otherwise
                    // readException rethrows any exception the stub wrote.
                    if (!_status && IPlayerStub.getDefaultImpl() != null) {
                        IPlayerStub.getDefaultImpl().startPlayback(ttsEngine, voiceChoice, language, utteranceId);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public boolean prepare(String path, int index, boolean useTts, int pitchRate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(index);
                    _data.writeInt(useTts ? 1 : 0);
                    // The fourth int is read by the stub as the fourth argument of prepare,
                    // whatever name each side gives it.
                    _data.writeInt(pitchRate);
                    boolean _status = remote.transact(TRANSACTION_prepare, _data, _reply, 0);
                    if (!_status && IPlayerStub.getDefaultImpl() != null) {
                        return IPlayerStub.getDefaultImpl().prepare(path, index, useTts, pitchRate);
                    }
                    _reply.readException();
                    // The result int comes after the exception status; for example a reply
                    // carrying 0 yields false.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Unlike the stub, which returns itself, the proxy hands back the remote binder it
                // wraps.
                return remote;
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(TRANSACTION_isPlaying, _data, _reply, 0);
                    if (!_status && IPlayerStub.getDefaultImpl() != null) {
                        return IPlayerStub.getDefaultImpl().isPlaying();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLooping(boolean loop) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loop ? 1 : 0);
                    boolean _status = remote.transact(TRANSACTION_setLooping, _data, _reply, 0);
                    if (!_status && IPlayerStub.getDefaultImpl() != null) {
                        IPlayerStub.getDefaultImpl().setLooping(loop);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(TRANSACTION_stop, _data, _reply, 0);
                    if (!_status && IPlayerStub.getDefaultImpl() != null) {
                        IPlayerStub.getDefaultImpl().stop();
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
