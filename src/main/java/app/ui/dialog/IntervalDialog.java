/*
 * Lets the user pick a retry interval from a fixed list and reports it to a listener in
 * milliseconds. The row labels come from a string-array resource and are shown by IntervalAdapter.
 * The click handler maps the row position to a duration. Cancel goes to onCancel, or the dialog
 * dismisses itself when no listener is set.
 */
package app.ui.dialog;

import app.backup.ConfigIds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntervalDialog extends BaseDialogFragment
{
  private static final String LOG_TAG = IntervalDialog.class.getName();
  /**
   * Set through newInstance or setListener, and must be non-null before a row is tapped, because
   * the item click calls it without a check.
   */
  private IntervalListener listener;

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static IntervalDialog newInstance(IntervalListener listener)
  {
    IntervalDialog dialog = new IntervalDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface IntervalListener
  {
    void onCancel(androidx.fragment.app.DialogFragment dialog);

    void onIntervalSelected(androidx.fragment.app.DialogFragment dialog, int interval);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(IntervalListener listener)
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
    View rootView = i.inflate(LayoutIds.dialog_check_interval, v, false);
    getDialog().setTitle(StringResources.dialog_check_interval_title);

    // Intervals ListView
    ListView lst = (ListView) rootView.findViewById(ViewIds.lst);
    // A transparent selector means a tapped row is not highlighted.
    lst.setSelector(android.R.color.transparent);
    lst.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      /**
       * Pass the selected retry interval to the listener.
       */
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Any position past 3 keeps this 0.
        int duration = 0;

        // Positions 0 to 3 map to 1, 2, 5 and 10 minutes; for example, position 2 gives 1000 * 60
        // * 5 = 300000 ms.
        if (position == 0)
          duration = 1000 * 60;
        else if (position == 1)
          duration = 1000 * 60 * 2;
        else if (position == 2)
          duration = 1000 * 60 * 5;
        else if (position == 3)
          duration = 1000 * 60 * 10;

        listener.onIntervalSelected(IntervalDialog.this, duration);
      }
    });

    // The order of the labels must match the position mapping above, because a label at position 4
    // or later would report a duration of 0.
    String[] array = getResources().getStringArray(ConfigIds.idle_retry);
    // The labels are copied into an ArrayList for the adapter.
    List<String> intervals = new ArrayList<>(Arrays.asList(array));
    lst.setAdapter(new IntervalAdapter(this.getActivity(), intervals));

    // Cancel button
    Button button = (Button) rootView.findViewById(ViewIds.btn_cancel);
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
          listener.onCancel(IntervalDialog.this);
      }
    });

    return rootView;
  }

  /**
   * Array adapter for Intervals ListView.
   */
  class IntervalAdapter extends ArrayAdapter<String>
  {
    IntervalAdapter(Context context, List<String> accounts)
    {
      // Resource 0 is passed because getView inflates its own row layout.
      super(context, 0, accounts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Reuses the recycled row when there is one and inflates a new one only otherwise.
      if (convertView == null)
        convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.row_text_icon, null);

      TextView text = (TextView) convertView.findViewById(ViewIds.txt);
      // The row shows the label text as it is.
      text.setText(getItem(position));

      return convertView;
    }
  }
}
