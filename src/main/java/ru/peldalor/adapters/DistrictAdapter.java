/*
 * Shows each district by its address instead of ArrayAdapter's default toString text. The dropdown
 * reuses getView, so the closed spinner and its open list render rows alike.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.peldalor.models.DistrictModel;

/**
 * Districts (pickup points) by their address, in a spinner; the row layout is a TextView.
 */
public class DistrictAdapter extends ArrayAdapter<DistrictModel> {

    public DistrictAdapter(Context context, int resource, List<DistrictModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or recycles the row from the resource and fills it with the
        // item's toString. The cast needs that layout to be a TextView, and the next line
        // overwrites its text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).address);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
