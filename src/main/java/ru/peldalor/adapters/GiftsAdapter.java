/*
 * Lists gifts in a RecyclerView. Each row shows the gift's title, a photo loaded by Glide with a
 * loader and a no-photo state, and, for gifts that carry option ids, a selector showing the chosen
 * option's SVG picture. Tapping the selector loads matching options from the ActiveAndroid
 * database and opens a dialog whose first entry declines the sauce. The pick is written back onto
 * the GiftModel and the row is rebound. The select button posts that GiftModel on the default
 * EventBus. Choices live on the model objects, so they survive row recycling, and setDataSet drops
 * them along with the old models.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

import org.greenrobot.eventbus.EventBus;

import ru.peldalor.R;
import ru.peldalor.models.CategoryOptionModel;
import ru.peldalor.models.DialogOptionModel;
import ru.peldalor.models.GiftModel;
import ru.peldalor.models.OptionModel;
import ru.peldalor.ui.PizzaLoader;
import ru.peldalor.ui.svg.SvgDecoder;
import ru.peldalor.ui.svg.SvgDrawableTranscoder;
import ru.peldalor.ui.svg.SvgSoftwareLayerSetter;
import ru.peldalor.utils.Preference;

public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> {

    private List<GiftModel> dataSet;
    private Context context;
    Preference prefs;
    /**
     * One SVG request builder shared by all rows for the option picture; the gift photo uses a
     * plain Glide request instead.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    protected class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View itemOptionSelector;
        public ImageView image;
        public MaterialIconView nophoto;
        public PizzaLoader progress;
        public ImageView imgGroup;
        public Button selectButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.textViewTitle);
            this.itemOptionSelector = itemView.findViewById(R.id.itemOptionSelector);
            // Attached once per holder; the gift is found through getAdapterPosition at tap time.
            this.itemOptionSelector.setOnClickListener(view -> {
                    GiftModel src = dataSet.get(getAdapterPosition());
                    // Gifts without option ids do nothing here; bind also hides this selector for
                    // them.
                    if (src.options != null && !src.options.isEmpty()) {
                        // Fetches the single option group whose category_id is 5; its id limits
                        // the option query below.
                        CategoryOptionModel optionGroup = new Select().from(CategoryOptionModel.class).where("category_id = ?", 5).executeSingle();

                        List<DialogOptionModel> res = new ArrayList<>();
                        // Example: options "12, 34" splits and trims to ["12","34"] and builds
                        // placeholders "?, ?", so each id is bound as a query argument.
                        String[] optionIds = src.options.split(",");
                        StringBuilder placeholders = new StringBuilder();
                        for (int n = 0; n < optionIds.length; n++) {
                            optionIds[n] = optionIds[n].trim();
                            placeholders.append(n == 0 ? "?" : ", ?");
                        }
                        // Only the ids are bound; the group id is inserted into the SQL text. The
                        // rows come back in database order, which becomes the order of the dialog
                        // list.
                        List<OptionModel> optionList = SQLiteUtils.rawQuery(OptionModel.class, "SELECT * FROM options WHERE item_id IN (" + placeholders + ") AND category = " + optionGroup.getId(), optionIds);
                        // The first entry lets the user decline the free sauce
                        res.add(new DialogOptionModel(0L, "СОУС НЕ НУЖЕН", "Бесплатный соус", 0, "free_sauce"));
                        for (OptionModel option : optionList) {
                            // Each option contributes its own item id, title, price and picture;
                            // every entry gets the same description text.
                            res.add(new DialogOptionModel(option.item_id, option.title, "Бесплатный соус", option.price, option.pict));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                        // Cancelable, so dismissing without a pick leaves the gift's current
                        // choice unchanged.
                        builder.setCancelable(true);

                        // The click index i counts over res, the same list the dialog adapter
                        // shows, so res.get(i) is the tapped entry.
                        builder.setAdapter(new DialogOptionsAdapter(context, R.layout.dialog_item_option, res), (dialogInterface, i) -> {
                            DialogOptionModel selectedOption = res.get(i);
                            // The id is narrowed to int and stored on the model, where bind reads
                            // it to build the picture path.
                            src.optionItem_id = (int) selectedOption.getId();

                            // Id 0 marks the decline entry. Its picture is already "free_sauce",
                            // so both branches store the same value for it.
                            if (selectedOption.getId() == 0){
                                src.optionDrawable = "free_sauce";
                            } else {
                                src.optionDrawable = res.get(i).getPict();
                            }
                            // Rebinding reloads imgGroup from the newly stored optionDrawable.
                            notifyItemChanged(getAdapterPosition());
                        });
                        builder.show();
                    }
            });
            this.image = (ImageView) itemView.findViewById(R.id.imageViewItem);
            this.nophoto = (MaterialIconView) itemView.findViewById(R.id.nophoto);
            this.progress = (PizzaLoader) itemView.findViewById(R.id.progressBar);
            this.imgGroup = (ImageView) itemView.findViewById(R.id.imgGroup);

            this.selectButton = (Button) itemView.findViewById(R.id.buttonSelect);
            // Posts the GiftModel object itself, including the optionItem_id and optionDrawable
            // chosen in the dialog; subscribers must accept GiftModel.
            this.selectButton.setOnClickListener(view -> {
                GiftModel item = dataSet.get(getAdapterPosition());
                EventBus.getDefault().post(item);
            });
        }
    }


    public GiftsAdapter(Context context, List<GiftModel> dataSet) {
        prefs = new Preference(context);
        this.dataSet = dataSet;
        this.context = context;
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

    /**
     * Replaces the list and redraws every row; choices stored on the previous models go with them.
     */
    public void setDataSet(List<GiftModel> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public GiftsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false);
        return new GiftsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final GiftsAdapter.ViewHolder holder, int position) {
        GiftModel item = dataSet.get(position);
        // title must not be null; it is upper-cased with the default locale.
        holder.title.setText(item.title.toUpperCase());


        if (item.options != null && !item.options.isEmpty()) {
            // optionDrawable must not be null for a gift with options, since equals is called on
            // it.
            if (item.optionDrawable.equals("free_sauce")) {
                requestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .load(Uri.parse("https://www.food.example/img/menu/free_sauce.svg"))
                        .into(holder.imgGroup);
            } else {
                // Pictures are grouped into folders by thousands of item ids
                long img_index = Math.round(Math.floor(item.optionItem_id / 1000));
                // Example: optionItem_id 1234 gives folder 1, the same id-to-folder rule
                // DialogOptionsAdapter uses for the option pictures.
                requestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .load(Uri.parse("https://cdn.food.example/menu/items/" + String.valueOf(img_index) + "/" + item.optionDrawable))
                        .into(holder.imgGroup);
            }

            // The selector is only visible for gifts with options; the else branch resets it for
            // recycled rows.
            holder.itemOptionSelector.setVisibility(View.VISIBLE);

        } else {
            holder.itemOptionSelector.setVisibility(View.GONE);
        }


        // url must not be null; an empty url is treated as no photo.
        if (!item.url.isEmpty()) {

            holder.nophoto.setVisibility(View.GONE);
            // The loader is shown before the request starts; the listener hides it on both success
            // and failure.
            holder.progress.show();
            Glide.with(context)
                    .load(item.url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // On failure the loader is replaced by the no-photo icon. Returning
                            // false leaves Glide to carry on with its normal failure handling.
                            holder.progress.hide();
                            holder.nophoto.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded drawable into the
                            // ImageView itself.
                            holder.progress.hide();
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.image);
        } else {
            // A recycled row drops the earlier gift's picture and its pending load.
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
            // No request runs in this branch, so nothing else would hide the loader a recycled row
            // may still show.
            holder.progress.hide();
            holder.nophoto.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which setDataSet may replace.
        return dataSet.size();
    }
}
