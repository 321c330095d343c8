/*
 * Lets the user set the length of speech pauses on a five-step scale and passes the chosen step to
 * a PauseListener. onCreateView sets a fixed title and binds one button per step plus Cancel. The
 * steps are symmetric around normal, so a receiver can treat the value as a signed offset. A
 * choice leaves the dialog open for the listener to dismiss, while Cancel without a listener
 * closes it here.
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

public class PauseDialog extends BaseDialogFragment {
  private static final String TAG = PauseDialog.class.getName();

  public interface PauseListener {
    void onPauseSelected(DialogFragment dlg, int pause);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is not part of the arguments, so a fragment recreated by the framework has no listener
   * until setListener is called.
   */
  private PauseListener listener;

  public static PauseDialog newInstance(PauseListener listener) {
    PauseDialog frag = new PauseDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(PauseListener listener) {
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
    View rootView = inflt.inflate(LayoutIds.dialog_pauses, grp, false);

    // The title is a string resource id; no arguments are read.
    getDialog().setTitle(StringResources.tts_pauses);

    Button btn;

    // pause lengths range from -2 (very short) to 2 (very long), 0 is normal
    btn = (Button)rootView.findViewById(ViewIds.btn_very_short);
    // The handlers hold no state, so tapping the same button twice sends the same value twice; for
    // example, Very short sends -2 and Long sends 1.
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPauseSelected(PauseDialog.this, -2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_short);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPauseSelected(PauseDialog.this, -1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_normal);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPauseSelected(PauseDialog.this, 0);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_long);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPauseSelected(PauseDialog.this, 1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_very_long);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPauseSelected(PauseDialog.this, 2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A missing listener means the dialog closes itself; any exception from dismiss is caught
        // and printed so the click completes.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            PauseDialog.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(PauseDialog.this);
      }
    });

    return rootView;
  }
}
