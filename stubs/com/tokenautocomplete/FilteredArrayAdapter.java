// Stand-in for com.tokenautocomplete.FilteredArrayAdapter (TokenAutoComplete, not served by a
// registry): an ArrayAdapter whose filter keeps the objects for which keepObject(object, typed text)
// is true. Objects added with add() stay in the set being filtered.
package com.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> originals;

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, new ArrayList<>(objects));
        originals = new ArrayList<>(objects);
    }

    protected abstract boolean keepObject(T object, String mask);

    @Override
    public void add(T object) {
        originals.add(object);
        super.add(object);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> kept = new ArrayList<>();
                for (T object : originals) {
                    if (constraint == null || constraint.length() == 0
                            || keepObject(object, constraint.toString())) {
                        kept.add(object);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setNotifyOnChange(false);
                clear();
                addAll((List<T>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
