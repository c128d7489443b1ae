// Stand-in for the photo picker library's settings (not served): carries the picker's status bar
// colour through the starting intent.
package com.xiaopo.flying.poiphoto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Configure implements Parcelable {
    private int statusBarColor = Color.parseColor("#303F9F");

    public Configure() {
    }

    private Configure(Parcel in) {
        statusBarColor = in.readInt();
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusBarColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Configure> CREATOR = new Creator<Configure>() {
        @Override
        public Configure createFromParcel(Parcel in) {
            return new Configure(in);
        }

        @Override
        public Configure[] newArray(int size) {
            return new Configure[size];
        }
    };
}
