/*
 * Carries a calendar date across Android Parcels as three ints in year, month, day order; the
 * Parcel constructor reads them back in that same order to rebuild the DateObject.
 */
package com.dalbevex.tenyear.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class DayMetaObject implements Parcelable{


    public DayMetaObject(DateObject date) {
        this.date= date;
    }




   public DateObject date;

    /**
     * Reads must follow writeToParcel's order exactly, or the year, month and day values land in
     * the wrong date parts.
     */
    public DayMetaObject(Parcel in) {
        int year = in.readInt();
        int month = in.readInt();
        int day = in.readInt();
        date = new DateObject(year, month, day);
    }

    public static final Creator<DayMetaObject> CREATOR = new Creator<DayMetaObject>() {
        @Override
        public DayMetaObject createFromParcel(Parcel in) {
            return new DayMetaObject(in);
        }

        @Override
        public DayMetaObject[] newArray(int size) {
            return new DayMetaObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date throws here, since each part is read from it directly.
        dest.writeInt(this.date.year);
        dest.writeInt(this.date.month);
        dest.writeInt(this.date.day);
    }
}
