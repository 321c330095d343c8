/*
 * Shows a SeekBar whose range and start position come from the arguments and reports the chosen
 * position to a Listener when OK is pressed. The arguments must hold "Slider" for the start value,
 * "totalProgress" for the maximum and "title" for the title. Moving the bar reports nothing until
 * OK is pressed.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import app.backup.LayoutIds;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class SliderDialog extends BaseDialogFragment {
    public interface Listener {
        void onValueSelected(DialogFragment dialog, int value);

        void onCancel(DialogFragment dialog);
    }

    private static final String TAG = SliderDialog.class.getName();

    private Listener listener;

    public static SliderDialog newInstance(Listener listener) {
        SliderDialog dlg = new SliderDialog();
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
        final View view = inflater.inflate(LayoutIds.dialog_slider, container, false);

        // getArguments() must not be null here. A missing int key reads as 0, so without
        // "totalProgress" the bar has a maximum of 0 and can only report 0.
        int slider = getArguments().getInt("Slider");
        int totalCount = getArguments().getInt("totalProgress");
        String title = getArguments().getString("title");

        getDialog().setTitle(title);

        final SeekBar seekBar = view.findViewById(ViewIds.sek);
        // Max is set before progress so the start value is checked against the new range. SeekBar
        // clamps it, so Slider 150 with totalProgress 100 starts at 100, while Slider 30 starts at
        // 30.
        seekBar.setMax(totalCount);
        seekBar.setProgress(slider);

        Button btn = view.findViewById(ViewIds.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK without a listener only logs, while cancel also calls dismiss().
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    return;
                }

                // The value is read at click time, so it is wherever the user last left the bar,
                // within the bar's range.
                listener.onValueSelected(SliderDialog.this, seekBar.getProgress());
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

                listener.onCancel(SliderDialog.this);
            }
        });

        return view;
    }
}
