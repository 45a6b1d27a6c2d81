/*
 * Adapts ParcelableCompatCreatorCallbacks to Parcelable.ClassLoaderCreator by passing each call
 * straight through. The one-argument createFromParcel passes a null ClassLoader, so the callbacks
 * must accept null there.
 */
package com.selvario.libad;

import android.os.Parcel;
import android.os.Parcelable;

/** @hide
 * ClassLoaderCreator that hands every call on to the callbacks it is built with */
class ParcelableCompatCreatorHoneycombMR2<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelableCompatCreatorCallbacks<T> mCallbacks;

    public ParcelableCompatCreatorHoneycombMR2(ParcelableCompatCreatorCallbacks<T> callbacks) {
        mCallbacks = callbacks;
    }

    public T createFromParcel(Parcel in) {
        return mCallbacks.createFromParcel(in, null);
    }

    public T createFromParcel(Parcel in, ClassLoader loader) {
        return mCallbacks.createFromParcel(in, loader);
    }

    public T[] newArray(int size) {
        return mCallbacks.newArray(size);
    }
}
