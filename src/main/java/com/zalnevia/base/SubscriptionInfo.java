package com.zalnevia.base;

/**
 * A subscription offered for a publication.
 */
public class SubscriptionInfo {

	private String mName;

	public SubscriptionInfo(String productIdentifier, String name, String description, double price, String currency) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}
}
