package ru.peldalor.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A shop API request. Created with a context, the request belongs to it, and
 * ApiCore.terminateRequest(context) cancels it. The answer comes on the thread that sent it: the
 * JSON object answered, or the failure (a JSONException for an answer that is no JSON, an
 * HttpResponseException for an HTTP error status, else the connection's exception).
 */
public class ApiClient {

    private Context context;

    public ApiClient create(Context context) {
        this.context = context;
        return this;
    }

    /**
     * GET with the params in the query.
     */
    public void getJsonObject(String url, RequestParams params, ApiJSONObjectResponse response) {
        ApiCore.client.get(context, url, params, handler(response));
    }

    /**
     * POST of the params as a form (multipart when a file is among them).
     */
    public void postForm(String url, RequestParams params, ApiJSONObjectResponse response) {
        ApiCore.client.post(context, url, params, handler(response));
    }

    private static JsonHttpResponseHandler handler(ApiJSONObjectResponse response) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                response.onSuccess(json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                response.onFailure(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
                response.onFailure(throwable);
            }
        };
    }
}
