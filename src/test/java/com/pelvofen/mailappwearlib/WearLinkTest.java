package com.pelvofen.mailappwearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.pelvofen.mailapplib.androidnotification.AlertNotifications;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone app and the watch app meet through the wear data layer. */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Runs the services the apps started, as the system would, until none is left. */
    private void runStartedServices() throws Exception {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    @Test
    public void alertOnThePhoneBecomesAWatchNotification() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("command1", 0).putInt("command2", 9).putInt("accessory_num_commands", 2).commit();

        AlertNotifications.notifyWatch(context, 7, 42, "New mail", "Ann", "Lunch?", "0,100");
        runStartedServices();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, NotificationCompat.getActionCount(notification));
        assertTrue(manager.getNotificationChannel("WEAR_APP") != null);
    }

    @Test
    public void watchButtonsReachThePhone() throws Exception {
        WearableActivity watch = Robolectric.buildActivity(WearableActivity.class).setup().get();
        runStartedServices(); // the launcher asks the phone for its state (resync)

        watch.findViewById(R.id.btn_enable).performClick();
        runStartedServices();
        Thread.sleep(500); // the phone runs a command off the main thread
        runStartedServices();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerts_enabled", true));
        // the phone's new state came back to the watch
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled", true));

        watch.findViewById(R.id.btn_sync).performClick();
        runStartedServices();
        Thread.sleep(500);
        boolean synced = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            synced |= broadcast.getComponent() != null
                    && broadcast.getComponent().getClassName().equals(MailAppServiceStarter.class.getName());
        }
        assertTrue(synced);
    }
}
