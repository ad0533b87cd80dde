/*
 * Maps the whitelisting flag to Y or N, which is both its JSON value and its toString result.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Whitelisting Indicator
 */
public enum WhitelistingIndicator {

    YES("Y"),
    NO("N");


    public final String jsonValue;


    WhitelistingIndicator(final String jsonValue) {
        this.jsonValue = jsonValue;
    }


    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }
}
