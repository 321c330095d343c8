package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Wraps a fixed list of prebuilt views; a null entry is built by newView() each time it is shown.
 */
public class ViewListAdapter extends BaseAdapter {
	private List<View> views = null;

	public ViewListAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected View newView(int position, ViewGroup parent) {
		throw new RuntimeException("You must override newView()!");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, and a non-null entry is returned as the very same instance.
		View result = views.get(position);
		if (result == null) {
			result = newView(position, parent);
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, getCount());
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
