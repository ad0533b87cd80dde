/*
 * Shows constructor categories in a RecyclerView, one row per ConstructorCategoryModel with its
 * title and an SVG icon fetched from a CDN path. The icon is loaded through a single Glide request
 * builder that the constructor configures for SVG. Each bind only adds the disk-cache strategy,
 * the URI and the target view. A tap on a row reads the basket from the App application object. If
 * a delivery district is already chosen, it opens ConstructorActivity for that category; otherwise
 * it posts a SelectDistrictEvent with the category id on the default EventBus.
 */
package ru.peldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.selrimex.peldalor.android.App;
import ru.peldalor.ConstructorActivity;
import ru.peldalor.R;
import ru.peldalor.events.SelectDistrictEvent;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.ConstructorCategoryModel;
import ru.peldalor.ui.svg.SvgDecoder;
import ru.peldalor.ui.svg.SvgDrawableTranscoder;
import ru.peldalor.ui.svg.SvgSoftwareLayerSetter;

public class ConstructorListAdapter extends RecyclerView.Adapter<ConstructorListAdapter.ViewHolder> {

    /**
     * Held for both inflating and navigation: a row tap casts it to Activity and its application
     * context to App, so the adapter must be created with an Activity of an app whose Application
     * class is App.
     */
    private Context context;
    private List<ConstructorCategoryModel> dataSet;
    /**
     * Built once and shared by every row, so the SVG decoding setup is not rebuilt on each bind.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    protected class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView icon;
        public View wrapItem;


        public ViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.textView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.wrapItem = itemView.findViewById(R.id.wrapItem);

            // The listener is attached once per holder and looks up the row with
            // getAdapterPosition at tap time, so it follows the row's current position rather than
            // the one it was bound at.
            wrapItem.setOnClickListener(view -> {
                BasketJsonModel basket = ((App) context.getApplicationContext()).getBasket();
                ConstructorCategoryModel item = dataSet.get(getAdapterPosition());
                // BasketJsonModel decides from the basket's error list whether a delivery district
                // has been chosen; that result picks between opening the constructor and asking
                // for a district.
                if (BasketJsonModel.isDeliverySelected(basket.errors)){

                    Intent i = new Intent(context, ConstructorActivity.class);
                    // The category id is passed as the "category_id" extra and the activity is
                    // started for result with request code 1, so the outcome comes back to the
                    // hosting activity's onActivityResult.
                    i.putExtra("category_id", item.category_id);
                    ((Activity) context).startActivityForResult(i, 1);
                } else {
                    // Ask the user to pick a delivery district first
                    SelectDistrictEvent event = new SelectDistrictEvent();
                    event.setIsItem(false);
                    event.setCategory_id(item.category_id);
                    // Whatever subscriber is registered on the default bus for SelectDistrictEvent
                    // handles the district prompt; the adapter only supplies the category id.
                    EventBus.getDefault().post(event);
                }
            });
        }
    }

    public ConstructorListAdapter(Context context, List<ConstructorCategoryModel> dataSet) {
        this.context = context;
        this.dataSet = dataSet;
        // Pipeline: the Uri is opened as an InputStream, SvgDecoder parses it to SVG and
        // SvgDrawableTranscoder turns that into a PictureDrawable. The raw stream is written to
        // disk by StreamEncoder and read back through FileToStreamDecoder wrapping the same
        // SvgDecoder. SvgSoftwareLayerSetter is attached as the listener.
        this.requestBuilder = Glide.with(context)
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_constructor_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConstructorCategoryModel item = dataSet.get(position);
        holder.name.setText(item.cat_title);

        // Icons are grouped into folders by thousands of category ids
        long img_index = Math.round(Math.floor(item.category_id / 1000));
        // Example: category_id 2345 gives folder 2, so the icon is requested from
        // .../categories/2/ followed by the ico file name.
        Uri uri = Uri.parse("https://cdn.food.example/menu/categories/" + String.valueOf(img_index) + "/" + item.ico);
        // Logs every icon URI at debug level on each bind.
        Logger.d("HUI" + uri);
        // SOURCE keeps the downloaded SVG bytes on disk rather than the rendered drawable. Loading
        // into the holder's ImageView makes Glide replace any request still pending for that view
        // when the row is recycled.
        requestBuilder
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .load(uri)
                .into(holder.icon);
    }


    @Override
    public int getItemCount() {
        // The list is kept by reference from the constructor, so changes to it from outside need a
        // notify call to be seen.
        return dataSet.size();
    }
}
