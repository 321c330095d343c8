/*
 * Asks for a mail host type, IMAP or POP3, and reports it as an integer to a HostTypeListener.
 * onCreateView inflates the dialog_other layout, sets a fixed title and binds the two choices and
 * Cancel. The dialog stays open after a choice until the listener dismisses it. Cancel without a
 * listener closes the dialog directly.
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

public class HostTypeDialog2 extends BaseDialogFragment {
  private static final String TAG = HostTypeDialog2.class.getName();

  public interface HostTypeListener {
    void onTypeSelected(DialogFragment dlg, int type);
    void onCancel(DialogFragment dlg);
  }
  /**
   * This is held only here, so after framework recreation it is null and choices are dropped until
   * setListener runs.
   */
  private HostTypeListener listener;

  public static HostTypeDialog2 newInstance(HostTypeListener listener) {
    HostTypeDialog2 frag = new HostTypeDialog2();

    frag.listener = listener;
    return frag;
  }

  public void setListener(HostTypeListener listener) {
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
    View rootView = inflt.inflate(LayoutIds.dialog_other, grp, false);

    getDialog().setTitle(StringResources.choose_host_type);

    Button btn;

    // 1 = IMAP, 2 = POP3
    btn = (Button)rootView.findViewById(ViewIds.btn_imap);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onTypeSelected(HostTypeDialog2.this, 1);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_pop3);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null)
          listener.onTypeSelected(HostTypeDialog2.this, 2);
      }
    });

    btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a listener nothing would close the dialog, so it dismisses itself and prints,
        // rather than throws, any exception from dismiss.
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            HostTypeDialog2.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(HostTypeDialog2.this);
      }
    });

    return rootView;
  }
}
