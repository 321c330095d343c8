package com.pelvofen.mailapplib.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import androidx.fragment.app.FragmentActivity;

import app.backup.AppConstants;
import app.base.BaseActivity;
import app.provider.AlertProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the alert screens as a user does: start a screen, tap views, read rows back. */
public class AlertScreens {
    static void provider() {
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
    }

    /**
     * Waits for the Application's first-run setup, which writes preferences off the main thread. The
     * setup task is static: one an earlier test left there made this test's start skip setup, which
     * then starts again.
     */
    public static void firstRunDone() throws Exception {
        java.lang.reflect.Field shared = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        shared.setAccessible(true);
        ((java.util.Map<?, ?>) shared.get(null)).clear(); // FileProvider's folders of an earlier test
        java.lang.reflect.Field setup = app.backup.LicenseChecker2.class.getDeclaredField("initTask");
        setup.setAccessible(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int start = 0; start < 2; start++) {
            android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) setup.get(null);
            if (task != null && !task.isCancelled()) {
                task.get(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setup", false)) {
                return;
            }
            setup.set(null, null);
            app.onCreate();
        }
    }

    /** Starts a screen behind the licence check: the test turns the check off for its own screen. */

    public static <T extends BaseActivity> T start(Class<T> screen, Bundle extras) throws Exception {
        firstRunDone();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(screen, intent).create();
        java.lang.reflect.Field check = BaseActivity.class.getDeclaredField("licenseCheckEnabled");
        check.setAccessible(true);
        check.set(c.get(), false);
        c.start().postCreate(null).resume().visible();
        idle();
        return c.get();
    }

    /**
     * Runs the main looper, 1 s of its clock (the provider notifies inserts after 0.5 s), while the
     * loaders' background queries come back.
     */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static View dialogView(FragmentActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static void tap(FragmentActivity activity, String tag, int id) {
        dialogView(activity, tag).findViewById(id).performClick();
        idle();
    }

    static void type(FragmentActivity activity, String tag, int edit, String text, int ok) {
        View view = dialogView(activity, tag);
        ((android.widget.TextView) view.findViewById(edit)).setText(text);
        view.findViewById(ok).performClick();
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static Cursor rows(android.net.Uri uri, String where, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
    }
}
