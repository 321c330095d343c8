/*
 * Receives the reply chosen or typed on the watch through the remote input set up by
 * WearNotification, and relays it as an ACTION_CMD1 broadcast to CommandReceiver with cmd_id 100
 * and the text as string_data. It shows nothing: all work happens in onCreate, and the activity
 * finishes in onResume.
 */
package com.pelvofen.mailappwearlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mobilewearcommon.Extras;

public class WearReplyActivity extends Activity {
    private static final String TAG = WearReplyActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or missing extras ends here without a broadcast; onResume still
        // finishes the activity.
        if (intent == null) {
            Log.i(TAG, "WearReplyActivity: no intent");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(TAG, "WearReplyActivity: no extras");
            return;
        }

        int notificationId = extras.getInt("notification_id", -1);
        Log.i(TAG, "WearReplyActivity: info id: " + notificationId);
        int notificationInfoId = extras.getInt("notification_info_id", -1);
        Log.i(TAG, "WearReplyActivity: notification info id: " + notificationInfoId);

        String text = getText(intent);
        Log.i(TAG, "WearReplyActivity: Text is: " + text);

        if (!TextUtils.isEmpty(text)) {
            intent.putExtra("string_data", text);
        }

        handleSend(notificationId, notificationInfoId, text);
    }

    @Override
    protected void onResume() {
        super.onResume();

        finish();
    }

    private String getText(Intent intent) {
        String text = null;
        // Returns null when the intent carries no remote input results or has no "extra_reply"
        // entry.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null && results.containsKey("extra_reply")) {
            CharSequence reply = results.getCharSequence("extra_reply");
            if (reply != null) {
                text = reply.toString();
            }
        }

        return text;
    }

    private void handleSend(int notificationId, int notificationInfoId, String text) {
        Log.i(TAG,"wear: handing send");
        // setAction below replaces the action given to this constructor, and the component makes
        // the broadcast explicit to CommandReceiver. text may be null and is sent as it is.
        Intent intent = new Intent(Extras.WearUpdateService.ACTION_CMD(getApplicationContext()));
        intent.setComponent(new ComponentName(getApplicationContext(), CommandReceiver.class));

        intent.setAction(Extras.CommandReceiver.ACTION_CMD1(getApplicationContext()));
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("string_data", text);
        intent.putExtra("cmd_id", 100);

        Log.i(TAG, "wear: sending broadcast for reply command");
        getApplicationContext().sendBroadcast(intent);
    }
}
