/*
 * Holds an item's data in a single Bundle whose "id" entry is mandatory, and makes the item
 * Parcelable. Equality, hashing and text form all go through BundleUtils over that bundle, so a
 * subclass that keeps fields outside the bundle must extend each of them. Parceling writes only
 * the bundle. The Parcel constructor reads it back through readFromParcel, which a subclass
 * overrides to read its extra data after the bundle, in the same order.
 */
package app.items;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.BundleUtils;

/**
 * Creates base item and holds basic data about it.<br> Parcelable.
 */
public class BaseItem implements Parcelable {

    protected Bundle bundle;

    /**
     * The bundle is created before the check. A null or empty id throws IllegalArgumentException,
     * so every item built here has a non-empty "id".
     */
    protected BaseItem(final String id) {
        bundle = new Bundle();
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("id must not be null or zero length");
        }
        bundle.putString("id", id);
    }

    public String getId() {
        return bundle.getString("id");
    }

    protected void readFromParcel(final Parcel source) {
        // Passing BaseItem's class loader lets the bundle resolve Parcelable values that it holds.
        final ClassLoader classLoader = BaseItem.class.getClassLoader();
        bundle = source.readBundle(classLoader);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match, rather than instanceof, keeps equals symmetric between a BaseItem
        // and a subclass that has the same bundle.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        BaseItem baseItem = (BaseItem) obj;
        return BundleUtils.areEqual(bundle, baseItem.bundle);
    }

    @Override
    public int hashCode() {

        int result = 5;
        // Mixing in the class name matches the exact-class test in equals. With an empty bundle,
        // hashBundle gives 5, so the result is 37*(185 + nameHash) + 5.
        result = 37 * result + this.getClass().getName().hashCode();
        result = 37 * result + BundleUtils.hashBundle(bundle);
        return result;
    }

    @Override
    public String toString() {
        return BundleUtils.bundleToString(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeBundle(bundle);
    }

    /**
     * Expects data written by writeToParcel and reads one bundle through the overridable
     * readFromParcel.
     */
    protected BaseItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Always builds a plain BaseItem, so each subclass needs its own CREATOR to come back as its
     * own type.
     */
    public static final Parcelable.Creator<BaseItem> CREATOR = new Parcelable.Creator<BaseItem>() {
        @Override
        public BaseItem createFromParcel(Parcel source) {
            return new BaseItem(source);
        }

        @Override
        public BaseItem[] newArray(int size) {
            return new BaseItem[size];
        }
    };
}
