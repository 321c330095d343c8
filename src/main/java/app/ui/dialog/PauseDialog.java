package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.fragment.app.c_2;
import app.backup.LayoutIds;
import app.backup.StringIds;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

/**
 * Lets the user pick one of five pause lengths and passes it as a signed step around normal.
 */
public class PauseDialog extends BaseDialogFragment {
  private static final String TAG = PauseDialog.class.getName();

  public interface PauseListener {
    void onPauseSelected(c_2 dlg, int pause);
    void onCancel(c_2 dlg);
  }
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
  public void h0(Bundle bundle) {
    super.h0(bundle);

    // default dialog style and theme
    J1(0, 0);
  }

  @Override
  public View l0(LayoutInflater inflt, ViewGroup grp, Bundle bundle) {
    View rootView = inflt.inflate(LayoutIds.dialog_pauses, grp, false);

    E1().setTitle(StringIds.tts_pauses);

    Button btn;

    // pause lengths range from -2 (very short) to 2 (very long), 0 is normal
    btn = (Button)rootView.findViewById(ViewIds.btn_very_short);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The step is sent as is: very short sends -2, short -1, normal 0, long 1 and very long 2.
        // With no listener the click is dropped.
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
        // Cancel alone still acts without a listener. It logs a warning and calls C1 itself, and
        // any exception is printed rather than rethrown.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            PauseDialog.this.C1();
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
