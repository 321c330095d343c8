package app.ui.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.app.Flags;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class CommandDialog extends BaseDialogFragment
{
  private static final String LOG_TAG = CommandDialog.class.getName();
  private CommandListener listener;

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static CommandDialog newInstance(CommandListener listener)
  {
    CommandDialog dialog = new CommandDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface CommandListener
  {
    void onCancel(androidx.fragment.app.DialogFragment dialog);

    void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(CommandListener listener)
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
    // Wear mode holds when the stored accessory preference equals 7; -1 is used when it is not
    // set.
    boolean isWear = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("current_accessory", -1) == 7);
    Bundle args = getArguments();

    // Outermost structure
    View rootView = i.inflate(LayoutIds.dialog_command, v, false);
    getDialog().setTitle(StringResources.choose_command);

    // Open button
    Button button = (Button) rootView.findViewById(ViewIds.btn_open);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the open command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCommandSelected(CommandDialog.this, 0);
      }
    });

    button = (Button) rootView.findViewById(ViewIds.btn_delete);
    // In Wear mode, or when the flag is off, the button is hidden and gets no click handler.
    if (isWear || !Flags.deleteEnabled)
      button.setVisibility(View.GONE);
    else
    {
      button.setOnClickListener(new View.OnClickListener()
      {
        /**
         * Tell listener that the delete command was chosen.
         */
        @Override
        public void onClick(View v)
        {
          if (listener != null)
            listener.onCommandSelected(CommandDialog.this, 1);
        }
      });
    }

    button = (Button) rootView.findViewById(ViewIds.btn_delete_all);
    // Delete-all follows the same hiding rule as delete, under its own flag.
    if (isWear || !Flags.deleteAllEnabled)
      button.setVisibility(View.GONE);
    else
    {
      button.setOnClickListener(new View.OnClickListener()
      {
        /**
         * Tell listener that the delete-all command was chosen.
         */
        @Override
        public void onClick(View v)
        {
          if (listener != null)
            listener.onCommandSelected(CommandDialog.this, 4);
        }
      });
    }

    button = (Button) rootView.findViewById(ViewIds.btn_reply);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the reply command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
        {
          // Both branches send command 2, so the compound_reply argument does not change the
          // result.
          if (args == null || !args.containsKey("compound_reply"))
            listener.onCommandSelected(CommandDialog.this, 2);
          else
            listener.onCommandSelected(CommandDialog.this, 2);
        }
      }
    });

    button = (Button) rootView.findViewById(ViewIds.btn_delete_message);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the delete-message command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCommandSelected(CommandDialog.this, 6);
      }
    });

    button = (Button) rootView.findViewById(ViewIds.btn_mark_as_read);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the mark-as-read command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCommandSelected(CommandDialog.this, 3);
      }
    });

    button = (Button) rootView.findViewById(ViewIds.btn_mark_high_priority);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the mark-as-high-priority command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCommandSelected(CommandDialog.this, 5);
      }
    });

    button = (Button) rootView.findViewById(ViewIds.btn_archive);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener that the archive command was chosen.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCommandSelected(CommandDialog.this, 9);
      }
    });

    // Cancel button
    button = (Button) rootView.findViewById(ViewIds.btn_cancel);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Dismiss the dialog.
       */
      @Override
      public void onClick(View v)
      {
        // Without a listener the dialog closes itself; with one, the host is expected to close it.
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
          listener.onCancel(CommandDialog.this);
      }
    });

    return rootView;
  }
}
