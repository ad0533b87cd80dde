/*
 * Gives address suggestions through a Filter whose performFiltering runs off the main thread. On
 * first use it fetches the client's addresses with a blocking request and caches them on success.
 * It then keeps those that contain the typed text, ignoring case, and publishResults swaps them
 * into the adapter's contents.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.peldalor.api.ApiCore;
import ru.peldalor.utils.Preference;

/**
 * Address suggestions for the address field: the signed-in client's saved addresses in the
 * location ("street, house"), asked of the shop API once, that contain the text typed. A resource
 * of -1 takes the platform's one-line dropdown row.
 */
public class SearchAddressAdapter extends ArrayAdapter<String> {

    private final int locationId;
    private List<String> addresses;

    public SearchAddressAdapter(Context context, int resource, int locationId) {
        // -1 is a sentinel for the platform's built-in dropdown row, and any other value is used
        // as a layout id.
        super(context, resource == -1 ? android.R.layout.simple_dropdown_item_1line : resource);
        this.locationId = locationId;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // A null constraint, as when the text is cleared, gives an empty result, so
                // nothing is suggested rather than every address.
                List<String> found = new ArrayList<>();
                if (text != null)
                    for (String address : savedAddresses())
                        if (address.toLowerCase().contains(text.toString().toLowerCase()))
                            found.add(address);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // clear and addAll each notify the list by default, so the dropdown redraws with
                // the new matches.
                clear();
                if (results.values != null) addAll((List<String>) results.values);
            }
        };
    }

    /**
     * Runs on the filter's thread; a failed request gives none.
     */
    private synchronized List<String> savedAddresses() {
        // synchronized means two filter passes can't both send the request; the second waits and
        // then finds the cache set.
        if (addresses != null) return addresses;
        Preference pref = new Preference(getContext());
        RequestParams params = new RequestParams();
        params.add("act", "addresses");
        params.add("location_id", String.valueOf(locationId));
        params.add("client_id", String.valueOf(pref.getClientId()));
        params.add("client_token", pref.getClientToken());
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        // If the request fails, onSuccess never runs, so this stays empty and addresses stays
        // null, and the next filter pass asks again.
        List<String> found = new ArrayList<>();
        // SyncHttpClient completes the request and runs the handler on this thread before get
        // returns, so found is already filled when returned below.
        new SyncHttpClient().get(ApiCore.getApiUrl("/client/"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray list = response.optJSONArray("addresses");
                // A reply without an "addresses" array gives an empty list, which is still cached
                // by the assignment below.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject address = list.optJSONObject(i);
                    found.add(address.optString("street_name") + ", " + address.optString("house_name"));
                }
                addresses = found;
            }
        });
        return found;
    }
}
