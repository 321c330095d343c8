/*
 * Lets the user pick the lock-screen visibility for notifications and reports it, or a cancel, to
 * a Listener. The three choice buttons pass the platform constants Notification.VISIBILITY_PUBLIC,
 * VISIBILITY_PRIVATE and VISIBILITY_SECRET unchanged, so the listener can hand them to the
 * notification API without any mapping. The choices do nothing without a listener, and closing the
 * dialog after a choice is left to the listener.
 */
package app.ui.dialog;

import android.app.Notification;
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

public class VisibilityDialog extends BaseDialogFragment {

    private static final String logTag = VisibilityDialog.class.getName();

    /**
     * Read when a button is tapped, so setListener can replace it after the view is built.
     */
    private Listener listener;


    /**
     * Stores the listener directly in the field; this class puts nothing in the fragment
     * arguments.
     */
    public static VisibilityDialog newInstance(Listener listener) {
        VisibilityDialog dialog = new VisibilityDialog();
        dialog.listener = listener;
        return dialog;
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
        View view = inflater.inflate(LayoutIds.dialog_visibility, container, false);
        getDialog().setTitle(StringResources.lock_screen_visibility);

        Button button = (Button) view.findViewById(ViewIds.btn_public);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // VISIBILITY_PUBLIC lets the notification show its full content on a secure
                    // lock screen.
                    listener.onVisibilitySelected(VisibilityDialog.this, Notification.VISIBILITY_PUBLIC);
                }
            }
        });

        button = (Button) view.findViewById(ViewIds.btn_private);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its
                    // sensitive content hidden.
                    listener.onVisibilitySelected(VisibilityDialog.this, Notification.VISIBILITY_PRIVATE);
                }
            }
        });


        button = (Button) view.findViewById(ViewIds.btn_secret);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // VISIBILITY_SECRET keeps the notification off a secure lock screen entirely.
                    listener.onVisibilitySelected(VisibilityDialog.this, Notification.VISIBILITY_SECRET);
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
                    listener.onCancel(VisibilityDialog.this);
                }


            }
        });

        return view;
    }


    /**
     * Both callbacks receive this fragment, so the host can dismiss it after handling the choice.
     */
    public interface Listener {

        void onCancel(DialogFragment dialog);

        void onVisibilitySelected(DialogFragment dialog, int visibility);

    }
}
