/*
 * Holds the device data sent under the JSON keys DV, DD, DPNA and SW, and fixes their order on
 * output. The two maps and the list are stored by reference as given, and DD is written through
 * DeviceDataSerializer. DV is not stored in a field but is read from getDataVersion.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;

import ru.lorvimex.tds.sdk.json.DeviceDataSerializer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Device Data
 */
@JsonPropertyOrder({"DV", "DD", "DPNA", "SW"})
public class DeviceInfo {


    public static final String LOG_TAG = "DeviceInfo";


    // Omitted from the JSON when empty, as are DPNA and SW, so a device with no unavailable data
    // or warnings sends no DPNA or SW key.
    @JsonProperty("DD")
    @JsonSerialize(using = DeviceDataSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Map<String, String> data;


    @JsonProperty("DPNA")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Map<String, String> notAvailableData;


    /**
     * Device Security Warning - SW
     */
    @JsonProperty("SW")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final List<String> securityWarnings;


    public DeviceInfo(
            final Map<String, String> data,
            final Map<String, String> notAvailableData,
            final List<String> securityWarnings) {

        this.data = data;
        this.notAvailableData = notAvailableData;
        this.securityWarnings = securityWarnings;
    }


    public Map<String, String> getData() {
        return data;
    }


    /**
     * Device Data Version
     */
    @JsonProperty("DV")
    public String getDataVersion() {
        // A constant, so every instance reports the same data version under DV.
        return "1.4";
    }


    public Map<String, String> getNotAvailableData() {
        return notAvailableData;
    }


    public List<String> getSecurityWarnings() {
        return securityWarnings;
    }
}
