package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date of an issue as the server sends it.
 * toString() gives the form sent to the server and stored in the database
 * (yyyy-MM-ddTHH:mm:ss, sorts by date and parses back), toOutString() the
 * form shown to the user (d. M. yyyy).
 */
public class TDate implements Parcelable {

	private int mYear;
	private int mMonth; // 1 - 12
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;

	/**
	 * Current date and time.
	 */
	public TDate() {
		Calendar now = Calendar.getInstance();
		mYear = now.get(Calendar.YEAR);
		mMonth = now.get(Calendar.MONTH) + 1;
		mDay = now.get(Calendar.DAY_OF_MONTH);
		mHour = now.get(Calendar.HOUR_OF_DAY);
		mMinute = now.get(Calendar.MINUTE);
		mSecond = now.get(Calendar.SECOND);
	}

	/**
	 * Start of the given day.
	 * 
	 * @param year
	 * @param month 1 - 12
	 * @param day
	 */
	public TDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	/**
	 * Parses a date such as "2013-05-14", "2013-05-14T10:30:00" or
	 * "2013-05-14 10:30:00": the groups of digits are read in the order
	 * year, month, day, hour, minute, second; missing ones are 0.
	 * 
	 * @param date
	 */
	public TDate(String date) {
		int[] values = new int[6];
		int idx = 0;
		for (String part : date.split("[^0-9]+")) {
			if (part.length() == 0)
				continue;
			if (idx == values.length)
				break;
			try {
				values[idx] = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				values[idx] = 0;
			}
			idx++;
		}
		mYear = values[0];
		mMonth = values[1];
		mDay = values[2];
		mHour = values[3];
		mMinute = values[4];
		mSecond = values[5];
	}

	public TDate(Parcel in) {
		mYear = in.readInt();
		mMonth = in.readInt();
		mDay = in.readInt();
		mHour = in.readInt();
		mMinute = in.readInt();
		mSecond = in.readInt();
	}

	/**
	 * @return the date as shown to the user
	 */
	public String toOutString() {
		return mDay + ". " + mMonth + ". " + mYear;
	}

	/**
	 * @return the date as sent to the server and stored in the database
	 */
	@Override
	public String toString() {
		return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", mYear, mMonth, mDay, mHour, mMinute, mSecond);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(mYear);
		parcel.writeInt(mMonth);
		parcel.writeInt(mDay);
		parcel.writeInt(mHour);
		parcel.writeInt(mMinute);
		parcel.writeInt(mSecond);
	}

	public static final Parcelable.Creator<TDate> CREATOR = new Parcelable.Creator<TDate>() {

		public TDate createFromParcel(Parcel in) {
			return new TDate(in);
		}

		public TDate[] newArray(int size) {
			return new TDate[size];
		}
	};
}
