package com.selvario.libad;

import android.view.ViewConfiguration;

/** @hide
 * Froyo/Gingerbread implementation of ViewConfigurationCompat static methods */
class ViewConfigurationCompatFroyo {
    /**
     * Returns the device-scaled touch slop for paging gestures, in pixels.
     */
    public static int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledPagingTouchSlop();
    }
}
