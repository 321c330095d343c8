/*
 * Shows a dialog of alert kinds (profile, email, SMS) and reports the user's pick to an
 * AlertListener. The listener comes from newInstance or setListener. onCreateView reads the
 * arguments bundle, sets the title and wires each button, hiding the profile button unless type is
 * 0 and the SMS button unless AppConstants.wakeLockHeld is set. A choice is sent as a view id, and
 * nothing here closes the dialog after a choice, so the listener has to dismiss it.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.fragment.app.DialogFragment;
import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class AlertDialog2 extends BaseDialogFragment {
  private static final String TAG = AlertDialog2.class.getName();

  public interface AlertListener {
    void onAlertSelected(DialogFragment dlg, int alert);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is a plain field and is not kept in the arguments, so a fragment the framework recreates
   * starts with it null until setListener is called; every click handler checks for that.
   */
  private AlertListener listener;

  public static AlertDialog2 newInstance(AlertListener listener) {
    AlertDialog2 frag = new AlertDialog2();

    frag.listener = listener;
    return frag;
  }

  public void setListener(AlertListener listener) {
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
    View rootView = inflt.inflate(LayoutIds.dialog_alert, grp, false);

    Bundle args = getArguments();
    // getArguments must be set before the view is built; a missing "type" key reads as 0, which
    // keeps the profile button visible.
    final int type = args.getInt("type");

    // The title falls back to the add_what string unless the caller put a "title" entry; for
    // example, args {type=1} give the default title with the profile button hidden.
    String tmp = getString(StringResources.add_what);
    if (args.containsKey("title"))
      tmp = args.getString("title");

    getDialog().setTitle(tmp);

    Button btn;

    // the profile choice is only offered for type 0
    btn = (Button)rootView.findViewById(ViewIds.btn_profile);
    if (type == 0)
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null)
            listener.onAlertSelected(AlertDialog2.this, ViewIds.profile);
        }
      });
    else
      btn.setVisibility(View.GONE);

    btn = (Button)rootView.findViewById(ViewIds.btn_email);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAlertSelected(AlertDialog2.this, ViewIds.email_alerts);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_sms);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onAlertSelected(AlertDialog2.this, ViewIds.sms_alerts);
      }
    });
    // SMS is offered only while AppConstants.wakeLockHeld is true; the click handler above is
    // attached whether or not the button is shown.
    if (!AppConstants.wakeLockHeld)
      btn.setVisibility(View.GONE);

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a listener nothing else would close the dialog, so it logs and dismisses itself;
        // any exception from dismiss is printed and swallowed, so it does not escape the click
        // handler.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            AlertDialog2.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(AlertDialog2.this);
      }
    });

    return rootView;
  }
}
