package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class NoticeActionDialog extends BaseDialogFragment
{
  private static final String LOG_TAG = NoticeActionDialog.class.getName();
  private NoticeActionListener listener;

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static NoticeActionDialog newInstance(NoticeActionListener listener)
  {
    NoticeActionDialog dialog = new NoticeActionDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface NoticeActionListener
  {
    void onCancel(androidx.fragment.app.DialogFragment dialog);

    void onActionSelected(androidx.fragment.app.DialogFragment dialog, int action);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(NoticeActionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
    setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater i, ViewGroup v, Bundle b)
  {
    // Outermost structure
    View rootView = i.inflate(LayoutIds.dialog_notice_action, v, false);
    getDialog().setTitle(StringResources.dlg_title_notice_action);

    // None button
    Button button = rootView.findViewById(ViewIds.btn_none);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that no action was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onActionSelected(NoticeActionDialog.this, 0);
      }
    });

    // Application button
    button = rootView.findViewById(ViewIds.btn_app);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the application action was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onActionSelected(NoticeActionDialog.this, 1);
      }
    });

    // Open mail button
    button = rootView.findViewById(ViewIds.btn_mail);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the mail action was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onActionSelected(NoticeActionDialog.this, 2);
      }
    });

    // Cancel button
    button = rootView.findViewById(ViewIds.btn_cancel);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Dismiss the dialog.
       */
      @Override
      public void onClick(View v)
      {
        // Without a listener the dialog closes itself; otherwise closing is left to the listener.
        if (listener == null)
        {
          Log.w(LOG_TAG, "no listener");
          try
          {
            dismiss();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(NoticeActionDialog.this);
      }
    });

    return rootView;
  }
}
