package app.ui.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.navigation.Toaster;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class LevelDialog extends BaseDialogFragment
{
  private static final String LOG_TAG = LevelDialog.class.getName();
  private LevelListener listener;
  private int level = 0;
  private boolean percentMode = true;
  private EditText input;

  private void dismissDialog()
  {
    try
    {
      getDialog().dismiss();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static LevelDialog newInstance(LevelListener listener)
  {
    LevelDialog dialog = new LevelDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Test if level is valid for battery charge level.
   *
   * @param l Level as string.
   * @return True if it's valid.
   */
  private boolean validateLevel(String l)
  {
    // An empty entry shows the error toast and fails.
    if (TextUtils.isEmpty(l))
    {
      Toaster.show(getActivity(), getActivity().getString(StringResources.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }

    int level;

    try
    {
      // Text that is not a whole number, including one out of int range, fails here.
      level = Integer.parseInt(l);
    }
    catch (NumberFormatException e)
    {
      Toaster.show(getActivity(), getActivity().getString(StringResources.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }

    // Only percent mode limits the range, to 1 through 100; otherwise any parsed int passes.
    if (percentMode)
    {
      if (level < 1 || level > 100)
      {
        Toaster.show(getActivity(), getActivity().getString(StringResources.battery_level_incorrect), Toast.LENGTH_LONG);
        return false;
      }
    }

    Log.i(LOG_TAG, "valid");

    return true;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface LevelListener
  {
    void onLevelSelected(androidx.fragment.app.DialogFragment dialog, int level);

    void onCancel(androidx.fragment.app.DialogFragment dialog);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(LevelListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
    setStyle(0, 0);
    // Arguments must be set before creation, since getArguments() is read without a null check; a missing
    // level key yields 0.
    level = getArguments().getInt("level");
  }

  @Override
  public View onCreateView(LayoutInflater i, ViewGroup v, Bundle b)
  {
    // Outermost structure
    View rootView = i.inflate(LayoutIds.dialog_level, v, false);
    Bundle args = getArguments();
    String s = args.getString("title");

    if (!TextUtils.isEmpty(s))
      getDialog().setTitle(s);
    else
      getDialog().setTitle(StringResources.battery_level_title);

    // The EditText
    input = (EditText) rootView.findViewById(ViewIds.edt_level);
    // The phone input type brings up a numeric keypad, but symbols can still be typed;
    // validateLevel rejects them.
    input.setRawInputType(InputType.TYPE_CLASS_PHONE);

    s = args.getString("hint");

    if (!TextUtils.isEmpty(s))
      input.setHint(s);
    else
      input.setHint(StringResources.battery_level_hint);

    s = String.format(getString(StringResources.x), level);
    input.setText(s);

    // Percent mode is set only by the presence of the percent key, whatever its value, and limits
    // input to three characters, enough for 100.
    if (args.containsKey("percent"))
    {
      percentMode = true;
      InputFilter[] filterArray = new InputFilter[1];
      filterArray[0] = new InputFilter.LengthFilter(3);
      input.setFilters(filterArray);
    }
    else
      percentMode = false;

    // OK button
    Button button = (Button) rootView.findViewById(ViewIds.btn_ok);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Test input and dismiss the dialog.
       */
      @Override
      public void onClick(View v)
      {
        if (listener != null)
        {
          // With no listener the OK button does nothing, not even validation.
          String s = input.getText().toString();

          if (validateLevel(s))
          {
            // Parsing again is safe because validateLevel accepted the same string.
            int level = Integer.parseInt(s);
            listener.onLevelSelected(LevelDialog.this, level);
            // The dialog closes itself only after the listener has been told.
            dismissDialog();
          }
        }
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
          listener.onCancel(LevelDialog.this);
      }
    });

    return rootView;
  }
}
