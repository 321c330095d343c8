package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvofen.mailapplib.androidnotification.NotificationPoster;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J15: Reply from a notification opens a reply to the sender; quick reply from the popup sends a preset message. */
@RunWith(RobolectricTestRunner.class)
public class ReplyCommandsTest {

    @Test
    public void replyOpensAReplyToTheSender() throws Exception {
        GreenMail server = PopupActivityTest.server();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            int infoId = PopupActivityTest.deliverMail(server);
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("status_command1", 2).commit();
            new NotificationPoster.Builder().setContext(ctx).setInfoId(infoId).setTitle("Alice")
                    .setSubject("Quarterly report").setBody("Numbers attached").build().post();
            Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            n.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();

            Intent reply = PopupActivityTest.nextStarted();
            assertEquals(Intent.ACTION_SEND, reply.getAction());
            assertArrayEquals(new String[] {"alice@example.com"}, reply.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Quarterly report", reply.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            server.stop();
        }
    }

    @Test
    public void quickReplySendsAPresetMessage() throws Exception {
        GreenMail server = PopupActivityTest.server();
        ActivityController<ReplyActivity> controller = null;
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            int infoId = PopupActivityTest.deliverMail(server);
            ContentValues preset = new ContentValues();
            preset.put("message", "On my way");
            ctx.getContentResolver().insert(ProviderUris.cannedUri, preset);

            PopupActivity popup = PopupActivityTest.popup(infoId);
            popup.findViewById(ViewIds.btn_one).performClick(); // popup_command1: quick reply
            Intent quickReply = PopupActivityTest.nextStarted();
            controller = Robolectric.buildActivity(ReplyActivity.class, quickReply).setup();
            ReplyActivity activity = controller.get();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("canned");
            ListView list = dialog.getView().findViewById(ViewIds.lst);
            for (int i = 0; i < 40 && list.getCount() == 0; i++) { // the preset messages load in the background
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            int position = list.getCount() - 1; // the preset message added last
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            assertTrue(activity.isFinishing());

            assertTrue(server.waitForIncomingEmail(30000, 2));
            MimeMessage reply = null;
            for (MimeMessage mail : server.getReceivedMessages()) {
                if ("alice@example.com".equals(mail.getAllRecipients()[0].toString())) {
                    reply = mail;
                }
            }
            assertTrue(GreenMailUtil.getBody(reply).contains("On my way"));
        } finally {
            if (controller != null) {
                controller.pause(); // an active quick reply holds back later popups
            }
            server.stop();
        }
    }
}
