/*
 * Lets the user pick one of three vibration patterns and reports its integer code to a Listener.
 * onCreateView inflates the layout, sets a fixed title and binds each pattern button and Cancel. A
 * choice does not close the dialog, so the Listener has to. Cancel goes to the Listener's
 * onCancel, or dismisses the dialog directly when no listener is set.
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

public class VibrationDialog extends BaseDialogFragment {
  private static final String TAG = VibrationDialog.class.getName();

  public interface Listener {
    void onPatternSelected(DialogFragment dlg, int vibration);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is not kept in the arguments, so a dialog recreated by the framework reports nothing
   * until setListener is called.
   */
  private Listener listener;

  public static VibrationDialog newInstance(Listener listener) {
    VibrationDialog frag = new VibrationDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(Listener listener) {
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
    View rootView = inflt.inflate(LayoutIds.dialog_pebble_vibration, grp, false);

    // The title is a string resource id; no arguments bundle is read here.
    getDialog().setTitle(StringResources.vibration_pattern);

    Button btn;

    // The pattern codes are short 0, long 1 and short-short 2, each sent unchanged on every tap.
    btn = (Button)rootView.findViewById(ViewIds.btn_short);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPatternSelected(VibrationDialog.this, 0);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_long);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPatternSelected(VibrationDialog.this, 1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_short_short);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onPatternSelected(VibrationDialog.this, 2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener the dialog logs a warning and closes itself; any exception from dismiss
        // is printed and swallowed so the click does not fail.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            VibrationDialog.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(VibrationDialog.this);
      }
    });

    return rootView;
  }
}
