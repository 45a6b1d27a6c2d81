/*
 * Callbacks shaped like Parcelable.Creator, except createFromParcel also receives a ClassLoader.
 */
package com.selvario.libad;

import android.os.Parcel;

/** @hide */
interface ParcelableCompatCreatorCallbacks<T> {
    T createFromParcel(Parcel in, ClassLoader loader);
    T[] newArray(int size);
}
