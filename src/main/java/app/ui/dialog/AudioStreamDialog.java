/*
 * Lets the user choose an audio stream and reports it as the platform AudioManager stream
 * constant, so the receiver can pass the value straight to audio calls that take a stream type.
 * Each of seven buttons maps to one constant. onCreateView sets a fixed title and wires the
 * buttons. The listener, given by newInstance or setListener, has to dismiss the dialog after a
 * choice. Cancel goes to onCancel, or closes the dialog itself when no listener is set.
 */
package app.ui.dialog;

import android.media.AudioManager;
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

public class AudioStreamDialog extends BaseDialogFragment {
  private static final String TAG = AudioStreamDialog.class.getName();

  public interface AudioStreamListener {
    void onAudioStreamSelected(DialogFragment dlg, int stream);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is kept only in this field, not in the arguments, so a framework-recreated dialog reports
   * nothing until setListener is called again.
   */
  private AudioStreamListener listener;

  public static AudioStreamDialog newInstance(AudioStreamListener listener) {
    AudioStreamDialog frag = new AudioStreamDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(AudioStreamListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // default dialog style and theme
    setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflt, ViewGroup grp, Bundle bundle) {
    View rootView = inflt.inflate(LayoutIds.dialog_audio_stream, grp, false);

    // The title comes from a string resource; this dialog reads no arguments.
    getDialog().setTitle(StringResources.audio_stream);

    Button btn;

    // The values sent are AudioManager constants, not positions; for example, Music sends
    // STREAM_MUSIC, which is 3, and Alarm sends STREAM_ALARM, which is 4.
    btn = (Button)rootView.findViewById(ViewIds.btn_alarm);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_ALARM);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_dtmf);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_DTMF);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_music);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_MUSIC);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_notification);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_NOTIFICATION);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_ring);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_RING);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_system);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_SYSTEM);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_voice_call);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAudioStreamSelected(AudioStreamDialog.this, AudioManager.STREAM_VOICE_CALL);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener the dialog logs a warning and closes itself; an exception from dismiss
        // is printed rather than thrown out of the click.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            AudioStreamDialog.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(AudioStreamDialog.this);
      }
    });

    return rootView;
  }
}
