/*
 * Checked exception for billing errors, with or without detail message.
 */
package com.galrelin.common.billing.util;

public class BillingException extends Exception {

	public BillingException() {
		super();

	}

	public BillingException(String detailMessage) {
		super(detailMessage);
	}

}
