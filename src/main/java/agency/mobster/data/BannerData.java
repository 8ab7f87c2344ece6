/*
 * Holds the fixed settings of one banner, such as height, close button delay and position, scroll
 * flag and three strings, and carries them between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor form a pair that must read and write the same fields in
 * the same order.
 */
package agency.mobster.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Banner data model.
 */
public class BannerData implements Parcelable {

    /**
     * createFromParcel rebuilds a banner through the Parcel constructor; newArray returns an array
     * whose slots are all null.
     */
    public static final Creator<BannerData> CREATOR = new Creator<BannerData>() {
        @Override
        public BannerData createFromParcel(Parcel in) {
            return new BannerData(in);
        }

        @Override
        public BannerData[] newArray(int size) {
            return new BannerData[size];
        }
    };

    private final int height;
    private final int closeButtonShowDelay;
    private final String position;
    private final boolean scroll;
    private final String closePosition;

    private final String url, banner_data, close_url;

    public BannerData(int height, int closeButtonShowDelay, String position, boolean scroll, String closePosition, String url, String banner_data, String close_url) {
        this.height = height;
        this.closeButtonShowDelay = closeButtonShowDelay;
        this.position = position;
        this.scroll = scroll;
        this.closePosition = closePosition;
        this.url = url;
        this.banner_data = banner_data;
        this.close_url = close_url;
    }

    /**
     * Reads in the exact order writeToParcel writes: two ints, position, the scroll byte, then
     * closePosition, url, banner_data and close_url. A field added to one method must go at the
     * same place in the other, or every later value is read into the wrong field.
     */
    public BannerData(Parcel in) {
        this.height = in.readInt();
        this.closeButtonShowDelay = in.readInt();
        this.position = in.readString();
        // The boolean travels as one byte written as 1 or 0; any non-zero byte reads back as true.
        this.scroll = in.readByte() != 0;
        this.closePosition = in.readString();
        this.url = in.readString();
        this.banner_data = in.readString();
        this.close_url = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints, a byte and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.height);
        parcel.writeInt(this.closeButtonShowDelay);
        parcel.writeString(this.position);
        parcel.writeByte((byte) (scroll ? 1 : 0));
        parcel.writeString(this.closePosition);
        parcel.writeString(this.url);
        parcel.writeString(this.banner_data);
        parcel.writeString(this.close_url);
    }

    public int getHeight() {
        return height;
    }

    public int getCloseButtonShowDelay() {
        return closeButtonShowDelay;
    }

    public String getBanner_data() {
        return banner_data;
    }

    public String getClose_url() {
        return close_url;
    }

    public String getClosePosition() {
        return closePosition;
    }

    public String getPosition() {
        return position;
    }

    public boolean isScroll() {
        return scroll;
    }

    public String getUrl() {
        return url;
    }
}
