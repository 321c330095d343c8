/*
 * Offers four trigger fields and a cancel button, reporting the chosen field to a TriggerListener
 * as an integer code together with the dialog. Sender sends 7, message text 8, sender contact 9
 * and sender favorite contact 11; no button sends 10. When no listener is set, every button,
 * choice or cancel, calls dismiss(), so the dialog closes instead of staying on screen. With a
 * listener, the dialog stays open and closing it is left to the listener.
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

public class TriggerDialog2 extends BaseDialogFragment {
    public interface TriggerListener {
        void onFieldSelected(DialogFragment dialog, int field);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = TriggerDialog2.class.getName();

    /**
     * Kept only in this field, not in the arguments, so a recreated fragment has no listener until
     * setListener is called; until then every button just closes the dialog.
     */
    private TriggerListener listener;

    public static TriggerDialog2 newInstance(TriggerListener listener) {
        TriggerDialog2 dlg = new TriggerDialog2();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(TriggerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment apply its default theme.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.dialog_sms_trigger, container, false);

        // getDialog() is non-null only while the fragment is shown as a dialog, which this call
        // requires.
        getDialog().setTitle(StringResources.dialog_trigger_title);

        Button btn = view.findViewById(ViewIds.btn_sender);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the choice buttons in the other dialogs, a missing listener here is
                // logged as an error and dismiss() is called. Any exception from dismiss() is only logged.
                if (listener == null) {
                    // The cancel handler below logs the same case at warning level instead.
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                listener.onFieldSelected(TriggerDialog2.this, 7);
            }
        });

        btn = view.findViewById(ViewIds.btn_message_text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The four choice handlers differ only in the code passed; each repeats the same
                // no-listener fallback before it.
                listener.onFieldSelected(TriggerDialog2.this, 8);
            }
        });

        btn = view.findViewById(ViewIds.btn_sender_contact);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                listener.onFieldSelected(TriggerDialog2.this, 9);
            }
        });

        btn = view.findViewById(ViewIds.btn_sender_favorite_contact);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The last code skips 10, so listeners must not assume the field codes are
                // consecutive.
                listener.onFieldSelected(TriggerDialog2.this, 11);
            }
        });

        btn = view.findViewById(ViewIds.btn_cancel);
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

                // Cancel never sends a field code; the listener gets onCancel instead and decides
                // whether to dismiss.
                listener.onCancel(TriggerDialog2.this);
            }
        });

        return view;
    }
}
