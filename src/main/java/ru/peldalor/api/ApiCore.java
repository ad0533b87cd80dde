package ru.peldalor.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * The shop API's address and the one HTTP client of its requests. The base URL is the shop's
 * unless the system property site.url points the app at another host.
 */
public class ApiCore {

    static final AsyncHttpClient client = new AsyncHttpClient();

    public static String getApiUrl(String path) {
        return System.getProperty("site.url", "https://api.example/") + "api" + path;
    }

    /**
     * Cancels the requests that the context started; their handlers are not called.
     */
    public static void terminateRequest(Context context) {
        client.cancelRequests(context, true);
    }

    public static void getRequest(Context context, String url, RequestParams params, TextHttpResponseHandler handler) {
        client.get(context, url, params, handler);
    }
}
