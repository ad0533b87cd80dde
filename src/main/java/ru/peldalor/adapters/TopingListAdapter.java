/*
 * Shows selectable topping options with a title, a price surcharge and an SVG icon, and allows at
 * most three to be selected. The selection is kept in each OptionModel's is_selected flag. A tap
 * in the holder toggles that flag, redraws the row and posts the changed option on the default
 * EventBus. getCount and getDataSet let callers read how many and which options are selected.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.peldalor.R;
import ru.peldalor.models.OptionModel;
import ru.peldalor.ui.CheckableLinearLayout;
import ru.peldalor.ui.svg.SvgDecoder;
import ru.peldalor.ui.svg.SvgDrawableTranscoder;
import ru.peldalor.ui.svg.SvgSoftwareLayerSetter;
import ru.peldalor.utils.Helper;

public class TopingListAdapter extends RecyclerView.Adapter<TopingListAdapter.ViewHolder> {

    private List<OptionModel> dataSet;
    private Context context;
    /**
     * Built once in the constructor and reused for every icon: Uri to InputStream to SVG to
     * PictureDrawable, with the cached source decoded again by SvgDecoder.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    public TopingListAdapter(Context context, List<OptionModel> dataSet) {
        this.dataSet = dataSet;
        this.context = context;
        requestBuilder = Glide.with(context).using(Glide.buildStreamModelLoader(Uri.class, context), InputStream.class).from(Uri.class).as(SVG.class).transcode(new SvgDrawableTranscoder(), PictureDrawable.class).sourceEncoder(new StreamEncoder()).cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder())).decoder(new SvgDecoder()).animate(android.R.anim.fade_in).listener(new SvgSoftwareLayerSetter<Uri>());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.options_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OptionModel item = dataSet.get(position);

        holder.title.setText(item.title.toUpperCase());
        // The checked state comes from the model on every bind, so a recycled row never keeps the
        // previous option's state.
        holder.wrap.setChecked(item.is_selected);
        // The price is shown as a surcharge, prefixed with "+" and formatted with the "руб."
        // currency label.
        holder.desc.setText("+" + Helper.formatCurrency("руб.", item.price));

        if (!item.pict.isEmpty()) {

            // images are grouped in folders of 1000 item ids
            long img_index = Math.round(Math.floor(item.item_id / 1000));

            // Item id 2345 gives folder 2, since 2345 / 1000 floors to 2, so the icon URL ends in
            // "/items/2/" followed by pict. Ids 0 to 999 land in folder 0.
            Uri uri = Uri.parse("https://cdn.shop.example/shop/items/" + String.valueOf(img_index) + "/" + item.pict);

            requestBuilder
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .load(uri)
                    .into(holder.icon);
        } else {
            // A recycled row drops the earlier option's icon and its pending load.
            Glide.clear(holder.icon);
            holder.icon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Counts the options with is_selected set by scanning the whole list on each call; the click
     * handler uses it to enforce the limit of three.
     */
    public int  getCount() {
        int res = 0;
        for (OptionModel item:dataSet)
            if (item.is_selected) res++;
        return res;
    }

    /**
     * Returns the adapter's own list, so callers see the is_selected flags as taps changed them.
     */
    public List<OptionModel> getDataSet() {
        return dataSet;
    }

    /**
     * Non-static so the click handler can reach dataSet, context and getCount.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title, desc;
        public ImageView icon;
        public CheckableLinearLayout wrap;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textTitle);
            desc = (TextView) itemView.findViewById(R.id.textDesc);
            icon = (ImageView) itemView.findViewById(R.id.imageIcon);
            wrap = (CheckableLinearLayout) itemView.findViewById(R.id.itemOptionSingle);
            // Set once per holder; the option is looked up by the current adapter position when
            // the row is tapped, so a recycled row acts on the option it shows.
            wrap.setOnClickListener(v -> {
                final OptionModel item = dataSet.get(getAdapterPosition());

                // With three options already selected, another unselected option is refused with a
                // toast, while tapping a selected one still clears it.
                if (getCount() == 3 && !item.is_selected) {
                    Toast.makeText(context, "Нельзя выбрать больше 3 топпингов", Toast.LENGTH_SHORT).show();
                } else {
                    item.is_selected = !item.is_selected;
                    // Rebinds the row so setChecked shows the new flag, then publishes the option
                    // so subscribers can react.
                    TopingListAdapter.this.notifyItemChanged(getAdapterPosition());
                    EventBus.getDefault().post(item);
                }
            });
        }
    }
}
