/*
 * Builds the rows of the option-picker dialog list. Each row shows an upper-cased title, a
 * description only when one is present, and a price only when it is non-zero. An SVG picture is
 * shown when a picture name is set. Views are reused through a ViewHolder kept in each row's tag.
 * Pictures come from a Glide builder set up once for SVG. The marker name "free_sauce" maps to a
 * fixed URL; any other name is looked up in a folder derived from the option's id.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.List;

import ru.peldalor.R;
import ru.peldalor.models.DialogOptionModel;
import ru.peldalor.ui.svg.SvgDecoder;
import ru.peldalor.ui.svg.SvgDrawableTranscoder;
import ru.peldalor.ui.svg.SvgSoftwareLayerSetter;
import ru.peldalor.utils.Helper;

public class DialogOptionsAdapter extends ArrayAdapter<DialogOptionModel> {

    private Context context;
    /**
     * Layout inflated for every new row; it must contain textTitle, textDesc, textPrice and
     * imageOption, or the holder fields end up null.
     */
    private int layoutResource;
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    /**
     * Caches the four child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder{
        private TextView title;
        private TextView desc;
        private TextView price;
        private ImageView img;
    }



    public DialogOptionsAdapter(Context context, int resource, List<DialogOptionModel> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutResource = resource;
        requestBuilder = Glide.with(context)
                .using(Glide.buildStreamModelLoader(Uri.class, context), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgDrawableTranscoder(), PictureDrawable.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .animate(android.R.anim.fade_in)
                .listener(new SvgSoftwareLayerSetter<Uri>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogOptionModel item = this.getItem(position);
        ViewHolder holder;

        // Every row this method inflates gets a ViewHolder tag, so the cast in the else branch
        // holds for any view this adapter created.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textTitle);
            holder.desc = (TextView) convertView.findViewById(R.id.textDesc);
            holder.price = (TextView) convertView.findViewById(R.id.textPrice);
            holder.img = (ImageView) convertView.findViewById(R.id.imageOption);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // getTitle must not be null. toUpperCase uses the device's default locale.
        holder.title.setText(item.getTitle().toUpperCase());

        // Both branches set visibility explicitly, because a recycled row may still carry the
        // state of the option it showed before; GONE also frees the space.
        if (item.getDesc() != null && !item.getDesc().isEmpty()) {
            holder.desc.setText(item.getDesc());
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        // A price of 0 hides the field. The "sauce not needed" entry GiftsAdapter builds has price
        // 0, so it shows no price.
        if (item.getPrice() == 0) {
            holder.price.setVisibility(View.GONE);
        } else {
            holder.price.setVisibility(View.VISIBLE);
            // The price is formatted by Helper.formatCurrency with the currency string resource.
            holder.price.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.getPrice()));
        }

        // getPict must not be null; an empty name hides the picture.
        if (!item.getPict().isEmpty()) {
            Uri uri;
            // The "free_sauce" marker always uses one fixed SVG URL instead of the id-based folder
            // path.
            if (item.getPict().equals("free_sauce")){
                uri = Uri.parse("https://www.food.example/img/menu/free_sauce.svg");
            } else {
                // Pictures are grouped into folders by thousands of item ids
                long img_index = Math.round(Math.floor(item.getId() / 1000));
                // Example: id 5432 gives folder 5, so the picture is requested from .../items/5/
                // followed by the picture name.
                uri = Uri.parse("https://cdn.food.example/menu/items/" + String.valueOf(img_index) + "/" + item.getPict());
            }
            // The load runs asynchronously, and targeting the row's ImageView lets Glide drop an
            // earlier pending load for the same view.
            requestBuilder
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .load(uri)
                    .into(holder.img);
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.img.setVisibility(View.GONE);
        }
        return convertView;
    }
}
