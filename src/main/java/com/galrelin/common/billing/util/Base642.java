/*
 * Decodes a Base64 string with the platform decoder's default flags and turns the decoder's
 * IllegalArgumentException into a BillingException carrying the same message.
 */
package com.galrelin.common.billing.util;

import android.util.Base64;

/**
 * Base64 decoding for PurchaseVerifier: bad input is reported as BillingException.
 */
public class Base642 {

    public static byte[] decode(String s) throws BillingException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BillingException(e.getMessage());
        }
    }
}
