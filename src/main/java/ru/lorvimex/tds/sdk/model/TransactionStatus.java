package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * #### Transaction Status - `transStatus`
 *
 * Indicate the transaction status
 */
public enum TransactionStatus {

    /**
     * Authentication/Account Verification Successful
     */
    AUTH_SUCCESS("Y"),

    /**
     * Not Authenticated/Account Not Verified; Transaction denied
     */
    AUTH_DENIED("N"),

    /**
     * Authentication/Account Verification Could Not Be Performed; Technical or other problem, as indicated in ARes or RReq
     */
    AUTH_COULD_NOT_BE_PERFORMED("U"),

    /**
     * Attempts Processing Performed; Not Authenticated/Verified, but a proof of attempted authentication/verification is provided
     */
    ATTEMPTS_PERFORMED("A"),

    /**
     * Challenge Required; Additional authentication is required using the CReq/CRes
     */
    CHALLENGE_REQUIRED("C"),

    /**
     * Challenge Required (Decoupled Authentication confirmed); Additional authentication is required using out of band method
     */
    DECOUPLED_CHALLENGE_REQUIRED("D"),

    /**
     * Authentication/Account Verification Rejected; Issuer is rejecting authentication/verification and request that authorisation not be attempted
     */
    AUTH_REJECTED("R"),

    /**
     * Informational Only; 3DS Requestor challenge or decoupled authentication preference is supported by the ACS or DS
     */
    INFORMATIONAL("I");


    public final String jsonValue;


    TransactionStatus(final String jsonValue) {
        this.jsonValue = jsonValue;
    }


    /**
     * Serialized as the one-letter code, so CHALLENGE_REQUIRED is written as "C".
     */
    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }


    /**
     * Matches case-insensitively, so "y" and "Y" both give AUTH_SUCCESS. Constants are checked in
     * declaration order and the first match is returned. Null or any unlisted code throws
     * IllegalArgumentException instead of returning null.
     */
    public static TransactionStatus fromString(final String value) {

        for (TransactionStatus status : values()) {
            if (status.jsonValue.equalsIgnoreCase(value)) {
                return status;
            }
        }

        throw new IllegalArgumentException("Unable to create enum for value " + value);
    }
}
