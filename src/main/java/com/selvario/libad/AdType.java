/*
 * Describes an ad's size as a width and height in dp plus a format name, with fixed constants for
 * the supported formats. Negative sizes are sentinels: -1 means the full screen extent, and -4 or
 * -3 means a size derived from the screen. The two pixel getters turn either kind into pixels for
 * a given Context. Equality uses all three fields, and instances can be passed in a Parcel.
 */
package com.selvario.libad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class AdType implements Parcelable {

    private final int width;

    private final int height;

    private final String format;

    public static final AdType BANNER = new AdType(320, 50, "BANNER");
    public static final AdType LARGE_BANNER = new AdType(320, 100, "LARGE_BANNER");
    /**
     * Full screen width, with a height scaled from the screen.
     */
    public static final AdType SMART_BANNER = new AdType(-1, -4, "SMART_BANNER");
    public static final AdType FULL_BANNER_P = new AdType(320, 480, "FULL_BANNER_P");
    public static final AdType FULL_BANNER_L = new AdType(480, 320, "FULL_BANNER_L");
    /**
     * Both video constants have the same sizes and differ only in format, so equals treats them as
     * distinct.
     */
    public static final AdType VIDEO_P = new AdType(-1, -1, "VIDEO_P");
    public static final AdType VIDEO_L = new AdType(-1, -1, "VIDEO_L");
    public static final AdType TILE = new AdType(320, 480, "TILE");

    /**
     * These are compile-time constants, so the instance constants above, which are built earlier
     * during static initialization, already see their values in the constructor checks.
     */
    private static final int FULL_WIDTH = -1;
    private static final int FULL_HEIGHT = -1;

    private static final int AUTO_HEIGHT = -4;
    private static final int AUTO_WIDTH = -3;

    /**
     * Constructs a new AdType.
     */
    AdType(int width, int height, String formatString) {
        // Rejects any negative width other than the sentinels, so -2 throws while 0 is accepted.
        if (width < 0 && width != FULL_WIDTH && width != AUTO_WIDTH) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }
        if (height < 0 && height != FULL_HEIGHT && height != AUTO_HEIGHT) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        this.width = width;
        this.height = height;
        this.format = formatString;
    }

    /**
     * Overridden to match on potentially different, but functionally equivalent, AdType instances.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AdType)) {
            return false;
        }
        AdType size = (AdType) o;
        return this.width == size.width
                && this.height == size.height
                && this.format.equals(size.format);
    }

    /**
     * Need to override since we override equals().
     */
    @Override
    public int hashCode() {
        // Hashes only the format; equal instances always share a format, so this stays consistent
        // with equals.
        return format.hashCode() + 21;
    }

    /**
     * Returns the height in dp, or FULL_HEIGHT / AUTO_HEIGHT.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the height in pixels: the screen height for FULL_HEIGHT, a value scaled from the
     * screen width for AUTO_HEIGHT, otherwise the dp height converted to pixels.
     */
    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Point size = new Point();

        // On API 17 and later an Activity context yields the display's real size; in every other
        // case the DisplayMetrics size is used.
        if (Build.VERSION.SDK_INT >= 17) {
            if (context instanceof Activity) {
                ((Activity)context).getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                size.x = dm.widthPixels;
                size.y = dm.heightPixels;
            }
        } else {
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        }

        switch (height) {
            case AUTO_HEIGHT:
                // h is the screen height in dp; it and the orientation test use DisplayMetrics
                // even when size came from the real display.
                int h = (int) (dm.heightPixels / dm.density);

                if (dm.widthPixels < dm.heightPixels) {  // portrait
                    if (h <= 720) {  // normal phone
                        // Example: a 1080 px wide portrait screen, 1920 px high at density 3,
                        // gives h 640, so (1080 / 320) * 50 = 168 after truncation.
                        return (int) ((size.x / 320f) * 50);
                    } else {  // tablet
                        return (int) ((size.x / 360f) * 50);
                    }
                } else {  // landscape
                    if (h <= 400) {  // phone
                        // Example: a 1920 by 1080 px screen at density 3 gives h 360, so (1920 /
                        // 480) * 32 = 128.
                        return (int) ((size.x / 480f) * 32);
                    } else {  // tablet
                        return (int) ((size.x / 682f) * 50);
                    }
                }
            case FULL_HEIGHT:
                return size.y;
            default:
                // Converts dp to pixels and truncates, so a 50 dp BANNER at density 2 becomes 100.
                return (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, height, dm);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= 17) {
            if (context instanceof Activity) {
                ((Activity)context).getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                size.x = dm.widthPixels;
                size.y = dm.heightPixels;
            }
        } else {
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        }

        switch (width) {
            case AUTO_WIDTH:
                // Picks 480, 682 or 1350 dp according to the screen height in dp, then multiplies
                // by density; h 360 at density 3 gives 1440 px.
                int h = (int) (dm.heightPixels / dm.density);

                if (h <= 400) {  // phone
                    return (int) (480f * dm.density);
                } else if (h <= 720) {  // tablet
                    return (int) (682f * dm.density);
                } else {
                    return (int) (1350f * dm.density);
                }
            case FULL_WIDTH:
                return size.x;
            default:
                return (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, width, dm);
        }
    }

    @Override
    public String toString() {
        return format;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes width, height and format in the order the Parcel constructor reads them.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(format);
    }

    /**
     * Skips the sentinel checks of the other constructor, so it keeps whatever values the Parcel
     * holds.
     */
    protected AdType(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        format = in.readString();
    }

    public static final Creator<AdType> CREATOR = new Creator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel in) {
            return new AdType(in);
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };
}
