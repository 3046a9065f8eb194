/*
 * Carries a coupon between activities inside an intent: the public constructor copies the six
 * CouponResponse fields, writeToParcel flattens them, and CREATOR rebuilds the object through the
 * private Parcel constructor. The constructor must read the values in exactly the order and types
 * writeToParcel writes them, or the fields shift.
 */
package si.dratatia.bonus.coupons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Coupon, which can be handed to another activity in an intent.
 */
public class ParcelableCouponResponse extends CouponResponse implements Parcelable {

	public ParcelableCouponResponse(CouponResponse coupon) {
		Number = coupon.Number;
		Value = coupon.Value;
		CreatedOn = coupon.CreatedOn;
		UsedOn = coupon.UsedOn;
		IsUsed = coupon.IsUsed;
		IsShared = coupon.IsShared;
	}
	
	private ParcelableCouponResponse(Parcel in) {
		Number = in.readString();
		Value = in.readString();
		CreatedOn = in.readString();
		UsedOn = in.readString();
		// Booleans travel as one byte each; any nonzero byte reads as true.
		IsUsed = in.readByte() != 0;
		IsShared = in.readByte() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(Number);
		parcel.writeString(Value);
		parcel.writeString(CreatedOn);
		parcel.writeString(UsedOn);
		parcel.writeByte((byte) (IsUsed ? 1 : 0));
		parcel.writeByte((byte) (IsShared ? 1 : 0));
	}
	
	/**
	 * Android looks up this static field by name when getParcelable rebuilds the coupon on the
	 * receiving screen.
	 */
	public static final Parcelable.Creator<ParcelableCouponResponse> CREATOR = new Parcelable.Creator<ParcelableCouponResponse>() {
		public ParcelableCouponResponse createFromParcel(Parcel in) {
			return new ParcelableCouponResponse(in);
		}
		
		public ParcelableCouponResponse[] newArray(int size) {
			return new ParcelableCouponResponse[size];
		}
	};
	
}
