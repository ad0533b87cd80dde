/*
 * Binds a list of ItemModel products into RecyclerView rows, and whether an item has details
 * decides which of two row layouts it uses. Binding fills the title, description and price, loads
 * an SVG flag through one SVG request pipeline built in the constructor, shows a nationality
 * drawable found by its name, and loads the product photo while a loader is shown. Row and button
 * taps go to the single ClickShowDetailsInfo callback set through setClickItemListener. The button
 * label depends on the item's details flag and on whether its item_id is found in the
 * application's basket.
 */
package ru.peldalor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

import com.selrimex.peldalor.android.App;
import ru.peldalor.R;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.ItemModel;
import ru.peldalor.ui.PizzaLoader;
import ru.peldalor.ui.svg.SvgDecoder;
import ru.peldalor.ui.svg.SvgDrawableTranscoder;
import ru.peldalor.ui.svg.SvgSoftwareLayerSetter;
import ru.peldalor.utils.Helper;

public class ItemsListAdapter extends RecyclerView.Adapter<ItemsListAdapter.ViewHolder> {

    /**
     * The list is read by position in getItemViewType, onBindViewHolder and getItemCount, so it
     * must not be null; setNewData swaps it and redraws all rows.
     */
    private List<ItemModel> dataSet;
    private Context context;
    /**
     * Basket taken from the App instance at construction; searchInBasket reads its entries each
     * time a row is bound.
     */
    private BasketJsonModel basket;
    /**
     * May stay null; each click handler checks it before calling.
     */
    private ClickShowDetailsInfo clickShowDetailInfo;
    /**
     * Built once and reused for every flag load: it reads a Uri as an InputStream, decodes it to
     * SVG and transcodes it to a PictureDrawable. With the SOURCE disk strategy the cached stream
     * is decoded again by the same SvgDecoder.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    public void setClickItemListener(ClickShowDetailsInfo clickShowDetailInfo) {
        this.clickShowDetailInfo = clickShowDetailInfo;
    }

    /**
     * Replaces the whole list reference and calls notifyDataSetChanged, so every visible row is
     * rebound and no diff is computed.
     */
    public void setNewData(List<ItemModel> dataSet) {
        this.dataSet = dataSet;
        this.notifyDataSetChanged();
    }

    public ItemsListAdapter(Context context, List<ItemModel> dataSet) {
        this.context = context;
        this.dataSet = dataSet;
        // The cast requires the application object to be App; any other Application type throws
        // ClassCastException here.
        basket = ((App) context.getApplicationContext()).getBasket();
        requestBuilder = Glide.with(context).using(Glide.buildStreamModelLoader(Uri.class, context), InputStream.class).from(Uri.class).as(SVG.class).transcode(new SvgDrawableTranscoder(), PictureDrawable.class).sourceEncoder(new StreamEncoder()).cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder())).decoder(new SvgDecoder()).animate(android.R.anim.fade_in).listener(new SvgSoftwareLayerSetter<Uri>());
    }

    /**
     * Returns 1 for an item with details and 0 otherwise; onCreateViewHolder maps 0 to
     * item_product_nogroup and any other value to item_product.
     */
    @Override
    public int getItemViewType(int position) {
        ItemModel item = dataSet.get(position);
        return item.hasDetails ? 1 : 0;
    }

    /**
     * инфлейт макета
     *
     * @param parent   группа родительского макета
     * @param viewType личный ид в случае более одного макета для ViewHolder
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_nogroup, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product, parent, false);
        }

        return new ViewHolder(v);
    }

    /**
     * Заполнение макета данными
     *
     * @param holder   холдер
     * @param position позиция
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ItemModel item = dataSet.get(position);

        // Items with details show their group title and group description instead of their own.
        holder.title.setText(item.hasDetails ? item.item_group_title : item.title);
        holder.desc.setText(item.hasDetails ? item.item_group_description : item.desc);

        // The price is looked up by group id. A positive result is shown with the "от" prefix, so
        // 350.0 becomes "от " plus the formatted 350. Zero or a negative value falls back to the
        // item's own price with no prefix.
        double priceFrom = ItemModel.priceFrom(item.item_group_id);
        if (priceFrom > 0D) {
            holder.price.setText("от " + Helper.formatCurrency(context.getResources().getString(R.string.currency), priceFrom));
        } else {
            holder.price.setText(Helper.formatCurrency(context.getResources().getString(R.string.currency), item.price));
        }

        // flag must be non-null because isEmpty is called on it. A non-empty flag becomes the name
        // of an SVG file under the flag path, so flag "new" loads ".../item_flag/new.svg"; an
        // empty flag hides the view.
        if (!item.flag.isEmpty()) {
            Uri uri = Uri.parse("https://img.shop.example/img/shop/parameters/item_flag/" + item.flag + ".svg");
            requestBuilder
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .load(uri)
                    .into(holder.flag);
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        // The nationality string names a drawable in this package. getIdentifier returns 0 when no
        // resource matches, and then no mark shows.
        int nationalityId = context.getResources().getIdentifier(item.nationality, "drawable", context.getPackageName());
        // nationality must be non-null here, since both getIdentifier and equals read it.
        if (!item.nationality.equals("") && nationalityId != 0) {
            holder.nationality.setVisibility(View.VISIBLE);
            Drawable drawable =
                    ContextCompat.getDrawable(
                            context,
                            nationalityId
                    );
            holder.nationality.setImageDrawable(drawable);
        } else {
            holder.nationality.setVisibility(View.GONE);
        }

        // image_url must be non-null. The loader is shown before the request and hidden in both
        // listener callbacks, and the no-photo icon appears only when the load fails.
        if (!item.image_url.isEmpty()) {
            holder.nophoto.setVisibility(View.GONE);
            holder.progress.show();
            Glide.with(context)
                    .load(item.image_url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progress.hide();
                            holder.nophoto.setVisibility(View.VISIBLE);
                            // Returning false lets Glide go on with its own handling of the failed
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progress.hide();
                            // Returning false lets Glide put the loaded drawable into the image
                            // view itself.
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.image);
        } else {
            // Reset for a reused holder that may still show a loader, a picture or its pending
            // load from an earlier row.
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
            holder.progress.hide();
            holder.nophoto.setVisibility(View.VISIBLE);
        }


        // The image area gets a click listener only for items with details.
        if (item.hasDetails) {
            holder.wrapImage.setOnClickListener((view) -> {
                if (clickShowDetailInfo != null) {
                    clickShowDetailInfo.OnClickShowDetailsInfo(item);
                }
            });
        }

        if (item.hasDetails) {
            holder.button.setText("Выбрать");
        } else {
            // Items without details read "Еще" when their id is already in the basket and "Купить"
            // otherwise.
            holder.button.setText(searchInBasket(item.item_id) ? "Еще" : "Купить");
        }
        // The tap calls the callback first and then relabels the button at once: detailed items
        // keep "Выбрать" and all others switch to "Еще".
        holder.button.setOnClickListener((view) -> {
            if (clickShowDetailInfo != null) {
                clickShowDetailInfo.OnClickShowDetailsInfo(item);
            }

            if (item.hasDetails) {
                holder.button.setText("Выбрать");
            } else {
                holder.button.setText("Еще");
            }
        });
    }

    /**
     * Возвращает количество объектов в списке
     *
     * @return количество объектов
     */
    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public interface ClickShowDetailsInfo {
        void OnClickShowDetailsInfo(ItemModel item);
    }

    /**
     * Static holder that keeps view references found once per inflated row. Both layouts must
     * contain every one of these ids, because a missing id leaves a null field that
     * onBindViewHolder dereferences.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title, desc, price;
        public ImageView image, nationality, flag;
        public MaterialIconView nophoto;
        public PizzaLoader progress;
        public Button button;
        public View wrapImage;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            desc = (TextView) itemView.findViewById(R.id.textViewDesc);
            price = (TextView) itemView.findViewById(R.id.textViewPrice);
            image = (ImageView) itemView.findViewById(R.id.imageViewItem);
            nophoto = (MaterialIconView) itemView.findViewById(R.id.nophoto);
            flag = (ImageView) itemView.findViewById(R.id.imageViewFlag);
            nationality = (ImageView) itemView.findViewById(R.id.imageViewItaly);
            progress = (PizzaLoader) itemView.findViewById(R.id.progressBar);
            button = (Button) itemView.findViewById(R.id.buttonSelect);
            wrapImage = itemView.findViewById(R.id.wrapImage);
        }
    }

    /**
     * Linear scan of the basket entries that stops at the first entry with a matching item_id. An
     * empty basket gives false, and duplicate entries do not change the result.
     */
    private boolean searchInBasket(int id) {
        boolean res = false;
        for (BasketJsonModel.Entry item : basket.entries) {
            if (item.item_id == id) {
                res = true;
                break;
            }
        }
        return res;
    }
}
