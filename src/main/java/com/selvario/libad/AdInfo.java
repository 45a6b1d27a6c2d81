/*
 * Carries one ad's data: three URL strings, an ad id, an interval and a frame flag, all set once
 * by a constructor and read through getters. It moves between Android components as a Parcelable,
 * writing its fields in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.selvario.libad;

import android.os.Parcel;
import android.os.Parcelable;

public class AdInfo implements Parcelable, Cloneable {
    private String TURL;
    private String CURL;
    private String FURL;
    private String AdId;
    private int interval;
    private boolean hasFrame;

    public AdInfo(String TURL, String CURL, String FURL, String adId, int interval, boolean hasFrame) {
        this.TURL = TURL;
        this.CURL = CURL;
        this.FURL = FURL;
        this.AdId = adId;
        this.interval = interval;
        this.hasFrame = hasFrame;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side alone would
     * shift every later value.
     */
    protected AdInfo(Parcel in) {
        TURL = in.readString();
        CURL = in.readString();
        FURL = in.readString();
        AdId = in.readString();
        interval = in.readInt();
        hasFrame = in.readByte() != 0;
    }

    /**
     * Object.clone makes a shallow field-by-field copy, so the String fields stay shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getAdId() {
        return AdId;
    }

    public String getCURL() {
        return CURL;
    }

    public int getInterval() {
        return interval;
    }

    public String getTURL() {
        return TURL;
    }

    public String getFURL() {
        return FURL;
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TURL);
        dest.writeString(CURL);
        dest.writeString(FURL);
        dest.writeString(AdId);
        dest.writeInt(interval);
        // The boolean is stored as a single byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (hasFrame ? 1 : 0));
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
