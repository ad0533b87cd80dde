package ru.peldalor.api;

import org.json.JSONObject;

/**
 * The end of a shop API request (see ApiClient).
 */
public interface ApiJSONObjectResponse {

    void onSuccess(JSONObject response);

    void onFailure(Throwable throwable);
}
