/*
 * Stand-in for the constants of the Google Play in-app billing (version 2)
 * service, which is not available here. The stand-in billing service never
 * reports a purchase state or a response code.
 */
package com.zalnevia.billing;

public class Consts {

	public enum PurchaseState {
	}

	public enum ResponseCode {
	}
}
