/*
 * Immutable carrier for one store payment, passed between components as a Parcelable. Its price
 * stays a string here, and the field order in writeToParcel is the layout that the Parcel
 * constructor reads back.
 */
package com.branelin.sdk.purchase.func;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;

/**
 * What a pay activity needs for one store payment; carried in the activity's Intent.
 */
@Getter
public class BranelinPayInfo implements Parcelable {
    private final String itemId;
    private final String sdkOrderId;
    private final String payload;
    private final String price;
    private final String currency;
    private final String region;

    public BranelinPayInfo(String itemId, String sdkOrderId, String payload, String price, String currency,
                           String region) {
        this.itemId = itemId;
        this.sdkOrderId = sdkOrderId;
        this.payload = payload;
        this.price = price;
        this.currency = currency;
        this.region = region;
    }

    protected BranelinPayInfo(Parcel in) {
        // Java evaluates these arguments left to right, so the six reads match the write order in
        // writeToParcel; reordering either side silently swaps fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(sdkOrderId);
        dest.writeString(payload);
        dest.writeString(price);
        dest.writeString(currency);
        dest.writeString(region);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild the object, for example in
     * getParcelableExtra.
     */
    public static final Creator<BranelinPayInfo> CREATOR = new Creator<BranelinPayInfo>() {
        @Override
        public BranelinPayInfo createFromParcel(Parcel in) {
            return new BranelinPayInfo(in);
        }

        @Override
        public BranelinPayInfo[] newArray(int size) {
            return new BranelinPayInfo[size];
        }
    };
}
