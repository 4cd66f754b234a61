/*
 * Keeps a static, lazily created list of purchase listeners and notifies each non-null one when
 * BillingService reports a verified purchase.
 */
package com.galrelin.common.billing.purchase;

import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.util.Purchase;

import java.util.ArrayList;

public class PurchaseNotifier {

	private static ArrayList<PurchaseListener> listeners;

	/**
	 * Each listener, in registration order, gets onPurchaseFailed and then onPurchaseUpdated for
	 * the same purchase.
	 */
	protected static void dispatchPurchase(Purchase p, int requestCode) {
		if (listeners != null) {
			for (PurchaseListener l : listeners) {
				if (l != null) {
					l.onPurchaseFailed(p.getOrderId(), p.getSku(), requestCode);
					l.onPurchaseUpdated(p);
				}
			}
		}
	}

	public static void addListener(PurchaseListener l) {
		if (listeners == null) {
			listeners = new ArrayList<PurchaseListener>();
		}

		// Duplicates by equals are ignored, so a listener is registered at most once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public static void removeListener(PurchaseListener l) {
		if (listeners != null && listeners.contains(l)) {
			listeners.remove(l);
		}
	}
}
