/*
 * Pairs a product identifier with a product description and lets the pair travel in a Parcel.
 * writeToParcel writes the identifier and then the description, and the Parcel constructor,
 * reached through CREATOR, reads them in that order. The no-argument constructor leaves both null.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductKey implements Parcelable {
	
	private String mProductIdentifier;
	private String mProductDescription;

	public ProductKey(String productIdentifier, String productDescription) {
		this.mProductIdentifier = productIdentifier;
		this.mProductDescription = productDescription;
	}

	public ProductKey() {

	}

	/**
	 * Order must match writeToParcel, identifier first and description second, or the two values
	 * swap on the receiving side.
	 */
	public ProductKey(Parcel in) {
		setProductIdentifier(in.readString());
		setProductDescription(in.readString());
	}
	
	public String getProductDescription() {
		return mProductDescription;
	}

	public void setProductDescription(String productDescription) {
		this.mProductDescription = productDescription;
	}

	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.mProductIdentifier = productIdentifier;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(getProductIdentifier());
		parcel.writeString(getProductDescription());
	}

	public static final Parcelable.Creator<ProductKey> CREATOR = new Parcelable.Creator<ProductKey>() {
		
		public ProductKey createFromParcel(Parcel in) {
			return new ProductKey(in);
		}
		
		public ProductKey[] newArray(int size) {
			return new ProductKey[size];
		}
	};
}
