// Stand-in for Google Play services' WearableListenerService (see Wearable): a running listener
// gets each data event on the main thread; events for one not running wait until it is created.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WearableListenerService extends Service {
    private static final Map<String, WearableListenerService> running = new HashMap<>();
    private static final Map<String, List<DataEvent>> waiting = new HashMap<>();

    /** Hands the event to the listener class; true when it is not running and must be started. */
    static synchronized boolean deliver(String className, final DataEvent event) {
        final WearableListenerService listener = running.get(className);
        if (listener == null) {
            List<DataEvent> events = waiting.get(className);
            if (events == null) {
                waiting.put(className, events = new ArrayList<>());
            }
            events.add(event);
            return true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
            }
        });
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final List<DataEvent> events;
        synchronized (WearableListenerService.class) {
            running.put(getClass().getName(), this);
            events = waiting.remove(getClass().getName());
        }
        if (events != null) { // after the subclass's onCreate has run
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onDataChanged(new DataEventBuffer(events));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        synchronized (WearableListenerService.class) {
            running.remove(getClass().getName());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
