// Stand-in for Google Play services' Wearable data layer. Play services and a paired watch cannot
// run here, so the phone app and the watch app share one in-process data layer: every data item
// put by either side reaches every listener service that the manifest declares (action
// com.google.android.gms.wearable.BIND_LISTENER), as the real layer syncs items to all nodes.
// A listener service that is not running is started and gets the items once it is created.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.util.List;

public class Wearable {
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final DataItem item = new DataItem(request.getPath(), request.getDataMap());
            Context context = client.getContext();
            Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(bind, 0);
            for (ResolveInfo service : services) {
                if (WearableListenerService.deliver(service.serviceInfo.name, new DataEvent(DataEvent.TYPE_CHANGED, item))) {
                    context.startService(new Intent().setComponent(
                            new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name)));
                }
            }
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public Status getStatus() {
                    return new Status(0);
                }

                @Override
                public DataItem getDataItem() {
                    return item;
                }
            });
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
            return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
                @Override
                public java.io.InputStream getInputStream() {
                    return new ByteArrayInputStream(asset.getData());
                }
            });
        }
    };
}
