package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelvofen.mailapplib.service.account.AccountThread;

/** Hands each incoming SMS to the SMS alerts (AlertManager type 1) of the active profile. */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) {
            return;
        }
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (SmsMessage part : parts) {
                    body.append(part.getMessageBody());
                }
                String from = parts[0].getOriginatingAddress();
                AlertManager alerts = new AlertManager(context, new Handler(Looper.getMainLooper()), "", 1);
                alerts.scanAlerts(new AccountThread.MessageMatch(context, 1, -1, from, "", null, from, from, "",
                        body.toString(), null, null));
                alerts.closeCursor();
            } finally {
                result.finish();
            }
        }).start();
    }
}
