/*
 * Lets the user pick a Wi-Fi sleep policy and reports it, or a cancel, to a WifiSleepListener. The
 * three choice buttons pass the Settings.Global constants WIFI_SLEEP_POLICY_DEFAULT,
 * WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED and WIFI_SLEEP_POLICY_NEVER unchanged, so the listener
 * gets values in the form the platform's sleep policy setting uses. The choices are ignored when
 * no listener is set, and closing the dialog after a choice is left to the listener.
 */
package app.ui.dialog;

import static android.provider.Settings.Global.WIFI_SLEEP_POLICY_DEFAULT;
import static android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER;
import static android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class WifiSleepDialog extends BaseDialogFragment {

    private static final String logTag = WifiSleepDialog.class.getName();

    /**
     * Read at click time, so setListener can replace it after the view is built.
     */
    private WifiSleepListener listener;


    /**
     * Stores the listener directly in the field; this class puts nothing in the fragment
     * arguments.
     */
    public static WifiSleepDialog newInstance(WifiSleepListener listener) {
        WifiSleepDialog dialog = new WifiSleepDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(WifiSleepListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_wifi_sleep, container, false);
        getDialog().setTitle(StringResources.wifi_sleep_policy);


        Button button = (Button) view.findViewById(ViewIds.btn_default);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The buttons run from the most sleep to the least: DEFAULT lets Wi-Fi sleep
                    // when the screen is off, NEVER_WHILE_PLUGGED keeps it awake while on external
                    // power, and NEVER keeps it awake at all times.
                    listener.onWifiSleepSelected(WifiSleepDialog.this, WIFI_SLEEP_POLICY_DEFAULT);
                }
            }
        });

        button = (Button) view.findViewById(ViewIds.btn_never_plugged);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWifiSleepSelected(WifiSleepDialog.this, WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
                }
            }
        });


        button = (Button) view.findViewById(ViewIds.btn_never);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWifiSleepSelected(WifiSleepDialog.this, WIFI_SLEEP_POLICY_NEVER);
                }
            }
        });
        button = (Button) view.findViewById(ViewIds.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener, cancel dismisses the dialog itself; any exception from dismiss
                // is printed, not thrown.
                if (listener == null) {
                    Log.w(logTag, "no listener");
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    listener.onCancel(WifiSleepDialog.this);
                }


            }
        });

        return view;
    }


    /**
     * Both callbacks receive this fragment, so the host can dismiss it after handling the choice.
     */
    public interface WifiSleepListener {
        void onCancel(DialogFragment dialog);

        void onWifiSleepSelected(DialogFragment dialog, int policy);
    }
}
