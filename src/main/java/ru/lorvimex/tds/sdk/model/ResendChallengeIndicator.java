/*
 * Maps the resend challenge flag to Y or N, the value written to JSON and returned by toString.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Resend Challenge Indicator
 */
public enum ResendChallengeIndicator {

    YES("Y"),
    NO("N");


    public final String jsonValue;


    ResendChallengeIndicator(final String jsonValue) {
        this.jsonValue = jsonValue;
    }


    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }
}
