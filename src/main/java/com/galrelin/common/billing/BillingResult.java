package com.galrelin.common.billing;

/**
 * Results for an inapp billing query
 */
public enum BillingResult
{
    /**
     * Reordering these constants changes their ordinal() and compareTo results, so new values
     * belong at the end.
     */
    OK, ProductIdNotRecognized, DuplicateRequest,

    /**
     * The billing response was not valid
     */
    SignatureNotValid,

    /**
     * Product did not match the billing response
     */
    ProductIdsNotMatching,

    /**
     * One or more required web parameters are missing
     */
    MissingParameters,
};
