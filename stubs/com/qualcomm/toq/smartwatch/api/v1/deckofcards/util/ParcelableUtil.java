// Stand-in for the Toq SDK (not served): the Toq watch and its phone app cannot be had here.
// Turns a Parcelable into a string for storage and back.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class ParcelableUtil {
    public static String marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        String text = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        return text;
    }

    public static <T> T unmarshall(String text, Parcelable.Creator<T> creator) {
        byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
