package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.backup.MailActions;
import app.notification.IntentActions;

import com.pelvofen.mailapplib.activity.ReplyActivity;

/**
 * Runs the command of a status-bar notification action (the intents NotificationBuilder makes:
 * status_cmd1..5, content intent, on dismiss; extras notification_id, notification_info_id and
 * the ActionMapper code cmd_id) through MailActions, off the main thread.
 */
public class CommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                runCommand(context, intent);
            } finally {
                result.finish();
            }
        }).start();
    }

    public static void runCommand(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        int infoId = intent.getIntExtra("notification_info_id", -1);
        int cmdId = intent.getIntExtra("cmd_id", -1);
        String id = Integer.toString(infoId);

        if (IntentActions.getStatusCmdContentIntentAction(context).equals(intent.getAction())) {
            if (cmdId == 0) {
                MailActions.handleNoticeAction(context, infoId, 0);
            }
            return;
        }

        switch (cmdId) {
            case 0: MailActions.replyToAccount(context, id); break;
            case 2: MailActions.openReplyApp(context, id); break;
            case 3: MailActions.moveMessageToFolder(context, id); break;
            case 5: MailActions.setHighPriority(context, id); break;
            case 6: MailActions.deleteMessage(context, id); break;
            case 8:
                context.startActivity(new Intent(context, ReplyActivity.class)
                        .putExtra("notification_info_id", infoId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 9: MailActions.archiveMessage(context, id); break;
            case 4: NotificationManagerCompat.from(context).cancelAll(); return;
            case -1: return;
        }
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
