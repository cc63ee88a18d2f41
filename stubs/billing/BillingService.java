/*
 * Stand-in for the store's in-app billing service, which can't be had here. It answers every
 * purchase unpaid; only a test's own call to setPaid makes it answer paid.
 */
package billing;

public final class BillingService {
	public interface Listener {
		void onPurchaseAnswer(String orderId, String productId, boolean paid, long time);
	}

	private static boolean paid = false;
	private static int orders = 0;

	/** For tests only. */
	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void requestPurchase(String productId, Listener listener) {
		orders++;
		listener.onPurchaseAnswer("order-" + orders, productId, paid, System.currentTimeMillis());
	}
}
