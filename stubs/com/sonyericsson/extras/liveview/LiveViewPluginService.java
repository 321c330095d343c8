/*
 * Stand-in for the LiveView app's plug-in service (the LiveView watch and its app cannot be had here):
 * it answers the plug-in binder calls (1 registerCallback, 3 sendNotification, 7 sendMessage) and keeps
 * what reached the watch in received.
 */
package com.sonyericsson.extras.liveview;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class LiveViewPluginService extends Service {
    public static final List<String> received = new ArrayList<>();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.sonyericsson.extras.liveview.IPluginServiceV1");
            if (code == 1) {
                data.readStrongBinder();
                received.add("register " + data.readString());
            } else if (code == 3) {
                int eventId = data.readInt();
                data.readString();
                data.readString();
                data.readString();
                data.readLong();
                received.add("notification " + eventId + " " + data.readString());
            } else if (code == 7) {
                received.add("message " + data.readString() + " " + data.readString());
            } else {
                return false;
            }
            reply.writeNoException();
            if (code != 3) {
                reply.writeInt(0);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
