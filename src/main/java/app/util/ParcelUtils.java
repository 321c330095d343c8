/*
 * Turns a Parcelable into a printable string and back. The object is written to a Parcel and
 * marshalled to bytes, and each byte becomes two letters from 'a' to 'p', high nibble first.
 * Decoding reverses these steps and hands the Parcel to the supplied Creator, which must match the
 * type that was written. A null object encodes to null, and a null or empty string decodes to
 * null.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Utilities for converting Parcelable entities to and from a String representation that encodes
 * each nibble as a letter from 'a' to 'p'.
 */
public final class ParcelUtils {

    private static byte[] hexToBytes(final String marshalledParcelHex) {
        // Expects an even-length string of the letters 'a' to 'p'. Each pair fills one byte.
        byte[] marshalledParcelBytes = new byte[marshalledParcelHex.length() / 2];

        for (int i = 0; i < marshalledParcelHex.length(); i += 2) {
            // Example: "pa" gives ('p' - 'a') << 4 = 240, stored as byte -16 (0xF0), and then 'a'
            // adds 0.
            marshalledParcelBytes[i / 2] = (byte) (((int) marshalledParcelHex.charAt(i) - (int) 'a')
                    << 4);
            marshalledParcelBytes[i / 2] += (byte) ((int) marshalledParcelHex.charAt(i + 1) - (int)
                    'a');
        }
        return marshalledParcelBytes;
    }

    private static String bytesToHex(final byte[] marshalledParcelBytes) {
        StringBuffer marshalledParcelHex = new StringBuffer();
        for (int i = 0; i < marshalledParcelBytes.length; i++) {
            // Masking after the shift drops sign extension. Byte -16 >> 4 is -1, and & 0xf makes
            // it 15, giving 'p'. The low nibble 0 gives 'a', so the pair is "pa".
            marshalledParcelHex.append((char) (((marshalledParcelBytes[i] >> 4) & 0xf) + 'a'));
            marshalledParcelHex.append((char) ((marshalledParcelBytes[i] & 0xf) + 'a'));
        }
        return marshalledParcelHex.toString();
    }

    /**
     * Serializes the Parcelable entity in a letter-encoded string.
     */
    public static String parcelToString(final Parcelable parcelable) {
        if (parcelable == null) {
            return null;
        } else {
            Parcel parcel = Parcel.obtain();
            parcelable.writeToParcel(parcel, 0);
            byte[] marshalledParcelBytes = parcel.marshall();
            // marshall has already copied the bytes, so the Parcel can go back to the pool before
            // encoding.
            parcel.recycle();
            return bytesToHex(marshalledParcelBytes);
        }
    }

    /**
     * Deserializes a Parcelable class from a letter-encoded String.
     */
    public static <T extends Parcelable> T parcelFromString(final String marshalledParcelHex,
                                                            final Parcelable.Creator<T> creator) {
        if (TextUtils.isEmpty(marshalledParcelHex)) {
            return null;
        } else {
            byte[] marshalledParcelBytes = hexToBytes(marshalledParcelHex);

            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(marshalledParcelBytes, 0, marshalledParcelBytes.length);
            // unmarshall leaves the position at the end of the data. Rewinding to 0 lets
            // createFromParcel read from the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        }
    }

}
