package app.billing;

import android.app.Activity;
import android.content.Context;

/**
 * The app's purchase state (product "no.advertisement"), kept in the "license" preferences that
 * LBackupAgent backs up. No billing service is reachable from this build: billing reports itself
 * unavailable, a purchase never completes, and a product counts as bought only where the "license"
 * preferences already say so.
 */
public class PurchaseManager {

	private static final String PREFERENCES = "license";

	public static boolean isPurchased(Context context, String productId) {
		// An absent key counts as not bought.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(productId, false);
	}

	public static boolean isBillingAvailable(Context context) {
		// Always false, so no purchase can be offered.
		return false;
	}

	/**
	 * Without a billing service the purchase flow cannot start, so nothing is bought.
	 */
	public static boolean startPurchase(Activity activity, String productId) {
		return false;
	}
}
