package com.zalnevia.base;

/**
 * A subscription offered for a publication.
 */
public class SubscriptionInfo {

	private String mProductIdentifier;
	private String mName;
	private String mDescription;
	private double mPrice;
	private String mCurrency;

	public SubscriptionInfo(String productIdentifier, String name, String description, double price, String currency) {
		this.mProductIdentifier = productIdentifier;
		this.mName = name;
		this.mDescription = description;
		this.mPrice = price;
		this.mCurrency = currency;
	}

	public String getName() {
		return mName;
	}
}
