/*
 * Lets the user pick one command from a list of buttons and passes its integer code to a Listener
 * along with the dialog, which stays open until the listener closes it. The codes are 0 open, 1
 * delete, 8 quick reply, 2 reply, 6 delete message, 3 mark as read and 9 archive. These are the
 * same numbers OverflowCommandDialog stores for the toggles with matching names. Cancel goes to
 * onCancel, and the delete button appears only when MailFlags.mailAlert is set.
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
import app.backup.MailFlags;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class StatusCommandDialog extends BaseDialogFragment {
    public interface Listener {
        void onCommandSelected(DialogFragment dialog, int command);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = StatusCommandDialog.class.getName();

    /**
     * Held only in this field, so it is not restored with the fragment; setListener must be called
     * again on a recreated instance.
     */
    private Listener listener;

    public static StatusCommandDialog newInstance(Listener listener) {
        StatusCommandDialog dlg = new StatusCommandDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 makes DialogFragment use its default theme.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_status_command, container, false);

        // Needs getDialog() to be non-null, which holds only when the fragment is shown as a
        // dialog.
        getDialog().setTitle(StringResources.choose_command);

        Button btn = view.findViewById(ViewIds.btn_open);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Choice buttons do nothing when no listener is set; unlike cancel, they
                    // neither log nor dismiss.
                    listener.onCommandSelected(StatusCommandDialog.this, 0);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_delete);
        // The flag is read once, when the view is created; changing it later does not show or hide
        // the button until the view is inflated again. With the flag off, the button is GONE and
        // no handler is attached, so code 1 can never be sent.
        if (MailFlags.mailAlert) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommandSelected(StatusCommandDialog.this, 1);
                    }
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }

        btn = view.findViewById(ViewIds.btn_quick_reply);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Quick reply sends 8 and is listed before reply, which sends 2; the button
                    // order and the code order are independent.
                    listener.onCommandSelected(StatusCommandDialog.this, 8);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_reply);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(StatusCommandDialog.this, 2);
                }
            }
        });


        btn = view.findViewById(ViewIds.btn_delete_message);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(StatusCommandDialog.this, 6);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_mark_as_read);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(StatusCommandDialog.this, 3);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_archive);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(StatusCommandDialog.this, 9);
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

                listener.onCancel(StatusCommandDialog.this);
            }
        });

        return view;
    }
}
