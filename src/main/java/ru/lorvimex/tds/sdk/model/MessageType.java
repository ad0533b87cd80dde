/*
 * Lists the message types, each mapped to the short string that Jackson writes for it and that
 * toString returns.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Message Type
 */
public enum MessageType {


    CREQ("CReq"),
    CRES("CRes"),
    AREQ("AReq"),
    ARES("ARes"),
    ERROR("Erro");


    public final String strValue;


    MessageType(final String strValue) {
        this.strValue = strValue;
    }


    @Override
    @JsonValue
    public String toString() {
        return strValue;
    }
}
