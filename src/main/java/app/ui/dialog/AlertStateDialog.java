/*
 * Lets the user pick one of four alert states and passes a fixed integer for it to an
 * AlertStateListener. The listener comes from newInstance or setListener. onCreateView inflates
 * the layout, sets a fixed title and binds each button. Nothing here dismisses the dialog after a
 * choice, which is left to the listener. Cancel goes to the listener's onCancel; with no listener,
 * the dialog closes itself.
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

public class AlertStateDialog extends BaseDialogFragment {
  private static final String TAG = AlertStateDialog.class.getName();

  public interface AlertStateListener {
    void onStateSelected(DialogFragment dlg, int state);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is held only in this field, so after the framework recreates the fragment it is null
   * until setListener runs, and each handler then ignores clicks.
   */
  private AlertStateListener listener;

  public static AlertStateDialog newInstance(AlertStateListener listener) {
    AlertStateDialog frag = new AlertStateDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(AlertStateListener listener) {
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
    View rootView = inflt.inflate(LayoutIds.dialog_alert_state, grp, false);

    // The title is a string resource id, so no arguments bundle is read by this dialog.
    getDialog().setTitle(StringResources.alert_state);

    Button btn;

    // State codes are enabled 1, disabled 0, do nothing 2 and non final 3; they are not in binding
    // order, since enabled sends 1 before disabled sends 0.
    btn = (Button)rootView.findViewById(ViewIds.btn_enabled);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onStateSelected(AlertStateDialog.this, 1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_disabled);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onStateSelected(AlertStateDialog.this, 0);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_do_nothing);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onStateSelected(AlertStateDialog.this, 2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_non_final);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onStateSelected(AlertStateDialog.this, 3);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A missing listener would leave the dialog open, so it dismisses itself; any exception
        // dismiss throws is printed and swallowed after the warning is logged.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            AlertStateDialog.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(AlertStateDialog.this);
      }
    });

    return rootView;
  }
}
