// Stand-in for Google Play services' DataApi (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

public interface DataApi {
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);

    interface DataItemResult {
        Status getStatus();

        DataItem getDataItem();
    }

    interface DeleteDataItemsResult {
        Status getStatus();
    }

    interface GetFdForAssetResult {
        InputStream getInputStream();
    }
}
