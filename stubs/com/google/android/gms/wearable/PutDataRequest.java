// Stand-in for Google Play services' PutDataRequest (see Wearable): items are delivered at once.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
