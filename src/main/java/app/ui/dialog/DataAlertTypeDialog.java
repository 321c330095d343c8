/*
 * Lets the user pick one of two data alert types and reports the choice to an AlertTypeListener as
 * an integer, together with the dialog so the listener can close it. The btn_mb button reports 1
 * and btn_percent reports 2, and cancel goes to onCancel. The dialog never dismisses itself while
 * a listener is present. The listener field is not saved in the arguments, so a recreated instance
 * needs setListener before its choice buttons do anything.
 */
package app.ui.dialog;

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

public class DataAlertTypeDialog extends BaseDialogFragment {
    public interface AlertTypeListener {
        void onTypeSelected(DialogFragment dialog, int type);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = DataAlertTypeDialog.class.getName();

    private AlertTypeListener listener;

    /**
     * Attaches the listener directly; passing null leaves the cancel button, through its dismiss
     * fallback, as the only button with any effect.
     */
    public static DataAlertTypeDialog newInstance(AlertTypeListener listener) {
        DataAlertTypeDialog dlg = new DataAlertTypeDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(AlertTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normal style with theme 0, which makes DialogFragment use its default dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_data_alert_type, container, false);

        // Requires the fragment to be shown as a dialog, since getDialog() returns null otherwise.
        getDialog().setTitle(StringResources.choose_data_alert_type);

        Button btn = view.findViewById(ViewIds.btn_mb);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type buttons are ignored when no listener is set. Only cancel falls back to
                // calling dismiss().
                if (listener != null) {
                    listener.onTypeSelected(DataAlertTypeDialog.this, 1);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_percent);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Second type code; listeners see 2 for the percent button and 1 for the
                    // other, and no other value is ever sent.
                    listener.onTypeSelected(DataAlertTypeDialog.this, 2);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, cancel logs, calls dismiss() and only logs an exception from it.
                // With one, the listener handles the cancel.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                listener.onCancel(DataAlertTypeDialog.this);
            }
        });

        return view;
    }
}
