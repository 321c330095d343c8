/*
 * Shows a dialog listing the known wearable devices and reports the user's choice to a listener.
 * The host creates it with newInstance or calls setListener, and onCreateView builds the list,
 * wires the clicks and attaches an AccessoryAdapter. The adapter draws an icon and a name for each
 * device. A tapped row sends the device's id, not its list position, to onAccessorySelected.
 * Cancel goes to onCancel, or the dialog dismisses itself when no listener is set.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris.WearableDevices;
import app.provider.ProviderUris.WearableDevices.WearableDevice;

import java.util.Objects;

@SuppressWarnings("unused")
public class AccessoryDialog extends BaseDialogFragment
{
  private static final String LOG_TAG = AccessoryDialog.class.getName();
  private AccessoryAdapter adapter;
  /**
   * Must be non-null before a row is tapped, because the item click calls it without a check.
   */
  private AccessoryListener listener;

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static AccessoryDialog newInstance(AccessoryListener listener)
  {
    AccessoryDialog dialog = new AccessoryDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface AccessoryListener
  {
    void onCancel(androidx.fragment.app.DialogFragment dialog);

    void onAccessorySelected(androidx.fragment.app.DialogFragment dialog, int position);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(AccessoryListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
    // Style 0 is DialogFragment.STYLE_NORMAL and theme 0 keeps the default theme. This leaves the
    // title bar in place for setTitle below to fill.
    setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater i, ViewGroup v, Bundle b)
  {
    // Outermost structure
    View rootView = i.inflate(LayoutIds.dialog_list, v, false);
    getDialog().setTitle(StringResources.accessory);

    // Accessories ListView
    ListView lst = rootView.findViewById(ViewIds.lst);
    lst.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        // The adapter is assigned further down in this method, before the view is returned, so it
        // exists by the time any click arrives.
        WearableDevice device = (WearableDevice) adapter.getItem(position);

        // Sends the device id, not the position; for example, a row at position 0 sends whatever
        // deviceId its entry holds.
        if (device != null)
          listener.onAccessorySelected(AccessoryDialog.this, device.deviceId);
      }
    });

    Button button = rootView.findViewById(ViewIds.btn_cancel);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener to dismiss the dialog.
       */
      @Override
      public void onClick(View v)
      {
        // With no listener, the dialog closes itself, and any exception from dismiss is printed
        // rather than thrown.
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
          listener.onCancel(AccessoryDialog.this);
      }
    });

    // A new adapter is made each time the view is created and is kept in a field for the click
    // handler above.
    lst.setAdapter(adapter = new AccessoryAdapter(getActivity()));

    return rootView;
  }

  /**
   * Array adapter for Accessories ListView.
   */
  class AccessoryAdapter extends ArrayAdapter<WearableDevice>
  {
    AccessoryAdapter(Context context)
    {
      // The rows come straight from WearableDevices.DEVICES in that list's order.
      super(context, LayoutIds.row_icon_text, WearableDevices.DEVICES);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
      {
        // Reuses the recycled row when there is one and inflates a new one only otherwise.
        convertView = Objects.requireNonNull((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.row_icon_text, null);
      }

      WearableDevice device = getItem(position);

      // A row is filled only when the item is non-null.
      if (device != null)
      {
        ImageView icon = convertView.findViewById(ViewIds.img_icon);
        icon.setImageResource(device.iconRes);
        TextView text = convertView.findViewById(ViewIds.txt);
        // The label is looked up by device id rather than read from the item.
        text.setText(WearableDevices.DeviceResources.getDeviceName(device.deviceId));
      }

      return convertView;
    }
  }
}
