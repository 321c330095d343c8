/*
 * Shows a dialog of command buttons and passes each tap to a Listener instead of acting on it. The
 * listener comes from the static factory or setListener and is kept in a plain field. Each command
 * button sends its own fixed integer to onCommandSelected, and the caller decides what that number
 * means and whether to close the dialog. Cancel goes to onCancel, or closes the dialog directly
 * when no listener is set.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class CommandDialog2 extends BaseDialogFragment {

    private static final String TAG = CommandDialog2.class.getName();

    /**
     * Receives every button event; while it is null, command taps do nothing and only cancel has
     * an effect.
     */
    private Listener listener;

    /**
     * Attaches the listener straight to the field; no arguments bundle is set, so the instance
     * carries no saved configuration.
     */
    public static CommandDialog2 newInstance(Listener listener) {
        CommandDialog2 dialog = new CommandDialog2();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        /**
         * The which values come from the buttons below: -1 for none, 6 for delete, 3 for mark as
         * read and 9 for archive.
         */
        void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int which);

        void onCancel(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is STYLE_NORMAL, and theme 0 keeps the default dialog theme.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds.dialog_dismiss_command, container, false);

        // getDialog is non-null only when the fragment is shown as a dialog, so this fragment must
        // not be embedded as a plain view.
        getDialog().setTitle(StringResources.choose_command);

        Button btnNone = (Button) v.findViewById(ViewIds.btn_none);
        btnNone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // -1 is the code for the none button, so listeners must keep it apart from the
                    // real command codes.
                    listener.onCommandSelected(CommandDialog2.this, -1);
                }
            }
        });

        Button btnDelete = (Button) v.findViewById(ViewIds.btn_delete_message);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(CommandDialog2.this, 6);
                }
            }
        });

        Button markAsRead = (Button) v.findViewById(ViewIds.btn_mark_as_read);
        markAsRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(CommandDialog2.this, 3);
                }
            }
        });

        Button archive = (Button) v.findViewById(ViewIds.btn_archive);
        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(CommandDialog2.this, 9);
                }
            }
        });

        Button cancel = (Button) v.findViewById(ViewIds.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener nothing else would close the dialog, so it dismisses itself;
                // any exception from dismiss is printed, not propagated.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With a listener, closing is left to it, and the dialog stays open until the
                    // listener dismisses it.
                    listener.onCancel(CommandDialog2.this);
                }
            }
        });

        return v;
    }
}
