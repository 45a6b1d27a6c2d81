package com.selvario.libad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object of Ad info
 */
class VideoAdInfo implements Parcelable {

    /**
     * Target URL opened when the ad is clicked, as the constructor documents.
     */
    private String TURL;

    /**
     * URL of the image shown on the client.
     */
    private String CURL;

    /**
     * URL of the playable video file.
     */
    private String VURL;

    /**
     * the ad id
     */
    private String AdId;

    /**
     * the minimum play time (in seconds) required
     * before interstitial ads or video ads can be dismissed by user
     */
    private int mvt;

    /**
     * the title string for display on the GUI
     */
    private String title;

    /**
     * the image URL string for display on the GUI
     */
    private String iconURL;

    /**
     * the ratings count of this app for display on the GUI
     */
    private float ratingCount;

    /**
     * the description string for display on the GUI
     */
    private String desc;

    /**
     * Reads fields in exactly the order writeToParcel writes them: seven strings, an int after
     * AdId and a float after iconURL. Reordering either side shifts every later field.
     */
    protected VideoAdInfo(Parcel src) {
        TURL = src.readString();
        CURL = src.readString();
        VURL = src.readString();
        AdId = src.readString();
        mvt = src.readInt();
        title = src.readString();
        iconURL = src.readString();
        ratingCount = src.readFloat();
        desc = src.readString();
    }

    /**
     * Construct a video ad info object
     *
     * @param TURL
     *            String. the target URL string that can access the web page
     *            for specific product pointed by the AD
     * @param CURL
     *            String. the URL of an image that is displayable on the client
     * @param VURL
     *            String. the URL of a video file that is playable on the client
     * @param AdId
     *            String. the ad id
     * @param mvt
     *            int. the specific value for the minimum play time
     * @param title
     *            String. the title string for display on the GUI
     * @param iconURL
     *            String. the image URL string for display on the GUI
     * @param ratingCount
     *            float. the ratings count of this app for display on the GUI
     * @param desc
     *            String. the description string for display on the GUI
     */
    public VideoAdInfo(String TURL, String CURL, String VURL, String AdId, int mvt,
                       String title, String iconURL, float ratingCount, String desc) {
        this.TURL = TURL;
        this.CURL = CURL;
        this.VURL = VURL;
        this.AdId = AdId;
        this.mvt = mvt;
        this.title = title;
        this.iconURL = iconURL;
        this.ratingCount = ratingCount;
        this.desc = desc;
    }

    /**
     * Get ad id from this AD object
     *
     * @return String. ad id
     */
    public String getAdId() {
        return AdId;
    }

    /**
     * Get content URL from this AD object
     *
     * @return String. content URL
     */
    public String getCURL() {
        return CURL;
    }

    /**
     * Get Description from this AD object
     *
     * @return String. Description
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Get image URL from this AD object
     *
     * @return String. image URL
     */
    public String getIconURL() {
        return iconURL;
    }

    /**
     * Get minimum view time from this AD object
     *
     * @return int. Seconds in integer
     */
    public int getMvt() {
        return mvt;
    }

    /**
     * Get rating point from this AD object
     *
     * @return float. rating point
     */
    public float getRatingCount() {
        return ratingCount;
    }

    /**
     * Get title from this AD object
     *
     * @return String. title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get target URL from this AD object
     *
     * @return String. target URL
     */
    public String getTURL() {
        return TURL;
    }

    /**
     * Get video URL from this AD object
     *
     * @return String. video URL
     */
    public String getVURL() {
        return VURL;
    }

    /**
     * Implement parcelable methods for this AD object
     *
     */
    public static final Creator<VideoAdInfo> CREATOR =
            new Creator<VideoAdInfo>() {
                @Override
                public VideoAdInfo createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor, so field order is defined in one place
                    // there.
                    return new VideoAdInfo(source);
                }

                @Override
                public VideoAdInfo[] newArray(int size) {
                    return new VideoAdInfo[size];
                }
            };

    /**
     * Useful for describe Ad contents
     *
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Write to parcel
     *
     * @param dest Parcel
     * @param flags int
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the read order in VideoAdInfo(Parcel) exactly.
        dest.writeString(TURL);
        dest.writeString(CURL);
        dest.writeString(VURL);
        dest.writeString(AdId);
        dest.writeInt(mvt);
        dest.writeString(title);
        dest.writeString(iconURL);
        dest.writeFloat(ratingCount);
        dest.writeString(desc);
    }
}
