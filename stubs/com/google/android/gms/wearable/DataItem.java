// Stand-in for Google Play services' DataItem (see Wearable): a path and its data map.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final String path;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }
}
