package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.backup.NotificationUtils;
import app.base.BaseDialogFragment;
import app.drawable.StringResources;

/**
 * Shows NotificationUtils' notification icons in a grid. The tapped icon's position in that list
 * is sent to the listener (NotificationUtils.getNotificationIcon turns it back into the drawable).
 */
public class IconPickerDialog extends BaseDialogFragment {

  public interface Listener {
    void onIconSelected(DialogFragment dialog, int iconId);
  }
  private Listener listener;

  public static IconPickerDialog newInstance(Listener listener) {
    IconPickerDialog frag = new IconPickerDialog();
    frag.listener = listener;
    return frag;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup grp, Bundle bundle) {
    getDialog().setTitle(StringResources.choose_icon);
    final int size = (int) (48 * getResources().getDisplayMetrics().density);
    GridView grd = new GridView(getActivity());
    grd.setColumnWidth(size);
    grd.setNumColumns(GridView.AUTO_FIT);
    grd.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, NotificationUtils.getNotificationIcons()) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = convertView != null ? (ImageView) convertView : new ImageView(getContext());
        img.setLayoutParams(new GridView.LayoutParams(size, size));
        img.setImageResource(getItem(position));
        return img;
      }
    });
    grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null)
          listener.onIconSelected(IconPickerDialog.this, position);
      }
    });
    return grd;
  }
}
