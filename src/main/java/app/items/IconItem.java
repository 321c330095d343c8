/*
 * An item that adds a Bitmap icon to the base item's bundle data. The icon lives in its own field
 * rather than the bundle, so equals, hashCode, toString and parceling each extend the base
 * behaviour with it. On the wire the bundle comes first and the icon follows as a PNG byte array.
 * Reading goes through the base Parcel constructor, which calls the overridden readFromParcel to
 * decode both parts in that order.
 */
package app.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

/**
 * Creates icon item and holds data about icon.
 */
public class IconItem extends BaseItem {

    protected Bitmap icon;

    /**
     * The id is checked by the base constructor first, then a null image throws, so getIcon never
     * returns null for items built here.
     */
    public IconItem(final String id, final Bitmap image) {
        super(id);
        if (image == null) {
            throw new IllegalArgumentException("icon must not be null");
        }
        icon = image;
    }

    @Override
    protected void readFromParcel(final Parcel source) {
        super.readFromParcel(source);
        // Must follow super.readFromParcel, because writeToParcel puts the bundle before these PNG
        // bytes.
        byte[] data = source.createByteArray();
        icon = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        IconItem guest = (IconItem) obj;
        return super.equals(guest)
                && getIcon().equals(guest.getIcon());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + getIcon().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "[" + super.toString() + ",icon=" + getIcon() + "]";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        ByteArrayOutputStream quality = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output. The icon
        // crosses the parcel as compressed bytes rather than as a Bitmap object.
        icon.compress(Bitmap.CompressFormat.PNG, 100, quality);
        dest.writeByteArray(quality.toByteArray());
    }

    
    /**
     * readFromParcel runs inside the superclass constructor and assigns icon there. The field has
     * no initializer, so that value survives once construction finishes.
     */
    protected IconItem(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A separate CREATOR is needed so that unmarshalling calls the IconItem constructor and reads
     * the icon bytes too.
     */
    public static final Parcelable.Creator<IconItem> CREATOR = new Parcelable.Creator<IconItem>() {
        /**
         * Create a new object from the parcel.
         * 
         * @param source the source
         * @return the new object
         */
        @Override
        public IconItem createFromParcel(Parcel source) {
            return new IconItem(source);
        }

        @Override
        public IconItem[] newArray(int size) {
            return new IconItem[size];
        }
    };
}
