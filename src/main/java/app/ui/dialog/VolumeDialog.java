/*
 * Lets the user set the volume level of one audio stream with a seek bar, optionally with a "use
 * default" checkbox, and reports the level or a cancel to a VolumeListener. The fragment arguments
 * supply the stream, the starting level and whether the checkbox appears; if no stream is given,
 * the "audio_stream" preference is used. A level of -1 stands for the default, both in the
 * incoming "volume" argument and in the value passed to onLevelSelected. onCreate fetches the
 * AudioManager that onCreateView needs to read the stream's maximum.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class VolumeDialog extends BaseDialogFragment {

    private static final String logTag = VolumeDialog.class.getName();

    private VolumeListener listener;
    /**
     * Obtained from the application context in onCreate; here it is used only to read the chosen
     * stream's maximum volume.
     */
    private AudioManager audioManager;


    public static VolumeDialog newInstance(VolumeListener listener) {
        VolumeDialog dialog = new VolumeDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(VolumeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // Requires the fragment to be attached; otherwise requireNonNull throws at once.
        audioManager = (AudioManager)Objects.requireNonNull(getActivity()).getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A value of -1 means the "stream" argument is missing; the preference value is used
        // instead, or 5 if that is also unset.
        int streamType = getArguments().getInt("stream",-1);
        if(streamType == -1) {
            streamType = sp.getInt("audio_stream",5);
        }


        final int stream = streamType;

        // Only the presence of the "default" key matters, not its value.
        final boolean useDefault = getArguments().containsKey("default");

        getDialog().setTitle(StringResources.volume);
        View view = inflater.inflate(LayoutIds.dialog_volume, container, false);

        // A missing "volume" argument gives 0.
        int level = getArguments().getInt("volume");


        final CheckBox checkBox = (CheckBox)view.findViewById(ViewIds.chk);
        final SeekBar seekBar = (SeekBar)view.findViewById(ViewIds.sek_volume);




        // Example: a stream whose maximum is 7 gives a seek bar that runs from 0 to 7.
        int max = audioManager.getStreamMaxVolume(stream);
        seekBar.setMax(max);
        seekBar.setProgress(level);
        // Attached before the checkbox is set up; setProgress calls from code report fromUser as
        // false, so only a drag by the user unticks the default box.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    checkBox.setChecked(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if(useDefault) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(StringResources.use_default_volume);

            // -1 means the default level, so the box is ticked and the bar is parked at 0, since
            // -1 is not a valid bar position.
            if(level == -1) {
                checkBox.setChecked(true);
                seekBar.setProgress(0);
            } else {
                checkBox.setChecked(false);
            }

            // Registered after the initial setChecked, so setting up the box does not fire it;
            // ticking the box resets the bar to 0, while unticking leaves the bar where it is.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        seekBar.setProgress(0);
                    }
                }
            });
        } else {
            checkBox.setVisibility(View.GONE);
        }


        Button button = (Button)view.findViewById(ViewIds.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike cancel, OK does not dismiss when no listener is set; the dialog stays
                // open.
                if(listener == null) {
                    Log.e(logTag,"no listener");
                    return;
                }

                // Example: the user drags the bar to 4, which unticks the box, and 4 is sent;
                // ticking the box again sends -1 whatever the bar shows.
                int level = seekBar.getProgress();
                if(useDefault && checkBox.isChecked()) {
                    level = -1;
                }

                listener.onLevelSelected(VolumeDialog.this,level);
            }

        });

        button = (Button) view.findViewById(ViewIds.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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
                    listener.onCancel(VolumeDialog.this);
                }


            }
        });

        return view;
    }



    /**
     * The level passed on is a bar position from 0 to the stream maximum, or -1 for the default.
     */
    public interface VolumeListener {
        void onCancel(DialogFragment dialog);

        void onLevelSelected(DialogFragment dialog, int level);
    }
}
