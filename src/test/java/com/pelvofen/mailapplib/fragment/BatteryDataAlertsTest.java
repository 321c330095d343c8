package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.backup.MailActions;
import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.activity.DataEditActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.service.DataUsageMonitor;
import com.pelvofen.mailapplib.service.MailAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

/** J30, J31: battery and data alerts made in their editors fire once from the service. */
@RunWith(RobolectricTestRunner.class)
public class BatteryDataAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static ListView list(FragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f")).getListView();
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(ViewIds.txt)).getText().toString();
    }

    /** The program's start: the main screen's Alerts page, whose row opens the screen. */
    private static <T extends app.base.BaseActivity> T fromAlertsPage(int rowId, Class<T> screen) throws Exception {
        MainActivity main = AlertScreens.start(MainActivity.class, null);
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof ProfileAlertsFragment) {
                ListView list = ((ProfileAlertsFragment) page).getListView();
                for (int i = 0; i < list.getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (row.getId() == rowId) {
                        list.performItemClick(row, i, 0);
                    }
                }
            }
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return AlertScreens.start(screen, opened.getExtras());
    }

    /** Starts the service the way the app does and hands it the intents its starter forwards. */
    private ServiceController<MailAppService> service() {
        shadowOf(app).clearStartedServices();
        MailActions.startServiceAction(app);
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class).create();
        forward(service);
        return service;
    }

    private void forward(ServiceController<MailAppService> service) {
        AlertScreens.idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void battery(ServiceController<MailAppService> service, int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        forward(service);
    }

    @Test
    public void j30_batteryAlertFiresOnceBelowItsLevel() throws Exception {
        AlertScreens.provider();
        BatteryActivity alerts = fromAlertsPage(ViewIds.battery_alerts, BatteryActivity.class);
        AlertScreens.menu(alerts, ViewIds.menu_add);
        BatteryEditActivity editor = AlertScreens.start(BatteryEditActivity.class,
                shadowOf(alerts).getNextStartedActivity().getExtras());
        PopupSettingsFragmentTest.tapRow(editor, ViewIds.trigger_level);
        AlertScreens.type(editor, "batteryDialog", ViewIds.edt_level, "30", ViewIds.btn_ok);
        AlertScreens.menu(editor, ViewIds.menu_save);
        AlertScreens.idle();
        assertEquals("30% - Mail Alert", rowText(list(alerts), 1));

        ServiceController<MailAppService> service = service();
        battery(service, 80);
        assertNull(shadowOf(notifications).getNotification(32));
        battery(service, 25);
        assertNotNull(shadowOf(notifications).getNotification(32));
        notifications.cancel(32);
        battery(service, 20);
        assertNull(shadowOf(notifications).getNotification(32));
        service.destroy();

        // long-press selects the row, the action mode's delete removes it
        ListView rows = list(alerts);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
        java.lang.reflect.Field mode = BatteryAlertsFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        Object fragment = alerts.getSupportFragmentManager().findFragmentByTag("f");
        ((ActionMode) mode.get(fragment)).getMenu().performIdentifierAction(ViewIds.menu_delete, 0);
        AlertScreens.idle();
        try (Cursor left = AlertScreens.rows(ProviderUris.batteryAlertUri, null)) {
            assertEquals(0, left.getCount());
        }
    }

    private void awaitUpdate() throws InterruptedException {
        while (DataUsageMonitor.isUpdating()) {
            Thread.sleep(20);
        }
        AlertScreens.idle();
    }

    @Test
    public void dataLimitTooLargeForANumberIsRefused() throws Exception {
        AlertScreens.provider();
        DataActivity usage = fromAlertsPage(ViewIds.data_alerts, DataActivity.class);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(usage);
        PopupSettingsFragmentTest.tapRow(usage, ViewIds.cellular_data_limit);
        AlertScreens.type(usage, "cellularDataLimit", ViewIds.edt, "99999999999", ViewIds.btn_ok);
        assertEquals(-1, prefs.getInt("cellular_data_limit", -1));
        AlertScreens.type(usage, "cellularDataLimit", ViewIds.edt, "500", ViewIds.btn_ok);
        assertEquals(500, prefs.getInt("cellular_data_limit", -1));
    }

    @Test
    public void j31_dataAlertFiresOnceWhenUsagePassesItsLimit() throws Exception {
        AlertScreens.provider();
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        DataActivity usage = fromAlertsPage(ViewIds.data_alerts, DataActivity.class);
        awaitUpdate();
        AlertScreens.menu(usage, ViewIds.menu_add);
        DataEditActivity editor = AlertScreens.start(DataEditActivity.class,
                shadowOf(usage).getNextStartedActivity().getExtras());
        AlertScreens.menu(editor, ViewIds.menu_save);
        AlertScreens.idle();
        assertEquals("20 MB - Mail Alert", rowText(list(usage), 1));

        // the listed row opens its editor: the limit becomes 5 MB
        ListView rows = list(usage);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        editor = AlertScreens.start(DataEditActivity.class, shadowOf(usage).getNextStartedActivity().getExtras());
        PopupSettingsFragmentTest.tapRow(editor, ViewIds.trigger_level);
        AlertScreens.type(editor, "dataDialog", ViewIds.edt_level, "5", ViewIds.btn_ok);
        AlertScreens.menu(editor, ViewIds.menu_save);
        AlertScreens.idle();
        assertEquals("5 MB - Mail Alert", rowText(list(usage), 1));

        ShadowTrafficStats.setTotalRxBytes(6 << 20);
        ShadowTrafficStats.setMobileRxBytes(6 << 20);
        ServiceController<MailAppService> service = service();
        AlertScreens.menu(usage, ViewIds.menu_refresh);
        forward(service);
        awaitUpdate();
        assertNotNull(shadowOf(notifications).getNotification(128));
        try (Cursor row = AlertScreens.rows(ProviderUris.dataUri, "triggered=1")) {
            assertEquals(1, row.getCount());
        }
        notifications.cancel(128);
        ShadowTrafficStats.setTotalRxBytes(9 << 20);
        ShadowTrafficStats.setMobileRxBytes(9 << 20);
        AlertScreens.menu(usage, ViewIds.menu_refresh);
        forward(service);
        awaitUpdate();
        assertNull(shadowOf(notifications).getNotification(128));
        service.destroy();
    }
}
