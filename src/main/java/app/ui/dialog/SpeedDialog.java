/*
 * Presents five speed buttons and a cancel button, sends the chosen speed to a SpeedListener as an
 * integer, and leaves closing the dialog to the listener. The values run from -2 for very slow
 * through 0 for normal to 2 for very fast, one step per button. Only cancel has a fallback when no
 * listener is set. The listener is held in a field that setListener can replace, and it is not
 * part of the arguments.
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

public class SpeedDialog extends BaseDialogFragment {
    public interface SpeedListener {
        void onSpeedSelected(DialogFragment dialog, int value);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = SpeedDialog.class.getName();

    private SpeedListener listener;

    /**
     * The listener may be null here and supplied later through setListener, before the user
     * presses a button.
     */
    public static SpeedDialog newInstance(SpeedListener listener) {
        SpeedDialog dlg = new SpeedDialog();
        dlg.listener = listener;
        return dlg;
    }

    public void setListener(SpeedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 means DialogFragment applies its default theme for this style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_speed, container, false);

        // The title is a fixed resource, and getDialog() must be non-null, so the fragment has to
        // be shown as a dialog.
        getDialog().setTitle(StringResources.tts_speed);

        Button btn = view.findViewById(ViewIds.btn_very_slow);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A speed button does nothing when no listener is set. No log is written and dismiss()
                // is not called.
                if (listener != null) {
                    listener.onSpeedSelected(SpeedDialog.this, -2);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_slow);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // One step below normal. The five handlers differ only in the value passed, so
                    // adding a speed means a new button and a new value in this sequence.
                    listener.onSpeedSelected(SpeedDialog.this, -1);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_normal);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Normal is 0, and the sign of each value matches the button name: negative
                    // for the slow buttons, positive for the fast ones.
                    listener.onSpeedSelected(SpeedDialog.this, 0);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_fast);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSpeedSelected(SpeedDialog.this, 1);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_very_fast);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSpeedSelected(SpeedDialog.this, 2);
                }
            }
        });

        btn = view.findViewById(ViewIds.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only cancel falls back to calling dismiss() without a listener, and any exception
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

                listener.onCancel(SpeedDialog.this);
            }
        });

        return view;
    }
}
