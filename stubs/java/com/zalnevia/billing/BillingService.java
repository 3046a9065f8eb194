/*
 * Stand-in for the Google Play in-app billing (version 2) service, which is
 * not available here. Nothing can be bought: a purchase request is refused.
 */
package com.zalnevia.billing;

public class BillingService {

	/**
	 * Receives the results of payments.
	 */
	public interface PaymentErrorListener {
		public void onPaymentError(String message);

		public void onPurchaseResponse(Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime,
				String developerPayload);
	}

	/**
	 * A purchase request sent to the billing service.
	 */
	public static class RequestPurchase {
	}

	/**
	 * A request to restore the earlier purchases.
	 */
	public static class RestoreTransactions {
	}

	/**
	 * @return false: the item is not bought
	 */
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return false;
	}
}
