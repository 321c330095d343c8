/*
 * Stand-in for the MOTOACTV app (the MOTOACTV and its phone app cannot be had here): receives the
 * notification broadcasts the app sends and keeps them in received, as they reached the watch.
 */
package com.motorola.motoactv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MotoActvReceiver extends BroadcastReceiver {
    public static final List<Intent> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
