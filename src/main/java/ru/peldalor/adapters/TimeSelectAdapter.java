/*
 * Formats each date in a spinner row with one pattern fixed at construction, so "HH" over 14:30
 * shows "14". The dropdown reuses getView, so both views match.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Times in a spinner, each written with the date pattern given ("HH", "mm"); the row layout is a
 * TextView.
 */
public class TimeSelectAdapter extends ArrayAdapter<Date> {

    private final SimpleDateFormat format;

    public TimeSelectAdapter(Context context, int resource, List<Date> objects, String datePattern) {
        super(context, resource, objects);
        // SimpleDateFormat uses the default locale and time zone, and this one instance serves
        // every row.
        format = new SimpleDateFormat(datePattern);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(format.format(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
