package app.widget.list.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.adapter.ViewListAdapter;

/**
 * One list adapter made of parts shown one after the other: whole adapters and single row views.
 * A part's data changes are passed on to the list.
 */
public class OptionRowAdapter extends BaseAdapter {

	private final List<ListAdapter> parts = new ArrayList<>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/** A single row; enabled rows can be clicked. */
	private static class Row extends ViewListAdapter {
		private final boolean enabled;

		Row(View view, boolean enabled) {
			super(Collections.singletonList(view));
			this.enabled = enabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}
	}

	public void addAdapter(ListAdapter adapter) {
		parts.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		addAdapter(new Row(view, enabled));
	}

	public void addRow(View view) {
		addView(view, false);
	}

	public void addRow(View view, boolean enabled) {
		addView(view, enabled);
	}

	public void addClickableView(View view, boolean enabled) {
		addView(view, enabled);
	}

	public void add(View view) {
		addView(view);
	}

	public void addSpacer(View view) {
		addView(view);
	}

	public void addFooter(View view) {
		addView(view);
	}

	/** The added row view with this id, or null. */
	public View findRow(int id) {
		for (ListAdapter part : parts) {
			if (part instanceof Row && ((View) part.getItem(0)).getId() == id) {
				return (View) part.getItem(0);
			}
		}
		return null;
	}

	public View findView(int id) {
		return findRow(id);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter part : parts) {
			count += part.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter part : parts) {
			if (position < part.getCount()) {
				return part.getItem(position);
			}
			position -= part.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter part : parts) {
			if (position < part.getCount()) {
				return part.getItemId(position);
			}
			position -= part.getCount();
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter part : parts) {
			if (position < part.getCount()) {
				return part.getView(position, convertView, parent);
			}
			position -= part.getCount();
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter part : parts) {
			count += part.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (ListAdapter part : parts) {
			if (position < part.getCount()) {
				int type = part.getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= part.getCount();
			offset += part.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter part : parts) {
			if (position < part.getCount()) {
				return part.isEnabled(position);
			}
			position -= part.getCount();
		}
		return false;
	}
}
