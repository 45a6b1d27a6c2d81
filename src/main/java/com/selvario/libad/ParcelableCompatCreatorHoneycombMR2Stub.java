/*
 * Builds a Parcelable.Creator for type T by wrapping the given callbacks in
 * ParcelableCompatCreatorHoneycombMR2.
 */
package com.selvario.libad;

import android.os.Parcelable;

/** @hide */
class ParcelableCompatCreatorHoneycombMR2Stub {
    static <T> Parcelable.Creator<T> instantiate(ParcelableCompatCreatorCallbacks<T> callbacks) {
        return new ParcelableCompatCreatorHoneycombMR2<T>(callbacks);
    }
}
