/*
 * Edits the set of commands kept in the "popup_overflow_commands" preference, stored as a JSON
 * array of integer codes. onCreateView reads and parses that string and checks one toggle for each
 * known code found in it. On save, it builds a new array from the toggles and hands its text to
 * Listener.onCommandsSelected; the dialog itself never writes the preference. The inflated view is
 * kept in a field so the save handler can read the toggles after onCreateView returns. Nine codes
 * are handled: 0, 1, 2, 3, 5, 6, 8, 9 and 11.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.notification.ActionMapper.OverflowPrefs;

public class OverflowCommandDialog extends BaseDialogFragment {
    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onCommandsSelected(DialogFragment dialog, String value);
    }

    private static final String TAG = OverflowCommandDialog.class.getName();

    private Listener listener;
    /**
     * Set in onCreateView and read by the save click handler; it is null until the view is
     * created.
     */
    private View view;

    /**
     * Matches by string form, so an entry stored as the number 9 and one stored as the string "9"
     * both match command 9. An entry that getString cannot read is logged and skipped, and the
     * scan goes on. An empty array returns false for every command.
     */
    private boolean hasCommand(JSONArray arr, int command) {
        String s = String.valueOf(command);
        for (int i = 0; i < arr.length(); i++) {
            try {
                if (s.equals(arr.getString(i))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static OverflowCommandDialog newInstance(Listener listener) {
        OverflowCommandDialog dlg = new OverflowCommandDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(LayoutIds.dialog_command_overflow, container, false);

        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the key is absent the default from OverflowPrefs is used, so on first use the
        // toggles reflect that default.
        String s = prefs.getString("popup_overflow_commands", OverflowPrefs.DEFAULT_OVERFLOW_COMMANDS);

        JSONArray arr;
        // A string that is not a JSON array ends the setup: the dialog is dismissed and null is
        // returned, so no view is shown and the buttons are never wired.
        try {
            arr = new JSONArray(s);
        } catch (JSONException e1) {
            e1.printStackTrace();
            dismiss();
            return null;
        }

        getDialog().setTitle(StringResources.command_overflow);

        // Toggles are only switched on here; a toggle whose code is missing keeps the checked
        // state its layout gives it.
        if (hasCommand(arr, 0)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_open);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 9)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_archive);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 8)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_quick_reply);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 1)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_delete);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 2)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_reply);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 6)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_delete_message);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 3)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_mark_as_read);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 5)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_mark_high_priority);
            chk.setChecked(true);
        }

        if (hasCommand(arr, 11)) {
            ToggleButton chk = view.findViewById(ViewIds.chk_disable);
            chk.setChecked(true);
        }

        // Cancel and save share the same fallback when no listener is set. With a listener, cancel
        // only calls onCancel and leaves the dialog open for the listener to close.
        Button btn = view.findViewById(ViewIds.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                listener.onCancel(OverflowCommandDialog.this);
            }
        });

        btn = view.findViewById(ViewIds.btn_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the selection is dropped. dismiss() is called, and an exception
                // from it is only logged.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The output is rebuilt from the nine toggles in a fixed order, not in the order
                // read from preferences. For example, with open, reply and delete checked the
                // listener gets "[0,2,1]". Codes in the stored array that no toggle covers are not
                // carried over, and with nothing checked the result is "[]".
                JSONArray output = new JSONArray();
                ToggleButton toggle = view.findViewById(ViewIds.chk_open);
                if (toggle.isChecked()) {
                    output.put(0);
                }

                toggle = view.findViewById(ViewIds.chk_archive);
                if (toggle.isChecked()) {
                    output.put(9);
                }

                toggle = view.findViewById(ViewIds.chk_quick_reply);
                if (toggle.isChecked()) {
                    output.put(8);
                }

                toggle = view.findViewById(ViewIds.chk_reply);
                if (toggle.isChecked()) {
                    output.put(2);
                }

                toggle = view.findViewById(ViewIds.chk_delete);
                if (toggle.isChecked()) {
                    output.put(1);
                }

                toggle = view.findViewById(ViewIds.chk_delete_message);
                if (toggle.isChecked()) {
                    output.put(6);
                }

                toggle = view.findViewById(ViewIds.chk_mark_as_read);
                if (toggle.isChecked()) {
                    output.put(3);
                }

                toggle = view.findViewById(ViewIds.chk_mark_high_priority);
                if (toggle.isChecked()) {
                    output.put(5);
                }

                toggle = view.findViewById(ViewIds.chk_disable);
                if (toggle.isChecked()) {
                    output.put(11);
                }

                listener.onCommandsSelected(OverflowCommandDialog.this, output.toString());
            }
        });

        return view;
    }
}
