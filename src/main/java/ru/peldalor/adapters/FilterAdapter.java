package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

import ru.peldalor.R;
import ru.peldalor.models.FilterModel;

/**
 * Adapter for a single-choice filter list where the selection is kept on the models. setSelected
 * clears the selected flag on every FilterModel, sets it on one, then asks for a redraw. getView
 * then shows the check icon and black title for the selected entry, and a hidden icon and gray
 * title for the rest. getCount and getItem read the list the constructor received.
 */
public class FilterAdapter extends ArrayAdapter<FilterModel> {
    /**
     * Same list object handed to the superclass, so getCount and getItem agree with what
     * ArrayAdapter was given.
     */
    private List<FilterModel> dataSet;

    private class ViewHolder {
        private TextView title;
        private MaterialIconView icon;
    }

    private int mResource;

    public FilterAdapter(Context context, int resource, List<FilterModel> objects) {
        super(context, resource, objects);
        dataSet = objects;
        mResource = resource;
    }


    /**
     * Position must be a valid index, or dataSet.get throws. Example: after selecting 0 then
     * calling setSelected(2), only entry 2 has selected true.
     */
    public void setSelected(int position){

        for (FilterModel filterModel : dataSet) {
            filterModel.selected = false;
        }

        FilterModel item = getItem(position);
        item.selected = true;

        notifyDataSetChanged();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterModel item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.icon = (MaterialIconView) convertView.findViewById(R.id.iconSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item.selected) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setTextColor(Color.BLACK);
        } else {
            // INVISIBLE keeps the icon's space, so rows keep the same width whether selected or
            // not.
            holder.icon.setVisibility(View.INVISIBLE);
            holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        }

        holder.title.setText(item.title);

        return convertView;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public FilterModel getItem(int position) {
        return dataSet.get(position);
    }

}
