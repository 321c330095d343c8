/*
 * Shows a dialog with copy, move and cancel buttons and forwards each press to a CopyMoveListener,
 * passing the dialog itself so the listener can dismiss it. The listener is set either through
 * newInstance or through setListener. It lives only in a field, not in the arguments Bundle, so
 * after the framework recreates the fragment it is null until setListener is called again.
 * onCreate fixes the style, then onCreateView inflates the layout, sets the title and wires the
 * three buttons.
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

public class CopyMoveDialog extends BaseDialogFragment {
    public interface CopyMoveListener {
        void onCopy(DialogFragment dialog);

        void onMove(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = CopyMoveDialog.class.getName();

    private CopyMoveListener listener;

    /**
     * Builds the dialog with the listener already attached; a null listener is allowed and makes
     * copy and move do nothing.
     */
    public static CopyMoveDialog newInstance(CopyMoveListener listener) {
        CopyMoveDialog dlg = new CopyMoveDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(CopyMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment choose its default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.dialog_copy_move, container, false);

        // getDialog() is non-null only while the fragment is shown as a dialog, so this fragment
        // must not be embedded as a plain fragment.
        getDialog().setTitle(StringResources.dialog_copy_move_title);

        Button btn = view.findViewById(ViewIds.btn_copy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy and move do nothing when no listener is set. Only the cancel button falls
                // back to calling dismiss().
                if (listener != null) {
                    listener.onCopy(CopyMoveDialog.this);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_move);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMove(CopyMoveDialog.this);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, cancel logs, calls dismiss() and only logs an exception from it.
                // With a listener, dismiss() is not called here; what happens next is up to the
                // listener.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                listener.onCancel(CopyMoveDialog.this);
            }
        });

        return view;
    }
}
