/*
 * Lists the two supported message versions; each serializes and prints as its dotted version
 * string, such as 2.1.0.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum MessageVersion {

    V2_1_0("2.1.0"),
    V2_2_0("2.2.0");


    public final String strValue;


    MessageVersion(final String strValue) {
        this.strValue = strValue;
    }


    @Override
    @JsonValue
    public String toString() {
        return strValue;
    }
}
